/*
 * Positioned text item; getRect turns x, y, width and height into a Rect, e.g. 10, 5, 20, 8 gives
 * (10, 5, 30, 13).
 */
package com.lanviza.xbreader.pdf.pageadjust;

import android.graphics.Rect;

public class PdfText {
    public String text="";
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect getRect() {
        return new Rect(x,y,x+width,y+height);
    }
}

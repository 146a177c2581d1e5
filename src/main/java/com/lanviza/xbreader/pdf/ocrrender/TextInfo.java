/*
 * Pairs a bitmap with a rectangle and exposes the rectangle's four edges as separate getters.
 */
package com.lanviza.xbreader.pdf.ocrrender;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class TextInfo {
    private Bitmap bitmap;
    private Rect textRect;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Rect getTextRect() {
        return textRect;
    }

    /**
     * Each edge getter reads textRect directly, so it throws NullPointerException until
     * setTextRect has stored a non-null Rect.
     */
    public int getTop(){
        return textRect.top;
    }

    public int getBottom(){
        return textRect.bottom;
    }

    public int getLeft(){
        return textRect.left;
    }

    public int getRight(){
        return textRect.right;
    }

    public void setTextRect(Rect textRect) {
        this.textRect = textRect;
    }


}

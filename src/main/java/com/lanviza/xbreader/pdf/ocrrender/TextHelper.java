/*
 * Renders one string into an ARGB bitmap sized to the text. It can use a single process-wide
 * custom typeface loaded from the font path in a book's OCR render config. setTypeface caches the
 * loaded font and skips reloading when the path matches the last one loaded. An empty or missing
 * path, or clearTypeface, drops the font, and glyphs then use the platform default. The typeface
 * accessors are synchronized on the class, and generateTextGlyph reads the font once through
 * getTypeface.
 */
package com.lanviza.xbreader.pdf.ocrrender;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import app.util.ColorUtil;
import app.note.StringUtils;

import java.io.File;

import app.pdf.core.BookData;

public class TextHelper {
    private static Typeface typeface;
    /**
     * Path of the currently loaded typeface, or empty when none is loaded; setTypeface compares
     * against it to avoid recreating the same font.
     */
    private static String currentTypefacePath="";

    public synchronized static void clearTypeface(){
        typeface=null;
        currentTypefacePath="";
    }

    public static TextInfo generateTextGlyph(String text, int textSize, int color, int backgroundColor, boolean isBold) {
        Paint textPaint=new Paint();
        textPaint.setTextSize(textSize);
        Typeface typeface=getTypeface();
        if(typeface!=null){
            textPaint.setTypeface(typeface);
            if(isBold){
                // Fake bold is applied only to the custom font; without one, the bold branch below
                // switches to the default BOLD typeface instead.
                textPaint.setFakeBoldText(true);
            }
        }else{
            if(isBold){
                textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            }
        }

        textPaint.setColor(ColorUtil.rgbaToColor(color));
        // 无法测量出宽度的文本用"?"代替
        if(textPaint.measureText(text)<=0){
            text="?";
        }
        textPaint.setAntiAlias(true);
        Rect textRect=new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textRect);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float textHeight = Math.abs(fontMetrics.ascent) + Math.abs(fontMetrics.descent); // 文本总高度
        // Example: ascent -28, descent 7, top -30, bottom 8 gives textHeight 35 and baseline (35 -
        // 8 + 30) / 2 = 28.5.
        float baseline = (textHeight - fontMetrics.bottom - fontMetrics.top) / 2; // 基线位置

        // The width is clamped to at least 1 because Bitmap.createBitmap rejects a zero width; the
        // height is textHeight truncated to an int.
        Bitmap textBitmap= Bitmap.createBitmap(Math.max(1, (int)textPaint.measureText(text)), (int)textHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(textBitmap);
        canvas.drawColor(ColorUtil.rgbaToColor(backgroundColor));
        canvas.drawText(text,0,baseline,textPaint);
        TextInfo textInfo=new TextInfo();
        textInfo.setBitmap(textBitmap);
        // textRect is the ink bounds from getTextBounds, measured relative to the baseline, so it
        // can differ from the bitmap's size.
        textInfo.setTextRect(textRect);
        return textInfo;
    }


    public synchronized static Typeface getTypeface(){
        return typeface;
    }
    public synchronized static void setTypeface(BookData documentInfo){
        String typefacePath=documentInfo.getOcrRenderConfig().getFontName();
        if(StringUtils.isEmpty(typefacePath)){
            typeface=null;
            currentTypefacePath="";
            return;
        }
        // The same path as last time means the font is already loaded, so nothing is recreated.
        if(typefacePath.equals(currentTypefacePath)){
            return;
        }
        File file=new File(typefacePath);
        if(!file.exists()){
            typeface=null;
            currentTypefacePath="";
            return;
        } else {
            typeface=Typeface.createFromFile(file);
            currentTypefacePath=typefacePath;
        }

    }
}

/*
 * Draws a handwritten note set through setNote, which only stores the note and neither requests
 * layout nor invalidates, so the caller must trigger both. Each pass takes one zoom percent from
 * the first item that is neither a StrikeNote nor an UnderlineNote, with 100 as the default. That
 * percent scales the line height and space width, while each bitmap is rendered at its own item's
 * zoom. viewWidth is written in onMeasure and read in onDraw, so drawing relies on a prior
 * measure. When note is null, onMeasure keeps the size from super.onMeasure.
 */
package com.lanviza.xbreader.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import app.storage.AppPaths;

import zaltevio.NoteInfo;
import zaltevio.NoteLayer;
import zaltevio.StrikeNote;
import zaltevio.UnderlineNote;

import java.util.List;

/**
 * Lays out a note's items left to right with wrapping: StrikeNote is a space, UnderlineNote a line
 * break, and any other item a bitmap. onMeasure repeats onDraw's layout to get the height, so the
 * two loops must change together.
 */
public class HandWritingView extends View {
    /**
     * Base sizes scaled by AppPaths.getDimensionValueE(). At scale 1 a line is 40, a space 20, and the gap
     * after each bitmap 5.
     */
    public int lineHeight = (int) (AppPaths.getDimensionValueE() * 40);
    public int spaceWidth = (int) (AppPaths.getDimensionValueE() * 20);
    public int charSpacing = (int) (AppPaths.getDimensionValueE() * 5);
    /**
     * Zero until the first onMeasure; every wrap test compares against it.
     */
    public int viewWidth = 0;       // 视图宽度
    public NoteInfo note;
    public HandWritingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (note != null) {
            int x = 0, y = 0;
            List<NoteLayer> items = note.getItems();
            // Example: if the first bitmap item reports 150, a line advances 40 × 1.5 = 60 and a
            // space 20 × 1.5 = 30 at scale 1.
            int percent = 100;
            for (NoteLayer item : items) {
                if (!(item instanceof StrikeNote) && !(item instanceof UnderlineNote)){
                    percent = item.getZoomPercent();
                    break;
                }
            }
            for (NoteLayer item : items) {
                if (item instanceof StrikeNote) {
                    // A space that would overflow wraps to the next line without adding any width
                    // there.
                    if (x + spaceWidth * (percent / 100f) > viewWidth) {
                        x = 0;
                        y += lineHeight * (percent / 100f);
                    } else {
                        x += spaceWidth * (percent / 100f);
                    }
                } else if (item instanceof UnderlineNote) {
                    x = 0;
                    y += lineHeight * (percent / 100f);
                } else {
                    // The bitmap is drawn at the line top plus the item's getLineWidth() as a
                    // vertical offset.
                    Bitmap bitmap = item.renderBitmap(item.getZoomPercent());
                    if (x + bitmap.getWidth() > viewWidth) {
                        x = 0;
                        y += lineHeight * (percent / 100f);
                        canvas.drawBitmap(bitmap, x, y + item.getLineWidth(), null);
                    }else {
                        canvas.drawBitmap(bitmap, x, y + item.getLineWidth(), null);
                    }
                    x += bitmap.getWidth();
                    // The gap is added after every bitmap, including the last one on a line.
                    x += charSpacing;
                }
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width is taken as given; only the height is computed from the note.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        if (note != null) {
            int x = 0, y = 0;
            List<NoteLayer> items = note.getItems();
            int percent = 100;
            for (NoteLayer item : items) {
                if (!(item instanceof StrikeNote) && !(item instanceof UnderlineNote)){
                    percent = item.getZoomPercent();
                    break;
                }
            }
            for (NoteLayer item : items) {
                if (item instanceof StrikeNote) {
                    if (x + spaceWidth * (percent / 100f) > viewWidth) {
                        x = 0;
                        y += lineHeight * (percent / 100f);
                    } else {
                        x += spaceWidth * (percent / 100f);
                    }
                } else if (item instanceof UnderlineNote) {
                    x = 0;
                    y += lineHeight * (percent / 100f);
                } else {
                    Bitmap bitmap = item.renderBitmap(item.getZoomPercent());
                    if (x + bitmap.getWidth() > viewWidth) {
                        x = 0;
                        // Compound assignment narrows the float to int, so fractions are dropped:
                        // lineHeight 41 at 50% adds 20, not 20.5.
                        y += lineHeight * (percent / 100f);
                    }
                    x += bitmap.getWidth();
                    x += charSpacing;
                }
            }
            // y is the top of the last line, so one more line height gives the full height. For
            // example, one line of bitmaps at 100% measures 40 at scale 1.
            y += lineHeight * (percent / 100f);
            setMeasuredDimension(viewWidth, y);
        }
    }

    public void setNote(NoteInfo note) {
        this.note = note;
    }

    public NoteInfo getNote() {
        return note;
    }
}

/*
 * Holds one recognized character's text with its own rectangle and the rectangle of the line it
 * sits in; LayoutBounds reads charRect to build a bounding box.
 */
package app.pdf.core;

import android.graphics.Rect;

/**
 * @brief 单个字符的位置信息(char 级别）
 */
public class CharBox {
    //文字
    public String text;
    public int index;
    public Rect charRect;
    public Rect lineRect;
    public int startOffset = 0;
    public int lineCount = 1;
    public int charCount = 10;
    /**
     * Defaults to the character code of '\n', which is 10.
     */
    public int type = '\n';

    public CharBox() {
    }

    public int getIndex() {
        return index;
    }

    public Rect getLineRect() {
        return lineRect;
    }

    public Rect getCharRect() {
        return charRect;
    }

    public String getText() {
        return text;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setLineRect(Rect lineRect) {
        this.lineRect = lineRect;
    }

    public void setCharRect(Rect charRect) {
        this.charRect = charRect;
    }

    public int getType() {
        return type;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(int type) {
        this.type = type;
    }

    public CharBox(Rect charRect, Rect lineRect) {
        this.charRect = charRect;
        this.lineRect = lineRect;
    }

}

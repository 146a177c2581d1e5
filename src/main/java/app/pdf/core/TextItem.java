package app.pdf.core;

import java.util.List;

/**
 * Holds a text, a nesting level (in outlines, the page) and the child items.
 */
public class TextItem {

    public String text;
    public List<TextItem> items;
    public int level;

    public List<TextItem> getItems() {
        return items;
    }

    public int getLevel() {
        return level;
    }

    public String getText() {
        return text;
    }

    public void setItems(List<TextItem> items) {
        this.items = items;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setText(String text) {
        this.text = text;
    }
}

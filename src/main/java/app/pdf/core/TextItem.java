package app.pdf.core;

import java.util.List;

/**
 * Holds a text, a nesting level and an untyped list of child items.
 */
public class TextItem {

    public String text;
    public List items;
    public int level;

    public List getItems() {
        return items;
    }

    public int getLevel() {
        return level;
    }

    public String getText() {
        return text;
    }

    public void setItems(List items) {
        this.items = items;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setText(String text) {
        this.text = text;
    }
}

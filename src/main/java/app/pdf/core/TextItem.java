package app.pdf.core;

import java.util.List;

/**
 * Holds a text, a target (the page in PDF outlines, the line in TXT chapter lists) and the child
 * items.
 */
public class TextItem {

    public String text;
    public List<TextItem> items;
    public int target;

    public List<TextItem> getItems() {
        return items;
    }

    public int getTarget() {
        return target;
    }

    public String getText() {
        return text;
    }

    public void setItems(List<TextItem> items) {
        this.items = items;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public void setText(String text) {
        this.text = text;
    }
}

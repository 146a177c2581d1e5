/*
 * Holder that pairs a page number with a text string and an untyped list of rects, through public
 * fields plus matching getters and setters.
 */
package app.pdf.layout;

import java.util.List;

public class TextBlock
{
    public int page;

    public String text;

    public List rects;

    public List getRects()
    {
        return rects;
    }

    public int getPage()
    {
        return page;
    }

    public String getText()
    {
        return text;
    }

    public void setRects(List rects)
    {
        this.rects = rects;
    }

    public void setPage(int page)
    {
        this.page = page;
    }

    public void setText(String text)
    {
        this.text = text;
    }
}

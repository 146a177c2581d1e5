package text;

/**
 * A char or word box on a PDF page in page units: x is the left edge, y the bottom edge (y grows
 * upward). The text starts empty because PdfPage appends the chars of a word to it.
 */
public class CharBox {
    public String text = "";
    public float x;
    public float y;
    public float width;
    public float height;
}

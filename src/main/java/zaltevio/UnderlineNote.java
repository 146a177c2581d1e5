/*
 * An empty NoteLayer subtype that adds nothing to its parent.
 */
package zaltevio;

public class UnderlineNote extends NoteLayer {
}

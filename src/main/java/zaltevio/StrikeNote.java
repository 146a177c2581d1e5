/*
 * An empty NoteLayer subtype, with every behavior inherited unchanged.
 */
package zaltevio;

public class StrikeNote extends NoteLayer {
}

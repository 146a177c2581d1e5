/*
 * Wraps a stream as an XObject and tags its subtype entry with i_2.d7.
 */
package app.pdf.graphics;

import u1.i_2;
import u1.o_2;

public class PdfFormXObject extends PdfXObject {

    public PdfFormXObject(o_2 component) {
        super(component, i_2.d7);
    }
}

package app.pdf.graphics;

import a2.c_2;
import a2.h_2;

import java.io.IOException;

import u1.d_2;
import u1.i_2;
import u1.o_2;

import z1.f_2;

/**
 * Base for objects backed by a stream component. create() chooses the subclass from the string
 * stored under i_2.u8.
 */
public abstract class PdfXObject implements c_2 {

    public final h_2 stream;

    /**
     * Load the appropriate object type.
     *
     * @param xobject The object to create the XObject from.
     * @param resources The current resources.
     *
     * @return An appropriate object based on the specific type.
     *
     * @throws IOException If there is an error creating the XObject.
     */
    public static PdfXObject create(u1.b xobject, f_2 resources) throws IOException {
        // A null input yields null, not an exception. Any object that is not an o_2 is rejected
        // with IOException.
        if (xobject == null) {
            return null;
        }
        if (!(xobject instanceof o_2)) {
            throw new IOException("Unexpected object type: " + xobject.getClass().getName());
        }
        o_2 component = (o_2) xobject;

        String subtype = component.j0(i_2.u8);
        if (i_2.s4.C().equals(subtype)) {
            return new g2.a_2(new h_2(component), resources);
        }
        if (i_2.O3.C().equals(subtype)) {
            z1.h_2 loader = null;
            // The loader stays null when no resources are given and is passed on as is.
            if (resources != null) {
                loader = resources.b();
            }
            d_2 node = component.Q(i_2.X3);
            // When the nested entry is absent, or its value differs from i_2.T8, f2.a_2 is built.
            if (node != null && i_2.T8.equals(node.R(i_2.F7))) {
                return new f2.b(component, loader);
            }
            return new f2.a_2(component, loader);
        }
        if (i_2.d7.C().equals(subtype)) {
            return new PdfFormXObject(component);
        }
        // Any other subtype ends here, including a missing one, since equals(null) is false.
        throw new IOException("Invalid XObject Subtype: " + subtype);
    }

    /**
     * Constructor.
     *
     * @param componentContext The stream associated with the object.
     * @param resourceType     The subtype of the object.
     */
    public PdfXObject(o_2 componentContext, i_2 resourceType) {
        // Both constructors write the same two entries into the component, stamping it with the
        // given subtype.
        stream = new h_2(componentContext);
        componentContext.C0(i_2.a9, i_2.J9.C());
        componentContext.C0(i_2.u8, resourceType.C());
    }

    public PdfXObject(h_2 str, i_2 resourceType) {
        stream = str;
        stream.c().C0(i_2.a9, i_2.J9.C());
        stream.c().C0(i_2.u8, resourceType.C());
    }

    /**
     * Returns the underlying stream object.
     */
    @Override
    public final o_2 c() {
        return stream.c();
    }
}

package app.pdf.graphics;

import a2.c_2;

import java.util.Arrays;

import u1.a_2;
import u1.b;
import u1.h_2;

/**
 * Holds a dash array and phase. c() builds a two-element array with the dash values as a nested
 * array first, then the phase.
 */
public final class LineDashPattern implements c_2 {

    public final float[] array;
    public final int phase;

    /**
     * Constructor from COS values.
     *
     * @param dash The array part of the dash array.
     * @param p    The phase.
     */
    public LineDashPattern(a_2 dash, int p) {
        array = dash.b0();
        phase = p;
    }

    @Override
    public b c() {
        a_2 value = new a_2();
        a_2 innerValue = new a_2();
        innerValue.Z(array);
        value.C(innerValue);
        value.C(h_2.M(phase));
        return value;
    }

    @Override
    public String toString() {
        return "PDLineDashPattern{" +
                "array=" + Arrays.toString(array) +
                ", phase=" + phase +
                '}';
    }
}

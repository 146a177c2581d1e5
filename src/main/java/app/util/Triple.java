/*
 * Groups three untyped values, any of which may be null, in public mutable fields; of is a
 * shorthand for the constructor.
 */
package app.util;

public class Triple{
    public Object first, second, third;

    public Triple(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public static Triple of(Object first, Object second, Object third) {
        return new Triple(first, second, third);
    }

    public Object getFirst() {
        return this.first;
    }

    public Object getSecond() {
        return this.second;
    }

    public Object getThird() {
        return this.third;
    }
}

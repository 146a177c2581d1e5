/*
 * Holds two untyped objects in public mutable fields, set through the constructor or the static of
 * factory; callers cast what they read.
 */
package app.util;

public class ObjectPair {

    public Object first;
    public Object second;

    public ObjectPair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public static ObjectPair of(Object first, Object second) {
        return new ObjectPair(first, second);
    }

    public Object getFirst() {
        return first;
    }

    public Object getSecond() {
        return second;
    }
}

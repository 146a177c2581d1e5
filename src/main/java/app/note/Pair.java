package app.note;

/**
 * Mutable pair. Raw uses must cast first and second to the types they stored.
 */
public class Pair<F, S> {
    public F first;
    public S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> Pair<F, S> of(F object, S o) {
        return new Pair<>(object,o);
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }

    public F first() {
        return first;
    }

    public S second() {
        return second;
    }

    public void setFirst(F first) {
        this.first = first;
    }

    public void setSecond(S second) {
        this.second = second;
    }
}

package app.render;

import app.reader.Recyclable;

/** A cached page that LruCache2 cancels when it is evicted; by default that releases it. */
public abstract class Task extends Recyclable {

    public void cancel() {
        release();
    }
}

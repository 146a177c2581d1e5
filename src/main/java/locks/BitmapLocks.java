package locks;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Locks over a book's cache files: readers (renderers, typesetter) hold the read lock while they
 * write a page, code that deletes caches holds the write lock.
 */
public abstract class BitmapLocks {
    private static final ReadWriteLock IMAGE_LOCK = new ReentrantReadWriteLock();
    private static final ReadWriteLock TYPESET_LOCK = new ReentrantReadWriteLock();

    /** Guards the page images (jpg/png caches, previews). */
    public static ReadWriteLock getImageLock() {
        return IMAGE_LOCK;
    }

    /** Guards the typeset data (json caches, typeset files). */
    public static ReadWriteLock getTypesetLock() {
        return TYPESET_LOCK;
    }
}

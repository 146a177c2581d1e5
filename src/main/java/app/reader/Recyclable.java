/*
 * Hook that LinkedLruCache calls on evicted or removed values; does nothing unless overridden.
 */
package app.reader;

public abstract class Recyclable {

	public void release() {
	}

}

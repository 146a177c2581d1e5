package app.net;

import c4.e_2;
import c4.f_2;
import c4.i_2;
import c4.o_2;
import c4.y_2;

import java.io.IOException;

import p3.b0_2;
import p3.w_2;

public class ProgressRequestBody extends b0_2 {
    public b0_2 delegate;

    public ProgressSink sink;

    public ProgressListener listener;

    public ProgressRequestBody(b0_2 delegate, ProgressListener listener) {
        this.listener = listener;
        this.delegate = delegate;
    }

    @Override
    public w_2 b() {
        return delegate.b();
    }

    /**
     * When the delegate's a() throws IOException this returns -1, and the listener then sees -1 as
     * the total.
     */
    @Override
    public long a() {
        try {
            return delegate.a();
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Each call makes a new ProgressSink, so the byte count restarts at zero on every write pass.
     */
    @Override
    public void f(f_2 sink) {
        this.sink = new ProgressSink(sink);
        f_2 bufferedSink = o_2.a(this.sink);
        delegate.f(bufferedSink);
        bufferedSink.flush();
    }

    // Counts the bytes passed through and reports them to the listener
    public final class ProgressSink extends i_2 {

        public long bytesWritten = 0;
        public ProgressSink(y_2 delegate) {
            super(delegate);
        }

        /**
         * listener must be non-null. It is called after every write with the running total and
         * a(), which asks the delegate again each time.
         */
        @Override public void k(e_2 source, long byteCount) {
            super.k(source, byteCount);
            bytesWritten +=byteCount ;
            listener.onProgress(bytesWritten, a());
        }
    }
    public interface ProgressListener {
        void onProgress(long progress, long total);
    }
}

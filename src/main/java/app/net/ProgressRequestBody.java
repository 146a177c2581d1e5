/*
 * Wraps an OkHttp request body so each chunk written is counted and the running total, with the
 * full length, goes to a listener; type and length come straight from the wrapped body.
 */
package app.net;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class ProgressRequestBody extends RequestBody {
    public RequestBody delegate;

    public ProgressSink sink;

    public ProgressListener listener;

    public ProgressRequestBody(RequestBody delegate, ProgressListener listener) {
        this.listener = listener;
        this.delegate = delegate;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() {
        try {
            return delegate.contentLength();
        } catch (IOException e) {
            // An unknown length is reported as -1, which the listener then receives as its total.
            return -1;
        }
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A new counting sink for each write, so counting restarts at zero if the body is written
        // again.
        this.sink = new ProgressSink(sink);
        BufferedSink bufferedSink = Okio.buffer(this.sink);
        delegate.writeTo(bufferedSink);
        // The flush pushes the last buffered bytes through the counting sink, so the final chunk
        // is both sent and reported.
        bufferedSink.flush();
    }

    // Counts the bytes passed through and reports them to the listener
    public final class ProgressSink extends ForwardingSink {

        public long bytesWritten = 0;
        public ProgressSink(Sink delegate) {
            super(delegate);
        }

        @Override public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            bytesWritten +=byteCount ;
            listener.onProgress(bytesWritten, contentLength());
        }
    }
    public interface ProgressListener {
        void onProgress(long progress, long total);
    }
}

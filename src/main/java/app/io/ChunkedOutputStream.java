/*
 * Wraps another stream, counting every byte that passes through and tracking whether the last
 * thing written was a line end from endLine. Any write clears that flag, so endLine appends a line
 * feed only when something has been written since the last one.
 */
package app.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ChunkedOutputStream extends FilterOutputStream {
   public static final byte[] CRLF = new byte[]{13, 10};
   public static final byte[] NEWLINE = new byte[]{10};
   public static final byte[] LINE_FEED = new byte[]{10};
   /**
    * Running total of bytes forwarded by both write overrides; the inherited write(byte[]) routes
    * through write(byte[], int, int), so writeCrlf adds 2.
    */
   public long count = 0L;
   public boolean newlineWritten = false;

   public ChunkedOutputStream(OutputStream stream) {
      super(stream);
   }

   public long getCount() {
      return this.count;
   }

   public boolean isNewlineWritten() {
      return this.newlineWritten;
   }

   public void setNewlineWritten(boolean newlineWritten) {
      this.newlineWritten = newlineWritten;
   }

   public void writeCrlf() throws IOException {
      this.write(CRLF);
   }

   /**
    * The flag is set only after the write, because the write itself clears it; two calls in a row
    * give one line feed.
    */
   public void endLine() throws IOException {
      if (!this.isNewlineWritten()) {
         this.write(LINE_FEED);
         this.setNewlineWritten(true);
      }

   }

   @Override
   public void write(int b) throws IOException {
      this.setNewlineWritten(false);
      this.out.write(b);
      this.count++;
   }

   @Override
   public void write(byte[] b, int off, int len) throws IOException {
      this.setNewlineWritten(false);
      this.out.write(b, off, len);
      this.count += (long)len;
   }
}

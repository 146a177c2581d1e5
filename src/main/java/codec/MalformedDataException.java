/*
 * An IOException that keeps the underlying failure in its own field and returns it from getCause.
 */
package codec;

import java.io.IOException;

public class MalformedDataException extends IOException {
  public Throwable cause;

  public MalformedDataException(String s, Throwable cause) {
    super(s);
    this.cause = cause;
  }

  @Override
  public Throwable getCause() {
    return cause;
  }
}

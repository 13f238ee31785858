package okhttp3;

import java.io.Closeable;
import java.io.InputStream;

import javax.annotation.Nullable;

import okhttp3.internal.Util;
import okio.Buffer;
import okio.BufferedSource;

public abstract class ab implements Closeable {

  /**
   * Rejects a null content with NullPointerException. The result returns the three arguments
   * unchanged from a(), b() and d().
   */
  public static ab a(@Nullable final MediaType contentType, final long contentLength,
    final BufferedSource content) {
    if (content == null) {
      throw new NullPointerException("source == null");
    }
    return new ab() {
      @Override
      @Nullable
      public MediaType a() {
        return contentType;
      }

      @Override
      public long b() {
        return contentLength;
      }

      @Override
      public BufferedSource d() {
        return content;
      }
    };
  }

  /** Returns a new instance that reads {@code content} from an in-memory buffer. */
  public static ab a(@Nullable MediaType contentType, byte[] content) {
    Buffer buffer = new Buffer().write(content);
    // The length comes from the array, so a 3-byte array gives b() == 3.
    return a(contentType, content.length, buffer);
  }

  public abstract @Nullable MediaType a();

  public abstract long b();

  /**
   * Both c() and close() go through d(), so subclasses supply only the source.
   */
  public final InputStream c() {
    return d().inputStream();
  }

  @Override
  public void close() {
    Util.closeQuietly(d());
  }

  public abstract BufferedSource d();
}

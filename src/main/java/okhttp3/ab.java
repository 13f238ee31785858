package okhttp3;

import java.io.Closeable;
import java.io.InputStream;

import javax.annotation.Nullable;

import okhttp3.internal.c_2;

public abstract class ab implements Closeable {

  /**
   * Rejects a null content with NullPointerException. The result returns the three arguments
   * unchanged from a(), b() and d().
   */
  public static ab a(@Nullable final u contentType, final long contentLength,
    final b.e content) {
    if (content == null) {
      throw new NullPointerException("source == null");
    }
    return new ab() {
      @Override
      @Nullable
      public u a() {
        return contentType;
      }

      @Override
      public long b() {
        return contentLength;
      }

      @Override
      public b.e d() {
        return content;
      }
    };
  }

  /** Returns a new instance that reads {@code content} from an in-memory buffer. */
  public static ab a(@Nullable u contentType, byte[] content) {
    b.c buffer = new b.c().b(content);
    // The length comes from the array, so a 3-byte array gives b() == 3.
    return a(contentType, content.length, buffer);
  }

  public abstract @Nullable u a();

  public abstract long b();

  /**
   * Both c() and close() go through d(), so subclasses supply only the source.
   */
  public final InputStream c() {
    return d().g();
  }

  @Override
  public void close() {
    c_2.a(d());
  }

  public abstract b.e d();
}

package iaik.xml.filter.impl;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that keeps a copy of every byte read through it.
 */
public class CachedInputStream extends FilterInputStream {

  /**
   * The bytes read so far.
   */
  protected ByteArrayOutputStream cache_ = new ByteArrayOutputStream();

  /**
   * Creates a new instance reading from the given stream.
   *
   * @param in the underlying stream
   */
  public CachedInputStream(InputStream in) {
    super(in);
  }

  /* overrides superclass method */
  public int read() throws IOException {
    // The -1 end marker is not cached.
    int b = in.read();
    if (b != -1) {
      cache_.write(b);
    }
    return b;
  }

  /* overrides superclass method */
  public int read(byte[] b, int off, int len) throws IOException {
    // FilterInputStream.read(byte[]) delegates here, so that call is cached too; skip goes
    // straight to the wrapped stream and skipped bytes are not cached.
    int read = in.read(b, off, len);
    if (read > 0) {
      cache_.write(b, off, read);
    }
    return read;
  }

  /**
   * Returns the bytes read so far.
   *
   * @return a copy of the bytes read
   */
  public byte[] getCachedBytes() {
    // The cache only grows; every byte read stays in memory for the life of the stream.
    return cache_.toByteArray();
  }
}

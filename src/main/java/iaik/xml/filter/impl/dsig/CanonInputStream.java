package iaik.xml.filter.impl.dsig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the canonical octets of a {@link Canonicalizer}; the canonicalization
 * is done on the first read.
 */
public class CanonInputStream extends InputStream {

  private Canonicalizer canonicalizer_;

  private InputStream octets_;

  /**
   * Creates a stream of the canonical form that the canonicalizer gives.
   *
   * @param canonicalizer the canonicalizer
   */
  public CanonInputStream(Canonicalizer canonicalizer) {
    canonicalizer_ = canonicalizer;
  }

  /**
   * The full canonical form is built in memory on the first read, available or skip, and only
   * once, because canonicalize consumes the canonicalizer's node iterator.
   */
  private InputStream octets() throws IOException {
    if (octets_ == null) {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      canonicalizer_.canonicalize(os);
      octets_ = new ByteArrayInputStream(os.toByteArray());
    }
    return octets_;
  }

  public int read() throws IOException {
    return octets().read();
  }

  public int read(byte[] b, int off, int len) throws IOException {
    return octets().read(b, off, len);
  }

  public int available() throws IOException {
    return octets().available();
  }
}

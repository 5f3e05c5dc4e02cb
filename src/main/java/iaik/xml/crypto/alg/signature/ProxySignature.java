package iaik.xml.crypto.alg.signature;

import iaik.xml.crypto.alg.NoSuchAlgorithmRuntimeException;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.Arrays;

/**
 * Base of the signatures registered for the XML Signature signature URIs. Hands each call on to
 * the standard JCA signature of the installed providers. Where {@link #rsLength(Key)} gives a
 * length, the signature value is the plain concatenation r||s of two integers of that many
 * octets each, as XML Signature has it for DSA and ECDSA, and is converted to and from the DER
 * SEQUENCE of two INTEGERs that the JCA uses.
 */
public abstract class ProxySignature extends SignatureSpi {

  /**
   * The signature calls are handed to.
   */
  private final Signature signature_;

  /**
   * Octets of each of r and s for the key of the last init; 0 for a value as the JCA gives it.
   */
  private int rsLength_;

  /**
   * Creates a proxy for the given standard signature.
   *
   * @param algorithm the standard JCA name of the signature
   * @throws NoSuchAlgorithmRuntimeException if no installed provider has the signature
   */
  protected ProxySignature(String algorithm) {
    try {
      signature_ = Signature.getInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      throw new NoSuchAlgorithmRuntimeException(e);
    }
  }

  /**
   * Returns the octets of each of r and s in a signature value made with the given key, or 0 if
   * the value is the one the JCA gives (the default).
   *
   * @param key the key of the init
   * @throws InvalidKeyException if the key does not fit the algorithm
   */
  protected int rsLength(Key key) throws InvalidKeyException {
    return 0;
  }

  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    // rsLength runs first, so a key of the wrong type is refused before the wrapped signature is
    // touched. If initVerify then fails, rsLength_ already holds the new value.
    rsLength_ = rsLength(publicKey);
    signature_.initVerify(publicKey);
  }

  protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
    // Same order as in engineInitVerify; the length is taken from the private key's parameters.
    rsLength_ = rsLength(privateKey);
    signature_.initSign(privateKey);
  }

  protected void engineUpdate(byte b) throws SignatureException {
    signature_.update(b);
  }

  protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
    signature_.update(b, off, len);
  }

  protected byte[] engineSign() throws SignatureException {
    byte[] value = signature_.sign();
    // With rsLength_ 0, as for the RSA subclasses, the JCA value is returned unchanged.
    return rsLength_ == 0 ? value : derToRS(value, rsLength_);
  }

  protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
    if (rsLength_ != 0) {
      // A wrong length raises an exception instead of returning false. A 32 octet rsLength_
      // requires exactly 64 octets.
      if (sigBytes.length != 2 * rsLength_) {
        throw new SignatureException("Signature value has " + sigBytes.length + " octets, expected "
            + 2 * rsLength_ + ".");
      }
      sigBytes = rsToDER(sigBytes);
    }
    return signature_.verify(sigBytes);
  }

  /**
   * @deprecated as {@link SignatureSpi#engineSetParameter(String, Object)}
   */
  protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
    signature_.setParameter(param, value);
  }

  /**
   * @deprecated as {@link SignatureSpi#engineGetParameter(String)}
   */
  protected Object engineGetParameter(String param) throws InvalidParameterException {
    return signature_.getParameter(param);
  }

  /**
   * Converts r||s (two halves of equal length) to a DER SEQUENCE of two INTEGERs.
   */
  static byte[] rsToDER(byte[] rs) {
    // An odd length puts the extra octet into s.
    int half = rs.length / 2;
    // Each half is read as unsigned. toByteArray gives the minimal two's complement form, so a
    // half 80 01 becomes 00 80 01, and an all-zero half becomes the single octet 00.
    byte[] r = new BigInteger(1, Arrays.copyOfRange(rs, 0, half)).toByteArray();
    byte[] s = new BigInteger(1, Arrays.copyOfRange(rs, half, rs.length)).toByteArray();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(0x30);
    // The content is two tags and two length octets (4), plus both values, plus one extra length
    // octet for each value over 127 octets. A 32 octet r and a 33 octet s give 4 + 32 + 33 = 69.
    writeLength(out, 4 + r.length + s.length + (r.length > 127 ? 1 : 0) + (s.length > 127 ? 1 : 0));
    writeInteger(out, r);
    writeInteger(out, s);
    return out.toByteArray();
  }

  /**
   * Converts a DER SEQUENCE of two INTEGERs to r||s, each of <code>length</code> octets.
   */
  static byte[] derToRS(byte[] der, int length) throws SignatureException {
    int[] pos = {0};
    // The sequence length must equal the octets that remain, so trailing data after the SEQUENCE
    // is refused.
    if (der.length < 2 || der[0] != 0x30 || readLength(der, pos) != der.length - pos[0]) {
      throw new SignatureException("Signature value is not a DER SEQUENCE.");
    }
    byte[] rs = new byte[2 * length];
    for (int i = 0; i < 2; i++) {
      // 0x02 is the DER INTEGER tag; each of r and s must carry it.
      if (pos[0] >= der.length || der[pos[0]] != 0x02) {
        throw new SignatureException("Signature value is not a SEQUENCE of INTEGERs.");
      }
      int len = readLength(der, pos);
      // A zero-length INTEGER, or one running past the end of the array, is refused.
      if (len < 1 || pos[0] + len > der.length) {
        throw new SignatureException("Signature value is truncated.");
      }
      int off = pos[0];
      pos[0] += len;
      // leading zero octets (DER puts one where the top bit is set) are dropped, then padded
      while (len > 0 && der[off] == 0) {
        off++;
        len--;
      }
      // Checked after the zeros are dropped, so a 33 octet DER integer with a leading 00 still
      // fits 32 octets.
      if (len > length) {
        throw new SignatureException("Signature integer longer than " + length + " octets.");
      }
      // Right-aligns the value in its half. A 31 octet r in a 32 octet half fills positions 1..31,
      // and position 0 stays 0.
      System.arraycopy(der, off, rs, (i + 1) * length - len, len);
    }
    return rs;
  }

  private static void writeInteger(ByteArrayOutputStream out, byte[] value) {
    out.write(0x02);
    writeLength(out, value.length);
    out.write(value, 0, value.length);
  }

  /** DER length octets: short form below 128, else 0x81 (lengths here stay below 256). */
  private static void writeLength(ByteArrayOutputStream out, int length) {
    // The one-octet long form covers only 128..255, so content lengths must stay below 256.
    if (length > 127) {
      out.write(0x81);
    }
    out.write(length);
  }

  /** Reads the length octets after the tag at pos[0]; leaves pos[0] at the content. */
  private static int readLength(byte[] der, int[] pos) throws SignatureException {
    // The tag is at pos[0]; the length octets start right after it.
    int p = pos[0] + 1;
    if (p >= der.length) {
      throw new SignatureException("Signature value is truncated.");
    }
    // Masked so that octets 0x80..0xff read as 128..255, not as negatives.
    int length = der[p++] & 0xff;
    if (length >= 0x80) {
      int n = length & 0x7f;
      // Up to two length octets are accepted (lengths up to 65535); the indefinite form (n == 0)
      // is refused.
      if (n == 0 || n > 2 || p + n > der.length) {
        throw new SignatureException("Bad DER length in signature value.");
      }
      length = 0;
      for (int i = 0; i < n; i++) {
        length = (length << 8) | (der[p++] & 0xff);
      }
    }
    pos[0] = p;
    return length;
  }
}

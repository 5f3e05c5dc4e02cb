package iaik.xml.crypto.alg.digest;

import iaik.xml.crypto.alg.NoSuchAlgorithmRuntimeException;

import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;

/**
 * Base of the message digests registered for the XML Signature digest URIs. Hands each call on
 * to the standard JCA digest of the installed providers.
 */
public abstract class ProxyMessageDigest extends MessageDigestSpi implements Cloneable {

  /**
   * The digest calls are handed to.
   */
  private MessageDigest digest_;

  /**
   * Creates a proxy for the given standard digest.
   *
   * @param algorithm the standard JCA name of the digest
   * @throws NoSuchAlgorithmRuntimeException if no installed provider has the digest
   */
  protected ProxyMessageDigest(String algorithm) {
    try {
      // Takes the first installed provider, by preference order, that offers the algorithm.
      digest_ = MessageDigest.getInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      // The checked exception is wrapped, so the subclasses' no-argument constructors declare
      // none.
      throw new NoSuchAlgorithmRuntimeException(e);
    }
  }

  protected int engineGetDigestLength() {
    return digest_.getDigestLength();
  }

  protected void engineUpdate(byte input) {
    digest_.update(input);
  }

  protected void engineUpdate(byte[] input, int offset, int len) {
    digest_.update(input, offset, len);
  }

  protected byte[] engineDigest() {
    return digest_.digest();
  }

  protected void engineReset() {
    digest_.reset();
  }

  public Object clone() throws CloneNotSupportedException {
    ProxyMessageDigest clone = (ProxyMessageDigest) super.clone();
    // The wrapped digest must be cloned as well, or clone and original would share one running
    // state. MessageDigest.clone throws CloneNotSupportedException if the underlying digest cannot
    // be cloned.
    clone.digest_ = (MessageDigest) digest_.clone();
    return clone;
  }
}

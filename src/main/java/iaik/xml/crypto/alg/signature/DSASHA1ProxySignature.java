package iaik.xml.crypto.alg.signature;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.interfaces.DSAKey;

/**
 * DSA with SHA-1, handed on to the standard "SHA1withDSA" signature; the value is r||s, each
 * as long as the key's q (20 octets for the usual 160 bit q).
 */
public class DSASHA1ProxySignature extends ProxySignature {

  public DSASHA1ProxySignature() {
    super("SHA1withDSA");
  }

  /**
   * Called at each init, so the r||s length follows the key actually used.
   */
  protected int rsLength(Key key) throws InvalidKeyException {
    if (!(key instanceof DSAKey)) {
      throw new InvalidKeyException("Key '" + key + "' is not a DSA key.");
    }
    // q's bit length is rounded up to octets: a 160 bit q gives 20, a 256 bit q gives 32.
    return (((DSAKey) key).getParams().getQ().bitLength() + 7) / 8;
  }
}

package iaik.xml.crypto.alg.signature;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.interfaces.ECKey;

/**
 * ECDSA with SHA-1, handed on to the standard "SHA1withECDSA" signature, and base of the other
 * ECDSA signatures; the value is r||s, each as long as the curve's field size in octets.
 */
public class ECDSAProxySignature extends ProxySignature {

  public ECDSAProxySignature() {
    // The no-argument form is the SHA-1 variant; subclasses pass their own standard name.
    this("SHA1withECDSA");
  }

  /**
   * Creates an ECDSA proxy for the given standard signature.
   *
   * @param algorithm the standard JCA name, e.g. "SHA256withECDSA"
   */
  protected ECDSAProxySignature(String algorithm) {
    super(algorithm);
  }

  protected int rsLength(Key key) throws InvalidKeyException {
    if (!(key instanceof ECKey)) {
      throw new InvalidKeyException("Key '" + key + "' is not an EC key.");
    }
    // The field size in bits is rounded up to octets: a 256 bit field gives 32, and a 521 bit
    // field gives (521 + 7) / 8 = 66.
    return (((ECKey) key).getParams().getCurve().getField().getFieldSize() + 7) / 8;
  }
}

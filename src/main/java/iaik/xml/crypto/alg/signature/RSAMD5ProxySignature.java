package iaik.xml.crypto.alg.signature;

/**
 * RSA with MD5, handed on to the standard "MD5withRSA" signature.
 */
public class RSAMD5ProxySignature extends ProxySignature {

  /**
   * The value is passed through unconverted, since rsLength keeps its default of 0.
   */
  public RSAMD5ProxySignature() {
    super("MD5withRSA");
  }
}

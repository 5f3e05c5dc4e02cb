package iaik.xml.crypto.alg.signature;

/**
 * RSA with SHA-512, handed on to the standard "SHA512withRSA" signature.
 */
public class RSASHA512ProxySignature extends ProxySignature {

  /**
   * The value is passed through unconverted, since rsLength keeps its default of 0.
   */
  public RSASHA512ProxySignature() {
    super("SHA512withRSA");
  }
}

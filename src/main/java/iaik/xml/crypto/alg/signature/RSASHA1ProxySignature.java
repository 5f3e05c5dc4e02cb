package iaik.xml.crypto.alg.signature;

/**
 * RSA with SHA-1, handed on to the standard "SHA1withRSA" signature.
 */
public class RSASHA1ProxySignature extends ProxySignature {

  /**
   * The value is passed through unconverted, since rsLength keeps its default of 0.
   */
  public RSASHA1ProxySignature() {
    super("SHA1withRSA");
  }
}

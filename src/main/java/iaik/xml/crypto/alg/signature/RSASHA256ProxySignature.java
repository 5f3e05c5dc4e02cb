package iaik.xml.crypto.alg.signature;

/**
 * RSA with SHA-256, handed on to the standard "SHA256withRSA" signature.
 */
public class RSASHA256ProxySignature extends ProxySignature {

  /**
   * The value is passed through unconverted, since rsLength keeps its default of 0.
   */
  public RSASHA256ProxySignature() {
    super("SHA256withRSA");
  }
}

package iaik.xml.crypto.alg.signature;

/**
 * RSA with SHA-384, handed on to the standard "SHA384withRSA" signature.
 */
public class RSASHA384ProxySignature extends ProxySignature {

  /**
   * The value is passed through unconverted, since rsLength keeps its default of 0.
   */
  public RSASHA384ProxySignature() {
    super("SHA384withRSA");
  }
}

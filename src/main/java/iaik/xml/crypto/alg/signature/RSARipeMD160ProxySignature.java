package iaik.xml.crypto.alg.signature;

/**
 * RSA with RIPEMD-160, handed on to the standard "RIPEMD160withRSA" signature.
 */
public class RSARipeMD160ProxySignature extends ProxySignature {

  /**
   * The value is passed through unconverted, since rsLength keeps its default of 0.
   */
  public RSARipeMD160ProxySignature() {
    super("RIPEMD160withRSA");
  }
}

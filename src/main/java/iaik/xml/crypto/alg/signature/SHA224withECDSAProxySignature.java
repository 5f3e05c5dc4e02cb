package iaik.xml.crypto.alg.signature;

/**
 * ECDSA with SHA-224 (value r||s), handed on to the standard "SHA224withECDSA" signature.
 */
public class SHA224withECDSAProxySignature extends ECDSAProxySignature {

  /**
   * The value is r||s, sized by the EC key's field at each init.
   */
  public SHA224withECDSAProxySignature() {
    super("SHA224withECDSA");
  }
}

package iaik.xml.crypto.alg.signature;

/**
 * ECDSA with SHA-256 (value r||s), handed on to the standard "SHA256withECDSA" signature.
 */
public class SHA256withECDSAProxySignature extends ECDSAProxySignature {

  /**
   * The value is r||s, sized by the EC key's field at each init.
   */
  public SHA256withECDSAProxySignature() {
    super("SHA256withECDSA");
  }
}

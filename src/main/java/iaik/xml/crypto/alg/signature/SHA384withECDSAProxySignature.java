package iaik.xml.crypto.alg.signature;

/**
 * ECDSA with SHA-384 (value r||s), handed on to the standard "SHA384withECDSA" signature.
 */
public class SHA384withECDSAProxySignature extends ECDSAProxySignature {

  /**
   * The value is r||s, sized by the EC key's field at each init.
   */
  public SHA384withECDSAProxySignature() {
    super("SHA384withECDSA");
  }
}

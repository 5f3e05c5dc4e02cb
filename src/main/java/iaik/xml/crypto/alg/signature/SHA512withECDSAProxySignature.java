package iaik.xml.crypto.alg.signature;

/**
 * ECDSA with SHA-512 (value r||s), handed on to the standard "SHA512withECDSA" signature.
 */
public class SHA512withECDSAProxySignature extends ECDSAProxySignature {

  /**
   * The value is r||s, sized by the EC key's field at each init.
   */
  public SHA512withECDSAProxySignature() {
    super("SHA512withECDSA");
  }
}

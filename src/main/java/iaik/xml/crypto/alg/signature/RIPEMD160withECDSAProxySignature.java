package iaik.xml.crypto.alg.signature;

/**
 * ECDSA with RIPEMD-160 (value r||s), handed on to the standard "RIPEMD160withECDSA" signature.
 */
public class RIPEMD160withECDSAProxySignature extends ECDSAProxySignature {

  /**
   * The value is r||s, sized by the EC key's field at each init.
   */
  public RIPEMD160withECDSAProxySignature() {
    super("RIPEMD160withECDSA");
  }
}

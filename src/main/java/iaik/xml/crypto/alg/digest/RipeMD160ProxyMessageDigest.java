package iaik.xml.crypto.alg.digest;

/**
 * The RIPEMD-160 digest, handed on to the standard "RIPEMD160" digest.
 */
public class RipeMD160ProxyMessageDigest extends ProxyMessageDigest {

  /**
   * Fails with NoSuchAlgorithmRuntimeException when no installed provider offers RIPEMD160.
   */
  public RipeMD160ProxyMessageDigest() {
    super("RIPEMD160");
  }
}

package iaik.xml.crypto.alg.digest;

/**
 * The SHA-224 digest, handed on to the standard "SHA-224" digest.
 */
public class SHA224ProxyMessageDigest extends ProxyMessageDigest {

  /**
   * Fails with NoSuchAlgorithmRuntimeException when no installed provider offers SHA-224.
   */
  public SHA224ProxyMessageDigest() {
    super("SHA-224");
  }
}

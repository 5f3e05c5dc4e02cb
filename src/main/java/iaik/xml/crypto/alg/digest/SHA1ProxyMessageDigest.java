package iaik.xml.crypto.alg.digest;

/**
 * The SHA-1 digest, handed on to the standard "SHA-1" digest.
 */
public class SHA1ProxyMessageDigest extends ProxyMessageDigest {

  /**
   * Fails with NoSuchAlgorithmRuntimeException when no installed provider offers SHA-1.
   */
  public SHA1ProxyMessageDigest() {
    super("SHA-1");
  }
}

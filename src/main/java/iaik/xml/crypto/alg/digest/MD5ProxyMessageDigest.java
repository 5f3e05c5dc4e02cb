package iaik.xml.crypto.alg.digest;

/**
 * The MD5 digest, handed on to the standard "MD5" digest.
 */
public class MD5ProxyMessageDigest extends ProxyMessageDigest {

  /**
   * Fails with NoSuchAlgorithmRuntimeException when no installed provider offers MD5.
   */
  public MD5ProxyMessageDigest() {
    super("MD5");
  }
}

package iaik.xml.crypto.alg.digest;

/**
 * The SHA-512 digest, handed on to the standard "SHA-512" digest.
 */
public class SHA512ProxyMessageDigest extends ProxyMessageDigest {

  /**
   * Fails with NoSuchAlgorithmRuntimeException when no installed provider offers SHA-512.
   */
  public SHA512ProxyMessageDigest() {
    super("SHA-512");
  }
}

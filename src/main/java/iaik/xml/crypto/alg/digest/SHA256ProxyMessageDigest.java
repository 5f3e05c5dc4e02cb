package iaik.xml.crypto.alg.digest;

/**
 * The SHA-256 digest, handed on to the standard "SHA-256" digest.
 */
public class SHA256ProxyMessageDigest extends ProxyMessageDigest {

  /**
   * Fails with NoSuchAlgorithmRuntimeException when no installed provider offers SHA-256.
   */
  public SHA256ProxyMessageDigest() {
    super("SHA-256");
  }
}

package iaik.xml.crypto.alg.digest;

/**
 * The SHA-384 digest, handed on to the standard "SHA-384" digest.
 */
public class SHA384ProxyMessageDigest extends ProxyMessageDigest {

  /**
   * Fails with NoSuchAlgorithmRuntimeException when no installed provider offers SHA-384.
   */
  public SHA384ProxyMessageDigest() {
    super("SHA-384");
  }
}

package iaik.xml.crypto.alg.mac;

/**
 * HMAC with SHA-1, handed on to the standard "HmacSHA1" Mac.
 */
public class HMACSHA1ProxyMac extends ProxyMac {

  /**
   * The output may be cut short by an HMACParameterSpec given at init.
   */
  public HMACSHA1ProxyMac() {
    super("HmacSHA1");
  }
}

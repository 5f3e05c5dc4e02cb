package iaik.xml.crypto.alg.mac;

/**
 * HMAC with SHA-256, handed on to the standard "HmacSHA256" Mac.
 */
public class HMACSHA256ProxyMac extends ProxyMac {

  /**
   * The output may be cut short by an HMACParameterSpec given at init.
   */
  public HMACSHA256ProxyMac() {
    super("HmacSHA256");
  }
}

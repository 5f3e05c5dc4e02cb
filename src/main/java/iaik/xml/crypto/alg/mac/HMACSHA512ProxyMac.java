package iaik.xml.crypto.alg.mac;

/**
 * HMAC with SHA-512, handed on to the standard "HmacSHA512" Mac.
 */
public class HMACSHA512ProxyMac extends ProxyMac {

  /**
   * The output may be cut short by an HMACParameterSpec given at init.
   */
  public HMACSHA512ProxyMac() {
    super("HmacSHA512");
  }
}

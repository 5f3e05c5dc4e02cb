package iaik.xml.crypto.alg.mac;

/**
 * HMAC with SHA-224, handed on to the standard "HmacSHA224" Mac.
 */
public class HMACSHA224ProxyMac extends ProxyMac {

  /**
   * The output may be cut short by an HMACParameterSpec given at init.
   */
  public HMACSHA224ProxyMac() {
    super("HmacSHA224");
  }
}

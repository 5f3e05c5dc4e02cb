package iaik.xml.crypto.alg.mac;

/**
 * HMAC with SHA-384, handed on to the standard "HmacSHA384" Mac.
 */
public class HMACSHA384ProxyMac extends ProxyMac {

  /**
   * The output may be cut short by an HMACParameterSpec given at init.
   */
  public HMACSHA384ProxyMac() {
    super("HmacSHA384");
  }
}

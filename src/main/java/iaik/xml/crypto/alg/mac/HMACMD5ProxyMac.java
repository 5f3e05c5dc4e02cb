package iaik.xml.crypto.alg.mac;

/**
 * HMAC with MD5, handed on to the standard "HmacMD5" Mac.
 */
public class HMACMD5ProxyMac extends ProxyMac {

  /**
   * The output may be cut short by an HMACParameterSpec given at init.
   */
  public HMACMD5ProxyMac() {
    super("HmacMD5");
  }
}

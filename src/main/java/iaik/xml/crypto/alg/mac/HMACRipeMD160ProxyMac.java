package iaik.xml.crypto.alg.mac;

/**
 * HMAC with RIPEMD-160, handed on to the standard "HmacRIPEMD160" Mac.
 */
public class HMACRipeMD160ProxyMac extends ProxyMac {

  /**
   * The output may be cut short by an HMACParameterSpec given at init.
   */
  public HMACRipeMD160ProxyMac() {
    super("HmacRIPEMD160");
  }
}

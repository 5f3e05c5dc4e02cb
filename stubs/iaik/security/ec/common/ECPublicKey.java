// Stand-in for the EC public key class of the ECC library.
package iaik.security.ec.common;

import java.security.spec.ECPoint;

/**
 * An EC public key; the JDK takes it as its own ECPublicKey. It has no encoded form.
 */
public class ECPublicKey implements java.security.interfaces.ECPublicKey {

  private final ECParameterSpec params_;

  private final ECPoint w_;

  /**
   * Creates a key.
   *
   * @param params the domain parameters
   * @param w the public point
   */
  public ECPublicKey(ECParameterSpec params, ECPoint w) {
    params_ = params;
    w_ = w;
  }

  public ECParameterSpec getParams() {
    return params_;
  }

  public ECPoint getW() {
    return w_;
  }

  public String getAlgorithm() {
    return "EC";
  }

  public String getFormat() {
    return null;
  }

  /**
   * Null here; the library encodes as X.509.
   */
  public byte[] getEncoded() {
    return null;
  }
}

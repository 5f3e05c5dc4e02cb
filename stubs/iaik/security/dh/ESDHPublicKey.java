// Stand-in for the ESDH (X9.42 Diffie-Hellman) public key class of the JCE provider library.
package iaik.security.dh;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * An X9.42 Diffie-Hellman public key: the public value y with the group parameters p, q and g.
 * It has no encoded form.
 */
public class ESDHPublicKey implements DHPublicKey {

  private final BigInteger y_;

  private final BigInteger q_;

  private final DHParameterSpec params_;

  /**
   * Creates a key.
   *
   * @param y the public value
   * @param p the prime modulus
   * @param q the prime order of the subgroup
   * @param g the generator
   */
  public ESDHPublicKey(BigInteger y, BigInteger p, BigInteger q, BigInteger g) {
    y_ = y;
    q_ = q;
    params_ = new DHParameterSpec(p, g);
  }

  public BigInteger getY() {
    return y_;
  }

  /**
   * Returns the prime order q of the subgroup.
   *
   * @return q
   */
  public BigInteger getQ() {
    return q_;
  }

  public DHParameterSpec getParams() {
    return params_;
  }

  public String getAlgorithm() {
    return "ESDH";
  }

  public String getFormat() {
    return null;
  }

  /**
   * Null here, unlike the library's key, which gives an X.509 encoding.
   */
  public byte[] getEncoded() {
    return null;
  }
}

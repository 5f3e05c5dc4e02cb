// Stand-in for the EC domain parameter class of the ECC library.
package iaik.security.ec.common;

import iaik.security.ec.errorhandling.InvalidCurveParameterSpecException;

import java.math.BigInteger;
import java.security.spec.ECPoint;

/**
 * EC domain parameters with the OID of a named curve; the JDK takes them as its own
 * ECParameterSpec.
 */
public class ECParameterSpec extends java.security.spec.ECParameterSpec {

  private final String oid_;

  private ECParameterSpec(EllipticCurve curve, ECPoint generator, BigInteger order, int cofactor,
      String oid) {
    super(curve, generator, order, cofactor);
    oid_ = oid;
  }

  /**
   * Creates domain parameters.
   *
   * @param curve the curve
   * @param generator the base point
   * @param order the order of the base point
   * @param cofactor the cofactor
   * @param oid the OID of the named curve in dotted form, or <code>null</code>
   * @param name the name of the curve, or <code>null</code> (not kept here)
   * @return the parameters
   * @throws InvalidCurveParameterSpecException if the base point is not on the curve
   */
  public static ECParameterSpec getParameterSpec(EllipticCurve curve, ECPoint generator,
      BigInteger order, int cofactor, String oid, String name)
      throws InvalidCurveParameterSpecException {
    if (generator == ECPoint.POINT_INFINITY || !curve.contains(generator)) {
      throw new InvalidCurveParameterSpecException("The base point is not on the curve.");
    }
    return new ECParameterSpec(curve, generator, order, cofactor, oid);
  }

  public EllipticCurve getCurve() {
    return (EllipticCurve) super.getCurve();
  }

  /**
   * Returns the OID of the named curve.
   *
   * @return the OID in dotted form, or <code>null</code> for explicit parameters
   */
  public String getOID() {
    return oid_;
  }
}

// Stand-in for the elliptic curve class of the ECC library.
package iaik.security.ec.common;

import iaik.security.ec.errorhandling.InvalidCurveException;
import iaik.security.ec.math.field.BinaryField;
import iaik.security.ec.math.field.Field;
import iaik.security.ec.math.field.PrimeField;

import java.math.BigInteger;
import java.security.spec.ECPoint;

/**
 * An elliptic curve y^2 = x^3 + ax + b over GF(p) or y^2 + xy = x^3 + ax^2 + b over GF(2^m);
 * the JDK takes it as its own EllipticCurve.
 */
public class EllipticCurve extends java.security.spec.EllipticCurve {

  private EllipticCurve(Field field, BigInteger a, BigInteger b, byte[] seed) {
    super(field, a, b, seed);
  }

  /**
   * Creates a curve.
   *
   * @param field the field
   * @param a the coefficient a
   * @param b the coefficient b
   * @param order the order of the base point (not kept here)
   * @param seed the seed the curve was generated from, or <code>null</code>
   * @return the curve
   * @throws InvalidCurveException if the curve is singular
   */
  public static EllipticCurve getCurve(Field field, BigInteger a, BigInteger b, BigInteger order,
      byte[] seed) throws InvalidCurveException {
    boolean singular;
    if (field instanceof PrimeField) {
      // 4a^3 + 27b^2 = 0 (mod p)
      BigInteger p = ((PrimeField) field).getP();
      singular = a.pow(3).shiftLeft(2).add(b.pow(2).multiply(BigInteger.valueOf(27))).mod(p)
          .signum() == 0;
    } else {
      singular = b.signum() == 0;
    }
    if (singular) {
      throw new InvalidCurveException("The curve is singular.");
    }
    return new EllipticCurve(field, a, b, seed);
  }

  public Field getField() {
    return (Field) super.getField();
  }

  /**
   * Tells whether the point satisfies the equation of this curve.
   *
   * @param point the affine point
   * @return <code>true</code> if it lies on the curve
   */
  public boolean contains(ECPoint point) {
    BigInteger x = point.getAffineX(), y = point.getAffineY();
    if (getField() instanceof PrimeField) {
      BigInteger rhs = x.pow(3).add(getA().multiply(x)).add(getB());
      return y.pow(2).subtract(rhs).mod(((PrimeField) getField()).getP()).signum() == 0;
    }
    BinaryField f = (BinaryField) getField();
    BigInteger x2 = f.multiply(x, x);
    return f.multiply(y, y).xor(f.multiply(x, y))
        .equals(f.multiply(x2, x).xor(f.multiply(getA(), x2)).xor(getB()));
  }
}

// Stand-in for the binary field class of the ECC library.
package iaik.security.ec.math.field;

import java.math.BigInteger;
import java.security.spec.ECFieldF2m;
import java.util.Arrays;

/**
 * The field GF(2^m) in polynomial basis; the JDK takes it as its ECFieldF2m.
 */
public class BinaryField extends ECFieldF2m implements Field {

  BinaryField(BigInteger reductionPolynomial) {
    super(reductionPolynomial.bitLength() - 1, reductionPolynomial);
  }

  public FieldTypes getFieldType() {
    return FieldTypes.BINARY_FIELD;
  }

  public BigInteger getCardinality() {
    return BigInteger.ONE.shiftLeft(getM());
  }

  /**
   * Returns the middle exponents of the reduction polynomial in ascending order (k1 &lt; k2 &lt;
   * k3, as X9.62 writes them; ECFieldF2m gives them in descending order).
   *
   * @return the middle exponents
   */
  public int[] getMidTermsOfReductionPolynomial() {
    int[] ks = super.getMidTermsOfReductionPolynomial();
    Arrays.sort(ks);
    return ks;
  }

  public FieldElement newElement(byte[] value) {
    return new FieldElement(this, new BigInteger(1, value));
  }

  /**
   * Multiplies two elements given as polynomial basis bit strings.
   *
   * @param a an element
   * @param b an element
   * @return a * b reduced by the reduction polynomial
   */
  public BigInteger multiply(BigInteger a, BigInteger b) {
    BigInteger result = BigInteger.ZERO;
    for (int i = b.bitLength() - 1; i >= 0; i--) {
      result = result.shiftLeft(1);
      if (b.testBit(i)) {
        result = result.xor(a);
      }
      if (result.testBit(getM())) {
        result = result.xor(getReductionPolynomial());
      }
    }
    return result;
  }
}

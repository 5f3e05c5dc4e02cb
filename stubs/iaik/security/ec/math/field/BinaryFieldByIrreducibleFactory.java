// Stand-in for the binary field factory of the ECC library.
package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * Creates binary fields.
 */
public class BinaryFieldByIrreducibleFactory {

  /**
   * Returns the field GF(2^m) of the given reduction polynomial.
   *
   * @param reductionPolynomial a trinomial or pentanomial of degree m, as bit string
   * @return the field
   * @throws IllegalArgumentException if the polynomial is neither
   */
  public static BinaryField getField(BigInteger reductionPolynomial) {
    return new BinaryField(reductionPolynomial);
  }
}

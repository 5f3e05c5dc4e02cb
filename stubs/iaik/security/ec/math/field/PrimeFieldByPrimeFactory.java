// Stand-in for the prime field factory of the ECC library.
package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * Creates prime fields.
 */
public class PrimeFieldByPrimeFactory {

  /**
   * Returns the field GF(p).
   *
   * @param p the prime
   * @return the field
   */
  public static PrimeField getField(BigInteger p) {
    return new PrimeField(p);
  }
}

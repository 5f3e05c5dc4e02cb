// Stand-in for the prime field class of the ECC library.
package iaik.security.ec.math.field;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;

/**
 * The field GF(p); the JDK takes it as its ECFieldFp.
 */
public class PrimeField extends ECFieldFp implements Field {

  PrimeField(BigInteger p) {
    super(p);
  }

  public FieldTypes getFieldType() {
    return FieldTypes.PRIME_FIELD;
  }

  public BigInteger getCardinality() {
    return getP();
  }

  public FieldElement newElement(byte[] value) {
    return newElement(new BigInteger(1, value));
  }

  /**
   * Creates the element of the given value.
   *
   * @param value the value, 0 &lt;= value &lt; p
   * @return the element
   * @throws IllegalArgumentException if the value is not an element of this field
   */
  public FieldElement newElement(BigInteger value) {
    return new FieldElement(this, value);
  }
}

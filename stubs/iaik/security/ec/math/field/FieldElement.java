// Stand-in for the field element class of the ECC library.
package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * An element of a finite field, held as integer (a polynomial basis bit string for GF(2^m)).
 */
public class FieldElement {

  private final BigInteger value_;

  FieldElement(Field field, BigInteger value) {
    if (value.signum() < 0 || value.compareTo(field.getCardinality()) >= 0) {
      throw new IllegalArgumentException("Value is not an element of the field.");
    }
    value_ = value;
  }

  /**
   * Returns the value of this element.
   *
   * @return the value
   */
  public BigInteger toBigInteger() {
    return value_;
  }
}

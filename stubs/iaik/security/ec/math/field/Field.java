// Stand-in for the finite field interface of the ECC library.
package iaik.security.ec.math.field;

import java.math.BigInteger;
import java.security.spec.ECField;

/**
 * A finite field of an elliptic curve.
 */
public interface Field extends ECField {

  /**
   * Returns the type of this field.
   *
   * @return the type
   */
  FieldTypes getFieldType();

  /**
   * Returns the number of elements of this field.
   *
   * @return p for GF(p), 2^m for GF(2^m)
   */
  BigInteger getCardinality();

  /**
   * Creates the element of the given big-endian value.
   *
   * @param value the unsigned value
   * @return the element
   * @throws IllegalArgumentException if the value is not an element of this field
   */
  FieldElement newElement(byte[] value);
}

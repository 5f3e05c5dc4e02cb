// Stand-in for the field type constants of the ECC library.
package iaik.security.ec.math.field;

/**
 * The types of finite fields.
 */
public enum FieldTypes {
  /** GF(p) */
  PRIME_FIELD,
  /** GF(2^m) */
  BINARY_FIELD
}

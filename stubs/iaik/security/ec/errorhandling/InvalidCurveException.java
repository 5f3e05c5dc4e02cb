// Stand-in for the exception of the ECC library for an invalid curve.
package iaik.security.ec.errorhandling;

import java.security.GeneralSecurityException;

/**
 * Thrown when curve parameters do not give an elliptic curve.
 */
public class InvalidCurveException extends GeneralSecurityException {

  /**
   * Creates an exception with the given message.
   *
   * @param message the message
   */
  public InvalidCurveException(String message) {
    super(message);
  }
}

// Stand-in for the exception of the ECC library for invalid domain parameters.
package iaik.security.ec.errorhandling;

import java.security.GeneralSecurityException;

/**
 * Thrown when domain parameters do not fit their curve.
 */
public class InvalidCurveParameterSpecException extends GeneralSecurityException {

  /**
   * Creates an exception with the given message.
   *
   * @param message the message
   */
  public InvalidCurveParameterSpecException(String message) {
    super(message);
  }
}

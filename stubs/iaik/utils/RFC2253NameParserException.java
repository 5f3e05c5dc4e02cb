// Stand-in for the exception of the RFC 2253 name parser of the utility library.
package iaik.utils;

/**
 * Thrown when a string is not an RFC 2253 distinguished name.
 */
public class RFC2253NameParserException extends Exception {

  /**
   * Creates an exception with the given message.
   *
   * @param message the message
   */
  public RFC2253NameParserException(String message) {
    super(message);
  }
}

package iaik.xml.crypto.utils;

/**
 * Signals a URI reference that is not RFC 2396 compliant or cannot be resolved.
 */
public class URIException extends Exception {

  /**
   * Changing this id makes instances serialized earlier unreadable.
   */
  private static final long serialVersionUID = 4283913757207498219L;

  /**
   * Creates a new exception.
   *
   * @param message the message
   * @param cause the cause, or <code>null</code>
   */
  public URIException(String message, Throwable cause) {
    // The cause may be null, as when resolution gives a relative result.
    super(message, cause);
  }
}

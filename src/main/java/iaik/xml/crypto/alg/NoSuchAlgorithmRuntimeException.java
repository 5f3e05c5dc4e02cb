package iaik.xml.crypto.alg;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

/**
 * Internal runtime exception for passing through {@link java.security.NoSuchAlgorithmException}s.
 */
public final class NoSuchAlgorithmRuntimeException extends RuntimeException {

  /** ID of this class to support deserialization */
  private static final long serialVersionUID = -2800521110562603302L;

  private final Throwable cause;
  
  /**
   * No message is given, so getMessage() returns null; the wrapped exception is exposed only
   * through getCause().
   */
  public NoSuchAlgorithmRuntimeException(NoSuchAlgorithmException n) {
    cause=n;
  }
  
  /**
   * The cause may be any GeneralSecurityException, not only NoSuchAlgorithmException.
   */
  public NoSuchAlgorithmRuntimeException(String message, GeneralSecurityException e) {
    super(message);
    cause=e;
  }

  public Throwable getCause() {
    return cause;
  }


}

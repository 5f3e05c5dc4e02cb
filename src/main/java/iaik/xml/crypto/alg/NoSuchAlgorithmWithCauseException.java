package iaik.xml.crypto.alg;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Same as a NoSuchAlgorithmException but with cause.
 */
public class NoSuchAlgorithmWithCauseException extends NoSuchAlgorithmException {

  /**
   * The cause of this exception.
   */
  private final NoSuchProviderException cause;
  /**
   * Serial Version UID
   */
  private static final long serialVersionUID = -5920793533571195049L;

  /**
   * The constructor.
   * @param ex The NoSuchProviderException serving as a cause of this exception
   */
  public NoSuchAlgorithmWithCauseException(NoSuchProviderException ex) {
    // The message is copied from the provider exception, so callers see the same text as the
    // cause.
    super(ex.getMessage());
    cause=ex;
  }
  
  /**
   * Get the cause of this exception.
   */
  public Throwable getCause() {
    return cause;
  }


}

package iaik.xml.crypto.utils;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Wraps up an exception thrown.
 */
class WrappedRuntimeException extends RuntimeException {

  /**
   * Fixed so that serialized instances stay compatible across builds of this class.
   */
  private static final long serialVersionUID = -5113610370551171914L;
  
  /**
   * The wrapped exception.
   */
  Throwable cause;

  /**
   * Creates an instance of WrappedRuntimeException wrapping the given exception.
   * @param cause the original exception to wrap up.
   */
  WrappedRuntimeException(Throwable cause) {
    // The message is the cause's toString, or null when no cause is given. The cause is kept in
    // this class's own field, not passed to super, so getCause is overridden to return it.
    super((cause == null  ?  null : cause.toString()));
    this.cause = cause;
  }

  /**
   * Creates a new instance of WrappedRuntimeException buffering an exception.
   * @param message the message of the exception.
   * @param cause the original exception to wrap up.
   */
  WrappedRuntimeException(String message, Throwable cause) {
    super(message);
    this.cause = cause;
  }

  /**
   * Creates a new instance of WrappedRuntimeException with a message only.
   * @param message the message of the exception.
   */
  WrappedRuntimeException(String message) {
    // Leaves cause null, so getCause returns null and no second trace is printed.
    super(message);
  }

  /**
   * Get the wrapped original exception.
   * @return original exception.
   */
  public Throwable getCause() {
    return cause;
  }

  /**
   * Works in conjunction with printStackTrace of the original exception
   */
  public void printStackTrace() {
    // Super does not know the cause, so the cause's trace is printed here after this exception's
    // own.
    super.printStackTrace();
    if (cause != null) {
      cause.printStackTrace(); 
    }
  }

  /**
   * Works in conjunction with printStackTrace of the original exception
   * @param out PrintStream to use for output.
   */
  public void printStackTrace(PrintStream out) {
    super.printStackTrace(out);
    if (cause != null) {
      cause.printStackTrace(out); 
    }
  }
  
  /**
   * Works in conjunction with printStackTrace of the original exception
   * @param writer PrintWriter to use for output.
   */
  public void printStackTrace(PrintWriter writer) {
    super.printStackTrace(writer);
    if (cause != null) {
      cause.printStackTrace(writer); 
    }
  }

}

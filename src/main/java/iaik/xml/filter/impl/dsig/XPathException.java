package iaik.xml.filter.impl.dsig;

/**
 * Signals that an XPath expression cannot be compiled or evaluated.
 */
public class XPathException extends Exception {

  public XPathException(String message) {
    super(message);
  }

  public XPathException(String message, Throwable cause) {
    super(message, cause);
  }
}

package iaik.xml.crypto.dom;

import org.w3c.dom.Node;

/**
 * The base abstract class for the structure impls in the
 * <code>http://www.w3.org/2001/04/xmlenc#</code> namespace.
 */
public abstract class XencDOMStructure extends DOMStructure {

  /**
   * Creates a new instance of this class.
   */
  protected XencDOMStructure() {}

  /**
   * Creates a new instance of this class for the given node.
   *
   * @param node the <code>Node</code> object.
   */
  protected XencDOMStructure(Node node) {
    super(node);
  }

  /* implements DOMStructure */
  public String getNamespace() {
    return "http://www.w3.org/2001/04/xmlenc#";
  }

  static {
    // This registration happens only when the class is initialized. Calling the empty init()
    // forces that initialization.
    putImplClass("http://www.w3.org/2001/04/xmlenc#", "DHKeyValue", "iaik.xml.crypto.enc.keyinfo.DHKeyValueImpl");
  }

  /**
   * Call to trigger static initialization block.
   */
  public static void init() {}
}

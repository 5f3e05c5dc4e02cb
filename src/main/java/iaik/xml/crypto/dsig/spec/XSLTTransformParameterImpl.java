package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * The <code>xsl:stylesheet</code> parameter element of the XSLT transform.
 */
public class XSLTTransformParameterImpl extends DOMStructure {

  /**
   * Creates a parameter of the given stylesheet element.
   *
   * @param stylesheet the <code>xsl:stylesheet</code> element
   */
  public XSLTTransformParameterImpl(Node stylesheet) {
    super(stylesheet);
  }

  /**
   * Creates a parameter from its element.
   *
   * @param context the context
   * @param node the <code>xsl:stylesheet</code> element
   */
  public XSLTTransformParameterImpl(DOMCryptoContext context, Node node) {
    // The context is not used; the element is kept as given.
    super(node);
  }

  /** @return the <code>xsl:stylesheet</code> element */
  public Node getStylesheet() {
    return getNode();
  }

  public String getNamespace() {
    return "http://www.w3.org/1999/XSL/Transform";
  }

  public String getLocalName() {
    return "stylesheet";
  }

  /* inserts a copy of the stylesheet */
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) {
    // The deep import copies the stylesheet into the parent's document, so it may come from
    // another document and the original stays where it is.
    Node copy = DOMUtils.getOwnerDocument(parent).importNode(getNode(), true);
    // A null nextSibling appends the copy at the end. The copy is returned, not the stored
    // element.
    return parent.insertBefore(copy, nextSibling);
  }
}

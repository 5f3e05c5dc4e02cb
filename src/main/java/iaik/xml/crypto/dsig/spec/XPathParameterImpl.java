package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The <code>XPath</code> parameter element of the XPath filtering transform: the
 * expression and the namespaces of its prefixes.
 */
public class XPathParameterImpl extends XmldsigDOMStructure {

  /** the XPath expression */
  protected String xPath_;

  /** prefix to namespace URI */
  protected Map namespaces_;

  /**
   * Creates a new parameter.
   *
   * @param xPath the XPath expression
   * @param namespaces the namespaces of the prefixes used (prefix to URI)
   */
  public XPathParameterImpl(String xPath, Map namespaces) {
    xPath_ = xPath;
    // The map is kept as given, not copied, so later changes by the caller show up when
    // marshalling.
    namespaces_ = namespaces;
  }

  /**
   * Creates a parameter from its element; the namespace declarations in scope
   * at the element bind the prefixes.
   *
   * @param context the context
   * @param node the element
   * @throws MarshalException if the element cannot be read
   */
  public XPathParameterImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
    // Only text and CDATA children are joined; comments and other children are skipped.
    xPath_ = DOMUtils.getAllTextFromChildren((Element) node);
    namespaces_ = new HashMap();
    // The loop walks from the element up to the root element and stops at the document node.
    // Because of the containsKey check, the innermost declaration of a prefix wins. Only prefixed
    // xmlns:p declarations are taken, so a default namespace declaration is not put in the map.
    for (Node n = node; n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
      NamedNodeMap attrs = n.getAttributes();
      for (int i = 0; i < attrs.getLength(); i++) {
        Attr attr = (Attr) attrs.item(i);
        if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI())
            && XMLConstants.XMLNS_ATTRIBUTE.equals(attr.getPrefix())
            && !namespaces_.containsKey(attr.getLocalName()))
          namespaces_.put(attr.getLocalName(), attr.getValue());
      }
    }
  }

  /** @return the XPath expression */
  public String getXPath() {
    return xPath_;
  }

  /** @return the namespaces of the prefixes (prefix to URI) */
  public Map getNamespaceMap() {
    return namespaces_;
  }

  public String getLocalName() {
    return "XPath";
  }

  /* declares the prefixes of the expression on the element and adds the expression */
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {
    Element element = (Element) super.marshal(context, parent, nextSibling);
    // Every key becomes an xmlns:key declaration, so keys must be non-empty prefixes.
    for (Iterator it = namespaces_.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry entry = (Map.Entry) it.next();
      element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
          XMLConstants.XMLNS_ATTRIBUTE + ":" + entry.getKey(), (String) entry.getValue());
    }
    DOMUtils.addTextToElement(element, xPath_);
    return element;
  }
}

package iaik.xml.crypto.dsig.spec;

import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.spec.XPathType;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The <code>XPath</code> parameter element of the XPath Filter 2.0 transform:
 * an expression with its filter operation (intersect, subtract or union).
 */
public class XPath2ParameterImpl extends XPathParameterImpl {

  /** the namespace of XPath Filter 2.0 */
  public static final String NAMESPACE = "http://www.w3.org/2002/06/xmldsig-filter2";

  /** the filter operation */
  protected XPathType.Filter filter_;

  /**
   * Creates a new parameter.
   *
   * @param xPath the XPath expression
   * @param filter the filter operation
   * @param namespaces the namespaces of the prefixes used (prefix to URI)
   */
  public XPath2ParameterImpl(String xPath, XPathType.Filter filter, Map namespaces) {
    super(xPath, namespaces);
    // The filter is not checked here, but marshalAttributes needs it to be non-null.
    filter_ = filter;
  }

  /**
   * Creates a parameter from its element.
   *
   * @param context the context
   * @param node the element
   * @throws MarshalException if the element cannot be read
   */
  public XPath2ParameterImpl(DOMCryptoContext context, Node node) throws MarshalException {
    // filter_ has no initializer, so the value that unmarshalAttributes sets while this
    // constructor runs is not overwritten.
    super(context, node);
  }

  /** @return the filter operation */
  public XPathType.Filter getFilter() {
    return filter_;
  }

  /**
   * Only the namespace changes; the local name stays "XPath".
   */
  public String getNamespace() {
    return NAMESPACE;
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element)
      throws MarshalException {
    // The written text is the same toString value that unmarshalAttributes matches exactly, case
    // included.
    element.setAttributeNS(null, "Filter", filter_.toString());
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
      throws MarshalException {
    Attr attr = (Attr) attributes.getNamedItemNS(null, "Filter");
    // A missing attribute gives null, which matches no operation and ends in the MarshalException
    // below.
    String filter = (attr == null) ? null : attr.getValue();
    if (XPathType.Filter.INTERSECT.toString().equals(filter))
      filter_ = XPathType.Filter.INTERSECT;
    else if (XPathType.Filter.SUBTRACT.toString().equals(filter))
      filter_ = XPathType.Filter.SUBTRACT;
    else if (XPathType.Filter.UNION.toString().equals(filter))
      filter_ = XPathType.Filter.UNION;
    else
      throw new MarshalException("Unknown XPath Filter 2.0 operation '" + filter + "'.");
  }
}

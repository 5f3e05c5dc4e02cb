package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Base class of the structures that refer to data by the <code>URI</code> and <code>Type</code>
 * attributes. The <i>here</i> node is the <code>URI</code> attribute of the marshalled element.
 */
public abstract class DOMURIReferenceImpl extends DOMStructure implements DOMURIReference {

  /**
   * The URI, or <code>null</code> if not specified.
   */
  protected String uri_;

  /**
   * The type, or <code>null</code> if not specified.
   */
  protected String type_;

  /**
   * Creates a new instance for the given element; the subclass unmarshals it.
   *
   * @param node the element
   */
  protected DOMURIReferenceImpl(Node node) {
    super(node);
  }

  /**
   * Creates a new instance with the given URI and type.
   *
   * @param uri the URI, or <code>null</code>
   * @param type the type, or <code>null</code>
   */
  protected DOMURIReferenceImpl(String uri, String type) {
    this.uri_ = uri;
    this.type_ = type;
  }

  /* implements URIReference */
  public String getURI() {
    return uri_;
  }

  /* implements URIReference */
  public String getType() {
    return type_;
  }

  /* implements DOMURIReference */
  public Node getHere() {
    // The here node is the URI attribute of the element, so this is null until the structure has a
    // node, and also when that element has no URI attribute.
    return (getNode() != null) ? ((Element) getNode()).getAttributeNodeNS(null, "URI") : null;
  }

  /* overrides superclass method */
  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);

    // A null URI or type is left out rather than written as an empty attribute, so unmarshalling
    // gives null back for it.
    if (uri_ != null) {
      Attr attr = DOMUtils.getOwnerDocument(element).createAttributeNS("", "URI");
      attr.setValue(uri_);
      element.setAttributeNodeNS(attr);
    }
    if (type_ != null) {
      Attr attr = DOMUtils.getOwnerDocument(element).createAttributeNS("", "Type");
      attr.setValue(type_);
      element.setAttributeNodeNS(attr);
    }
  }

  /* overrides superclass method */
  protected void unmarshalAttributes(NamedNodeMap attrs, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attrs, context);

    // Attributes are looked up by local name in no namespace. A missing attribute becomes null,
    // while an empty one becomes "".
    Attr attr = (Attr) attrs.getNamedItemNS(null, "URI");
    uri_ = (attr != null) ? attr.getValue() : null;
    attr = (Attr) attrs.getNamedItemNS(null, "Type");
    type_ = (attr != null) ? attr.getValue() : null;
  }
}

package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.XmldsigDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Base class of the structures of the xmldsig namespace with an optional <code>Id</code>
 * attribute.
 */
public abstract class IdentifiedType extends XmldsigDOMStructure {

  /**
   * The Id, or <code>null</code> if not specified.
   */
  protected String id_;

  /**
   * Creates a new instance with the given Id.
   *
   * @param id the Id, or <code>null</code>
   */
  protected IdentifiedType(String id) {
    this.id_ = id;
  }

  /**
   * Creates a new instance for the given element; the subclass unmarshals it.
   *
   * @param node the element
   * @throws MarshalException if the element cannot be processed
   */
  protected IdentifiedType(Node node) throws MarshalException {
    super(node);
  }

  /**
   * Returns the Id.
   *
   * @return the Id, or <code>null</code>
   */
  public String getId() {
    return id_;
  }

  /* overrides superclass method */
  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    // The Id attribute is returned but not attached to the element here. The result is null when
    // there is no Id.
    super.marshalIDAttribute(context, element);

    if (id_ != null) {
      Attr attr = element.getOwnerDocument().createAttributeNS("", "Id");
      attr.setValue(id_);
      return attr;
    }
    return null;
  }

  /* overrides superclass method */
  protected void unmarshalAttributes(NamedNodeMap attrs, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attrs, context);

    // A missing Id attribute leaves id_ null.
    id_ = unmarshalIDAttribute(attrs, context, "Id");
  }

  /**
   * Returns the value of the unqualified attribute, or <code>null</code>.
   *
   * @param attrs the attributes
   * @param name the local name
   * @return the value, or <code>null</code> if absent
   */
  protected static String getAttributeValue(NamedNodeMap attrs, String name) {
    // The attribute is looked up by local name in no namespace. An attribute present but empty
    // gives "", not null.
    Attr attr = (Attr) attrs.getNamedItemNS(null, name);
    return (attr != null) ? attr.getValue() : null;
  }

  /**
   * Sets the unqualified attribute if the value is not <code>null</code>.
   *
   * @param element the element
   * @param name the local name
   * @param value the value, or <code>null</code>
   */
  protected static void setAttributeValue(Element element, String name, String value) {
    // A null value writes nothing, so it comes back as null from getAttributeValue. An attribute
    // with the same name already on the element is replaced.
    if (value != null) {
      Attr attr = element.getOwnerDocument().createAttributeNS("", name);
      attr.setValue(value);
      element.setAttributeNodeNS(attr);
    }
  }
}

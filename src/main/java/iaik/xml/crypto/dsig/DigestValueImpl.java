package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.XmldsigDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The <code>DigestValue</code> element of a <code>Reference</code>: the base64 encoded digest.
 */
public class DigestValueImpl extends XmldsigDOMStructure {

  /**
   * The digest value, or <code>null</code> if not calculated yet.
   */
  protected byte[] value_;

  /**
   * Creates a new instance without value.
   */
  public DigestValueImpl() {}

  /**
   * Creates a new instance with the given value.
   *
   * @param value the digest value
   */
  public DigestValueImpl(byte[] value) {
    // The value is copied, so later changes to the caller's array do not affect it. A null value
    // throws NullPointerException.
    this.value_ = (byte[]) value.clone();
  }

  /**
   * Creates a new instance from a <code>DigestValue</code> element.
   *
   * @param context the context
   * @param node the element
   * @throws MarshalException if the content is not base64
   */
  public DigestValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    value_ = getBytesFromElement((Element) node);
  }

  /* implements superclass method */
  public String getLocalName() {
    return "DigestValue";
  }

  /**
   * Returns the digest value.
   *
   * @return the digest value, or <code>null</code> if not calculated yet
   */
  public byte[] getDigestValue() {
    // This returns a copy, so callers cannot change the stored value.
    return (value_ != null) ? (byte[]) value_.clone() : null;
  }

  /**
   * Sets the digest value and writes it into the marshalled element, replacing its content.
   *
   * @param context the context
   * @param value the digest value
   */
  public void appendValue(DOMCryptoContext context, byte[] value) {
    value_ = (byte[]) value.clone();
    Element element = (Element) getNode();
    // Once marshalled, the old content is removed so the element holds only the new value. Before
    // marshalling only the field is set, and marshal writes it.
    if (element != null) {
      while (element.getFirstChild() != null) {
        element.removeChild(element.getFirstChild());
      }
      addBytesToElement(element, value_, context);
    }
  }

  /* overrides superclass method */
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Element element = (Element) super.marshal(context, parent, nextSibling);
    // Without a value the element is marshalled empty.
    if (value_ != null) {
      addBytesToElement(element, value_, context);
    }
    return element;
  }
}

package iaik.xml.crypto.dsig;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLObject;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The <code>Object</code> element of a signature.
 */
public class XMLObjectImpl extends AnyContentType implements XMLObject {

  /**
   * The MIME type and the encoding, or <code>null</code> if not specified.
   */
  protected String mimeType_, encoding_;

  /**
   * Creates a new instance.
   *
   * @param content a list of {@link javax.xml.crypto.XMLStructure}, may be <code>null</code>
   * @param id the Id, or <code>null</code>
   * @param mimeType the MIME type, or <code>null</code>
   * @param encoding the encoding, or <code>null</code>
   */
  public XMLObjectImpl(List content, String id, String mimeType, String encoding) {
    // Content, Id, MIME type and encoding are all optional.
    super(content, id);
    this.mimeType_ = mimeType;
    this.encoding_ = encoding;
  }

  /**
   * Creates a new instance from an <code>Object</code> element.
   *
   * @param context the context
   * @param node the element
   * @throws MarshalException if the element cannot be unmarshalled
   */
  public XMLObjectImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  /* implements superclass method */
  public String getLocalName() {
    return "Object";
  }

  /* implements XMLObject */
  public String getMimeType() {
    return mimeType_;
  }

  /* implements XMLObject */
  public String getEncoding() {
    return encoding_;
  }

  /* overrides superclass method */
  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    // Null values are left out, so an unmarshalled copy gets null back for them.
    setAttributeValue(element, "MimeType", mimeType_);
    setAttributeValue(element, "Encoding", encoding_);
  }

  /* overrides superclass method */
  protected void unmarshalAttributes(NamedNodeMap attrs, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attrs, context);
    // A missing MimeType or Encoding attribute becomes null, while an empty one becomes "".
    mimeType_ = getAttributeValue(attrs, "MimeType");
    encoding_ = getAttributeValue(attrs, "Encoding");
  }
}

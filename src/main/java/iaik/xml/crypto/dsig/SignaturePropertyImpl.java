package iaik.xml.crypto.dsig;

import iaik.xml.crypto.utils.Utils;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignatureProperty;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The <code>SignatureProperty</code> element: content about the signature that the
 * <code>Target</code> attribute names.
 */
public class SignaturePropertyImpl extends AnyContentType implements SignatureProperty {

  /**
   * The URI of the target signature.
   */
  protected String target_;

  /**
   * Creates a new instance.
   *
   * @param content a non-empty list of {@link XMLStructure}
   * @param target the URI of the target signature
   * @param id the Id, or <code>null</code>
   */
  public SignaturePropertyImpl(List content, String target, String id) {
    // The content list is checked in the super call before target is checked, because the super
    // call has to come first.
    super(Utils.copyList(content, XMLStructure.class, "content", false, false), id);
    // A target is required when building a property; null is rejected here.
    if (target == null) {
      throw new NullPointerException("Argument 'target' must not be null.");
    }
    this.target_ = target;
  }

  /**
   * Creates a new instance from a <code>SignatureProperty</code> element.
   *
   * @param context the context
   * @param node the element
   * @throws MarshalException if the element cannot be unmarshalled
   */
  public SignaturePropertyImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  /* implements superclass method */
  public String getLocalName() {
    return "SignatureProperty";
  }

  /* implements SignatureProperty */
  public String getTarget() {
    return target_;
  }

  /* overrides superclass method */
  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    // Target is written after the inherited attributes.
    setAttributeValue(element, "Target", target_);
  }

  /* overrides superclass method */
  protected void unmarshalAttributes(NamedNodeMap attrs, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attrs, context);
    // Unmarshalling does not require Target, so getTarget can return null for an element without
    // it.
    target_ = getAttributeValue(attrs, "Target");
  }
}

package iaik.xml.crypto.dsig;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignatureProperties;

import org.w3c.dom.Node;

/**
 * The <code>SignatureProperties</code> element: a list of signature properties.
 */
public class SignaturePropertiesImpl extends StructureListType implements SignatureProperties {

  /**
   * Creates a new instance.
   *
   * @param properties a non-empty list of {@link SignaturePropertyImpl}
   * @param id the Id, or <code>null</code>
   */
  public SignaturePropertiesImpl(List properties, String id) {
    // The properties are copied and must all be SignaturePropertyImpl instances.
    super(properties, SignaturePropertyImpl.class, "properties", id);
  }

  /**
   * Creates a new instance from a <code>SignatureProperties</code> element.
   *
   * @param context the context
   * @param node the element
   * @throws MarshalException if the element cannot be unmarshalled
   */
  public SignaturePropertiesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    // When unmarshalling, only children that are SignaturePropertyImpl instances go into the
    // property list.
    super(node, SignaturePropertyImpl.class);
    unmarshal(context);
  }

  /* implements superclass method */
  public String getLocalName() {
    return "SignatureProperties";
  }

  /* implements SignatureProperties */
  public List getProperties() {
    // This is a read-only view of the properties, in document order.
    return getStructures();
  }
}

package iaik.xml.crypto.dsig;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Manifest;

import org.w3c.dom.Node;

/**
 * The <code>Manifest</code> element: a list of references.
 */
public class ManifestImpl extends StructureListType implements Manifest {

  /**
   * Creates a new instance.
   *
   * @param references a non-empty list of {@link ReferenceImpl}
   * @param id the Id, or <code>null</code>
   */
  public ManifestImpl(List references, String id) {
    // The references are copied and must all be ReferenceImpl instances.
    super(references, ReferenceImpl.class, "references", id);
  }

  /**
   * Creates a new instance from a <code>Manifest</code> element.
   *
   * @param context the context
   * @param node the element
   * @throws MarshalException if the element cannot be unmarshalled
   */
  public ManifestImpl(DOMCryptoContext context, Node node) throws MarshalException {
    // When unmarshalling, only children that are ReferenceImpl instances go into the reference
    // list.
    super(node, ReferenceImpl.class);
    unmarshal(context);
  }

  /* implements superclass method */
  public String getLocalName() {
    return "Manifest";
  }

  /* implements Manifest */
  public List getReferences() {
    // This is a read-only view of the references, in document order.
    return getStructures();
  }
}

package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Node;

/**
 * Base class of the structures with an Id that hold a list of child structures of one class
 * (<code>Manifest</code>, <code>SignatureProperties</code>).
 */
public abstract class StructureListType extends IdentifiedType {

  /**
   * The class of the child structures.
   */
  protected final Class structureClass_;

  /**
   * The child structures.
   */
  protected List structures_ = new ArrayList();

  /**
   * Creates a new instance.
   *
   * @param structures a non-empty list of structures of the given class
   * @param structureClass the class of the structures
   * @param name the name of the list in exception messages
   * @param id the Id, or <code>null</code>
   */
  protected StructureListType(List structures, Class structureClass, String name, String id) {
    super(id);
    // putChildStructure uses this class to decide which unmarshalled children to keep.
    this.structureClass_ = structureClass;
    // The copy replaces the initial empty list, so later changes to the caller's list are not
    // seen.
    this.structures_ = Utils.copyList(structures, structureClass, name, false, false);
  }

  /**
   * Creates a new instance for the given element; the subclass unmarshals it.
   *
   * @param node the element
   * @param structureClass the class of the child structures
   * @throws MarshalException if the element cannot be processed
   */
  protected StructureListType(Node node, Class structureClass) throws MarshalException {
    super(node);
    this.structureClass_ = structureClass;
  }

  /**
   * Returns the child structures.
   *
   * @return an unmodifiable list
   */
  protected List getStructures() {
    // This is a read-only view backed by structures_.
    return Collections.unmodifiableList(structures_);
  }

  /* overrides superclass method */
  protected List getChildStructures() {
    List structureList = super.getChildStructures();
    // The listed structures come after the inherited children.
    structureList.addAll(structures_);
    return structureList;
  }

  /* overrides superclass method */
  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);
    // Only children of the configured class are added; the superclass handles everything else.
    if (structureClass_.isInstance(childStructure)) {
      structures_.add(childStructure);
    }
  }
}

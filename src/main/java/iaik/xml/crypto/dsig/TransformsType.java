package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;

import org.w3c.dom.Node;

/**
 * Base class of the <code>Transforms</code> structure: an ordered list of transforms, of which
 * the last ones are applied to the data.
 */
public abstract class TransformsType extends XmldsigDOMStructure {

  /**
   * All transforms, in document order.
   */
  protected List transforms_ = new ArrayList();

  /**
   * The index of the first transform that {@link #applyTransforms} applies; the ones before it
   * have already been applied to a supplied result.
   */
  protected int firstApplied_;

  /**
   * Creates a new empty instance.
   */
  protected TransformsType() {}

  /**
   * Creates a new instance for the given element; the subclass unmarshals it.
   *
   * @param node the element
   * @throws MarshalException if the element cannot be processed
   */
  protected TransformsType(Node node) throws MarshalException {
    super(node);
  }

  /* implements superclass method */
  public String getLocalName() {
    return "Transforms";
  }

  /**
   * Returns all transforms.
   *
   * @return an unmodifiable list of {@link Transform}
   */
  public List getTransforms() {
    return Collections.unmodifiableList(transforms_);
  }

  /**
   * Applies the transforms, in order, to the given data.
   *
   * @param context the context
   * @param data the dereferenced data or the supplied result
   * @return the transformed data
   * @throws TransformException if a transform fails
   */
  public Data applyTransforms(XMLCryptoContext context, Data data) throws TransformException {
    // Each transform's output is the input of the next. If there is nothing past firstApplied_,
    // the data is returned unchanged.
    for (int i = firstApplied_; i < transforms_.size(); i++) {
      data = ((Transform) transforms_.get(i)).transform(data, context);
    }
    return data;
  }

  /* overrides superclass method */
  protected List getChildStructures() {
    List structureList = super.getChildStructures();
    // Every transform is marshalled, including those skipped by applyTransforms.
    structureList.addAll(transforms_);
    return structureList;
  }

  /* overrides superclass method */
  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);

    // Transforms are collected in document order, which is also the order they are applied in.
    // Other children are ignored here.
    if (childStructure instanceof Transform) {
      transforms_.add(childStructure);
    }
  }
}

package iaik.xml.crypto.dsig;

import iaik.xml.crypto.utils.Utils;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * The <code>Transforms</code> element of a <code>Reference</code>.
 */
public class TransformsImpl extends TransformsType {

  /**
   * Creates a new instance of the given transforms.
   *
   * @param transforms a list of {@link TransformImpl}, may be <code>null</code>
   */
  public TransformsImpl(List transforms) {
    // No transforms count as already applied, so applyTransforms runs every one of them.
    this(null, transforms);
  }

  /**
   * Creates a new instance for a supplied result.
   *
   * @param transforms the transforms already applied to the result, marshalled first and not
   *                   applied again; may be <code>null</code>
   * @param resultTransforms the transforms to apply to the result; may be <code>null</code>
   */
  public TransformsImpl(List transforms, List resultTransforms) {
    // The already-applied transforms come first and firstApplied_ is set to their count, so they
    // are marshalled but skipped. With 2 applied and 1 result transform, firstApplied_ is 2 and
    // only index 2 runs.
    transforms_ = Utils.copyList(transforms, TransformImpl.class);
    firstApplied_ = transforms_.size();
    transforms_.addAll(Utils.copyList(resultTransforms, TransformImpl.class));
  }

  /**
   * Creates a new instance from a <code>Transforms</code> element.
   *
   * @param context the context
   * @param node the element
   * @throws MarshalException if the element cannot be unmarshalled
   */
  public TransformsImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    // An unmarshalled instance keeps firstApplied_ at 0, so all its transforms are applied.
    unmarshal(context);
  }
}

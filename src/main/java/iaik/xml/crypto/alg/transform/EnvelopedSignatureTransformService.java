/*
 * Removes from a node-set the Signature element that encloses this transform, with everything
 * inside it. init or marshalParams records the Transform element first; transform then walks up
 * from it to the enclosing Signature and returns a filtered view of the input that drops that
 * Signature's subtree.
 */
package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dom.DOMNodeSetData;

import java.security.InvalidAlgorithmParameterException;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * The enveloped signature transform: removes the <code>Signature</code> element
 * that holds the <code>Transform</code> element (given by <code>init</code> or
 * <code>marshalParams</code>) from the node-set.
 */
public class EnvelopedSignatureTransformService extends ParameterlessTransformService {

  /** the Transform element */
  private Node transform_;

  public void init(XMLStructure parent, XMLCryptoContext context)
    throws InvalidAlgorithmParameterException {
    // The Transform element is kept so transform can find its enclosing Signature later.
    transform_ = getNode(parent);
    super.init(parent, context);
  }

  public void marshalParams(XMLStructure parent, XMLCryptoContext context)
    throws MarshalException {
    // The marshalling path needs the same node as the unmarshalling path above.
    transform_ = getNode(parent);
    super.marshalParams(parent, context);
  }

  public Data transform(Data data, XMLCryptoContext context) throws TransformException {
    // Ancestors are walked upwards, starting with the Transform element, until an element named
    // Signature in the XML Signature namespace is met; the nearest one wins.
    Node signature = transform_;
    while (signature != null && !("Signature".equals(signature.getLocalName())
        && XMLSignature.XMLNS.equals(signature.getNamespaceURI())))
      signature = signature.getParentNode();
    // Also reached when neither init nor marshalParams has run, since transform_ is then null.
    if (signature == null)
      throw new TransformException("Transform " + getAlgorithm()
        + " is not inside a Signature element.");
    final Node sig = signature;
    // The input is a node-set, or octets that get parsed first; nodes are filtered as they are
    // iterated.
    return new DOMNodeSetData(new NodeSetFilter(NodeSetFilter.input(this, data, context)) {
      boolean accept(Node node) {
        // An attribute's parent node is null in DOM, so its owner element is walked instead.
        Node n = (node.getNodeType() == Node.ATTRIBUTE_NODE) ? ((Attr) node).getOwnerElement() : node;
        // Any node whose ancestor chain reaches the Signature is dropped, including the Signature
        // itself.
        for (; n != null; n = n.getParentNode())
          if (n == sig)
            return false;
        return true;
      }
    });
  }
}

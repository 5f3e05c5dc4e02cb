package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.spec.XPathParameterImpl;
import iaik.xml.crypto.utils.DOMUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.xml.crypto.Data;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The XPath filtering transform of XML Signature: keeps the nodes of the input
 * node-set for which the expression is true.
 */
public class XPathTransformService extends TransformServiceImpl {

  /** the parameter spec */
  protected AlgorithmParameterSpec spec_;

  /** the parameter structures, made from the spec when first asked for */
  protected List params_;

  protected void setParameterSpec(AlgorithmParameterSpec params)
    throws InvalidAlgorithmParameterException {
    // isInstance is false for null, so a null spec is rejected as well.
    if (!getSpecClass().isInstance(params))
      throw new InvalidAlgorithmParameterException("Transform " + getAlgorithm()
        + " requires a " + getSpecClass().getName() + ".");
    spec_ = params;
    // Cleared so that getAlgorithmParameters rebuilds the structures from the new spec.
    params_ = null;
  }

  /** @return the class of the parameter spec */
  Class getSpecClass() {
    return XPathFilterParameterSpec.class;
  }

  protected void setParameterSpec(List params) throws InvalidAlgorithmParameterException {
    // Exactly one XPath element is accepted; zero or two are rejected.
    if (params.size() != 1 || !(params.get(0) instanceof XPathParameterImpl))
      throw new InvalidAlgorithmParameterException("Transform " + getAlgorithm()
        + " requires one XPath element.");
    XPathParameterImpl param = (XPathParameterImpl) params.get(0);
    spec_ = new XPathFilterParameterSpec(param.getXPath(), param.getNamespaceMap());
    // The unmarshalled structures are kept so that here(0) can return their element.
    params_ = params;
  }

  public List getAlgorithmParameters() {
    if (params_ == null) {
      XPathFilterParameterSpec spec = (XPathFilterParameterSpec) spec_;
      // singletonList is immutable, so callers cannot add parameters to it.
      params_ = Collections.singletonList(new XPathParameterImpl(spec.getXPath(), spec.getNamespaceMap()));
    }
    return params_;
  }

  public AlgorithmParameterSpec getParameterSpec() {
    return spec_;
  }

  public Data transform(Data data, XMLCryptoContext context) throws TransformException {
    List nodes = NodeSetFilter.inputList(this, data, context);
    // An empty input gives an empty node-set, and the expression is never evaluated.
    if (nodes.isEmpty())
      return new DOMNodeSetData(nodes.iterator());
    // The document is taken from the first node, and the kept set covers that whole document. The
    // input nodes that are in it are then returned in input order.
    Set kept = filter(DOMUtils.getOwnerDocument((Node) nodes.get(0)), context);
    return new DOMNodeSetData(NodeSetFilter.retain(nodes.iterator(), kept));
  }

  /**
   * @return the nodes of the document that the transform keeps
   * @throws TransformException if an expression cannot be evaluated
   */
  Set filter(Document doc, XMLCryptoContext context) throws TransformException {
    // For example, the XPath "ancestor-or-self::X" is evaluated as "(//. | //@* |
    // //namespace::*)[ancestor-or-self::X]".
    XPathFilterParameterSpec spec = (XPathFilterParameterSpec) spec_;
    // one evaluation selects every node (namespace nodes too) for which the expression is true
    return NodeSetFilter.select("(//. | //@* | //namespace::*)[" + spec.getXPath() + "]",
      spec.getNamespaceMap(), here(0), doc, context, false);
  }

  /** @return the marshalled XPath element of the i-th expression, or null */
  Node here(int i) {
    // Null when the parameters came from a spec; otherwise i must be a valid index into params_.
    return params_ == null ? null : ((DOMStructure) params_.get(i)).getNode();
  }
}

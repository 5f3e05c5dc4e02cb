/*
 * Implements the XPath Filter 2.0 transform on top of the inherited XPath transform, which calls
 * filter here and keeps the input nodes in the returned set. Parameters come either as a spec,
 * checked against getSpecClass, or as unmarshalled XPath2ParameterImpl structures turned into
 * XPathType entries. The structure list is rebuilt from the spec only when marshalling needs it.
 */
package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dsig.spec.XPath2ParameterImpl;
import iaik.xml.filter.impl.dsig.Traverser;

import java.security.InvalidAlgorithmParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;

import org.w3c.dom.Document;

/**
 * The XPath Filter 2.0 transform: starting from all nodes of the document, each
 * expression's nodes with their subtrees are intersected, subtracted or united
 * in turn; the output is the input node-set restricted to the result.
 */
public class XPath2FilterTransformService extends XPathTransformService {

  /**
   * The inherited setParameterSpec(AlgorithmParameterSpec) rejects any spec that is not an
   * instance of this class.
   */
  Class getSpecClass() {
    return XPathFilter2ParameterSpec.class;
  }

  protected void setParameterSpec(List params) throws InvalidAlgorithmParameterException {
    List types = new ArrayList(params.size());
    for (Iterator it = params.iterator(); it.hasNext(); ) {
      Object param = it.next();
      // A single element of another kind fails the whole list.
      if (!(param instanceof XPath2ParameterImpl))
        throw new InvalidAlgorithmParameterException("Transform " + getAlgorithm()
          + " takes XPath Filter 2.0 XPath elements only.");
      XPath2ParameterImpl xPath = (XPath2ParameterImpl) param;
      types.add(new XPathType(xPath.getXPath(), xPath.getFilter(), xPath.getNamespaceMap()));
    }
    // The spec constructor throws IllegalArgumentException on bad input, such as an empty list; it
    // is rethrown as the checked exception init declares.
    try {
      spec_ = new XPathFilter2ParameterSpec(types);
    } catch (IllegalArgumentException e) {
      throw new InvalidAlgorithmParameterException(e.getMessage());
    }
    // Keeping the structures lets here(i) hand the i-th expression its own XPath element.
    params_ = params;
  }

  public List getAlgorithmParameters() {
    // Null after init with a spec; built once, then cached.
    if (params_ == null) {
      params_ = new ArrayList();
      for (Iterator it = ((XPathFilter2ParameterSpec) spec_).getXPathList().iterator(); it.hasNext(); ) {
        XPathType type = (XPathType) it.next();
        params_.add(new XPath2ParameterImpl(type.getExpression(), type.getFilter(),
          type.getNamespaceMap()));
      }
    }
    return params_;
  }

  Set filter(Document doc, XMLCryptoContext context) throws TransformException {
    Set filter = (Set) NodeSetFilter.addAll(NodeSetFilter.newSet(), new Traverser(doc, true, true));
    List types = ((XPathFilter2ParameterSpec) spec_).getXPathList();
    for (int i = 0; i < types.size(); i++) {
      XPathType type = (XPathType) types.get(i);
      Set selected = NodeSetFilter.select(type.getExpression(), type.getNamespaceMap(), here(i),
        doc, context, true);
      // Operations apply in list order: with nodes {a,b,c}, intersect {a,b} then subtract {b}
      // leaves {a}.
      if (type.getFilter() == XPathType.Filter.INTERSECT)
        filter.retainAll(selected);
      else if (type.getFilter() == XPathType.Filter.SUBTRACT)
        filter.removeAll(selected);
      else
        filter.addAll(selected);
    }
    return filter;
  }
}

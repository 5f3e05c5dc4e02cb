package iaik.xml.crypto.alg.transform;

import iaik.xml.filter.impl.dsig.NodeIterator;
import iaik.xml.filter.impl.dsig.SequenceTraverser;
import iaik.xml.filter.impl.dsig.XPathEvaluator;
import iaik.xml.filter.impl.dsig.XPathException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;

import org.w3c.dom.Node;

/**
 * The nodes of a node-set that a test accepts, in their order.
 */
abstract class NodeSetFilter extends NodeIterator {

  /**
   * Read once, so a filter can be iterated only a single time.
   */
  private final Iterator nodes_;

  /**
   * @param nodes the node-set to filter
   */
  NodeSetFilter(Iterator nodes) {
    nodes_ = nodes;
  }

  /** @return whether the node is kept */
  abstract boolean accept(Node node);

  protected Node advance() {
    // Rejected nodes are skipped. Null is returned once the input is used up.
    while (nodes_.hasNext()) {
      Node node = (Node) nodes_.next();
      if (accept(node))
        return node;
    }
    return null;
  }

  /**
   * @return the nodes of the node-set that are in the given set (compared by identity)
   */
  static Iterator retain(Iterator nodes, final Set set) {
    return new NodeSetFilter(nodes) {
      boolean accept(Node node) {
        // Containment follows the set's own comparison; sets from newSet compare by identity.
        return set.contains(node);
      }
    };
  }

  /**
   * @return the node-set of the input; octets are parsed
   * @throws TransformException if the input is neither a node-set nor octets
   */
  static Iterator input(TransformServiceImpl service, Data data, XMLCryptoContext context)
    throws TransformException {
    if (data instanceof NodeSetData)
      return ((NodeSetData) data).iterator();
    if (data instanceof OctetStreamData)
      return service.parse((OctetStreamData) data, context);
    throw new TransformException("Transform " + service.getAlgorithm()
      + " does not take data of type " + data.getClass().getName() + ".");
  }

  /**
   * @return the nodes of the input node-set in a list; octets are parsed
   * @throws TransformException if the input is neither a node-set nor octets
   */
  static List inputList(TransformServiceImpl service, Data data, XMLCryptoContext context)
    throws TransformException {
    // Collected into a list so the node-set can be walked more than once.
    return (List) addAll(new ArrayList(), input(service, data, context));
  }

  /**
   * Evaluates an XPath expression.
   *
   * @param subtrees whether each selected node stands for its subtree
   * @return the selected nodes (an identity set)
   * @throws TransformException if the expression cannot be evaluated
   */
  static Set select(String xPath, Map namespaces, Node here, Node contextNode,
    XMLCryptoContext context, boolean subtrees) throws TransformException {
    try {
      // The namespaces are copied into a Hashtable, which takes no null keys or values. The
      // context must be a DOMCryptoContext, or the cast fails.
      Iterator nodes = XPathEvaluator.newXPathEvaluator(xPath, here, new Hashtable(namespaces),
        (DOMCryptoContext) context).evaluate(contextNode);
      // When subtrees is set, each selected node stands for its whole subtree, and all of the
      // subtree's nodes go into the set.
      return (Set) addAll(newSet(), subtrees ? new SequenceTraverser(nodes, true, true) : nodes);
    } catch (XPathException e) {
      throw new TransformException(e.getMessage(), e);
    }
  }

  /** @return a new set that compares nodes by identity */
  static Set newSet() {
    // Identity keeps distinct nodes apart even if a DOM implementation's equals treats them as
    // equal.
    return Collections.newSetFromMap(new IdentityHashMap());
  }

  /** @return the collection, with the nodes added */
  static java.util.Collection addAll(java.util.Collection c, Iterator nodes) {
    while (nodes.hasNext())
      c.add(nodes.next());
    return c;
  }
}

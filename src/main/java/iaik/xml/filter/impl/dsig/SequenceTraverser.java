package iaik.xml.filter.impl.dsig;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Iterates over a sequence of nodes in the given order, each expanded to its
 * subtree as a {@link Traverser} visits it, and drops nodes already visited.
 */
public class SequenceTraverser extends NodeIterator {

  private final Iterator nodes_;

  private final boolean withComments_, documentTraversal_;

  /**
   * Keys are by identity and span all start nodes, so a node in several subtrees is returned once,
   * at its first occurrence; the map holds every node returned.
   */
  private final Map visited_ = new IdentityHashMap();

  private Iterator current_;

  /**
   * @param nodes the start nodes
   * @param withComments whether comment nodes are visited
   * @param documentTraversal whether each start node stands for its subtree
   */
  public SequenceTraverser(Iterator nodes, boolean withComments, boolean documentTraversal) {
    nodes_ = nodes;
    withComments_ = withComments;
    documentTraversal_ = documentTraversal;
  }

  protected Node advance() {
    while (true) {
      // Start nodes whose traversal yields nothing are passed over in the loop.
      if (current_ == null || !current_.hasNext()) {
        if (!nodes_.hasNext())
          return null;
        current_ = new Traverser((Node) nodes_.next(), withComments_, documentTraversal_);
      } else {
        Node node = (Node) current_.next();
        // put returns null only on the first visit.
        if (visited_.put(node, node) == null)
          return node;
      }
    }
  }
}

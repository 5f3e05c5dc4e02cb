package iaik.xml.crypto.dom;

import java.util.Iterator;

import javax.xml.crypto.NodeSetData;

/**
 * A node-set over an <code>Iterator</code> of DOM nodes.
 */
public class DOMNodeSetData implements NodeSetData {

  /**
   * The nodes.
   */
  protected Iterator nodes_;

  /**
   * Creates a node-set of the nodes the iterator gives.
   *
   * @param nodes the nodes
   */
  public DOMNodeSetData(Iterator nodes) {
    nodes_ = nodes;
  }

  /* implements NodeSetData */
  public Iterator iterator() {
    return nodes_;
  }
}

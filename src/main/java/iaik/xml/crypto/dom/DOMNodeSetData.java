package iaik.xml.crypto.dom;

import iaik.xml.crypto.dsig.NodeSetData2OctetStreamDataExpatiator;
import iaik.xml.filter.impl.dsig.CanonInputStream;
import iaik.xml.filter.impl.dsig.Canonicalizer;

import java.util.Iterator;

import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;

/**
 * A node-set over an <code>Iterator</code> of DOM nodes; it canonicalizes itself
 * (Canonical XML 1.0) where an octet stream is needed.
 */
public class DOMNodeSetData implements NodeSetData, NodeSetData2OctetStreamDataExpatiator {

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
    // The iterator itself is stored, so the nodes can be read only once.
    nodes_ = nodes;
  }

  /* implements NodeSetData */
  public Iterator iterator() {
    // Every call returns the same iterator, and once any reader has consumed it the nodes are
    // gone.
    return nodes_;
  }

  /* implements NodeSetData2OctetStreamDataExpatiator */
  public OctetStreamData expatiateNodeSetData2OctetstreamData(XMLCryptoContext context,
      boolean withComments) {
    // Canonicalizing consumes nodes_, so iterator() yields nothing afterwards.
    return new OctetStreamData(new CanonInputStream(new Canonicalizer(nodes_, withComments, false, null)));
  }
}

package iaik.xml.filter.impl.dsig;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Iterates over the node-set of a subtree in document order: each element is
 * followed by its attributes (namespace declarations included) and then by its
 * children. Comments are visited only if asked for; document type and entity
 * nodes are skipped (the children of entity references are visited).
 */
public class Traverser extends NodeIterator {

  private final Node root_;

  private final boolean withComments_, documentTraversal_;

  /** the last tree node visited, null before the start */
  private Node current_;

  /** the attributes of the current element still to be visited */
  private NamedNodeMap attributes_;

  private int attributeIndex_;

  /**
   * @param root the root of the subtree (a Document root is visited first)
   * @param withComments whether comment nodes are visited
   * @param documentTraversal whether the whole subtree of root is visited;
   *   otherwise the root node only
   */
  public Traverser(Node root, boolean withComments, boolean documentTraversal) {
    root_ = root;
    withComments_ = withComments;
    documentTraversal_ = documentTraversal;
  }

  protected Node advance() {
    // The attributes of the element just returned, namespace declarations included, come before
    // its first child.
    if (attributes_ != null && attributeIndex_ < attributes_.getLength())
      return attributes_.item(attributeIndex_++);
    attributes_ = null;
    Node node = (current_ == null) ? root_ : following(current_);
    while (node != null) {
      switch (node.getNodeType()) {
      case Node.ELEMENT_NODE:
        // Without document traversal no attributes are listed and following returns null, so at
        // most the root itself is returned.
        if (documentTraversal_) {
          attributes_ = node.getAttributes();
          attributeIndex_ = 0;
        }
        return current_ = node;
      case Node.COMMENT_NODE:
        // With comments, a comment falls through and is returned.
        if (!withComments_)
          break;
      case Node.DOCUMENT_NODE:
      case Node.ATTRIBUTE_NODE:
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
      case Node.PROCESSING_INSTRUCTION_NODE:
        return current_ = node;
      }
      // Skipped nodes such as document types and entity references are stepped over, and an entity
      // reference's children are still reached.
      node = following(node);
    }
    return null;
  }

  /** the next node after the given one in document order within the subtree */
  private Node following(Node node) {
    if (!documentTraversal_)
      return null;
    short type = node.getNodeType();
    // Attributes, document types and entities are never descended into.
    if (type != Node.ATTRIBUTE_NODE && type != Node.DOCUMENT_TYPE_NODE
        && type != Node.ENTITY_NODE && node.getFirstChild() != null)
      return node.getFirstChild();
    // The climb stops at the root, so the root's siblings are never visited.
    for (; node != root_; node = node.getParentNode())
      if (node.getNextSibling() != null)
        return node.getNextSibling();
    return null;
  }
}

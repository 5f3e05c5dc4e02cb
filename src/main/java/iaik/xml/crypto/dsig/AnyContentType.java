package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class of the structures with any content (<code>Object</code>,
 * <code>SignatureProperty</code>): a list of structures of this library and of
 * {@link javax.xml.crypto.dom.DOMStructure}s holding other nodes.
 */
public abstract class AnyContentType extends IdentifiedType {

  /**
   * The content, a list of {@link XMLStructure}.
   */
  protected List content_;

  /**
   * Creates a new instance with the given content and Id.
   *
   * @param content a list of {@link XMLStructure}, may be <code>null</code>
   * @param id the Id, or <code>null</code>
   */
  protected AnyContentType(List content, String id) {
    super(id);
    this.content_ = Utils.copyList(content, XMLStructure.class);
  }

  /**
   * Creates a new instance for the given element; the subclass unmarshals it.
   *
   * @param node the element
   * @throws MarshalException if the element cannot be processed
   */
  protected AnyContentType(Node node) throws MarshalException {
    super(node);
    // The content starts empty and is filled by unmarshalStructures.
    this.content_ = new ArrayList();
  }

  /**
   * Returns the content.
   *
   * @return an unmodifiable list of {@link XMLStructure}
   */
  public List getContent() {
    // A read-only view: callers cannot change it, but later changes to content_ show through it.
    return Collections.unmodifiableList(content_);
  }

  /* overrides superclass method */
  protected List getChildStructures() {
    List structureList = super.getChildStructures();
    for (Iterator it = content_.iterator(); it.hasNext(); ) {
      Object content = it.next();
      // Content that is not a structure of this library must be a
      // javax.xml.crypto.dom.DOMStructure, or this cast fails. A new NodeContent is made on every
      // call.
      structureList.add((content instanceof DOMStructure) ? content
        : new NodeContent(((javax.xml.crypto.dom.DOMStructure) content).getNode()));
    }
    return structureList;
  }

  /**
   * Takes each child node: an element that the registry knows as its structure, any other
   * node as a {@link javax.xml.crypto.dom.DOMStructure}.
   */
  protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context) throws MarshalException {
    for (int i = 0; i < nodes.getLength(); i++) {
      Node child = nodes.item(i);
      // Unlike the base class, every child node is kept, including text, comments and unknown
      // elements, so the content marshals back complete.
      DOMStructure structure = (child.getNodeType() == Node.ELEMENT_NODE) ? getInstance(child, context) : null;
      content_.add((structure != null) ? (XMLStructure) structure : new javax.xml.crypto.dom.DOMStructure(child));
    }
  }

  /**
   * A node of the content, marshalled by inserting it (or a copy of it, if it belongs to another
   * document) under the parent.
   */
  protected static class NodeContent extends DOMStructure {

    protected NodeContent(Node node) {
      super(node);
    }

    public String getNamespace() {
      // For text and comment nodes the namespace and local name are null.
      return getNode().getNamespaceURI();
    }

    public String getLocalName() {
      return getNode().getLocalName();
    }

    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) {
      Document doc = DOMUtils.getOwnerDocument(parent);
      // A node of another document is deep-copied by import. A node of the same document is moved,
      // because insertBefore first removes it from its current place. node_ stays the original
      // node either way.
      Node node = (getNode().getOwnerDocument() == doc) ? getNode() : doc.importNode(getNode(), true);
      return parent.insertBefore(node, nextSibling);
    }
  }
}

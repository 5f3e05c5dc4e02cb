package iaik.xml.crypto.dom;

import iaik.xml.crypto.utils.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The abstract base class of all XML structures of this toolkit. It holds the DOM node of the
 * structure, marshals the structure with its attributes and child structures into a DOM tree
 * and unmarshals it from a DOM tree.
 * <p>
 * The static registry maps a namespace URI and a local element name to the class that
 * implements that element; such a class has a <code>(DOMCryptoContext, Node)</code> constructor.
 */
public abstract class DOMStructure implements XMLStructure {

  /**
   * The registry: "namespace localName" to class name.
   */
  private static final Map implClasses = new HashMap();

  /**
   * The DOM node of this structure, or <code>null</code> if not marshalled yet.
   */
  private Node node_;

  /**
   * Creates a new structure that is not marshalled yet.
   */
  protected DOMStructure() {}

  /**
   * Creates a new structure for the given DOM node.
   *
   * @param node the DOM node of this structure
   */
  protected DOMStructure(Node node) {
    // unmarshal reads this node, so it must not be null when unmarshal is called.
    node_ = node;
  }

  /**
   * Returns the DOM node of this structure.
   *
   * @return the node, or <code>null</code> if not marshalled yet
   */
  public Node getNode() {
    return node_;
  }

  /**
   * Returns the namespace URI of the element of this structure.
   *
   * @return the namespace URI
   */
  public abstract String getNamespace();

  /**
   * Returns the local name of the element of this structure.
   *
   * @return the local name
   */
  public abstract String getLocalName();

  /* implements XMLStructure */
  public boolean isFeatureSupported(String feature) {
    if (feature == null) {
      throw new NullPointerException("Argument 'feature' must not be null.");
    }
    return false;
  }

  /**
   * Marshals this structure as a new element into the given parent, before the given sibling.
   *
   * @param context the context giving the namespace prefixes
   * @param parent the parent node
   * @param nextSibling the node to insert the element before, or <code>null</code> to append it
   * @return the marshalled element
   * @throws MarshalException if marshalling fails
   */
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {
    String namespace = getNamespace();
    // The context's prefix for the namespace is used, falling back to the context's default
    // prefix.
    String prefix = context.getNamespacePrefix(namespace, context.getDefaultNamespacePrefix());
    Element element = DOMUtils.getOwnerDocument(parent).createElementNS(namespace,
        getQualifiedName(prefix, getLocalName()));
    // The element is inserted and node_ set before the namespace check, because isNSDeclInScope
    // walks up from node_. Without that, a declaration on an ancestor would be missed and added
    // again.
    parent.insertBefore(element, nextSibling);
    node_ = element;
    // A declaration is added only when the nearest declaration of the prefix does not already bind
    // this namespace.
    if (!isNSDeclInScope(prefix, namespace)) {
      DOMUtils.createNSDeclAttribute(context, element, namespace);
    }
    marshalAttributes(context, element);
    Attr idAttr = marshalIDAttribute(context, element);
    // The ID attribute is set and also registered with the context, so same-document references
    // can find the element by it.
    if (idAttr != null) {
      element.setAttributeNodeNS(idAttr);
      context.setIdAttributeNS(element, null, idAttr.getLocalName());
    }
    // Child structures follow this element's own attributes and are appended in list order.
    for (Iterator it = getChildStructures().iterator(); it.hasNext(); ) {
      ((DOMStructure) it.next()).marshal(context, element, null);
    }
    return element;
  }

  /**
   * Marshals the attributes of this structure; does nothing here.
   *
   * @param context the context
   * @param element the element of this structure
   * @throws MarshalException if marshalling fails
   */
  protected void marshalAttributes(DOMCryptoContext context, Element element)
      throws MarshalException {
  }

  /**
   * Returns the ID attribute of this structure, which <code>marshal</code> sets on the element
   * and registers with the context; none here.
   *
   * @param context the context
   * @param element the element of this structure
   * @return the ID attribute, or <code>null</code>
   */
  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    return null;
  }

  /**
   * Unmarshals the attributes and the child structures of this structure's node.
   *
   * @param context the context
   * @throws MarshalException if the node cannot be unmarshalled
   */
  public void unmarshal(DOMCryptoContext context) throws MarshalException {
    // Throws a NullPointerException if the structure has not been given a node.
    unmarshalAttributes(node_.getAttributes(), context);
    unmarshalStructures(node_.getChildNodes(), context);
  }

  /**
   * Unmarshals the attributes of this structure; does nothing here.
   *
   * @param attributes the attributes of the node
   * @param context the context
   * @throws MarshalException if unmarshalling fails
   */
  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
      throws MarshalException {
  }

  /**
   * Returns the value of the unqualified attribute of the given name and registers it with the
   * context as ID attribute.
   *
   * @param attributes the attributes of the node
   * @param context the context
   * @param name the local name of the ID attribute
   * @return the ID, or <code>null</code> if the attribute is absent
   */
  protected String unmarshalIDAttribute(NamedNodeMap attributes, DOMCryptoContext context,
      String name) {
    // Only the unqualified attribute counts; a namespace-qualified one with the same local name is
    // ignored.
    Attr attr = (Attr) attributes.getNamedItemNS(null, name);
    if (attr == null) {
      return null;
    }
    context.setIdAttributeNS(attr.getOwnerElement(), null, name);
    return attr.getValue();
  }

  /**
   * Turns each child element that the registry knows into a structure handed to
   * {@link #putChildStructure(DOMStructure)}.
   *
   * @param nodes the child nodes of this structure's node
   * @param context the context
   * @throws MarshalException if a child cannot be unmarshalled
   */
  protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context)
      throws MarshalException {
    for (int i = 0; i < nodes.getLength(); i++) {
      Node child = nodes.item(i);
      // Non-element nodes are skipped, and so are elements the registry does not know.
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        DOMStructure structure = getInstance(child, context);
        if (structure != null) {
          putChildStructure(structure);
        }
      }
    }
  }

  /**
   * Returns the child structures to marshal; subclasses add theirs to the list.
   *
   * @return a new list
   */
  protected List getChildStructures() {
    // A new list on each call lets subclasses append to it without changing shared state.
    return new ArrayList();
  }

  /**
   * Takes an unmarshalled child structure; does nothing here.
   *
   * @param child the child structure
   * @throws MarshalException if the child is not allowed
   */
  protected void putChildStructure(DOMStructure child) throws MarshalException {
  }

  /**
   * Forgets the marshalled node of this structure and of its child structures.
   */
  protected void clearMarshalling() {
    // Children are cleared recursively before this node.
    for (Iterator it = getChildStructures().iterator(); it.hasNext(); ) {
      clearMarshalling((DOMStructure) it.next());
    }
    node_ = null;
  }

  /**
   * Forgets the marshalled node of the given structure.
   *
   * @param structure the structure
   */
  protected void clearMarshalling(DOMStructure structure) {
    // A subclass in another package can call clearMarshalling only on references of its own type;
    // this helper lets it clear any DOMStructure it holds.
    structure.clearMarshalling();
  }

  /**
   * Registers the class implementing an element.
   *
   * @param namespace the namespace URI of the element
   * @param localName the local name of the element
   * @param className the name of the implementing class
   */
  public static void putImplClass(String namespace, String localName, String className) {
    synchronized (implClasses) {
      implClasses.put(namespace + " " + localName, className);
    }
  }

  /**
   * Creates the structure registered for the given element.
   *
   * @param node the element
   * @param context the context
   * @return the structure, or <code>null</code> if no class is registered for the element
   * @throws MarshalException if the structure cannot be created
   */
  public static DOMStructure getInstance(Node node, DOMCryptoContext context)
      throws MarshalException {
    String className;
    synchronized (implClasses) {
      // A node without a namespace gives a key that starts with "null ".
      className = (String) implClasses.get(node.getNamespaceURI() + " " + node.getLocalName());
    }
    if (className == null) {
      // An unknown element is not an error; callers skip it.
      return null;
    }
    try {
      Constructor constructor = iaik.xml.crypto.XSecProvider.classForName(className)
          .getConstructor(new Class[] { DOMCryptoContext.class, Node.class });
      return (DOMStructure) constructor.newInstance(new Object[] { context, node });
    } catch (InvocationTargetException ex) {
      // The constructor's own MarshalException or runtime exception is rethrown unchanged; other
      // checked causes are wrapped.
      Throwable cause = ex.getTargetException();
      if (cause instanceof MarshalException) {
        throw (MarshalException) cause;
      }
      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      }
      throw new MarshalException("Failed to unmarshal " + node.getLocalName() + ".", cause);
    } catch (Exception ex) {
      // This covers a missing class, a missing constructor or a failed instantiation. Exceptions
      // rethrown from the catch above do not reach this clause.
      throw new MarshalException("No structure for " + node.getLocalName() + ": " + className, ex);
    }
  }

  /**
   * Returns the qualified name of a prefix and a local name.
   *
   * @param prefix the prefix, <code>null</code> or empty for none
   * @param localName the local name
   * @return <code>prefix:localName</code>, or <code>localName</code> without prefix
   */
  protected static String getQualifiedName(String prefix, String localName) {
    // For example, ("ds", "Object") gives "ds:Object", and "" or null gives "Object".
    return (prefix == null || prefix.length() == 0) ? localName : prefix + ":" + localName;
  }

  /**
   * Tells whether the prefix is declared for the namespace at this structure's node or one of
   * its ancestors.
   *
   * @param prefix the prefix, <code>null</code> or empty for the default namespace
   * @param namespace the namespace URI
   * @return <code>true</code> if the nearest declaration of the prefix binds the namespace
   */
  protected boolean isNSDeclInScope(String prefix, String namespace) {
    // The default namespace is declared by the attribute named xmlns.
    String name = (prefix == null || prefix.length() == 0) ? "xmlns" : prefix;
    // Stops at the first ancestor that is not an element, such as the document. A structure with
    // no node gives false.
    for (Node n = node_; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
      Attr decl = ((Element) n).getAttributeNodeNS("http://www.w3.org/2000/xmlns/", name);
      if (decl != null) {
        // The nearest declaration decides, so a closer rebinding of the prefix hides an outer one.
        return decl.getValue().equals(namespace);
      }
    }
    return false;
  }

  /**
   * Adds the bytes as base64 text to the element.
   *
   * @param element the element
   * @param bytes the bytes
   * @param context the context
   */
  protected void addBytesToElement(Element element, byte[] bytes, DOMCryptoContext context) {
    DOMUtils.addTextToElement(element, DOMUtils.bytesToBase64String(bytes, "\n"));
  }

  /**
   * Returns the bytes of the base64 text of the element.
   *
   * @param element the element
   * @return the decoded bytes
   * @throws MarshalException if the text is not base64
   */
  protected byte[] getBytesFromElement(Element element) throws MarshalException {
    try {
      // The text of all children is joined before decoding, so text split into several nodes still
      // decodes as one value.
      return DOMUtils.base64StringToBytes(DOMUtils.getAllTextFromChildren(element));
    } catch (IllegalArgumentException ex) {
      throw new MarshalException("Element " + element.getLocalName() + " is not base64.", ex);
    }
  }

  /**
   * Returns a stream of the bytes of the base64 text of the element.
   *
   * @param element the element
   * @return the decoded bytes as stream
   * @throws MarshalException if the text is not base64
   */
  protected InputStream getBytesFromElementStream(Element element) throws MarshalException {
    // The whole content is decoded into memory before the stream is created.
    return new ByteArrayInputStream(getBytesFromElement(element));
  }
}

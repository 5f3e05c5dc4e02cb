package iaik.xml.filter.impl.dsig;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Canonicalizes a node-set given as an Iterator of DOM nodes: Canonical XML 1.0
 * (REC-xml-c14n-20010315), Canonical XML 1.1 (xml-c14n11) and Exclusive XML
 * Canonicalization 1.0 (xml-exc-c14n), with or without comments. The namespace
 * nodes of an element count as in the node-set when the element is; namespace
 * declaration attributes in the node-set are not rendered as attributes.
 */
public class Canonicalizer {

  private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

  /** The characters that may be escaped, and their escapes in text and in attribute values. */
  private static final String ESCAPED = "&<>\"\t\n\r";

  /**
   * Both tables are index-aligned with ESCAPED. In text, quote, tab and LF stay literal and only
   * CR becomes "&#xD;"; in attribute values '>' stays literal.
   */
  private static final String[] TEXT_ESCAPES = { "&amp;", "&lt;", "&gt;", null, null, null, "&#xD;" };

  private static final String[] ATTRIBUTE_ESCAPES = { "&amp;", "&lt;", null, "&quot;", "&#x9;",
      "&#xA;", "&#xD;" };

  /** Attribute order: namespace URI first, then local name. */
  private static final Comparator ATTRIBUTE_ORDER = new Comparator() {
    // Attributes without a namespace compare as "" and sort first; the comparison is by UTF-16
    // code units, so "B" sorts before "a".
    public int compare(Object o1, Object o2) {
      Attr a1 = (Attr) o1, a2 = (Attr) o2;
      int c = nonNull(a1.getNamespaceURI()).compareTo(nonNull(a2.getNamespaceURI()));
      return c != 0 ? c : localName(a1).compareTo(localName(a2));
    }
  };

  private final Iterator nodes_;

  private final boolean withComments_, exclusive_, xml11_;

  /** The InclusiveNamespaces prefixes, "" standing for "#default". */
  private final Set inclusivePrefixes_ = new HashSet();

  private Set nodeSet_;

  private Writer out_;

  /**
   * Creates a canonicalizer.
   *
   * @param nodes the node-set
   * @param withComments whether comments are rendered
   * @param exclusive whether exclusive canonicalization is done
   * @param xml11 whether Canonical XML 1.1 is done (ignored if exclusive)
   * @param inclusivePrefixes the InclusiveNamespaces prefix list for exclusive
   *          canonicalization, or <code>null</code>
   */
  public Canonicalizer(Iterator nodes, boolean withComments, boolean exclusive,
      boolean xml11, List inclusivePrefixes) {
    nodes_ = nodes;
    withComments_ = withComments;
    exclusive_ = exclusive;
    // Exclusive canonicalization overrides the 1.1 switch.
    xml11_ = xml11 && !exclusive;
    if (inclusivePrefixes != null) {
      for (Iterator it = inclusivePrefixes.iterator(); it.hasNext();) {
        String prefix = (String) it.next();
        // "#default" is stored as "" so it matches the default-namespace key of the scope maps.
        inclusivePrefixes_.add("#default".equals(prefix) ? "" : prefix);
      }
    }
  }

  /**
   * Creates a canonicalizer for Canonical XML 1.0 or Exclusive XML
   * Canonicalization 1.0.
   *
   * @see #Canonicalizer(Iterator, boolean, boolean, boolean, List)
   */
  public Canonicalizer(Iterator nodes, boolean withComments, boolean exclusive,
      List inclusivePrefixes) {
    this(nodes, withComments, exclusive, false, inclusivePrefixes);
  }

  /**
   * Writes the canonical form (UTF-8) of the node-set to the given stream.
   * The node-set iterator is consumed.
   *
   * @param os the stream to write to
   * @throws IOException if writing fails
   */
  public void canonicalize(OutputStream os) throws IOException {
    // Membership is by node identity. A second call finds the iterator consumed and writes
    // nothing.
    nodeSet_ = Collections.newSetFromMap(new IdentityHashMap());
    Node root = null;
    while (nodes_.hasNext()) {
      Node node = (Node) nodes_.next();
      // Only the first node is kept as a start; the walk up below reaches the topmost ancestor, so
      // output follows document order whatever order the iterator had.
      if (root == null) {
        root = node;
      }
      nodeSet_.add(node);
    }
    // An empty node-set writes nothing at all, not even an empty flush.
    if (root == null) {
      return;
    }
    // parentOf is needed because an attribute's getParentNode is null.
    for (Node parent; (parent = parentOf(root)) != null; root = parent);
    out_ = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
    // Start with the default namespace bound to "" both in scope and as rendered, so an element in
    // no namespace emits xmlns="" only below an output ancestor that declared a non-empty default.
    Map noDefault = Collections.singletonMap("", "");
    process(root, noDefault, noDefault);
    out_.flush();
  }

  /**
   * Renders the parts of the subtree of <code>node</code> that are in the
   * node-set.
   *
   * @param scope the namespaces in scope at the parent (prefix to URI, "" for
   *          the default namespace, which is always there)
   * @param rendered the namespaces rendered by the output ancestors, likewise
   */
  private void process(Node node, Map scope, Map rendered) throws IOException {
    switch (node.getNodeType()) {
    case Node.ELEMENT_NODE:
      processElement((Element) node, scope, rendered);
      break;
    case Node.TEXT_NODE:
    case Node.CDATA_SECTION_NODE:
      // CDATA sections are written as escaped text without CDATA markers.
      if (nodeSet_.contains(node)) {
        escape(node.getNodeValue(), false);
      }
      break;
    case Node.COMMENT_NODE:
      // Without comments they are skipped even when in the node-set; otherwise they share the
      // processing instruction rendering below.
      if (!withComments_) {
        break;
      }
      // fall through
    case Node.PROCESSING_INSTRUCTION_NODE:
      if (nodeSet_.contains(node)) {
        // For a child of the document node, a newline goes before it when it follows the document
        // element and after it when it precedes it.
        boolean topLevel = node.getParentNode() != null
          && node.getParentNode().getNodeType() == Node.DOCUMENT_NODE;
        boolean afterRoot = false;
        for (Node sibling = node.getPreviousSibling(); topLevel && sibling != null; sibling = sibling
          .getPreviousSibling()) {
          afterRoot |= sibling.getNodeType() == Node.ELEMENT_NODE;
        }
        if (afterRoot) {
          out_.write('\n');
        }
        if (node.getNodeType() == Node.COMMENT_NODE) {
          out_.write("<!--" + node.getNodeValue() + "-->");
        } else {
          String data = ((ProcessingInstruction) node).getData();
          // Empty data gives no space before "?>", e.g. "<?t?>".
          out_.write("<?" + ((ProcessingInstruction) node).getTarget()
            + (data == null || data.length() == 0 ? "" : " " + data) + "?>");
        }
        if (topLevel && !afterRoot) {
          out_.write('\n');
        }
      }
      break;
    case Node.DOCUMENT_NODE:
    case Node.DOCUMENT_FRAGMENT_NODE:
    case Node.ENTITY_REFERENCE_NODE:
      // An entity reference is not itself rendered; its children are rendered in its place.
      processChildren(node, scope, rendered);
      break;
    default:
      // document type, entities and notations are not rendered
    }
  }

  private void processChildren(Node node, Map scope, Map rendered) throws IOException {
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      process(child, scope, rendered);
    }
  }

  /**
   * Renders an element: its namespace declarations, attributes and children
   * if it is in the node-set, else its attributes in the node-set and its
   * children.
   */
  private void processElement(Element element, Map parentScope, Map rendered)
    throws IOException {
    // The scope is computed even for an element not in the node-set, so its descendants see the
    // right bindings.
    Map scope = inScope(element, parentScope);
    List attributes = new ArrayList();
    NamedNodeMap attrMap = element.getAttributes();
    for (int i = 0; i < attrMap.getLength(); i++) {
      Attr attr = (Attr) attrMap.item(i);
      // Namespace declaration attributes are never written as attributes; declarations come only
      // from the scope comparison below.
      if (!isNSDeclaration(attr) && nodeSet_.contains(attr)) {
        attributes.add(attr);
      }
    }
    // An element outside the node-set still writes its in-set attributes and passes the unchanged
    // rendered map to its children.
    if (!nodeSet_.contains(element)) {
      writeAttributes(attributes);
      processChildren(element, scope, rendered);
      return;
    }

    // the prefixes to consider for namespace declarations
    Set prefixes = new HashSet();
    // Exclusive mode declares only visibly used prefixes: the element's own (""), prefixed
    // attributes and the InclusiveNamespaces list. Unprefixed attributes are in no namespace and
    // add nothing.
    if (exclusive_) {
      prefixes.addAll(inclusivePrefixes_);
      prefixes.add(nonNull(element.getPrefix()));
      for (Iterator it = attributes.iterator(); it.hasNext();) {
        String prefix = ((Attr) it.next()).getPrefix();
        if (prefix != null) {
          prefixes.add(prefix);
        }
      }
    } else {
      prefixes.addAll(scope.keySet());
    }
    // A TreeMap sorts by prefix, so the default declaration "" is always written first.
    TreeMap declarations = new TreeMap();
    for (Iterator it = prefixes.iterator(); it.hasNext();) {
      String prefix = (String) it.next();
      String uri = (String) scope.get(prefix);
      // A prefix is declared only if its binding differs from what the nearest output ancestor
      // rendered; a prefix missing from scope is never declared.
      if (uri != null && !uri.equals(rendered.get(prefix))) {
        declarations.put(prefix, uri);
      }
    }
    if (!declarations.isEmpty()) {
      // Copy so siblings do not see this element's declarations.
      rendered = new HashMap(rendered);
      rendered.putAll(declarations);
    }

    Node parent = element.getParentNode();
    // Only inclusive canonicalization inherits xml:* attributes, and only when the parent is an
    // element left out of the output.
    if (!exclusive_ && parent != null && parent.getNodeType() == Node.ELEMENT_NODE
      && !nodeSet_.contains(parent)) {
      addInheritedAttributes(element, attributes);
    }

    String name = element.getNodeName();
    out_.write("<" + name);
    for (Iterator it = declarations.entrySet().iterator(); it.hasNext();) {
      Map.Entry declaration = (Map.Entry) it.next();
      String prefix = (String) declaration.getKey();
      out_.write(prefix.length() == 0 ? " xmlns=\"" : " xmlns:" + prefix + "=\"");
      escape((String) declaration.getValue(), true);
      out_.write('"');
    }
    writeAttributes(attributes);
    out_.write('>');
    processChildren(element, scope, rendered);
    // Empty elements are always written as start and end tag pairs, never "<a/>".
    out_.write("</" + name + ">");
  }

  /**
   * Adds to the attributes of an element whose parent element is omitted the
   * xml:* attributes of its ancestors (Canonical XML 1.0), or only xml:lang,
   * xml:space and the joined xml:base of the omitted ancestors (1.1).
   */
  private void addInheritedAttributes(Element element, List attributes) {
    Map inherited = new HashMap();
    LinkedList bases = new LinkedList();
    // omitted becomes false at the first output ancestor, so xml:base values above it are no
    // longer collected; xml:lang and xml:space still are.
    boolean omitted = true;
    for (Node node = element.getParentNode(); node != null
      && node.getNodeType() == Node.ELEMENT_NODE; node = node.getParentNode()) {
      omitted &= !nodeSet_.contains(node);
      NamedNodeMap attrMap = node.getAttributes();
      for (int i = 0; i < attrMap.getLength(); i++) {
        Attr attr = (Attr) attrMap.item(i);
        String name = attr.getNodeName();
        if (!name.startsWith("xml:")) {
          continue;
        }
        // The nearest ancestor wins because the first name found is kept, and the element's own
        // attribute wins over all.
        if (xml11_ && name.equals("xml:base")) {
          if (omitted) {
            // addFirst leaves the list ordered outermost first.
            bases.addFirst(attr.getValue());
          }
        } else if ((!xml11_ || name.equals("xml:lang") || name.equals("xml:space"))
          && !inherited.containsKey(name) && !element.hasAttribute(name)) {
          inherited.put(name, attr);
        }
      }
    }
    attributes.addAll(inherited.values());
    if (!bases.isEmpty()) {
      Attr own = element.getAttributeNodeNS(XML_NS, "base");
      // The element's own xml:base joins only if it is in the node-set; it is removed so the
      // merged value replaces it.
      if (own != null && attributes.remove(own)) {
        bases.add(own.getValue());
      }
      String base = (String) bases.removeFirst();
      while (!bases.isEmpty()) {
        base = joinURI(base, (String) bases.removeFirst());
      }
      // The new attribute is created on the owner document but never attached, so the document is
      // not changed.
      Attr baseAttr = element.getOwnerDocument().createAttributeNS(XML_NS, "xml:base");
      baseAttr.setValue(base);
      attributes.add(baseAttr);
    }
  }

  /** Resolves <code>reference</code> against <code>base</code>. */
  private static String joinURI(String base, String reference) {
    // An empty reference keeps the base; a reference or base that will not parse gives the
    // reference unchanged.
    if (reference.length() == 0) {
      return base;
    }
    try {
      return new java.net.URI(base).resolve(new java.net.URI(reference)).toString();
    } catch (URISyntaxException e) {
      return reference;
    }
  }

  /** Writes the attributes in canonical order. */
  private void writeAttributes(List attributes) throws IOException {
    // Sorts the caller's list in place.
    Collections.sort(attributes, ATTRIBUTE_ORDER);
    for (Iterator it = attributes.iterator(); it.hasNext();) {
      Attr attr = (Attr) it.next();
      out_.write(" " + attr.getNodeName() + "=\"");
      escape(attr.getValue(), true);
      out_.write('"');
    }
  }

  /**
   * Returns the namespaces in scope at the element: those of the parent,
   * overridden by the element's namespace declarations, overridden by the
   * prefixes of the element and its attributes.
   */
  private static Map inScope(Element element, Map parentScope) {
    Map scope = parentScope;
    NamedNodeMap attrMap = element.getAttributes();
    for (int i = 0; i < attrMap.getLength(); i++) {
      Attr attr = (Attr) attrMap.item(i);
      if (isNSDeclaration(attr)) {
        String name = attr.getNodeName();
        // "xmlns" (5 characters) is the default namespace ""; otherwise the prefix follows
        // "xmlns:".
        scope = bind(scope, parentScope, name.length() == 5 ? "" : name.substring(6), attr.getValue());
      }
    }
    // getLocalName is null for DOM Level 1 nodes, whose prefix is not bound.
    if (element.getLocalName() != null) {
      scope = bind(scope, parentScope, nonNull(element.getPrefix()), nonNull(element.getNamespaceURI()));
    }
    for (int i = 0; i < attrMap.getLength(); i++) {
      Attr attr = (Attr) attrMap.item(i);
      if (attr.getPrefix() != null && !isNSDeclaration(attr)) {
        scope = bind(scope, parentScope, attr.getPrefix(), attr.getNamespaceURI());
      }
    }
    return scope;
  }

  /** Binds prefix to uri in scope, copying scope first if it is parentScope. */
  private static Map bind(Map scope, Map parentScope, String prefix, String uri) {
    // The xml prefix is never bound, so it is never declared; an unchanged binding keeps the map
    // shared.
    if ("xml".equals(prefix) || uri.equals(scope.get(prefix))) {
      return scope;
    }
    // Copy on first change, so the parent's map is never modified and stays shared by siblings.
    if (scope == parentScope) {
      scope = new HashMap(parentScope);
    }
    scope.put(prefix, uri);
    return scope;
  }

  /** Writes text or an attribute value with the characters of ESCAPED replaced. */
  private void escape(String text, boolean attribute) throws IOException {
    String[] replacements = attribute ? ATTRIBUTE_ESCAPES : TEXT_ESCAPES;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // Characters outside ESCAPED, or with a null escape, are written as they are; the writer
      // encodes to UTF-8.
      int index = ESCAPED.indexOf(c);
      if (index >= 0 && replacements[index] != null) {
        out_.write(replacements[index]);
      } else {
        out_.write(c);
      }
    }
  }

  private static boolean isNSDeclaration(Attr attr) {
    String name = attr.getNodeName();
    return name.equals("xmlns") || name.startsWith("xmlns:");
  }

  private static Node parentOf(Node node) {
    return node.getNodeType() == Node.ATTRIBUTE_NODE ? ((Attr) node).getOwnerElement() : node
      .getParentNode();
  }

  private static String localName(Attr attr) {
    // Attributes created without namespace support have a null local name.
    return attr.getLocalName() != null ? attr.getLocalName() : attr.getNodeName();
  }

  private static String nonNull(String s) {
    return s == null ? "" : s;
  }
}

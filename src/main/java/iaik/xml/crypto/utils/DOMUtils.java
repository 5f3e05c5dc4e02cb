package iaik.xml.crypto.utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM utilities.
 */
public abstract class DOMUtils {

  /**
   * The namespace of namespace declarations.
   */
  private static final String XMLNS_NS = XMLConstants.XMLNS_ATTRIBUTE_NS_URI;

  /**
   * Returns the document of the node; a document is its own.
   *
   * @param node the node
   * @return the owner document
   */
  public static Document getOwnerDocument(Node node) {
    // DOM gives null as the owner document of a document, so a document is returned itself.
    return (node.getNodeType() == Node.DOCUMENT_NODE) ? (Document) node : node.getOwnerDocument();
  }

  /**
   * Returns the document of the node that a sign or validate context holds.
   *
   * @param context the context
   * @return the document, or <code>null</code> if the context holds no node
   */
  public static Document getDocFromDOMCryptoContext(DOMCryptoContext context) {
    Node node = null;
    if (context instanceof DOMSignContext) {
      // For signing, this is the parent that receives the signature; for validating, it is the
      // node the context holds.
      node = ((DOMSignContext) context).getParent();
    } else if (context instanceof DOMValidateContext) {
      node = ((DOMValidateContext) context).getNode();
    }
    return (node == null) ? null : getOwnerDocument(node);
  }

  /**
   * Appends a text node to the element.
   *
   * @param element the element
   * @param text the text
   */
  public static void addTextToElement(Element element, String text) {
    element.appendChild(element.getOwnerDocument().createTextNode(text));
  }

  /**
   * Returns the text of the text and CDATA children of the element.
   *
   * @param element the element
   * @return the concatenated text
   */
  public static String getAllTextFromChildren(Element element) {
    StringBuffer text = new StringBuffer();
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      // Entity references and nested elements are skipped, so their text is not included.
      if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
        text.append(child.getNodeValue());
      }
    }
    return text.toString();
  }

  /**
   * Appends the decimal text of the integer to the element.
   *
   * @param element the element
   * @param value the integer
   */
  public static void addBigIntegerToElement(Element element, BigInteger value) {
    addTextToElement(element, value.toString());
  }

  /**
   * Declares on the element the prefix of the namespace: the one the context maps it to, else
   * the one the element or one of its attributes uses with it, else the context's default prefix.
   *
   * @param context the context
   * @param element the element
   * @param namespace the namespace URI
   * @return the declaration attribute
   */
  public static Attr createNSDeclAttribute(DOMCryptoContext context, Element element,
      String namespace) {
    // Asking with a null default shows whether the context maps the namespace at all.
    String prefix = context.getNamespacePrefix(namespace, null);
    if (prefix == null) {
      // The element's own prefix counts first, then the prefix of the first attribute in that
      // namespace.
      prefix = namespace.equals(element.getNamespaceURI()) ? element.getPrefix() : null;
      NamedNodeMap attrs = element.getAttributes();
      for (int i = 0; prefix == null && i < attrs.getLength(); i++) {
        if (namespace.equals(attrs.item(i).getNamespaceURI())) {
          prefix = attrs.item(i).getPrefix();
        }
      }
      if (prefix == null) {
        // The default prefix may be null or empty; either one gives a default namespace
        // declaration ("xmlns").
        prefix = context.getDefaultNamespacePrefix();
      }
    }
    String name = (prefix == null || prefix.length() == 0) ? "xmlns" : "xmlns:" + prefix;
    Attr decl = element.getOwnerDocument().createAttributeNS(XMLNS_NS, name);
    decl.setValue(namespace);
    // Replaces any declaration of the same prefix that the element already has.
    element.setAttributeNodeNS(decl);
    return decl;
  }

  /**
   * Copies the namespace declarations in scope at the element from its ancestors onto it.
   *
   * @param element the element
   * @return the added declaration attributes
   */
  public static List distributeNSDeclarations(Element element) {
    List added = new ArrayList();
    // Ancestors are visited from the nearest outward, and hasAttributeNS skips prefixes already
    // present, so the innermost declaration wins and the element's own declarations are kept.
    for (Node n = element.getParentNode(); n != null && n.getNodeType() == Node.ELEMENT_NODE;
        n = n.getParentNode()) {
      NamedNodeMap attrs = n.getAttributes();
      for (int i = 0; i < attrs.getLength(); i++) {
        Attr decl = (Attr) attrs.item(i);
        if (XMLNS_NS.equals(decl.getNamespaceURI())
            && !element.hasAttributeNS(XMLNS_NS, decl.getLocalName())) {
          Attr copy = element.getOwnerDocument().createAttributeNS(XMLNS_NS, decl.getName());
          copy.setValue(decl.getValue());
          element.setAttributeNodeNS(copy);
          // Only copies are listed, so withdrawing them never removes a declaration the element
          // had before.
          added.add(copy);
        }
      }
    }
    return added;
  }

  /**
   * Removes the declarations that {@link #distributeNSDeclarations(Element)} added.
   *
   * @param element the element
   * @param added the added declaration attributes
   */
  public static void withdrawDistributedNSDeclarations(Element element, List added) {
    for (Iterator it = added.iterator(); it.hasNext(); ) {
      // removeAttributeNode throws DOMException if an attribute is no longer on the element, so
      // this must run before the declarations change.
      element.removeAttributeNode((Attr) it.next());
    }
  }

  /**
   * Encodes the bytes in base64.
   *
   * @param bytes the bytes
   * @param lineSeparator the separator of lines of 76 characters, or <code>null</code> for one line
   * @return the base64 text
   */
  public static String bytesToBase64String(byte[] bytes, String lineSeparator) {
    if (lineSeparator == null) {
      // The basic encoder writes a single line with no breaks.
      return java.util.Base64.getEncoder().encodeToString(bytes);
    }
    // The MIME encoder breaks lines after 76 characters and puts no separator after the last line:
    // 60 bytes give 80 characters, that is 76, the separator, then 4.
    return java.util.Base64.getMimeEncoder(76, lineSeparator.getBytes()).encodeToString(bytes);
  }

  /**
   * Decodes base64 text; white space is ignored.
   *
   * @param text the base64 text
   * @return the bytes
   * @throws IllegalArgumentException if the text is not base64
   */
  public static byte[] base64StringToBytes(String text) {
    // The basic decoder rejects white space, so it is removed first: "QUJD\nRA==" is decoded as
    // "QUJDRA==".
    return java.util.Base64.getDecoder().decode(text.replaceAll("\\s", ""));
  }

  /**
   * Parses a document, namespace aware and without external entities.
   *
   * @param in the octets
   * @param systemId the system ID (base URI), or <code>null</code>
   * @param encoding the encoding, or <code>null</code> to detect it
   * @param context the context, or <code>null</code>
   * @return the document
   * @throws ParserConfigurationException if no parser is available
   * @throws SAXException if the octets are not well-formed
   * @throws IOException if reading fails
   */
  public static Document parse(InputStream in, String systemId, String encoding,
      DOMCryptoContext context) throws ParserConfigurationException, SAXException, IOException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    // Together with the three features below, this keeps the parser from expanding entity
    // references and from loading external entities or an external DTD. setFeature throws
    // ParserConfigurationException if the parser does not support a feature.
    factory.setExpandEntityReferences(false);
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    InputSource source = new InputSource(in);
    // The system ID is the base for relative URIs; a null encoding lets the parser detect the
    // encoding.
    source.setSystemId(systemId);
    source.setEncoding(encoding);
    return factory.newDocumentBuilder().parse(source);
  }

  /**
   * Creates an empty namespace aware document.
   *
   * @return the document
   * @throws ParserConfigurationException if no parser is available
   */
  public static Document newDocument() throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().newDocument();
  }
}

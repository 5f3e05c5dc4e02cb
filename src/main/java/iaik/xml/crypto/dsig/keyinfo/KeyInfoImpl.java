package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The <code>&lt;KeyInfo&gt;</code> element: information that lets the recipient find the key
 * to validate the signature.
 * 
 * <pre>
 * &lt;element name="KeyInfo" type="ds:KeyInfoType"/&gt;
 * &lt;complexType name="KeyInfoType" mixed="true"&gt;
 *   &lt;choice maxOccurs="unbounded"&gt;
 *     &lt;element ref="ds:KeyName"/&gt;
 *     &lt;element ref="ds:KeyValue"/&gt;
 *     &lt;element ref="ds:RetrievalMethod"/&gt;
 *     &lt;element ref="ds:X509Data"/&gt;
 *     &lt;element ref="ds:PGPData"/&gt;
 *     &lt;element ref="ds:SPKIData"/&gt;
 *     &lt;element ref="ds:MgmtData"/&gt;
 *     &lt;any processContents="lax" namespace="##other"/&gt;
 *   &lt;/choice&gt;
 *   &lt;attribute name="Id" type="ID" use="optional"/&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * Child elements without a structure of this library are kept as
 * <code>javax.xml.crypto.dom.DOMStructure</code>.
 */
public class KeyInfoImpl extends XmldsigDOMStructure implements KeyInfo {

	/**
	 * The content, a list of <code>XMLStructure</code>s.
	 */
	protected List content_;

	/**
	 * The Id, or <code>null</code>.
	 */
	protected String id_;

	/**
	 * Creates a <code>KeyInfo</code> from an element.
	 * 
	 * @param context the context.
	 * @param node the element.
	 * @exception MarshalException if unmarshalling fails.
	 */
	public KeyInfoImpl(DOMCryptoContext context, Node node) throws MarshalException {
		super(node);
		// The list must exist before unmarshal, since unmarshalStructures adds to it.
		content_ = new ArrayList();
		unmarshal(context);
	}

	/**
	 * Creates a <code>KeyInfo</code> of a content and an Id.
	 * 
	 * @param content a non-empty list of <code>XMLStructure</code>s.
	 * @param id the Id, or <code>null</code>.
	 * @exception NullPointerException if <code>content</code> is <code>null</code>.
	 * @exception IllegalArgumentException if <code>content</code> is empty.
	 * @exception ClassCastException if an entry is not an <code>XMLStructure</code>.
	 */
	public KeyInfoImpl(List content, String id) {
		// Per the contract above, a null list throws a NullPointerException, an empty one an
		// IllegalArgumentException, and a non-XMLStructure entry a ClassCastException.
		content_ = Utils.copyList(content, XMLStructure.class, "content", false, false);
		id_ = id;
	}

	// javadoc inherited
	public String getLocalName() {
		return "KeyInfo";
	}

	// javadoc inherited
	public List getContent() {
		return Collections.unmodifiableList(content_);
	}

	// javadoc inherited
	public String getId() {
		return id_;
	}

	// javadoc inherited
	public void marshal(XMLStructure parent, XMLCryptoContext context) throws MarshalException {
		if (parent == null) {
			throw new NullPointerException("Argument 'parent' must not be null.");
		}
		// A null next sibling appends the element as the last child of the parent. The context
		// must be a DOMCryptoContext and the parent a DOM structure.
		marshal((DOMCryptoContext) context, ((javax.xml.crypto.dom.DOMStructure) parent).getNode(), null);
	}

	// javadoc inherited
	public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
			throws MarshalException {
		Node node = super.marshal(context, parent, nextSibling);
		for (Iterator it = content_.iterator(); it.hasNext();) {
			Object next = it.next();
			// Structures of this library marshal themselves; foreign DOM nodes are appended as
			// they are.
			if (next instanceof DOMStructure) {
				((DOMStructure) next).marshal(context, node, null);
			} else if (next instanceof javax.xml.crypto.dom.DOMStructure) {
				Node child = ((javax.xml.crypto.dom.DOMStructure) next).getNode();
				// A node of another document is deep-copied, because appendChild would reject it.
				// A node of the same document is moved from its old place instead.
				if (child.getOwnerDocument() != node.getOwnerDocument()) {
					child = node.getOwnerDocument().importNode(child, true);
				}
				node.appendChild(child);
			} else {
				throw new MarshalException("KeyInfo supports the DOM marshaling mechanism only.");
			}
		}
		return node;
	}

	// javadoc inherited
	protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
		if (id_ == null) {
			return null;
		}
		// The Id attribute is created without a namespace.
		Attr attr = element.getOwnerDocument().createAttributeNS(null, "Id");
		attr.setValue(id_);
		return attr;
	}

	// javadoc inherited
	protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
			throws MarshalException {
		id_ = unmarshalIDAttribute(attributes, context, "Id");
	}

	// javadoc inherited
	protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context)
			throws MarshalException {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node child = nodes.item(i);
			// Only elements are kept; text and comments of the mixed content are dropped.
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				DOMStructure structure = getInstance(child, context);
				// An element without a registered structure is wrapped in a plain DOMStructure so
				// that it is marshalled again unchanged.
				content_.add(structure != null ? (XMLStructure) structure
						: new javax.xml.crypto.dom.DOMStructure(child));
			}
		}
	}
}

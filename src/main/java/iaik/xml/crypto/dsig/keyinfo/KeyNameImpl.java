package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The <code>&lt;KeyName&gt;</code> element: a string that names the key.
 * 
 * <pre>
 * &lt;element name="KeyName" type="string"/&gt;
 * </pre>
 */
public class KeyNameImpl extends XmldsigDOMStructure implements KeyName {

	/**
	 * The name.
	 */
	protected String name_;

	/**
	 * Creates a <code>KeyName</code> from an element.
	 * 
	 * @param context the context.
	 * @param node the element.
	 * @exception MarshalException if the node cannot be processed.
	 */
	public KeyNameImpl(DOMCryptoContext context, Node node) throws MarshalException {
		super(node);
		// The name is all text of the child nodes joined, with whitespace kept as is.
		name_ = DOMUtils.getAllTextFromChildren((Element) node);
	}

	/**
	 * Creates a <code>KeyName</code> of a name.
	 * 
	 * @param name the name.
	 * @exception NullPointerException if <code>name</code> is <code>null</code>.
	 */
	public KeyNameImpl(String name) {
		// Only null is rejected; an empty name is accepted.
		if (name == null) {
			throw new NullPointerException("Argument 'name' must not be null.");
		}
		name_ = name;
	}

	// javadoc inherited
	public String getLocalName() {
		return "KeyName";
	}

	// javadoc inherited
	public String getName() {
		return name_;
	}

	// javadoc inherited
	public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
			throws MarshalException {
		Node node = super.marshal(context, parent, nextSibling);
		// The text is added only after the superclass has created the element.
		DOMUtils.addTextToElement((Element) node, name_);
		return node;
	}
}

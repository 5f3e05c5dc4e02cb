package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.KeySpec;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The base class of the key value structures inside a <code>&lt;KeyValue&gt;</code> element
 * (<code>&lt;RSAKeyValue&gt;</code>, <code>&lt;DSAKeyValue&gt;</code>, ...). It holds the public
 * key and helps with the <code>ds:CryptoBinary</code> values of its child elements.
 */
public abstract class KeyValueType extends XmldsigDOMStructure {

	/**
	 * The public key.
	 */
	protected PublicKey publicKey_;

	/**
	 * Creates a key value of the given key.
	 * 
	 * @param publicKey the key.
	 */
	protected KeyValueType(PublicKey publicKey) {
		publicKey_ = publicKey;
	}

	/**
	 * Creates a key value from an element; the subclass sets the key.
	 * 
	 * @param node the element.
	 * @exception MarshalException if the node cannot be processed.
	 */
	protected KeyValueType(Node node) throws MarshalException {
		super(node);
	}

	/**
	 * Returns the public key.
	 * 
	 * @return the key.
	 * @exception KeyException if the key cannot be given.
	 */
	public PublicKey getPublicKey() throws KeyException {
		return publicKey_;
	}

	/**
	 * Marshals the element of this structure with, for each local name, a child element of this
	 * structure's namespace holding the value of the same index as <code>ds:CryptoBinary</code>
	 * (base64 of the big-endian octets without leading zero octets).
	 * 
	 * @param context the context.
	 * @param parent the parent node.
	 * @param nextSibling the node to insert the element before, or <code>null</code>.
	 * @param localNames the local names of the child elements.
	 * @param values the non-negative values.
	 * @return the element.
	 * @exception MarshalException if marshalling fails.
	 */
	protected Node marshal(DOMCryptoContext context, Node parent, Node nextSibling,
			String[] localNames, BigInteger[] values) throws MarshalException {
		// The element is created and inserted first so that the child elements below can be
		// appended to it.
		Node node = super.marshal(context, parent, nextSibling);
		// Children get the prefix the context maps to this namespace, else the context's default
		// prefix.
		String prefix = context.getNamespacePrefix(getNamespace(), context.getDefaultNamespacePrefix());
		// Local names and values are paired by index, so values must have at least as many entries
		// as localNames.
		for (int i = 0; i < localNames.length; i++) {
			Element element = DOMUtils.getOwnerDocument(parent).createElementNS(getNamespace(),
					getQualifiedName(prefix, localNames[i]));
			byte[] bytes = values[i].toByteArray();
			// toByteArray is two's complement, so a positive value with its top bit set starts
			// with an extra zero octet: 128 gives {0x00, 0x80}, written as {0x80}. The length
			// check keeps zero as the single octet {0x00}.
			if (bytes[0] == 0 && bytes.length > 1) {
				byte[] unsigned = new byte[bytes.length - 1];
				System.arraycopy(bytes, 1, unsigned, 0, unsigned.length);
				bytes = unsigned;
			}
			addBytesToElement(element, bytes, context);
			node.appendChild(element);
		}
		return node;
	}

	/**
	 * Returns the <code>ds:CryptoBinary</code> value of the child element of this structure's
	 * namespace with the given local name.
	 * 
	 * @param localName the local name.
	 * @return the value.
	 * @exception MarshalException if there is no such element or it is not base64.
	 */
	protected BigInteger getCryptoBinary(String localName) throws MarshalException {
		// The child is found by name, not by position, and the first match wins.
		for (Node child = getNode().getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && getNamespace().equals(child.getNamespaceURI())
					&& localName.equals(child.getLocalName())) {
				// Signum 1 reads the octets as an unsigned magnitude, so a leading octet of 0x80
				// or more still gives a positive value; no octets give zero.
				return new BigInteger(1, getBytesFromElement((Element) child));
			}
		}
		throw new MarshalException("Element '" + getLocalName() + "' has no '" + localName + "'.");
	}

	/**
	 * Creates a public key with the key factory of the installed providers.
	 * 
	 * @param algorithm the key algorithm.
	 * @param spec the key specification.
	 * @return the key.
	 * @exception MarshalException if no provider creates the key.
	 */
	protected static PublicKey generatePublic(String algorithm, KeySpec spec) throws MarshalException {
		try {
			// Any GeneralSecurityException, such as an unknown algorithm or an unusable spec,
			// becomes a MarshalException.
			return KeyFactory.getInstance(algorithm).generatePublic(spec);
		} catch (GeneralSecurityException ex) {
			throw new MarshalException("Failed to create the " + algorithm + " public key.", ex);
		}
	}
}

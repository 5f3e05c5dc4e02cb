package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.enc.keyinfo.DHKeyValueImpl;

import java.security.KeyException;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.interfaces.DHPublicKey;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyValue;

import org.w3c.dom.Node;

/**
 * This is an implementation of the <code>KeyValue</code> interface in the XML
 * Signature Syntax and Processing specification. It represents the XML
 * <code>&lt;KeyValue&gt;</code> element. This element is a representation of
 * the key that can be used by the signature application without needing
 * additional information.
 * <p>
 * The XML schema definition is defined as:
 * <p>
 * 
 * <pre>
 * 
 * &lt;element name=&quot;KeyValue&quot; type=&quot;ds:KeyValueType&quot;/&gt;
 * &lt;complexType name=&quot;KeyValueType&quot; mixed=&quot;true&quot;&gt;
 * 	&lt;choice minOccurs=&quot;0&quot; maxOccurs=&quot;unbounded&quot;&gt;
 * 		&lt;element ref=&quot;ds:DSAKeyValue&quot;/&gt;
 * 		&lt;element ref=&quot;ds:RSAKeyValue&quot;/&gt;
 * 		&lt;any namespace=&quot;##other&quot; processContents=&quot;lax&quot;/&gt;
 * 	&lt;/choice&gt;
 * &lt;/complexType&gt;
 * 
 * <pre>
 * <p>
 * 
 * It is also possible to add proprietary algorithms to this structure.
 */
public class KeyValueImpl extends XmldsigDOMStructure implements KeyValue {

	/**
	 * The key.
	 */
	protected KeyValueType keyValue_;

	/**
	 * Creates a <code>KeyValue</code> from an element.
	 * 
	 * @param context the context.
	 * @param node the node to unmarshal this structure from.
	 * @exception javax.xml.crypto.MarshalException if unmarshaling fails.
	 * @exception NullPointerException if <code>context</code> is <code>null</code>.
	 */
	public KeyValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
		// The node is handed to the superclass before the context check, so a null context still
		// fails with NullPointerException, but only after that call.
		super(node);
		if (context == null) {
			throw new NullPointerException("Argument 'context' must not be null");
		}
		this.unmarshal(context);
		// unmarshal sets keyValue_ only through putChildStructure. If no child unmarshals to a
		// KeyValueType, the field stays null and the element is rejected.
		if (keyValue_ == null) {
			throw new MarshalException("The content of element '" + node
					+ "' is not complete or key type is not supported.");
		}
	}

	/**
	 * Creates a <code>KeyValue</code> from a key.
	 * 
	 * @param publicKey the key.
	 * @exception java.security.KeyException if the key type is not supported.
	 * @exception NullPointerException if <code>publicKey</code> is <code>null</code>.
	 */
	public KeyValueImpl(PublicKey publicKey) throws KeyException {
		if (publicKey == null) {
			throw new NullPointerException("Argument 'publicKey' must not be null");
		}
		if (publicKey instanceof DSAPublicKey) {
			keyValue_ = new DSAKeyValueImpl((DSAPublicKey)publicKey);
		}
		else if (publicKey instanceof RSAPublicKey) {
			keyValue_ = new RSAKeyValueImpl((RSAPublicKey)publicKey);
		}
		else {
			// The DH and EC key classes are looked up by name through this class's loader. A
			// missing provider then shows up only as ClassNotFoundException, which skips that
			// branch.
			ClassLoader classLoader = KeyValueImpl.class.getClassLoader();
			try {
				// Only keys whose class is, or extends, ESDHPublicKey take the DH path. The return
				// keeps control away from the final throw.
				if (classLoader.loadClass("iaik.security.dh.ESDHPublicKey").isAssignableFrom(publicKey.getClass())) {
					keyValue_ = new DHKeyValueImpl((DHPublicKey)publicKey);
					return;
				}
			} catch (ClassNotFoundException ex) {
				// DH key support not available
			}
			try {
				if (classLoader.loadClass("iaik.security.ec.common.ECPublicKey").isAssignableFrom(publicKey.getClass())) {
					keyValue_ = ECDSAKeyValueTypeImpl.newInstance(publicKey);
					return;
				}
			} catch (ClassNotFoundException ex) {
				// EC key support not available
			}
			// Reached when the key is neither DSA nor RSA, and neither optional key class matched
			// or could be loaded.
			throw new KeyException("Key type '" + publicKey.getClass().getName() + "' is not supported.");
		}
	}
	
	// javadoc inherited
	public String getLocalName() {
		return "KeyValue";
	}

	// javadoc inherited
	public PublicKey getPublicKey() throws KeyException {
		return keyValue_.getPublicKey();
	}

	// javadoc inherited
	protected List getChildStructures() {
		List result = new ArrayList();
		// Always exactly one child. Both constructors leave keyValue_ non-null or throw.
		result.add(keyValue_);
		return result;
	}

	// javadoc inherited
	protected void putChildStructure(DOMStructure structure) throws MarshalException {
		super.putChildStructure(structure);
		// Every child is still registered with the superclass, but only KeyValueType children
		// become the key. If there are several, the last one wins.
		if (structure instanceof KeyValueType) {
			keyValue_ = (KeyValueType)structure;
		}
	}

}

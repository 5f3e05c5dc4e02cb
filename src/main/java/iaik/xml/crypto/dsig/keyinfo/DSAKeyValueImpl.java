package iaik.xml.crypto.dsig.keyinfo;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPublicKeySpec;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * The <code>&lt;DSAKeyValue&gt;</code> element of a DSA public key. It is written with P, Q, G
 * and Y; an element without P, Q and G (or with only J, Seed and PgenCounter added) cannot
 * give a key here.
 * 
 * <pre>
 * &lt;element name="DSAKeyValue" type="ds:DSAKeyValueType"/&gt;
 * &lt;complexType name="DSAKeyValueType"&gt;
 *   &lt;sequence&gt;
 *     &lt;sequence minOccurs="0"&gt;
 *       &lt;element name="P" type="ds:CryptoBinary"/&gt;
 *       &lt;element name="Q" type="ds:CryptoBinary"/&gt;
 *     &lt;/sequence&gt;
 *     &lt;element name="G" type="ds:CryptoBinary" minOccurs="0"/&gt;
 *     &lt;element name="Y" type="ds:CryptoBinary"/&gt;
 *     &lt;element name="J" type="ds:CryptoBinary" minOccurs="0"/&gt;
 *     &lt;sequence minOccurs="0"&gt;
 *       &lt;element name="Seed" type="ds:CryptoBinary"/&gt;
 *       &lt;element name="PgenCounter" type="ds:CryptoBinary"/&gt;
 *     &lt;/sequence&gt;
 *   &lt;/sequence&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
public class DSAKeyValueImpl extends KeyValueType {

	/**
	 * Creates a <code>DSAKeyValue</code> from an element.
	 * 
	 * @param context the context.
	 * @param node the element.
	 * @exception MarshalException if the element holds no complete DSA public key.
	 */
	public DSAKeyValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
		super(node);
		// DSAPublicKeySpec takes y, p, q and g, so Y comes first here though the element lists it
		// last.
		publicKey_ = generatePublic("DSA", new DSAPublicKeySpec(getCryptoBinary("Y"),
				getCryptoBinary("P"), getCryptoBinary("Q"), getCryptoBinary("G")));
	}

	/**
	 * Creates a <code>DSAKeyValue</code> of a key.
	 * 
	 * @param publicKey the key.
	 */
	public DSAKeyValueImpl(DSAPublicKey publicKey) {
		super(publicKey);
	}

	// javadoc inherited
	public String getLocalName() {
		return "DSAKeyValue";
	}

	// javadoc inherited
	public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
			throws MarshalException {
		// publicKey_ must be a DSAPublicKey: either the key passed in or the one generated from
		// the element.
		DSAPublicKey key = (DSAPublicKey) publicKey_;
		DSAParams params = key.getParams();
		// Names and values are paired by index, in schema order: P, Q, G, Y.
		return marshal(context, parent, nextSibling, new String[] { "P", "Q", "G", "Y" },
				new BigInteger[] { params.getP(), params.getQ(), params.getG(), key.getY() });
	}
}

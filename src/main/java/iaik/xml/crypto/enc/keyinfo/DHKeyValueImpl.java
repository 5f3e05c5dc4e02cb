package iaik.xml.crypto.enc.keyinfo;

import iaik.security.dh.ESDHPublicKey;
import iaik.xml.crypto.dsig.keyinfo.KeyValueType;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPublicKey;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * The <code>&lt;xenc:DHKeyValue&gt;</code> element of an X9.42 Diffie-Hellman public key,
 * written with P, Q, Generator and Public:
 * 
 * <pre>
 * &lt;element name="DHKeyValue" type="xenc:DHKeyValueType"/&gt;
 * &lt;complexType name="DHKeyValueType"&gt;
 *   &lt;sequence&gt;
 *     &lt;sequence minOccurs="0"&gt;
 *       &lt;element name="P" type="ds:CryptoBinary"/&gt;
 *       &lt;element name="Q" type="ds:CryptoBinary"/&gt;
 *       &lt;element name="Generator" type="ds:CryptoBinary"/&gt;
 *     &lt;/sequence&gt;
 *     &lt;element name="Public" type="ds:CryptoBinary"/&gt;
 *     &lt;sequence minOccurs="0"&gt;
 *       &lt;element name="seed" type="ds:CryptoBinary"/&gt;
 *       &lt;element name="pgenCounter" type="ds:CryptoBinary"/&gt;
 *     &lt;/sequence&gt;
 *   &lt;/sequence&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
public class DHKeyValueImpl extends KeyValueType {

	/**
	 * Creates a <code>DHKeyValue</code> from an element.
	 * 
	 * @param context the context.
	 * @param node the element.
	 * @exception MarshalException if the element holds no complete key.
	 */
	public DHKeyValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
		super(node);
		// All four values are required, so an element without the optional P, Q and Generator
		// group fails with MarshalException. seed and pgenCounter are never read.
		publicKey_ = new ESDHPublicKey(getCryptoBinary("Public"), getCryptoBinary("P"),
				getCryptoBinary("Q"), getCryptoBinary("Generator"));
	}

	/**
	 * Creates a <code>DHKeyValue</code> of a key.
	 * 
	 * @param publicKey the key, an <code>iaik.security.dh.ESDHPublicKey</code>.
	 */
	public DHKeyValueImpl(DHPublicKey publicKey) {
		super(publicKey);
	}

	// javadoc inherited
	public String getNamespace() {
		// This is the xmlenc namespace, not the xmldsig namespace of the other key values.
		return "http://www.w3.org/2001/04/xmlenc#";
	}

	// javadoc inherited
	public String getLocalName() {
		return "DHKeyValue";
	}

	// javadoc inherited
	public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
			throws MarshalException {
		// Marshalling needs an ESDHPublicKey; any other DHPublicKey given to the constructor fails
		// here with ClassCastException.
		ESDHPublicKey key = (ESDHPublicKey) publicKey_;
		// P, Q, Generator and Public follow the schema sequence; seed and pgenCounter are never
		// written.
		return marshal(context, parent, nextSibling, new String[] { "P", "Q", "Generator", "Public" },
				new BigInteger[] { key.getParams().getP(), key.getQ(), key.getParams().getG(), key.getY() });
	}
}

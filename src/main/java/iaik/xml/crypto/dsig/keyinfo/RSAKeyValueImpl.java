package iaik.xml.crypto.dsig.keyinfo;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * The <code>&lt;RSAKeyValue&gt;</code> element of an RSA public key:
 * 
 * <pre>
 * &lt;element name="RSAKeyValue" type="ds:RSAKeyValueType"/&gt;
 * &lt;complexType name="RSAKeyValueType"&gt;
 *   &lt;sequence&gt;
 *     &lt;element name="Modulus" type="ds:CryptoBinary"/&gt;
 *     &lt;element name="Exponent" type="ds:CryptoBinary"/&gt;
 *   &lt;/sequence&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
public class RSAKeyValueImpl extends KeyValueType {

	/**
	 * Creates an <code>RSAKeyValue</code> from an element.
	 * 
	 * @param context the context.
	 * @param node the element.
	 * @exception MarshalException if the element holds no RSA public key.
	 */
	public RSAKeyValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
		super(node);
		// A missing Modulus or Exponent throws MarshalException before the factory is asked. The
		// children are looked up by name, so their order is not checked here.
		publicKey_ = generatePublic("RSA",
				new RSAPublicKeySpec(getCryptoBinary("Modulus"), getCryptoBinary("Exponent")));
	}

	/**
	 * Creates an <code>RSAKeyValue</code> of a key.
	 * 
	 * @param publicKey the key.
	 */
	public RSAKeyValueImpl(RSAPublicKey publicKey) {
		super(publicKey);
	}

	// javadoc inherited
	public String getLocalName() {
		return "RSAKeyValue";
	}

	// javadoc inherited
	public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
			throws MarshalException {
		// Throws ClassCastException if the stored key is not an RSAPublicKey.
		RSAPublicKey key = (RSAPublicKey) publicKey_;
		// Modulus comes before Exponent, the order of the schema sequence.
		return marshal(context, parent, nextSibling, new String[] { "Modulus", "Exponent" },
				new BigInteger[] { key.getModulus(), key.getPublicExponent() });
	}
}

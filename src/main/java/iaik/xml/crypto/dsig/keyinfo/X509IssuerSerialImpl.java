package iaik.xml.crypto.dsig.keyinfo;

import java.math.BigInteger;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * The <code>&lt;X509IssuerSerial&gt;</code> element of the xmldsig namespace.
 */
public class X509IssuerSerialImpl extends X509IssuerSerialType {

	/**
	 * Creates an <code>X509IssuerSerial</code> from an element.
	 * 
	 * @param context the context.
	 * @param node the element.
	 * @exception MarshalException if unmarshalling fails.
	 */
	public X509IssuerSerialImpl(DOMCryptoContext context, Node node) throws MarshalException {
		super(node);
		// super(node) stores the element that unmarshal then reads; a MarshalException from either
		// passes through.
		unmarshal(context);
	}

	/**
	 * Creates an <code>X509IssuerSerial</code> from an issuer name and a serial number.
	 * 
	 * @param issuerName the RFC 2253 issuer name.
	 * @param serialNumber the serial number.
	 * @exception NullPointerException if an argument is <code>null</code>.
	 * @exception IllegalArgumentException if <code>issuerName</code> is not RFC 2253 compliant.
	 */
	public X509IssuerSerialImpl(String issuerName, BigInteger serialNumber) {
		super(issuerName, serialNumber);
	}

	// javadoc inherited
	public String getNamespace() {
		// Only the namespace and local name are set here; the issuer name and serial number are
		// handled by X509IssuerSerialType.
		return "http://www.w3.org/2000/09/xmldsig#";
	}

	// javadoc inherited
	public String getLocalName() {
		return "X509IssuerSerial";
	}
}

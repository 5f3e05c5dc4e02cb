package iaik.xml.crypto.dsig.keyinfo;

import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.math.BigInteger;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is an implementation of the <code>X509IssuerSerial</code> interface in
 * the XML Signature Syntax and Processing specification. It is an abstract 
 * class that represents the XML <code>&lt;X509IssuerSerial&gt;</code> element.
 * This element is a part of the <code>X509Data</code> element. It contains the
 * name of the certificate issuer and its corresponding serial number.
 * <p>
 * The XML schema definition is defined as:
 * <p>
 * 
 * <pre>
 * 
 *  &lt;element name=&quot;X509IssuerSerial&quot; type=&quot;ds:X509IssuerSerialType&quot; /&gt;
 *  &lt;complexType name=&quot;X509IssuerSerialType&quot;&gt;
 *  		&lt;sequence&gt;
 *  	   		&lt;element name=&quot;X509IssuerName&quot; type=&quot;string&quot; /&gt;
 *  		&lt;element name=&quot;X509SerialNumber&quot; type=&quot;integer&quot; /&gt;
 *  		&lt;/sequence&gt;
 *  &lt;/complexType&gt;
 *  	
 * </pre>
 */
public abstract class X509IssuerSerialType extends DOMStructure implements
	X509IssuerSerial {

	/**
	 * The name of the issuer of this certificate.
	 */
	protected Name issuerName_;

	/**
	 * The serial number of this certificate.
	 */
	protected BigInteger serialNumber_;

	/**
	 * Creates a <code>X509IssuerSerial</code> from an element.
	 * 
	 * @param node the node to unmarshal this structure from.
	 */
	protected X509IssuerSerialType(Node node) {
		// issuerName_ and serialNumber_ stay null until unmarshalStructures sets them. A missing
		// child element leaves its field null.
		super(node);
	}

	/**
	 * Creates a <code>X509IssuerSerial</code> from an issuer name and a
	 * serial number.
	 * 
	 * @param issuerName the issuer name. This must be a string that is RFC
	 *        2253-compliant.
	 * @param serialNumber the serialNumber.
	 * @exception NullPointerException if <code>issuerName</code> or
	 *            <code>serialNumber</code> is <code>null</code>.
	 * @exception IllegalArgumentException if <code>issuerName</code> is
	 *            not an RFC 2253 string.
	 */
	protected X509IssuerSerialType(String issuerName, BigInteger serialNumber) {
		if (issuerName == null) {
			throw new NullPointerException("Argument 'issuerName' must not be null.");
		}
		// Parsing at construction makes an invalid name fail here rather than during marshalling.
		// The name is kept as a parsed Name, so getIssuerName returns the normalized form, not the
		// argument text.
		RFC2253NameParser parser = new RFC2253NameParser(issuerName);
		try {
			this.issuerName_ = parser.parse();
		} catch (RFC2253NameParserException ex) {
			throw new IllegalArgumentException("IssuerName '"
					+ issuerName + "' is not RFC 2253 compliant. "
					+ ex.getMessage());
		}
		// The name is checked before the serial number. An invalid name combined with a null
		// serial number therefore raises IllegalArgumentException, not NullPointerException.
		if (serialNumber == null) {
			throw new NullPointerException("Argument 'serialNumber' must not be null.");
		}
		this.serialNumber_ = serialNumber;
	}

	// javadoc inherited
	public String getIssuerName() {
		try {
			return this.issuerName_.getRFC2253String();
		} catch (RFC2253NameParserException ex) {
			// The interface method declares no checked exception, so the parser failure is
			// rethrown unchecked and only its message is kept.
			throw new RuntimeException(ex.getMessage());
		}
	}

	// javadoc inherited
	public BigInteger getSerialNumber() {
		return this.serialNumber_;
	}

	// javadoc inherited
	public Node marshal(DOMCryptoContext context, Node parent, Node next)
			throws MarshalException {

		Node node = super.marshal(context, parent, next);

		Document document = DOMUtils.getOwnerDocument(parent);
		// The prefix is computed once and shared by both child elements and the
		// namespace-declaration check below.
		String prefix = context.getNamespacePrefix(
							"http://www.w3.org/2000/09/xmldsig#",
							context.getDefaultNamespacePrefix());
		Element issuerNameElem =
			document.createElementNS(
				"http://www.w3.org/2000/09/xmldsig#",
				getQualifiedName(prefix, "X509IssuerName"));
		try {
			DOMUtils.addTextToElement(
				issuerNameElem, 
				this.issuerName_.getRFC2253String());
		}
		catch (RFC2253NameParserException ex) {
			throw new MarshalException("Failed to convert issuer DN into an RFC 2253 compliant string. "
				+ ex.getMessage(), ex);
		}
		node.appendChild(issuerNameElem);
			
		Element serialElem =
			document.createElementNS(
				"http://www.w3.org/2000/09/xmldsig#",
				getQualifiedName(prefix, "X509SerialNumber"));
		// BigInteger.toString gives plain decimal, for example 255 becomes "255" and -1 becomes
		// "-1".
		DOMUtils.addTextToElement(
			serialElem, 
			this.serialNumber_.toString());
		// If the prefix is not already declared in scope, each child gets its own namespace
		// declaration so that it stays resolvable on its own.
		if (!isNSDeclInScope(prefix, "http://www.w3.org/2000/09/xmldsig#")) {
			DOMUtils.createNSDeclAttribute(context, issuerNameElem, "http://www.w3.org/2000/09/xmldsig#");
			DOMUtils.createNSDeclAttribute(context, serialElem, "http://www.w3.org/2000/09/xmldsig#");
		}
		node.appendChild(serialElem);
			
		return node;
	}

	// javadoc inherited
	protected void unmarshalStructures(NodeList children,
		DOMCryptoContext context) throws MarshalException {

		if (children == null) {
			return;
		}

		int len = children.getLength();
		Node next = null;
		for (int i = 0; i < len; i++) {
			next = children.item(i);
			// unmarshal only elements
			if (next.getNodeType() == Node.ELEMENT_NODE) {
				// unmarshal only elements with same namespace
				if ("http://www.w3.org/2000/09/xmldsig#".equals(next.getNamespaceURI())) {
					// Child order is not enforced, and a repeated element overwrites the earlier
					// value.
					if (next.getLocalName().equals("X509IssuerName")) {
						String issuerName = DOMUtils.getAllTextFromChildren(
							(Element) next);
						// Trimming applies only when the property is exactly Boolean.TRUE, the
						// same rule used for X509SubjectName.
						Object trim = context.getProperty("iaik.xml.crypto.dsig.keyinfo.TrimNames");
						if (Boolean.TRUE.equals(trim)) {
							issuerName = issuerName.trim();
						}
						try {
							this.issuerName_ =
								new RFC2253NameParser(issuerName).parse();
						} catch (RFC2253NameParserException ex) {
							throw new MarshalException("X509IssuerName '"
														+ issuerName
														+ "' is not RFC 2253 compliant.");
						}
					} else if (next.getLocalName().equals("X509SerialNumber")) {
						String serialNumberTxt = DOMUtils.getAllTextFromChildren((Element)next);
						try {
							// BigInteger(String) accepts decimal digits with an optional sign but
							// no whitespace. A value such as " 12" fails and becomes a
							// MarshalException.
							this.serialNumber_ = 
								new BigInteger(serialNumberTxt);
						} catch (NumberFormatException ex) {
							throw new MarshalException("Failed to parse X509SerialNumber", ex);
						}
					}
				}
			}
		}
	}
}

package iaik.xml.crypto.dsig.keyinfo;

import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;

import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is an implementation of the <code>X509Data</code> interface in the
 * XML Signature Syntax and Processing specification. It represents the
 * XML <code>&lt;X509Data&gt;</code> element. This element is a part of the 
 * <code>KeyInfo</code> element. It contains one or more (not necessarily
 * of the same type) subelemnts of <code>X509IssuerSerial</code>,
 * <code>X509SKI</code>, <code>X509SubjectName</code>,
 * <code>X509Certificate</code> and <code>X509CRL</code>. The
 * X.509 Public Key Infrastructure (PKI) defines its certificate type and
 * its certificate revocation list (<code>X509CRL</code>) type.
 * <p>
 * The XML schema definition is defined as:
 * <p><pre> 
 * 
 *  &lt;element name="X509Data" type="ds:X509DataType"/&gt;
 *  &lt;complexType name="X509DataType"&gt;
 *    &lt;sequence maxOccurs="unbounded"&gt;
 *      &lt;choice&gt;
 *        &lt;element name="X509IssuerSerial" type="ds:X509IssuerSerialType"/&gt;
 *        &lt;element name="X509SKI" type="base64Binary"/&gt;
 *        &lt;element name="X509SubjectName" type="string"/&gt;
 *        &lt;element name="X509Certificate" type="base64Binary"/&gt;
 *        &lt;element name="X509CRL" type="base64Binary"/&gt;
 *        &lt;any namespace="##other" processContents="lax"/&gt;
 *      &lt;/choice&gt;
 *    &lt;/sequence&gt;
 *  &lt;/complexType&gt;
 *  &lt;complexType name="X509IssuerSerialType"&gt;
 *    &lt;sequence&gt;
 *      &lt;element name="X509IssuerName" type="string"/&gt;
 *      &lt;element name="X509SerialNumber" type="integer"/&gt;
 *    &lt;/sequence&gt;
 *  &lt;/complexType&gt;
 * 
 *  <pre>
 * <p>
 */
public class X509DataImpl extends XmldsigDOMStructure implements X509Data {

	/**
	 * An entry of this list can be of any of the following types: 
	 * <code>byte[]</code>, <code>String</code>,
	 * <code>java.security.cert.X509Certificate</code>,
	 * <code>java.security.cert.X509CRL</code> or <code>javax.xml.crypto.XMLStructure</code>.
	 */
	protected List content_;
	
	/**
	 * Creates an <code>X509Data</code> from an element.
	 * 
	 * @param context the context.
	 * @param node the node to unmarshal this structure from.
	 * @exception MarshalException if unmarshaling fails.
	 * @exception NullPointerException if <code>context</code> is <code>null</code>.
	 */
	public X509DataImpl(DOMCryptoContext context, Node node) throws MarshalException {
		// The node is handed to the superclass before the context check, so a null context still
		// fails with NullPointerException, but only after that call.
		super(node);
		if (context == null) {
			throw new NullPointerException("Argument 'context' must not be null");
		}
		// Must exist before unmarshal, because unmarshalStructures appends every parsed child to
		// this list.
		this.content_ = new ArrayList();
		this.unmarshal(context);
		// Elements outside the xmldsig namespace are skipped during unmarshalling. An X509Data
		// holding only such children therefore ends up empty and is rejected here.
		if (this.content_.isEmpty()) {
			throw new MarshalException("The content of element '" + node + "' is not complete.");
		}
	}

	/**
	 * Creates an <code>X509Data</code> from a content. The entries of
	 * <code>content</code> can be of type:
	 * <ul>
	 * <li><code>java.lang.String</code> that represents the subject name
	 * of the certificate and it must be an RFC 2253-compliant string</li>
	 * <li><code>byte[]</code> that represents the subject key identifier
	 * (SKI)</li>
	 * <li><code>java.security.cert.X509Certificate</code></li>
	 * <li><code>java.security.cert.X509CRL</code></li>
	 * <li><code>javax.xml.crypto.XMLStructure</code></li>
	 * </ul>
	 * 
	 * @param content the content.
	 * @exception NullPointerException if <code>content</code> is <code>null</code>.
	 * @exception IllegalArgumentException if <code>content</code> is empty or contains
	 * a <code>String</code> that is not an RFC 2253-compliant string.
	 * @exception ClassCastException if <code>content</code> contains any entries that
	 * are not of type <code>String</code>, <code>byte[]</code>,
	 * <code>X509Certificate</code>, <code>X509CRL</code> or <code>XMLStructure</code>.
	 */
	public X509DataImpl(List content) {
		if (content == null) {
			throw new NullPointerException("Argument 'content' must not be null.");
		}
		if (content.isEmpty()) {
			throw new IllegalArgumentException(
				"List 'content' must not be empty.");
		}
		// The array lists the entry types this constructor accepts.
		this.content_ = Utils.copyList(content, 
			new Class[] {
				String.class,
				byte[].class,
				X509Certificate.class,
				X509CRL.class,
				XMLStructure.class
			},
			"content",
			false, 
			false);
		// check that all subject names are RFC 2253 compliant
		Iterator it = this.content_.iterator();
		Object next = null;
		while (it.hasNext()) {
			next = it.next();
			if (next instanceof String) {
				try {
					// The parsed name is discarded. This only validates, so the entry itself is
					// not normalized here. Unmarshalling, by contrast, stores the normalized form.
					new RFC2253NameParser((String) next).parse();
				}
				catch (RFC2253NameParserException ex) {
					throw new IllegalArgumentException("SubjectName '" + next + "' is not RFC 2253 compliant.");
				}
			}
		}		
	}

	// javadoc inherited
	public String getLocalName() {
		return "X509Data";
	}

	// javadoc inherited
	public List getContent() {
		return Collections.unmodifiableList(this.content_);
	}

	// javadoc inherited
	public Node marshal(DOMCryptoContext context, Node parent, Node next)
		throws MarshalException {

		// The superclass creates the X509Data element. Children are then appended in content_
		// order, so the output order follows the list.
		Node node = super.marshal(context, parent, next);

		Iterator it = this.content_.iterator();
		Object entry = null;
		while (it.hasNext()) {
			entry = it.next();
			if (entry instanceof String) {
				Element element =
					DOMUtils
						.getOwnerDocument(parent)
						.createElementNS(
					"http://www.w3.org/2000/09/xmldsig#",
					getQualifiedName(context.getNamespacePrefix(
									"http://www.w3.org/2000/09/xmldsig#",
									context.getDefaultNamespacePrefix()),
								"X509SubjectName"));
				DOMUtils.addTextToElement(element, (String)entry);
				node.appendChild(element);	
			} else if (entry instanceof byte[]) {
				Element element =
					DOMUtils.getOwnerDocument(parent).createElementNS(
						"http://www.w3.org/2000/09/xmldsig#",
						getQualifiedName(context.getNamespacePrefix(
										"http://www.w3.org/2000/09/xmldsig#",
										context.getDefaultNamespacePrefix()), "X509SKI"));
				this.addBytesToElement(element, (byte[])entry, context);
				node.appendChild(element);	
			} else if (entry instanceof X509Certificate) {
				Element element =
					DOMUtils.getOwnerDocument(parent).createElementNS(
						"http://www.w3.org/2000/09/xmldsig#",
						getQualifiedName(context.getNamespacePrefix(
										"http://www.w3.org/2000/09/xmldsig#",
										context.getDefaultNamespacePrefix()), "X509Certificate"));
				try {
					this.addBytesToElement(element, 
						((X509Certificate) entry).getEncoded(), context);
				}
				catch (CertificateEncodingException ex) {
					throw new MarshalException("Failed to encode X509Certificate.", ex);
				}
				node.appendChild(element);	
			} else if (entry instanceof X509CRL) {
				Element element =
					DOMUtils.getOwnerDocument(parent).createElementNS(
						"http://www.w3.org/2000/09/xmldsig#",
						getQualifiedName(context.getNamespacePrefix(
										"http://www.w3.org/2000/09/xmldsig#",
										context.getDefaultNamespacePrefix()), "X509CRL"));
				try {
					this.addBytesToElement(element, 
						((X509CRL) entry).getEncoded(), context);
				} catch (CRLException ex) {
					throw new MarshalException("Failed to encode X509CRL.", ex);
				}
				node.appendChild(element);	
			} else {
				// This library's own structures are registered as children and marshal themselves
				// under this node. Only plain DOM wrappers take the next branch.
				if (entry instanceof DOMStructure) {
					DOMStructure struct = (DOMStructure) entry;
					super.putChildStructure(struct);
					struct.marshal(context, this.getNode(), null); 
				}
				else if (entry instanceof javax.xml.crypto.dom.DOMStructure) {
					Node tmp = ((javax.xml.crypto.dom.DOMStructure)entry).getNode();
					// A node from another document cannot be appended directly (DOM raises
					// WRONG_DOCUMENT_ERR), so it is deep-copied into this document first.
					if (tmp.getOwnerDocument() != node.getOwnerDocument()) {
		  				tmp = node.getOwnerDocument().importNode(tmp, true);
          			}
					// When the node already belongs to this document, appendChild moves it and
					// removes it from its previous parent.
					node.appendChild(tmp);
				}
				else {
				  // Reached for an XMLStructure that is neither kind of DOM structure.
				  throw new MarshalException("X509Data supports the DOM marshaling mechanism only.");
				}
			}
        }
		return node;
	}

	// javadoc inherited
	protected void unmarshalStructures(NodeList children, DOMCryptoContext context)
		throws MarshalException {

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
					if (next.getLocalName().equals("X509SubjectName")) {
						String subjectName = DOMUtils.getAllTextFromChildren((Element)next);
						try {
							// Trimming applies only when the property is exactly Boolean.TRUE.
							// Otherwise surrounding whitespace is passed to the parser unchanged.
							Object trim = context.getProperty("iaik.xml.crypto.dsig.keyinfo.TrimNames");
							if (Boolean.TRUE.equals(trim)) {
								subjectName = subjectName.trim();
							}
							Name subject = new RFC2253NameParser(subjectName).parse();
							// The normalized RFC 2253 form is stored, which may differ in spelling
							// from the text in the document.
							this.content_.add(subject.getRFC2253String());
						}
						catch (RFC2253NameParserException ex) {
							// The anonymous subclass exposes the parser exception through
							// getCause.
							throw new MarshalException("X509SubjectName '" + subjectName + "' is not RFC 2253 compliant.") {
								private final RFC2253NameParserException cause;
								
								{
									this.cause = ex;
								}
								
								public Throwable getCause() {
									return cause;
								}
							};
						}
					}
					else if (next.getLocalName().equals("X509SKI")) {
						byte[] ski = this.getBytesFromElement((Element) next);
						this.content_.add(ski);
					}
					else if (next.getLocalName().equals("X509Certificate")) {
						InputStream in = this.getBytesFromElementStream((Element) next);
						try {
							// A new X.509 CertificateFactory is obtained for each certificate
							// element. The element content is read as a stream.
							X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(in);
							this.content_.add(cert);
						}
						catch (CertificateException ex) {
							throw new MarshalException("Failed to parse X509Certificate. " + ex.getMessage(), ex);
						}
					}
					else if (next.getLocalName().equals("X509CRL")) {
						InputStream in = this.getBytesFromElementStream((Element) next);
						try {
							X509CRL crl = (X509CRL) CertificateFactory.getInstance("X509").generateCRL(in);
							this.content_.add(crl);
						}
						catch (CertificateException ex) {
							throw new MarshalException("Failed to parse X509CRL. " + ex.getMessage(), ex);
						}
						catch (CRLException ex) {
							throw new MarshalException("Failed to parse X509CRL. " + ex.getMessage(), ex);
						}
					} else {
						// Other xmldsig-namespace children, such as X509IssuerSerial, become
						// library structures when getInstance knows them. Otherwise they are kept
						// as a generic wrapper around the live node.
						DOMStructure child = this.getInstance(next, context);
						if (child != null) {
							this.content_.add(child);
						}
						else {
							this.content_.add(new javax.xml.crypto.dom.DOMStructure(next));
						}
					} 
				} 
			} 
		} 
	}
}

package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.URIDereferencerImpl;

import java.math.BigInteger;
import java.security.KeyException;
import java.security.Provider;
import java.security.PublicKey;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.PGPData;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.w3c.dom.Node;

/**
 * The DOM <code>KeyInfoFactory</code> of this provider; it creates the
 * <code>KeyInfo</code> structures of this package. <code>PGPData</code> is not supported.
 */
public class KeyInfoFactory extends javax.xml.crypto.dsig.keyinfo.KeyInfoFactory {

	// javadoc inherited
	public KeyInfo newKeyInfo(List content) {
		return newKeyInfo(content, null);
	}

	// javadoc inherited
	public KeyInfo newKeyInfo(List content, String id) {
		return new KeyInfoImpl(content, id);
	}

	// javadoc inherited
	public KeyName newKeyName(String name) {
		return new KeyNameImpl(name);
	}

	// javadoc inherited
	public KeyValue newKeyValue(PublicKey key) throws KeyException {
		// A KeyException from KeyValueImpl for a key type it does not take reaches the caller.
		return new KeyValueImpl(key);
	}

	/**
	 * Not supported.
	 * 
	 * @exception UnsupportedOperationException always.
	 */
	public PGPData newPGPData(byte[] keyId) {
		// All three PGPData methods throw, whatever the arguments.
		throw new UnsupportedOperationException("PGPData is not supported.");
	}

	/**
	 * Not supported.
	 * 
	 * @exception UnsupportedOperationException always.
	 */
	public PGPData newPGPData(byte[] keyId, byte[] keyPacket, List other) {
		throw new UnsupportedOperationException("PGPData is not supported.");
	}

	/**
	 * Not supported.
	 * 
	 * @exception UnsupportedOperationException always.
	 */
	public PGPData newPGPData(byte[] keyPacket, List other) {
		throw new UnsupportedOperationException("PGPData is not supported.");
	}

	// javadoc inherited
	public RetrievalMethod newRetrievalMethod(String uri) {
		return newRetrievalMethod(uri, null, null);
	}

	// javadoc inherited
	public RetrievalMethod newRetrievalMethod(String uri, String type, List transforms) {
		return new RetrievalMethodImpl(uri, type, transforms);
	}

	// javadoc inherited
	public X509Data newX509Data(List content) {
		return new X509DataImpl(content);
	}

	// javadoc inherited
	public X509IssuerSerial newX509IssuerSerial(String issuerName, BigInteger serialNumber) {
		return new X509IssuerSerialImpl(issuerName, serialNumber);
	}

	// javadoc inherited
	public boolean isFeatureSupported(String feature) {
		if (feature == null) {
			throw new NullPointerException("Argument 'feature' must not be null.");
		}
		// No feature is reported as supported, yet a null name is still rejected.
		return false;
	}

	/**
	 * Returns the dereferencer of the provider of this factory (a new
	 * <code>URIDereferencerImpl</code> for a provider that is not an <code>XSecProvider</code>).
	 * 
	 * @return the dereferencer.
	 */
	public URIDereferencer getURIDereferencer() {
		Provider provider = getProvider();
		// For a provider other than an XSecProvider, every call returns a new dereferencer.
		return provider instanceof XSecProvider ? ((XSecProvider) provider).getURIDereferencer()
				: new URIDereferencerImpl();
	}

	/**
	 * Unmarshals a <code>KeyInfo</code> element.
	 * 
	 * @param xmlStructure a <code>javax.xml.crypto.dom.DOMStructure</code> of a
	 *        <code>ds:KeyInfo</code> element.
	 * @return the key info.
	 * @exception MarshalException if the element is no <code>ds:KeyInfo</code> or unmarshalling
	 *            fails.
	 * @exception NullPointerException if <code>xmlStructure</code> is <code>null</code>.
	 * @exception ClassCastException if <code>xmlStructure</code> is not a DOM structure.
	 */
	public KeyInfo unmarshalKeyInfo(XMLStructure xmlStructure) throws MarshalException {
		if (xmlStructure == null) {
			throw new NullPointerException("Argument 'xmlStructure' must not be null.");
		}
		Node node = ((javax.xml.crypto.dom.DOMStructure) xmlStructure).getNode();
		// Both the namespace and the local name must match. An element from a DOM that is not
		// namespace aware has a null local name and is rejected.
		if (!"http://www.w3.org/2000/09/xmldsig#".equals(node.getNamespaceURI())
				|| !"KeyInfo".equals(node.getLocalName())) {
			throw new MarshalException("Element '" + node.getNodeName() + "' is no ds:KeyInfo.");
		}
		// DOMCryptoContext has only a protected constructor, so an empty anonymous subclass stands
		// in as the context.
		return new KeyInfoImpl(new DOMCryptoContext() {}, node);
	}
}

package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.DOMURIReferenceImpl;
import iaik.xml.crypto.dsig.TransformsImpl;
import iaik.xml.crypto.dsig.TransformsType;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.crypto.utils.URIException;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;

import org.w3c.dom.Node;

/**
 * The <code>&lt;RetrievalMethod&gt;</code> element: a reference to key information stored
 * elsewhere.
 * 
 * <pre>
 * &lt;element name="RetrievalMethod" type="ds:RetrievalMethodType"/&gt;
 * &lt;complexType name="RetrievalMethodType"&gt;
 *   &lt;sequence&gt;
 *     &lt;element ref="ds:Transforms" minOccurs="0"/&gt;
 *   &lt;/sequence&gt;
 *   &lt;attribute name="URI" type="anyURI"/&gt;
 *   &lt;attribute name="Type" type="anyURI" use="optional"/&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
public class RetrievalMethodImpl extends DOMURIReferenceImpl implements RetrievalMethod {

	/**
	 * The transforms, or <code>null</code> if there are none.
	 */
	protected TransformsType transforms_;

	/**
	 * Creates a <code>RetrievalMethod</code> from an element.
	 * 
	 * @param context the context.
	 * @param node the element.
	 * @exception MarshalException if unmarshalling fails.
	 */
	public RetrievalMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
		super(node);
		// A Transforms child reaches transforms_ through putChildStructure while unmarshalling.
		unmarshal(context);
	}

	/**
	 * Creates a <code>RetrievalMethod</code>.
	 * 
	 * @param uri the URI.
	 * @param type the type, or <code>null</code>.
	 * @param transforms a list of <code>TransformImpl</code>s, or <code>null</code>.
	 * @exception NullPointerException if <code>uri</code> is <code>null</code>.
	 * @exception IllegalArgumentException if <code>uri</code> is not RFC 2396 compliant.
	 */
	public RetrievalMethodImpl(String uri, String type, List transforms) {
		super(uri, type);
		if (uri == null) {
			throw new NullPointerException("Argument 'uri' must not be null.");
		}
		try {
			// The URI is parsed only to check it; the result is dropped.
			new URI(uri);
		} catch (URIException ex) {
			throw new IllegalArgumentException("URI '" + uri + "' is not RFC 2396 compliant.");
		}
		// An empty list is treated like null, so no Transforms element is written.
		if (transforms != null && !transforms.isEmpty()) {
			transforms_ = new TransformsImpl(transforms);
		}
	}

	// javadoc inherited
	public String getNamespace() {
		return "http://www.w3.org/2000/09/xmldsig#";
	}

	// javadoc inherited
	public String getLocalName() {
		return "RetrievalMethod";
	}

	// javadoc inherited
	public List getTransforms() {
		// With no transforms, each call returns a new empty list; changing it does not change this
		// object.
		return (transforms_ != null) ? transforms_.getTransforms() : new ArrayList();
	}

	/**
	 * Dereferences the URI with the context's dereferencer (or a new
	 * <code>URIDereferencerImpl</code>) and applies the transforms.
	 * 
	 * @param context the context.
	 * @return the retrieved data.
	 * @exception URIReferenceException if dereferencing or a transform fails.
	 */
	public Data dereference(XMLCryptoContext context) throws URIReferenceException {
		// Falls back to a new URIDereferencerImpl when the context sets no dereferencer.
		URIDereferencer dereferencer = context.getURIDereferencer() != null ? context.getURIDereferencer()
				: new URIDereferencerImpl();
		// Dereferencing exceptions pass through unchanged; only transform failures are wrapped
		// below.
		Data data = dereferencer.dereference(this, context);
		if (transforms_ != null) {
			try {
				data = transforms_.applyTransforms(context, data);
			} catch (TransformException ex) {
				throw new URIReferenceException("Failed to transform the retrieved data.", ex);
			}
		}
		return data;
	}

	// javadoc inherited
	protected List getChildStructures() {
		// Transforms is added after the parent's child structures, so it is written after them.
		List structures = super.getChildStructures();
		if (transforms_ != null) {
			structures.add(transforms_);
		}
		return structures;
	}

	// javadoc inherited
	protected void putChildStructure(DOMStructure child) throws MarshalException {
		super.putChildStructure(child);
		// Child types other than TransformsType are handled by the superclass only.
		if (child instanceof TransformsType) {
			transforms_ = (TransformsType) child;
		}
	}
}

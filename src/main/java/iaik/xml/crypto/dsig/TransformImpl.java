package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.transform.TransformServiceImpl;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * Standard Java XML Signature API Transform implementation.
 *
 */
public class TransformImpl extends DOMStructure implements Transform {


	/** 
	 * The algorithm URI of the implementation.
	 * 
	 */
	protected URI  algorithm_;
	/**
	 * Caller-supplied parameter nodes. When non-null, marshal appends them instead of letting the
	 * service marshal its parameters.
	 */
	protected javax.xml.crypto.dom.DOMStructure params_;

	/**
	 * The transform service backing this implementation.
	 * 
	 * @see #getTransformService()
	 */
	protected TransformService service_;

	/**
	 * Creates a new instance of an empty transform implementation.
	 */
	protected TransformImpl() { ; }


	/**
	 * Creates a new instance of an empty transform implementation and assigns it the DOM representation.
	 * 
	 * @param  node  The DOM representation of the implementation.
	 */
	protected TransformImpl(Node node) {
		super(node);
	}


	/**
	 * Creates a new instance of a transform implementation.
	 * 
	 * @param  algorithm  The algorithm.
	 * @param  spec       The algorithm parameters, if any. If not <code>null</code>,
	 *                    must match the expected parameter specification type.
	 * @throws NoSuchAlgorithmException            If this implementation does not implement the requested algorithm.
	 * @throws InvalidAlgorithmParameterException  If <i>spec</i> is not of the expected type.
	 */
	public TransformImpl(String algorithm, TransformParameterSpec spec)
	throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {

		// Checked before the URI parse, so a null algorithm gives NullPointerException rather than
		// NoSuchAlgorithmException.
		if (algorithm == null) {
			throw new NullPointerException("Argument 'algorithm' must not be null.");
		}

		try { // convert and evaluate the algorithm URI
			algorithm_ = new URI(algorithm);
		} catch(URIException e) {
			throw new NoSuchAlgorithmException("Algorithm URI '" + algorithm + "' is not RFC 2396 compliant.");
		}

		String algoURI = algorithm_.toString();

		// This overload returns the delegation provider's name. A name that is not registered
		// becomes NoSuchAlgorithmException.
		String srvProv = XSecProvider.getDelegationProvider("TransformService." + algoURI);
		if (srvProv != null) {
			try {
				service_ = TransformService.getInstance(algoURI, "DOM", srvProv);
			} catch(NoSuchProviderException e) {
				throw new NoSuchAlgorithmException("Delegation to provider " + srvProv + " failed: " + e.getMessage());
			}
		} else {
			service_ = TransformService.getInstance(algoURI, "DOM");
		}
		// The service checks spec here, so an unsuitable spec fails at construction.
		service_.init(spec); // does the service specific checking, now
	}

	/**
	 * Creates a new instance of a transform implementation from an implementation-specific {@link javax.xml.crypto.dom.DOMStructure}.
	 * 
	 * The parameter nodes are appended and passed to the transform service when marshalling.
	 * 
	 * @param  algorithm  The algorithm URI of the transformation to be created.
	 * @param  params     A DOMStructure hosting implementation-specific parameter data of the transformation to be created, or <code>null</code>. 
	 * @throws NoSuchAlgorithmException            If this implementation does not implement the requested algorithm.
	 * @throws InvalidAlgorithmParameterException  If the parameters are invalid.
	 */
	public TransformImpl(String algorithm, javax.xml.crypto.dom.DOMStructure params) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		if (algorithm == null) {
			throw new NullPointerException("Argument 'algorithm' must not be null.");
		}

		try {
			algorithm_ = new URI(algorithm);
		} catch(URIException e) {
			throw new NoSuchAlgorithmException("Algorithm URI '" + algorithm + "' is not RFC 2396 compliant.");
		}

		String algoURI = algorithm_.toString();
		String srvProv = XSecProvider.getDelegationProvider("TransformService." + algoURI);
		if (srvProv != null) {
			try {
				service_ = TransformService.getInstance(algoURI, "DOM", srvProv);
			} catch(NoSuchProviderException e) {
				throw new NoSuchAlgorithmException("Delegation to provider " + srvProv + " failed: " + e.getMessage());
			}
		} else {
			service_ = TransformService.getInstance(algoURI, "DOM");
		}

		// There is no init here. The service parses these nodes in marshal, after they are
		// appended under this element.
		params_ = params;
	}


	/**
	 * Creates a new instance of an existing transform implementation.
	 * 
	 * @param  context  The marshalling specific cryptographic context.
	 * @param  node     The DOM representation of the implementation.
	 * @throws MarshalException  If the marshalling of this implementation fails.
	 */
	public TransformImpl(DOMCryptoContext context, Node node) throws MarshalException {
		super(node);
		// unmarshal below needs the context. The check comes after super(node) because the
		// superclass constructor must run first.
		if (context == null) {
			throw new NullPointerException("Argument 'context' must not be null");
		}

		// evaluate Algorithm and Parameter DOM equivalents
		unmarshal(context);

		// check for the transform provider delegation
		try {

			// algorithm_ is set only when the element carries an Algorithm attribute during
			// unmarshal.
			if (algorithm_ == null) {
				throw new MarshalException("Element " + getLocalName() + " lacks the Algorithm attribute.");
			}
			String algoURI = algorithm_.toString();
			Provider srvProv = XSecProvider.getDelegationProvider("TransformService." + algoURI, null);
			if (srvProv != null) {
				// Provider-object lookup. NoSuchMethodError falls back to a lookup by name, and an
				// unregistered name becomes NoSuchAlgorithmException, which is wrapped below as
				// MarshalException.
				try {
					service_ = TransformService.getInstance(algorithm_.toString(), "DOM", srvProv);
				} catch(NoSuchMethodError e) {
					try {
					service_ = TransformService.getInstance(algorithm_.toString(), "DOM", srvProv.getName());
				} catch (final NoSuchProviderException nspe) {
						throw new NoSuchAlgorithmException() { final private NoSuchProviderException cause = nspe;

																public Throwable getCause() {return cause;}};
					}
				}

			} else {
				service_ = TransformService.getInstance(algorithm_.toString(), "DOM");
			}

			// initialize the service implementation now
			service_.init(this, context);

		} catch(NoSuchAlgorithmException e) {
			throw new MarshalException(e);
		} catch(InvalidAlgorithmParameterException e) {
			throw new MarshalException(e);
		}
	}


	/* implement superclass method */
	public String getLocalName() {
		return "Transform";
	}


	/* implement superclass method */
	public String getNamespace() {
		return "http://www.w3.org/2000/09/xmldsig#";
	}


	/* implement Transform method */
	public AlgorithmParameterSpec getParameterSpec() {
		return service_.getParameterSpec();
	}


	/* implement Transform method */
	public Data transform(Data data, XMLCryptoContext context)
		throws TransformException {

        return service_.transform(data, context);

	}


	/* implement Transform method */
	public Data transform(Data data, XMLCryptoContext context, OutputStream os)
		throws TransformException {

		return service_.transform(data, context, os);
	}


	/* implement Transform method */
	public String getAlgorithm() {
		return algorithm_.toString();
	}



	/**
	 * Returns the transform service implementation backing up this implementation instance
	 * of {@link Transform}.
	 * 
	 * @return The backing service.
	 * 
	 */
	public TransformService getTransformService() {

		return service_;
	}


	/* overrides superclass method */
	protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {

		super.marshalAttributes(context, element);

		// create the algorithm attribute, initialize and append

		Attr algAttr = DOMUtils.getOwnerDocument(element).createAttributeNS("", "Algorithm");
		// The attribute is created without a namespace, matching the null-namespace lookup in
		// unmarshalAttributes.
		algAttr.setValue(algorithm_.toString());
		element.setAttributeNodeNS(algAttr);
	}


	/* overrides superclass method */
	protected void unmarshalAttributes(NamedNodeMap attrMap, DOMCryptoContext context) throws MarshalException {

		super.unmarshalAttributes(attrMap, context);

		// get the algorithm attribute without namespace
		Attr algoAttr = (Attr) attrMap.getNamedItemNS(null, "Algorithm");
		// A missing Algorithm attribute leaves algorithm_ unchanged.
		if (algoAttr != null) {
			String algoURI = algoAttr.getValue();
			try {
				algorithm_ = new URI(algoURI);
			} catch(URIException e) {
				throw new MarshalException("The algorithm URI '" + algoURI + "' is not RFC 2396 compliant.");
			}
		}
	}


	/* implement superclass method */
	public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
		super.marshal(context, parent, nextSibling);
		// super.marshal creates getNode() first, so both branches can append to it.
		if (params_ == null) {

			// let the service marshal its parameters
			service_.marshalParams(this, context);
		} else {

			// append the parameter node and its following siblings
			Node param = params_.getNode();

			// the document to put them into
			Document doc = DOMUtils.getOwnerDocument(parent);
			Node next;
			do {
				// appendChild moves nodes of the target document, detaching them from their old
				// parent, so the next sibling is taken first. importNode deep-copies nodes of
				// another document and leaves the originals in place.
				next = param.getNextSibling();
				if (param.getOwnerDocument() == doc) {
					// same document, no import needed
					getNode().appendChild(param);
				} else {
					// put the imported one
					getNode().appendChild(doc.importNode(param, true));
				}
			} while((param=next) != null);
			// init runs after appending, so the service parses the children now under this
			// element.
			try {
				// let the service parse the appended parameters
				service_.init(this, context);
			} catch(InvalidAlgorithmParameterException e) {
				throw new MarshalException(e);
			}
		}

		return getNode();
	}


	/* overrides superclass method */
	protected void unmarshalStructures(NodeList structures, DOMCryptoContext context) throws MarshalException {
		// intentionally empty, the parameters are parsed by the transform service
	}


	/* overrides superclass method */
	protected void clearMarshalling() {
		// Requires service_ to be a TransformServiceImpl; any other service type raises
		// ClassCastException. Parameter structures are cleared before this element.
		for (DOMStructure paramStruct : (List<DOMStructure>) ((TransformServiceImpl)service_).getAlgorithmParameters()) {
			clearMarshalling(paramStruct);
		}

		super.clearMarshalling();
	}


	public String toString() {
		// service_ and its provider must be non-null.
		StringBuffer sbUri = new StringBuffer("TransformService: ");

		sbUri.append(service_.getAlgorithm());

		sbUri.append("\n");
		sbUri.append("MechanismType: ");
		sbUri.append(service_.getMechanismType());
		sbUri.append(" Provider: ");
		sbUri.append(service_.getProvider().getName());

		sbUri.append("");
		sbUri.append("\n");
		sbUri.append(service_.getClass().getName());

		return sbUri.toString();
	}
}

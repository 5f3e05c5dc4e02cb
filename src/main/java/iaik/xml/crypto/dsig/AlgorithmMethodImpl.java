package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Nodes;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;
import iaik.xml.filter.impl.dsig.CanonInputStream;
import iaik.xml.filter.impl.dsig.Canonicalizer;
import iaik.xml.filter.impl.dsig.SequenceTraverser;
import iaik.xml.filter.impl.enc.WrapInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The base class for Algorithm Methods.
 * 
 */
public abstract class AlgorithmMethodImpl extends DOMStructure implements AlgorithmMethod {

	/**
	 * The algorithm URI.
	 */
	protected URI algorithm_;

	/**
	 * The algorithm-specific input parameters (or <code>null</code> if not
	 * specified).
	 */
	protected AlgorithmParameterSpec spec_;
	
	/**
	 * The java.security.AlgorithmParameters instance constructed from algorithm-specific input parameters.
	 */
	protected AlgorithmParameters params_;
	
	/**
	 * Creates a new AlgorithmMethodImpl with the specified parameters.
	 *  
	 * @param algorithm
	 *            the algorithm URI
	 * @param spec
	 *            the algorithm-specific params (<code>null</code> if not
	 *            specified)
	 * @throws NoSuchAlgorithmException
	 *             if the specified algorithm cannot be found
	 * @throws InvalidAlgorithmParameterException
	 *             if the specified parameters are invalid
	 * @throws NullPointerException
	 *             if <code>algorithm</code> is <code>null</code>
	 */
	protected AlgorithmMethodImpl(String algorithm,
			AlgorithmParameterSpec spec) throws NoSuchAlgorithmException,
					InvalidAlgorithmParameterException {
		
		if(algorithm == null){
			throw new NullPointerException("Argument 'algorithm' must not be null."); //$NON-NLS-1$
		}
		
		try{
			// An algorithm string that is not a valid URI is reported as an unknown algorithm, so
			// callers see the same exception type as for a missing implementation.
			algorithm_ = new URI(algorithm);
		}catch(URIException uex){
			throw new NoSuchAlgorithmException("Algorithm URI '"+algorithm+"' is not RFC 2396 compliant."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		if (spec != null) {
			// The spec is kept even when instantiation is deferred, so marshal can still build the
			// parameters lazily later.
			spec_ = spec;
			// check if a late algorithm instantiation was requested
			if( !XSecProvider.lateAlgorithmInstantiation() ){
				// Perform the actual instance creation
				getParamInstanceUncaught(null);
			}
		}
	}
	
	/**
	 * Actual implementation of algorithm instatiation called from within {@link #getAlgorithmInstance(XSecProvider.Purpose)} after initialization at construction time, or
	 * upon marshalling if {@link XSecProvider#lateAlgorithmInstantiation()} indicates that instance are being created late.
	 * 
	 * @param purpose the optional purpose to influence which delegation provider will be selected.
	 * @throws NoSuchAlgorithmException if the required algorithm cannot be found.
	 */
	protected abstract void getAlgorithmInstanceUncaught(XSecProvider.Purpose purpose) throws NoSuchAlgorithmException;
	
	/**
	 * Create the AlgorithmParameters instance intially based on the known
	 * AlgorithmParameterSpec instance.
	 * 
	 * @param purpose the optional purpose to use.
	 * @throws NoSuchAlgorithmException if the required algorithm cannot be found.
	 */
	protected void getParamInstanceUncaught(XSecProvider.Purpose purpose) throws NoSuchAlgorithmException {
		// This runs at most once per instance: once params_ is set, later calls do nothing. A null
		// spec_ also means there is nothing to initialise.
		if( spec_ != null && params_ == null ) {
			String algURI = algorithm_.toString();
			// The lookup key is the AlgorithmParameters service name followed by the algorithm
			// URI, for example "AlgorithmParameters." plus the URI string.
			Provider p = XSecProvider.getDelegationProvider( "AlgorithmParameters." + algURI, purpose ); //$NON-NLS-1$
			if (p != null) {
				try{
					params_ = AlgorithmParameters.getInstance(algURI, p);
				}catch(NoSuchMethodError nsme){
					try {
						params_ = AlgorithmParameters.getInstance(algURI, p.getName());
					} catch (final NoSuchProviderException nspex) {
						throw new NoSuchAlgorithmException("Signature."+algURI+" delegation provider not registered, any more."){ //$NON-NLS-1$ //$NON-NLS-2$
							// provider not found.
							private final NoSuchProviderException cause = nspex;
							
							/**
							 * (non-Javadoc)
							 * @see java.lang.Throwable#getCause()
							 */
							public Throwable getCause(){
								return cause;
							}
						};
					}
				}
			}
			// Reached when no delegation provider is configured; any registered provider that
			// supports the URI may then be used.
			if( params_ == null ) {
				params_ = AlgorithmParameters.getInstance(algURI);
			}
			try {
				// A spec the parameters object rejects is reported as NoSuchAlgorithmException,
				// with the original exception kept as the cause.
				params_.init(spec_);
			} catch (final InvalidParameterSpecException ipse) {
				throw new NoSuchAlgorithmException() {
					private final InvalidParameterSpecException cause = ipse;
					
					/**
					 * (non-Javadoc)
					 * @see java.lang.Throwable#getCause()
					 */
					public Throwable getCause(){
						return cause;
					}
				};
			}
		}
	}
	
	/**
	 * Perform actual instance creation.
	 * 
	 * @param purpose the optional purpose to influence which delegation provider will be selected.
	 * @throws NoSuchAlgorithmException if the required algorithm cannot be found.
	 */
	protected final void getAlgorithmInstance(XSecProvider.Purpose purpose) throws NoSuchAlgorithmException {
		// Parameters are created first, so subclasses building their algorithm instance can rely
		// on params_ when a spec was supplied.
		if (params_ == null) {
			getParamInstanceUncaught(purpose);
		}
		
		getAlgorithmInstanceUncaught(purpose);
	}
	
	/**
	 * Creates a new AlgorithmMethodImpl from the given node.
	 * 
	 * @param node the <code>Node</code> object
	 */
	protected AlgorithmMethodImpl(Node node){
		super(node);
	}
	
	/**
	 * (non-Javadoc)
	 * @see javax.xml.crypto.AlgorithmMethod#getAlgorithm()
	 */
	public String getAlgorithm(){
		return algorithm_.toString();
	}
	
	/**
	 * This method marshals the <code>Algorithm</code> attribute as specified by this AlgorithmMethodImpl.
	 * 
	 * (non-Javadoc)
	 * @see iaik.xml.crypto.dom.DOMStructure#marshalAttributes(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Element)
	 */
	protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException{
		super.marshalAttributes(context, element);
		
		// The empty namespace makes the attribute unqualified, which matches the null-namespace
		// lookup used in unmarshalAttributes.
		Attr algAttr = DOMUtils.getOwnerDocument(element).createAttributeNS("", "Algorithm"); //$NON-NLS-1$ //$NON-NLS-2$
		algAttr.setValue(algorithm_.toString());
		
		element.setAttributeNodeNS(algAttr);
	}
	
	/**
	 * This method unmarshals the <code>Algorithm</code> attribute.
     * It is precisely validated against the default namespace, thus "Algorithm" is valid but "xxx:Algorithm" isn't.
	 * 
	 * (non-Javadoc)
	 * @see iaik.xml.crypto.dom.DOMStructure#unmarshalAttributes(org.w3c.dom.NamedNodeMap, javax.xml.crypto.dom.DOMCryptoContext)
	 */
	protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException{
		super.unmarshalAttributes(attributes, context);
		
		Attr algAttr = (Attr) attributes.getNamedItemNS(null, "Algorithm"); //$NON-NLS-1$
		// A missing Algorithm attribute leaves algorithm_ unchanged, which may still be null when
		// this object was built from a node.
		if( algAttr != null ) {
			String alg = algAttr.getValue();
			try{
				algorithm_ = new URI(alg);
			}catch(URIException uex){
				throw new MarshalException("The algorithm URI '"+alg+"' is not RFC 2396 compliant."); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	/**
	 * Here, we handle the Algorithm parameter children depending on the transform. We do this handling here as it
	 * depends on the actual algorithm, and not on the type. We will use the java.security.AlgorithmParameters API.
	 * 
	 * (non-Javadoc)
	 * @see iaik.xml.crypto.dom.DOMStructure#marshal(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Node, org.w3c.dom.Node)
	 */
	public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
		super.marshal(context, parent, nextSibling);
		
		// This covers deferred instantiation: a spec given at construction has not yet been turned
		// into params_.
		if( spec_ != null && params_ == null ) {
    		try {
                // parameters not created yet -> lazy initialization required
    			getAlgorithmInstance(null);
    		}catch( NoSuchAlgorithmException nsae ) {
    			throw new MarshalException(nsae);
    		}
		}
			
		if( params_ != null ) {
			byte[] encodedParams;
			try {
				encodedParams = params_.getEncoded("XML"); //$NON-NLS-1$
	        } catch (IOException io) {
	            throw new MarshalException(io);
	        }
			// forward the convertion to a DOM parser
			WrapInputStream in = new WrapInputStream( new ByteArrayInputStream(encodedParams), null );
			Document doc;

			try {
				doc = DOMUtils.parse(in, (String) null, (String) null, context);
			} catch (ParserConfigurationException pce) {
	            throw new MarshalException("Failed to marshal algorithm parameter.", pce);
			} catch (SAXException se) {
	            throw new MarshalException("Failed to marshal algorithm parameter.", se);
			} catch (IOException io) {
	            throw new MarshalException("Failed to marshal algorithm parameter.", io);
			}
			
			// append all sub-children to this algorithm node
			Element elem = doc.getDocumentElement();
			if( elem != null ) {
				Document nodesOwner = DOMUtils.getOwnerDocument(parent);
	            NodeList children = elem.getChildNodes();
	            for (int i=0; i<children.getLength(); i++) {
	            	// The nodes are imported into the parent's document because nodes from the
	            	// temporary document cannot be appended directly.
	            	Node importedNode = nodesOwner.importNode(children.item(i), true);
	    			// Children are appended after anything the superclass marshal already added,
	    			// and on every call. Marshalling twice therefore adds them twice.
	    			getNode().appendChild(importedNode);
	            }				
			}
		}
		
		return getNode();
	}
	
	/**
	 * Checks whether the given node list contains at least one element node.
	 * 
	 * @param nodes the nodes to check, may be <code>null</code>.
	 * @return <code>true</code> if an element node is contained.
	 */
	protected boolean containsElements( NodeList nodes ) {
		// Text-only or whitespace-only children count as no parameters.
		if( nodes != null && nodes.getLength() != 0 ) {
			for( int i=0; i<nodes.getLength(); i++ ) {
				if( nodes.item(i).getNodeType() == Node.ELEMENT_NODE ) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Here, we handle the Algorithm parameter structures depending on the actual algorithm, and not on the type.
	 * We will use the java.security.AlgorithmParameters API.
	 * 
	 * @param nodes the child nodes of the current Algorithm parameter.
	 * @param context the crypto context.
	 * @throws MarshalException if the parameters cannot be read.
	 */
	protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context) throws MarshalException {
		// Parameters are read only if at least one child element exists; otherwise params_ and
		// spec_ are left unchanged.
		if( containsElements(nodes) ) {
			try {
				params_ = AlgorithmParameters.getInstance(algorithm_.toString());
			} catch (NoSuchAlgorithmException e) {
				throw new MarshalException( new InvalidAlgorithmParameterException(algorithm_.toString()+" does not support algorithm parameter.") ); //$NON-NLS-1$
			}
			
			// must promote namespace declarations to make them canonicalized (as C14N will skip xmlns:ds and add it at parameter's document level)
			List nsDecls = DOMUtils.distributeNSDeclarations((Element)getNode());

			// if children are present, transforms will use this set of nodes to canonicalize them
			SequenceTraverser t = new SequenceTraverser(Nodes.iterator(nodes), true, true);
			// The child nodes are serialised by canonicalisation, and the resulting bytes are
			// handed to the AlgorithmParameters XML decoder.
			InputStream in = new CanonInputStream(new Canonicalizer(t, true, false, null));
			try {
				// prepare the byte buffer to parse
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte bytes[] = new byte[1024];
				int read;
				// The stream is copied in 1024-byte chunks until end of stream. An empty stream
				// gives an empty array to init.
				while( (read = in.read(bytes)) != -1 ) {
					out.write(bytes, 0, read);
				}
				// will parse out, after that this AlgorithmParameters is fully prepared
				params_.init(out.toByteArray(), "XML"); //$NON-NLS-1$
			}catch( IOException ioe ) {
				throw new MarshalException( new InvalidAlgorithmParameterException( ioe.getMessage() ) );
			} finally {
				// withdrawn also when reading fails, so the element is left as it was
				DOMUtils.withdrawDistributedNSDeclarations((Element)getNode(), nsDecls);
			}
			
			// no longer required as the parser  has been initalized. On next accesses, we will have to generate
			// a new spec based instance.
			if( spec_ != null ) {
				// Clearing spec_ forces getParameterSpec to derive it again from the freshly read
				// params_.
				spec_ = null;
			}
		}
	}
	
	/**
	 * @see javax.xml.crypto.AlgorithmMethod#getParameterSpec()
	 */
	public final AlgorithmParameterSpec getParameterSpec() {
		// The spec is derived lazily from params_ and cached. If both are null, the result is
		// null.
		if (spec_ == null && params_ != null) {
			try {
				spec_ = params_.getParameterSpec(getParameterSpecClass());
			} catch (final InvalidParameterSpecException ipse) {
				// getParameterSpec cannot throw a checked exception, so the failure is wrapped in
				// an unchecked one that keeps the cause.
				throw new RuntimeException(ipse.getMessage()) {
					private static final long serialVersionUID = -7926576173368465044L;
					
					private final InvalidParameterSpecException cause = ipse;
					
					/**
					 * (non-Javadoc)
					 * @see java.lang.Throwable#getCause()
					 */
					public Throwable getCause() {
						return cause;
					}
				};
			}
		}
		return spec_;
	}
	
	/**
	 * Returns a class of a AlgorithmParameterSpec instance compliant to this algorithm.
	 * 
	 * @return the requested class. 
	 */
	protected abstract Class getParameterSpecClass();
}

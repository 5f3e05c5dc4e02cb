package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Node;

/**
 * This is the class conforming to the CanonicalizationMethod DOMStructure.
 * 
 * 
 */
public class CanonicalizationMethodImpl extends TransformImpl implements CanonicalizationMethod {

    /**
	 * This algorithm uniquely defines XML 1.1's inclusive canonical form
	 * syntax.
	 */
	public static final String C14n11_INCLUSIVE = "http://www.w3.org/2006/12/xml-c14n11"; //$NON-NLS-1$

	/**
	 * This algorithm uniquely defines XML 1.1's inclusive canonical form with
	 * comments syntax.
	 */
	public static final String C14n11_INCLUSIVE_WITH_COMMENTS = "http://www.w3.org/2006/12/xml-c14n11#WithComments"; //$NON-NLS-1$	
	
	/**
	 * Creates a CanonicalizationMethodImpl using the specified parameters.
	 * Each invocation returns a new instance of
	 * CanonicalizationMethodImpl.
	 * 
	 * @param algorithm
	 *            the algorithm URI
	 * @param spec
	 *            the algorithm-specific parameters (or <code>null</code> if
	 *            not specified)
	 * @param provider
	 *            the <code>java.security.Provider</code> which must be used in the case of a
	 *            delegation provider being used. A <code>null</code>
	 *            instance indicate the default, i.e. delegation provider. 
	 * @throws InvalidAlgorithmParameterException
	 *             if the specified parameters are invalid.
	 * @throws NoSuchAlgorithmException
	 *             if the specified algorithm cannot be found.
	 * @throws NullPointerException
	 *             if <code>algorithm</code> is <code>null</code>
	 */
	public CanonicalizationMethodImpl(String algorithm,
			TransformParameterSpec spec, Provider provider) throws NoSuchAlgorithmException,
					InvalidAlgorithmParameterException {
		
		if(algorithm == null) {
			throw new NullPointerException("Argument 'algorithm' must not be null."); //$NON-NLS-1$
		}
		
		try {
			algorithm_ = new URI(algorithm);
		}catch(URIException uex) {
			throw new NoSuchAlgorithmException("Algorithm URI '"+algorithm+"' is not RFC 2396 compliant."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// This overload returns a provider name rather than a Provider. A non-null name means
		// delegation is configured for the TransformService of this URI.
		String provName = XSecProvider.getDelegationProvider("TransformService."+algorithm_.toString()); //$NON-NLS-1$
		// check if a delegation provider is setup.
		if( provName != null ) {
			// check if preferred provider is set.
			if( provider != null && provName.equals("XSECT") ) { //$NON-NLS-1$
				service_ = TransformService.getInstance(algorithm_.toString(), "DOM", provider); //$NON-NLS-1$
			}else{
				try {
					service_ = TransformService.getInstance(algorithm_.toString(), "DOM", provName); //$NON-NLS-1$
				} catch (NoSuchProviderException nspe) {
					// A configured but unregistered provider name is reported as an unknown
					// algorithm.
					throw new NoSuchAlgorithmException(
							"Delegation to non existing provider: " //$NON-NLS-1$
									+ nspe.getMessage());
				}
			}
		}else { 
			// no delegation provider set.
			service_ = TransformService.getInstance(algorithm_.toString(), "DOM"); //$NON-NLS-1$
		}
		// The spec may be null; how that is handled is up to the selected TransformService.
		service_.init(spec);
	}
	
	/**
	 * Creates a CanonicalizationMethod using the specified parameters.
	 * 
	 * The call is forwarded to {@link #CanonicalizationMethodImpl(String, TransformParameterSpec, Provider)} with 
	 * a null provider. 
	 * 
	 * @param algorithm
	 *            the algorithm URI
	 * @param params
	 *            the algorithm-specific parameters (or <code>null</code> if
	 *            not specified)
	 * @throws InvalidAlgorithmParameterException
	 *             if the specified parameters are invalid
	 * @throws NoSuchAlgorithmException
	 *             if the specified algorithm cannot be found
	 * @throws NullPointerException
	 *             if <code>algorithm</code> is <code>null</code>
	 */
	public CanonicalizationMethodImpl(String algorithm,
			TransformParameterSpec params) throws NoSuchAlgorithmException,
			InvalidAlgorithmParameterException {
		
		this( algorithm, params, null );
	}
	
	/**
	 * Creates a CanonicalizationMethodImpl from the specified parameters.
	 * 
	 * @param algorithm
	 *            the algorithm URI
	 * @param structure
	 *            the DOMStructure instance supplied by an underlying API.
	 * @throws InvalidAlgorithmParameterException
	 *             if the specified parameters are invalid.
	 * @throws NoSuchAlgorithmException
	 *             if the specified algorithm cannot be found.
	 * @throws NullPointerException
	 *             if <code>algorithm</code> is <code>null</code>
	 */
	public CanonicalizationMethodImpl(String algorithm, DOMStructure structure) throws NoSuchAlgorithmException,
					InvalidAlgorithmParameterException {

		super( algorithm, structure );

		// The superclass may find a TransformService that is not a canonicalisation method, so it
		// is rejected here under the algorithm's URI.
		if( !(service_ instanceof CanonicalizationMethod) ) {
			throw new NoSuchAlgorithmException("Cannot find algorithm '"+algorithm_.toString()+"' for mechanism type 'DOM'."); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * Creates a CanonicalizationMethodImpl from an element.
	 * 
	 * @param context
	 *            the XMLCryptoContext containing mappings for pre-known
	 *            attributes, e.g. default prefix mappings for namespaces
	 * @param node
	 *            a CanonicalizationMethod element
	 * @throws MarshalException
	 *             if the iaik.xml.crypto.dsig.TransformImpl cannot be created
	 * @throws NullPointerException
	 *             if <code>context</code> is <code>null</code>
	 */
	public CanonicalizationMethodImpl(DOMCryptoContext context, Node node)
			throws MarshalException {
		super(node);
		// The null check comes after super(node), so a null context is only detected after the
		// node has been handed to the superclass.
		if( context == null ) {
			throw new NullPointerException("Argument 'context' must not be null"); //$NON-NLS-1$
		}
		// we reimplement the constructor to ensure that CanonicalizationMethod
		// specific parameters are unmarshalled.
		unmarshal(context);

		// set the transform service
		try {
			Provider provider = XSecProvider.getDelegationProvider("TransformService."+algorithm_.toString(), null); //$NON-NLS-1$
			if( provider != null ) {
				try{
					service_ = TransformService.getInstance(algorithm_.toString(), "DOM", provider); //$NON-NLS-1$
				}catch(NoSuchMethodError nsme){
					try {
						service_ = TransformService.getInstance(algorithm_.toString(), "DOM", provider.getName()); //$NON-NLS-1$
					} catch (final NoSuchProviderException nspex) {
						// provider not found.
						throw new NoSuchAlgorithmException(){
							private final NoSuchProviderException cause = nspex;
							
							public Throwable getCause(){
								return cause;
							}
						};
					}
				}
			} else {
				service_ = TransformService.getInstance(algorithm_.toString(), "DOM"); //$NON-NLS-1$
			}
			// we call back the underlying marshaller with this a parameter
			service_.init(this, context);
		} catch (final NoSuchAlgorithmException nsae) {
			// Both checked failures are converted to MarshalException, which is the only checked
			// exception this constructor declares. The cause is kept.
			throw new MarshalException(nsae){
				private final NoSuchAlgorithmException cause = nsae;
				
				/**
				 * (non-Javadoc)
				 * @see java.lang.Throwable#getCause()
				 */
				public Throwable getCause(){
					return cause;
				}
			};
		} catch (final InvalidAlgorithmParameterException ipse) {
			throw new MarshalException(ipse){
				private final InvalidAlgorithmParameterException cause = ipse;
				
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

	/* (non-Javadoc)
	 * @see iaik.xml.crypto.dsig.TransformImpl#getLocalName()
	 */
	public String getLocalName() {
		return "CanonicalizationMethod"; //$NON-NLS-1$
	}

}

package iaik.xml.crypto.dom;

import iaik.xml.crypto.EccProviderAdapter;
import iaik.xml.crypto.XSecProvider;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Node;

/**
 * The base abstract class for all the structure impls in the
 * <code>http://www.w3.org/2000/09/xmldsig#</code> namespace.
 * <br/>
 * Note: This class does not check the correctness of supplied parameters. 
 * 
 */
public abstract class XmldsigDOMStructure extends DOMStructure {

	/**
	 * Creates a new instance of this class.
	 */
	protected XmldsigDOMStructure(){}

	/**
	 * Creates a new instance of this class from an Object of given <code>Node</code>.
	 * 
	 * @param node the <code>Node</code> object.
	 * @throws MarshalException if the given node cannot be processed.
	 */
	protected XmldsigDOMStructure(Node node) throws MarshalException{
		// Parsing of the node is left to the superclass; no namespace check is done here.
		super(node);
	}
	
	/**
	 * (non-Javadoc)
	 * @see iaik.xml.crypto.dom.DOMStructure#getNamespace()
	 */
	public String getNamespace(){
		// Always the xmldsig namespace, even for subclasses mapped above under other namespaces,
		// unless a subclass overrides this method.
		return "http://www.w3.org/2000/09/xmldsig#"; //$NON-NLS-1$
	}

    static {
    	// Each entry maps a namespace URI and a local element name to the class that implements
    	// that element, so the same local name can map to different classes under different
    	// namespaces, as "XPath" does below.
    	putImplClass("http://www.w3.org/2000/09/xmldsig#", "SignedInfo", "iaik.xml.crypto.dsig.SignedInfoImpl"); //$NON-NLS-1$
        putImplClass("http://www.w3.org/2000/09/xmldsig#", "Reference", "iaik.xml.crypto.dsig.ReferenceImpl"); //$NON-NLS-1$
        putImplClass("http://www.w3.org/2000/09/xmldsig#", "SignatureMethod", "iaik.xml.crypto.dsig.SignatureMethodImpl"); //$NON-NLS-1$
        putImplClass("http://www.w3.org/2000/09/xmldsig#", "HMACOutputLength", "iaik.xml.crypto.dsig.spec.HMACParameterImpl"); //$NON-NLS-1$
        putImplClass("http://www.w3.org/2000/09/xmldsig#", "DigestMethod", "iaik.xml.crypto.dsig.DigestMethodImpl"); //$NON-NLS-1$
        putImplClass("http://www.w3.org/2000/09/xmldsig#", "DigestValue", "iaik.xml.crypto.dsig.DigestValueImpl"); //$NON-NLS-1$
        putImplClass("http://www.w3.org/2000/09/xmldsig#", "CanonicalizationMethod", "iaik.xml.crypto.dsig.CanonicalizationMethodImpl"); //$NON-NLS-1$
        // The exclusive-C14N InclusiveNamespaces element lives in its own namespace, not the
        // xmldsig one, so it is registered under that URI.
        putImplClass("http://www.w3.org/2001/10/xml-exc-c14n#", "InclusiveNamespaces", "iaik.xml.crypto.dsig.spec.ExcC14NParameterImpl"); //$NON-NLS-1$
        putImplClass("http://www.w3.org/2000/09/xmldsig#", "Transforms", "iaik.xml.crypto.dsig.TransformsImpl"); //$NON-NLS-1$
        putImplClass("http://www.w3.org/2000/09/xmldsig#", "Transform", "iaik.xml.crypto.dsig.TransformImpl"); //$NON-NLS-1$
        putImplClass("http://www.w3.org/2000/09/xmldsig#", "XPath", "iaik.xml.crypto.dsig.spec.XPathParameterImpl"); //$NON-NLS-1$
        // Same local name "XPath" as the xmldsig entry above, told apart only by the XPath Filter
        // 2.0 namespace URI.
        putImplClass("http://www.w3.org/2002/06/xmldsig-filter2", "XPath", "iaik.xml.crypto.dsig.spec.XPath2ParameterImpl"); //$NON-NLS-1$
        putImplClass("http://www.w3.org/2000/09/xmldsig#", "Object", "iaik.xml.crypto.dsig.XMLObjectImpl"); //$NON-NLS-1$
        putImplClass("http://www.w3.org/2000/09/xmldsig#", "Signature", "iaik.xml.crypto.dsig.XMLSignatureImpl"); //$NON-NLS-1$
        putImplClass("http://www.w3.org/2000/09/xmldsig#", "KeyInfo", "iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl"); //$NON-NLS-1$
        putImplClass("http://www.w3.org/2000/09/xmldsig#", "KeyName", "iaik.xml.crypto.dsig.keyinfo.KeyNameImpl"); //$NON-NLS-1$
        putImplClass("http://www.w3.org/2000/09/xmldsig#", "KeyValue", "iaik.xml.crypto.dsig.keyinfo.KeyValueImpl"); //$NON-NLS-1$
        putImplClass("http://www.w3.org/2000/09/xmldsig#", "RetrievalMethod", "iaik.xml.crypto.dsig.keyinfo.RetrievalMethodImpl"); //$NON-NLS-1$
        putImplClass("http://www.w3.org/2000/09/xmldsig#", "RSAKeyValue", "iaik.xml.crypto.dsig.keyinfo.RSAKeyValueImpl"); //$NON-NLS-1$
        putImplClass("http://www.w3.org/2000/09/xmldsig#", "DSAKeyValue", "iaik.xml.crypto.dsig.keyinfo.DSAKeyValueImpl"); //$NON-NLS-1$
        putImplClass("http://www.w3.org/2000/09/xmldsig#", "X509Data", "iaik.xml.crypto.dsig.keyinfo.X509DataImpl"); //$NON-NLS-1$
        putImplClass("http://www.w3.org/2000/09/xmldsig#", "X509IssuerSerial", "iaik.xml.crypto.dsig.keyinfo.X509IssuerSerialImpl"); //$NON-NLS-1$
        putImplClass("http://www.w3.org/2000/09/xmldsig#", "SignatureProperties", "iaik.xml.crypto.dsig.SignaturePropertiesImpl"); //$NON-NLS-1$
        putImplClass("http://www.w3.org/2000/09/xmldsig#", "SignatureProperty", "iaik.xml.crypto.dsig.SignaturePropertyImpl"); //$NON-NLS-1$
        putImplClass("http://www.w3.org/2000/09/xmldsig#", "Manifest", "iaik.xml.crypto.dsig.ManifestImpl"); //$NON-NLS-1$
        // The XSLT transform parameter is keyed by the XSL namespace and the lowercase element
        // name "stylesheet".
        putImplClass("http://www.w3.org/1999/XSL/Transform", "stylesheet", "iaik.xml.crypto.dsig.spec.XSLTTransformParameterImpl"); //$NON-NLS-1$

        // Add the optional ECC support classes.
        if( XSecProvider.optionalClassLoading() && EccProviderAdapter.ECC_PROVIDER_CLASS != null){
			// Only one of the two ECDSAKeyValue mappings is registered; the flag chooses which
			// implementation class handles the element. Both are keyed by the same namespace and
			// name, so registering both would leave one of them unreachable.
			if(EccProviderAdapter.USE_ECCELERATE){
				putImplClass("http://www.w3.org/2001/04/xmldsig-more#", "ECDSAKeyValue", "iaik.xml.crypto.dsig.keyinfo.EccelerateDSAKeyValueImpl"); //$NON-NLS-1$
			}else{
				putImplClass("http://www.w3.org/2001/04/xmldsig-more#", "ECDSAKeyValue", "iaik.xml.crypto.dsig.keyinfo.ECDSAKeyValueImpl"); //$NON-NLS-1$
			}
        }
    }
	
	/**
	 * Call to trigger static initialization block.
	 */
	public static void init(){}
}

package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.NoSuchAlgorithmRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;

import org.w3c.dom.Node;

/**
 * Standard Java XML Signature API DigestMethod implementation. Uses the JCA MessageDigest
 * registered for the algorithm URI.
 */
public class DigestMethodImpl extends AlgorithmMethodImpl implements DigestMethod {

    /**
     * The digest; <code>null</code> until the algorithm is instantiated.
     */
    protected MessageDigest digest_;

    /**
     * Creates a digest method of the given algorithm.
     *
     * @param algorithm  the algorithm URI
     * @param paramSpec  the algorithm parameters, or <code>null</code>
     * @throws NoSuchAlgorithmException            if the algorithm cannot be found (only if
     *                                             {@link XSecProvider#lateAlgorithmInstantiation()}
     *                                             is <code>false</code>)
     * @throws InvalidAlgorithmParameterException  if the parameters are invalid
     */
    public DigestMethodImpl(String algorithm, DigestMethodParameterSpec paramSpec)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
    {
        super(algorithm, paramSpec);
        // Unless late instantiation is enabled, the MessageDigest is looked up now, so an unknown
        // algorithm fails here and not at the first digest.
        if (!XSecProvider.lateAlgorithmInstantiation()) {
            getAlgorithmInstanceUncaught(null);
        }
    }

    /**
     * Creates a digest method of the given node.
     *
     * @param context  the marshalling specific cryptographic context
     * @param node     the DOM representation
     * @throws MarshalException  if unmarshalling fails, or the algorithm cannot be found
     */
    public DigestMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        unmarshal(context);
        // This does the same early lookup for an unmarshalled element. The constructor may only
        // throw MarshalException, so NoSuchAlgorithmException is wrapped in one.
        if (!XSecProvider.lateAlgorithmInstantiation()) {
            try {
                getAlgorithmInstanceUncaught(null);
            } catch (NoSuchAlgorithmException e) {
                throw new MarshalException(e.getMessage(), e);
            }
        }
    }

    /* looks up the MessageDigest, with the delegation provider of "MessageDigest." + URI first */
    protected void getAlgorithmInstanceUncaught(XSecProvider.Purpose purpose) throws NoSuchAlgorithmException {
        // The algorithm URI is itself the JCA algorithm name. A delegation provider registered
        // under "MessageDigest." plus the URI takes precedence over the default provider lookup.
        String algo = algorithm_.toString();
        Provider dgtProv = XSecProvider.getDelegationProvider("MessageDigest." + algo, purpose);
        digest_ = (dgtProv != null) ? MessageDigest.getInstance(algo, dgtProv) : MessageDigest.getInstance(algo);
    }

    /**
     * Calculates the digest value of the given data.
     *
     * @param data  the data to digest
     * @return the digest value
     * @throws IOException  if reading the data fails
     * @throws NoSuchAlgorithmRuntimeException  if the algorithm cannot be found
     */
    public byte[] calculateDigestValue(InputStream data) throws IOException {
        // With late instantiation the digest is created on first use. A lookup failure is rethrown
        // unchecked because this method declares only IOException.
        if (digest_ == null) { // algorithm not instantiated yet
            try {
                getAlgorithmInstance(null);
            } catch (NoSuchAlgorithmException e) {
                throw new NoSuchAlgorithmRuntimeException(e);
            }
        }
        // Only the i bytes actually read are fed to the digest, so short reads are fine; 2500
        // bytes go in as 1024, 1024 and 452. The stream is not closed here.
        byte[] buf = new byte[1024];
        int i;
        while ((i = data.read(buf)) != -1) {
            digest_.update(buf, 0, i);
        }
        // digest() also resets the MessageDigest, so the next call starts fresh. Calls on one
        // instance share digest_ and must not overlap.
        return digest_.digest();
    }

    /**
     * Returns the local name of the implementation's DOM representation.
     *
     * @return <code>"DigestMethod"</code>
     */
    public String getLocalName() {
        return "DigestMethod";
    }

    /**
     * Returns the namespace URI of the implementation's DOM representation.
     *
     * @return <code>"http://www.w3.org/2000/09/xmldsig#"</code>
     */
    public String getNamespace() {
        return "http://www.w3.org/2000/09/xmldsig#";
    }

    protected Class getParameterSpecClass() {
        return DigestMethodParameterSpec.class;
    }
}

package iaik.xml.crypto.dsig;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;

import org.w3c.dom.Node;

/**
 * Base of the SignatureMethod implementations: calculates and validates the signature value of
 * the canonicalized SignedInfo.
 */
public abstract class AbstractSignatureMethodImpl extends AlgorithmMethodImpl {

    /**
     * Creates a signature method of the given algorithm.
     *
     * @param algorithm  the algorithm URI
     * @param paramSpec  the algorithm parameters, or <code>null</code>
     * @throws NoSuchAlgorithmException            if the algorithm cannot be found
     * @throws InvalidAlgorithmParameterException  if the parameters are invalid
     */
    protected AbstractSignatureMethodImpl(String algorithm, SignatureMethodParameterSpec paramSpec)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
    {
        super(algorithm, paramSpec);
    }

    /**
     * Creates a signature method of the given node; the subclass unmarshals it.
     *
     * @param context  the marshalling specific cryptographic context
     * @param node     the DOM representation
     * @throws MarshalException  if the node cannot be processed
     */
    protected AbstractSignatureMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
        // The context is not used here; only the node is kept, and the subclass unmarshals it.
        super(node);
    }

    /**
     * Calculates the signature value of the given data.
     *
     * @param context  the context, may be <code>null</code>
     * @param key      the signing key
     * @param data     the data to sign
     * @return the signature value
     * @throws XMLSignatureException  if signing fails
     * @throws IOException            if reading the data fails
     */
    public abstract byte[] calculateSignatureValue(XMLCryptoContext context, Key key, InputStream data)
        throws XMLSignatureException, IOException;

    /**
     * Validates the signature value of the given data.
     *
     * @param context  the context, may be <code>null</code>
     * @param key      the validating key
     * @param sigVal   the signature value
     * @param data     the signed data
     * @return <code>true</code> if the value is valid
     * @throws XMLSignatureException  if validating fails
     * @throws IOException            if reading the data fails
     */
    public abstract boolean validateSignatureValue(XMLCryptoContext context, Key key, byte[] sigVal,
        InputStream data) throws XMLSignatureException, IOException;
}

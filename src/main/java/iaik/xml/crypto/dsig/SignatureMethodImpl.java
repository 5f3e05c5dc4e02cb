package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Mac;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;

import org.w3c.dom.Node;

/**
 *
 * Standard Java XML Signature API SignatureMethod implementation.
 *
 * Uses JCA's Signature or JCE's Mac to compute the signature or HMAC value.
 *
 */
public class SignatureMethodImpl extends AbstractSignatureMethodImpl implements SignatureMethod {

    /**
     * Either <code>java.security.Signature</code> or
     * <code>javax.crypto.Mac</code> might be used to compute the
     * signature or HMAC value resp. At a time only one of the fields is not
     * <code>null</code>. If both are <code>null</code>, the algorithm has not
     * been instantiated (yet).
     */
    protected Signature signature_;

    /**
     * Either <code>javax.crypto.Mac</code> or
     * <code>java.security.Signature</code> might be used to compute the
     * signature or HMAC value resp. At a time only one of the fields is not
     * <code>null</code>. If both are <code>null</code>, the algorithm has not
     * been instantiated (yet).
     */
    protected Mac mac_;

    /**
     * Creates a new instance of a signature implementation of an supported algorithm.
     *
     * @param algorithm     the algorithm
     * @param paramSpec     the algorithm parameters, if any. If not <code>null</code>,
     *                      must match the expected parameter specification type.
     * @throws NoSuchAlgorithmException            if the implementation does not implement
     *                                             the requested algorithm. This exception should only be thrown if
     *                                             {@link XSecProvider#lateAlgorithmInstantiation()} returns
     *                                             <code>false</code>.
     * @throws InvalidAlgorithmParameterException  if the parameter specification is not of the
     *                                             expected type.
     *
     * @see XSecProvider#lateAlgorithmInstantiation()
     */
    public SignatureMethodImpl(String algorithm, SignatureMethodParameterSpec paramSpec)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
    {
        // getAlgorithmInstanceUncaught reads algorithm_, so the lookup can only run after the
        // superclass constructor.
        super(algorithm, paramSpec);

        // With late instantiation the lookup waits for the first validate or calculate call, which
        // passes the VERIFY or SIGN purpose. Here the purpose is null.
        if (!XSecProvider.lateAlgorithmInstantiation()) {
            getAlgorithmInstanceUncaught(null);
        }
    }


    /**
     * Creates a new instance of an existing signature implementation of a supported algorithm.
     *
     * @param context  the marshalling specific cryptographic context
     * @param node     the DOM representation of the implementation
     * @throws MarshalException  if some marshalling of this implementation fails
     */
    public SignatureMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);

        // The lookup below reads algorithm_, so the element is unmarshalled first.
        unmarshal(context);

        if (!XSecProvider.lateAlgorithmInstantiation()) {
            try {
                getAlgorithmInstanceUncaught(null);
            } catch (final NoSuchAlgorithmException e) {
                // This anonymous subclass reports the lookup failure through getCause, and its
                // message stays empty.
                throw new MarshalException() { 
                    final private NoSuchAlgorithmException cause = e;

                    public Throwable getCause() { return cause; }
                };
            }
        }
    }


    /* looks up a Mac for the algorithm first, and a Signature if there is no Mac */
    protected void getAlgorithmInstanceUncaught(XSecProvider.Purpose purpose) throws NoSuchAlgorithmException {

        // Mac is tried first, and only a NoSuchAlgorithmException from the Mac lookup leads on to
        // the Signature lookup. A failed getInstance assigns nothing, so on success exactly one of
        // mac_ and signature_ is non-null.
        String algo = algorithm_.toString();

        try { // lookup the algorithm instance
            
            // first evaluate whether a delegation provider should be used
            Provider dgtProv = XSecProvider.getDelegationProvider("Mac." + algo, purpose);
            // A null delegation provider means the default JCA provider search below.
            if (dgtProv != null) { // dgtProv may be null
                // This uses the Provider-object overload. On a runtime without that method,
                // NoSuchMethodError falls back to a lookup by provider name.
                try {
                	mac_ = Mac.getInstance(algo, dgtProv);
                } catch(NoSuchMethodError e) {
                	try {
						mac_ = Mac.getInstance(algo, dgtProv.getName());
					} catch (final NoSuchProviderException nspe) {
                        // This is still inside the outer try, so a delegation provider no longer
                        // registered under its name also sends the lookup on to Signature.
                        throw new NoSuchAlgorithmException("Mac." + algo + " delegation provider not registered, any more.") {
                            final private NoSuchProviderException cause = nspe;

                            public Throwable getCause() { return cause; }
                        };
					}
                }
            }

            // mac_ is still null here only when no delegation provider applied.
            if (mac_ == null) {  // no delegation provider
                mac_ = Mac.getInstance(algo);
            }

        } catch (NoSuchAlgorithmException e) {

            // check delegation provider before doing the algorithm lookup
            Provider dgtProv = XSecProvider.getDelegationProvider("Signature." + algo, purpose);
            if (dgtProv != null) { // dgtProv may be null
                try {
                	signature_ = Signature.getInstance(algo, dgtProv);
                } catch(NoSuchMethodError e2) {
                	try {
                		signature_ = Signature.getInstance(algo, dgtProv.getName());
                	} catch (final NoSuchProviderException nspe) {
                        // Nothing in this method catches this one, so an unregistered Signature
                        // delegation provider ends the lookup.
                        throw new NoSuchAlgorithmException("Signature." + algo + " delegation provider not registered, any more.") {
                            final private NoSuchProviderException cause = nspe;

                            public Throwable getCause() { return cause; }
                        };
                	}
                }
            }

            if (signature_ == null) {  // no delegation provider
                signature_ = Signature.getInstance(algo);
            }
        }

        //  also parse parameter instance
        super.getParamInstanceUncaught(purpose);

        // params_ is filled by getParamInstanceUncaught. When present, spec_ is replaced by the
        // spec derived from it.
        if (params_ != null) {  // transpose them into a spec, now

            try {
               spec_ = (SignatureMethodParameterSpec)params_.getParameterSpec(SignatureMethodParameterSpec.class);
            } catch (final InvalidParameterSpecException e) {
                // Only NoSuchAlgorithmException is declared, so the conversion failure is wrapped
                // and exposed through getCause.
                throw new NoSuchAlgorithmException() { 
                    final private InvalidParameterSpecException cause = e;

                    public Throwable getCause() { return cause; }
                };
            }
        }
    }

    /**
     * Returns the local name of the implementation's DOM representation.
     *
     * @return <code>"SignatureMethod"</code>
     */
    public String getLocalName() {
        return "SignatureMethod";
    }


    /**
     * Returns the namespace URI of the implementation's DOM representation.
     *
     * @return  <code>"http://www.w3.org/2000/09/xmldsig#"</code>
     */
    public String getNamespace() {
        return "http://www.w3.org/2000/09/xmldsig#";
    }


    /**
     * Checks whether the HMAC output length is secure enough.
     * <p>
     * The output length is considered insecure if it is shorter than a minimum length,
     * shorter than half the MAC length, or not a multiple of 8 bits.
     * The following properties of the context override the defaults:
     * <ul>
     *   <li><i>iaik.xml.crypto.dsig.HMAC.minimum.OutputLength</i> (Integer): minimum HMAC output bit length (default: 80)</li>
     *   <li><i>iaik.xml.crypto.dsig.HMAC.minimum.HalfLength</i> (Boolean): require an output length of at least
     *       half the MAC length (default: <i>Boolean.TRUE</i>)</li>
     *   <li><i>iaik.xml.crypto.dsig.HMAC.OutputLength.mod8</i> (Boolean): require an output length being a
     *       multiple of 8 bits (default: <i>Boolean.TRUE</i>)</li>
     *   <li><i>iaik.xml.crypto.dsig.HMAC.minimum.ThrowExceptionOnVerify</i> (Boolean): throw an exception also
     *       during verification (default: <i>Boolean.FALSE</i>)</li>
     * </ul>
     * During verification, unless an exception is requested, the problem is written to the debug
     * output stream of the context and <code>false</code> is returned.
     *
     * @param context  the marshalling specific cryptographic context, may be <code>null</code>
     * @param sign     set to <code>true</code> if called for signature calculation, otherwise <code>false</code>
     * @return  <code>true</code>, if the output length is secure, and <code>false</code>, otherwise.
     * @throws XMLSignatureException  if the output length is insecure during signature calculation,
     *                                or during verification if requested by the context
     */
    private boolean checkHMACOutputLength(XMLCryptoContext context, boolean sign) 
      throws XMLSignatureException 
    {
        // mac_ must be non-null, so this is reached only on the Mac branch. Example: a 32-byte MAC
        // gives macBitLen 256.
        int macByteLen = mac_.getMacLength();                         //  mac length in bytes
        int macBitLen = macByteLen << 3;                              //  mac length in bits

        int macOutputLenBits = macBitLen;                             //  length of MAC or truncated MAC, bits

        if (spec_ instanceof HMACParameterSpec) {
            // Without an HMACParameterSpec the full MAC length is checked, and that always passes
            // the half-length and mod-8 tests.
            macOutputLenBits = ((HMACParameterSpec)spec_).getOutputLength(); //  HMACParameterSpec offers access to length details
        }

	    Integer minMacOutputLenBitsI =  null; // iaik.xml.crypto.dsig.HMAC.minimum.OutputLength
        Boolean  minMacIsHalfMacLenB =  null; // iaik.xml.crypto.dsig.HMAC.minimum.HalfLength
        Boolean  outMacLenMod8IsZeroB = null; // iaik.xml.crypto.dsig.HMAC.OutputLength.mod8
        Boolean  failOnVerifyB =        null; // iaik.xml.crypto.dsig.HMAC.minimum.ThrowExceptionOnVerify
	
        if (context != null) {
            // A property of a type other than the cast raises ClassCastException.
            minMacOutputLenBitsI = (Integer) context.getProperty( "iaik.xml.crypto.dsig.HMAC.minimum.OutputLength" );// min output bit length of HMAC, uses Integer
            minMacIsHalfMacLenB =  (Boolean) context.getProperty( "iaik.xml.crypto.dsig.HMAC.minimum.HalfLength");  // must be at least half of mac length, uses Boolean
            outMacLenMod8IsZeroB = (Boolean) context.getProperty( "iaik.xml.crypto.dsig.HMAC.OutputLength.mod8");    // must be mod 8 == 0, as well
            failOnVerifyB = (Boolean) context.getProperty( "iaik.xml.crypto.dsig.HMAC.minimum.ThrowExceptionOnVerify" );
        }

		// provide defaults, if required
        minMacOutputLenBitsI = minMacOutputLenBitsI != null ? minMacOutputLenBitsI : new Integer(80);
        minMacIsHalfMacLenB =  minMacIsHalfMacLenB  != null ? minMacIsHalfMacLenB  : Boolean.TRUE;
        outMacLenMod8IsZeroB = outMacLenMod8IsZeroB != null ? outMacLenMod8IsZeroB : Boolean.TRUE;
        failOnVerifyB =        failOnVerifyB        != null ? failOnVerifyB        : Boolean.FALSE;

		boolean illegalMinLen, illegalHalfLen, illegalMod8;

		// Non-short-circuit | evaluates all three terms, so every flag is assigned for the
		// message. With macBitLen 256 and output 100: 100 >= 80 passes, 256/100 = 2.56 > 2 fails
		// half-length, and 100 % 8 = 4 fails mod 8. Output 128 gives exactly 2 and passes. An
		// output of 0 makes the float ratio infinite, so it fails half-length instead of dividing
		// by zero.
		boolean flags = (illegalMinLen = macOutputLenBits < minMacOutputLenBitsI.intValue() ? true        : false) |
		            (illegalHalfLen = minMacIsHalfMacLenB.booleanValue() && (((float)macBitLen)/macOutputLenBits) > 2 ? true : false) |
		            (illegalMod8 =    outMacLenMod8IsZeroB.booleanValue() && (macOutputLenBits%8) != 0                       ? true : false);

        if (flags) { // at least one criterion has not been matched
        	
        	StringBuffer errMsg = new StringBuffer();
        	errMsg.append("Insecure HMAC: ");
        	if (illegalMinLen) {
        		errMsg.append("\n * a) macOutputLenBits (").append(macOutputLenBits).append(") < minMacOutputLenBits (").append(minMacOutputLenBitsI.intValue()).append(")");     	
        	}
        	if (illegalHalfLen) {
        		errMsg.append("\n * b) macOutputLenBits (").append(macOutputLenBits).append(") shorter than half macLenBits(").append(macBitLen).append(")");     	
        	}
        	if (illegalMod8) {
        		errMsg.append("\n * c) macOutputLenBits (").append(macOutputLenBits).append(") is not divisible by 8");     	
        	}
        	
            // Signing always throws. Verification throws only when ThrowExceptionOnVerify is TRUE.
            if ( !failOnVerifyB.booleanValue() && !sign) { // on verification, log and return false instead of throwing

                OutputStreamWriter outputRaw = Debug.getOutputStreamWriterFrom(context);
                // Without a debug stream the problem is not reported, and only false is returned.
                if (outputRaw != null) {

                    try {
                        outputRaw.write(errMsg.toString());

                        outputRaw.flush();
                    } catch (IOException e) {
                        Debug.topLevelLog("Failed to write to debug output stream. " + e.getMessage() + "\n, Could not log: " + errMsg.toString());
                    }
                }

                return false;

            } else {
                throw new XMLSignatureException(errMsg.toString());
            }
        }

        return true;
    }


    /* validates using a new DOMValidateContext for the grandparent of this node */
    public boolean validateSignatureValue(Key key, byte[] sigVal, InputStream data)
            throws XMLSignatureException, IOException
    {

        // getNode() must have a parent and a grandparent. In XML Signature, SignatureMethod sits
        // in SignedInfo inside Signature, so the context is rooted at the Signature element.
        return validateSignatureValue(
                new DOMValidateContext(key, getNode().getParentNode().getParentNode()),
                key, sigVal, data);
    }

    /* validates the signature or HMAC value of the given data */
    public boolean validateSignatureValue(XMLCryptoContext context, Key key, byte[] sigVal, InputStream data)
            throws XMLSignatureException, IOException
    {

        // With late instantiation, the lookup happens here with the VERIFY purpose.
        if ((signature_== null) && (mac_ == null)) { // algorithm not instantiated yet

            try {
                getAlgorithmInstance(XSecProvider.Purpose.SignaturePurpose.VERIFY);

            } catch (NoSuchAlgorithmException e) {
                throw new XMLSignatureException(e);
            }
        }

        if (null != signature_) { // made of JCA Signature

            try {
                // A key that is not a PublicKey becomes InvalidKeyException, so it is wrapped like
                // any other key error.
                if (!(key instanceof PublicKey )) throw new InvalidKeyException("Key '" + key + "' is not a valid public key.");
                
                signature_.initVerify((PublicKey) key);// switch to verification mode
            } catch (InvalidKeyException e) {
                throw new XMLSignatureException(e);
            }

            try {
                // read the data and compute the signature
                byte[] buf = new byte[1024];
                int i = 0;
                // Reads in 1024-byte chunks until end of stream. The stream is not closed here.
                while ((i = data.read(buf)) != -1) {
                    signature_.update(buf, 0, i);
                }

                return signature_.verify(sigVal); // feed signature octets

            } catch (SignatureException e) {
                throw new XMLSignatureException(e);
            }

        } else { // make use of java.crypto.Mac for HMAC value calculation

            // optionally floor the output length to a multiple of 8 bits
            Boolean legacyIsFlooringMacLenB = context != null
                    ? (Boolean) context.getProperty("iaik.xml.crypto.dsig.HMAC.legacy.OutputLength.floored") : null;

            // Applies only when the legacy property is TRUE and spec_ carries an output length.
            // Example: 100 floors to 96. spec_ is replaced on the instance, so the floored length
            // stays for later calls.
            if ((legacyIsFlooringMacLenB != null) && legacyIsFlooringMacLenB.booleanValue() && (spec_ instanceof HMACParameterSpec)) {
                int hmacBitLen = ((HMACParameterSpec) spec_).getOutputLength();
                int notMod8Bits = hmacBitLen % 8;
                if (notMod8Bits != 0) { // try with last lower value of size %8 == 0, if not already.
                    spec_ = new HMACParameterSpec(hmacBitLen - notMod8Bits);
                }
            }

            try {// initialize HMAC implementation
                mac_.init(key, spec_);
            } catch (InvalidKeyException e) {
                throw new XMLSignatureException(e);
            } catch (InvalidAlgorithmParameterException e) {
                throw new XMLSignatureException(e);
            }

            // An insecure length returns false before any data is read, leaving the stream
            // unconsumed.
            if (!checkHMACOutputLength(context, false)) {// insecure output length?
                mac_.reset();

                return false;
            }

            // calculate the MAC
            byte[] buf = new byte[1024];
            int i = 0;
            byte[] hmac = null;

            while ((i = data.read(buf)) != -1) {
                mac_.update(buf, 0, i);
            }

            hmac = mac_.doFinal();

            // reset keeps the key and parameters. MessageDigest.isEqual below returns false for
            // arrays of different lengths.
            mac_.reset(); // reset for reuse

            // compare the MAC with the provided byte[]
            return MessageDigest.isEqual(hmac, sigVal);
        }
    }


    /* calculates the signature or HMAC value without a context */
    public byte[] calculateSignatureValue(Key key, InputStream data)
            throws XMLSignatureException, IOException
    {
        return calculateSignatureValue(null, key, data);
    }


    /* calculates the signature or HMAC value of the given data */
    public byte[] calculateSignatureValue(XMLCryptoContext context, Key key, InputStream data)
            throws XMLSignatureException, IOException
    {
        // With late instantiation, the lookup happens here with the SIGN purpose.
        if (signature_ == null  &&  mac_ == null)   { // algorithm not instantiated yet
            try {
                getAlgorithmInstance(XSecProvider.Purpose.SignaturePurpose.SIGN);
            } catch (NoSuchAlgorithmException e) {
                throw new XMLSignatureException(e);
            }
        }

        if (null != signature_) { // made of JCA Signature

            try {
                // A key that is not a PrivateKey becomes InvalidKeyException, so it is wrapped
                // like any other key error.
                if (!(key instanceof PrivateKey)) throw new InvalidKeyException("Key '" + key + "' is not a valid private key.");
                signature_.initSign((PrivateKey) key);// switch to signature generation mode

            } catch (InvalidKeyException e) {
                throw new XMLSignatureException(e);
            }

            try {
                // read the data and compute the signature
                byte[] buf = new byte[1024];
                int i = 0;
                
                while ((i = data.read(buf)) != -1) {
                    signature_.update(buf, 0, i);
                }
                
                return signature_.sign(); // finish and return the signature octets
                
            } catch (SignatureException e) {
                throw new XMLSignatureException(e);
            }

        } else { // make use of java.crypto.Mac for HMAC value calculation

            try {// initialize HMAC implementation
                mac_.init(key, spec_);
            } catch (InvalidKeyException e) {
                throw new XMLSignatureException(e);
            } catch (InvalidAlgorithmParameterException e) {
                throw new XMLSignatureException(e);
            }

            try {
                // Unlike verification, an insecure length always throws here. The finally resets
                // the Mac on both paths, and the key and parameters stay for the update loop
                // below.
                checkHMACOutputLength(context, true);// insecure output length?
            } catch (XMLSignatureException e) {
                throw e;

            } finally {
                mac_.reset(); // make the mac reusable
            }

            // calculate the MAC
            byte[] buf = new byte[1024];
            int i = 0;
            byte[] hmac = null;

            while ((i = data.read(buf)) != -1) {
                mac_.update(buf, 0, i);
            }

            hmac = mac_.doFinal();

            mac_.reset(); // reset for reuse

            return hmac;
        }
    }

    protected Class getParameterSpecClass() {
        return SignatureMethodParameterSpec.class;
    }
}

package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.EccProviderAdapter;
import iaik.xml.crypto.XSecProvider;

import java.lang.reflect.InvocationTargetException;
import java.security.KeyException;
import java.security.PublicKey;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Node;

/**
 * The base class of the <code>&lt;ECDSAKeyValue&gt;</code> element (RFC 4050) of an EC public
 * key. The ECC library is optional at run time: {@link #newInstance(PublicKey)} loads the
 * subclass for the ECC provider that {@link EccProviderAdapter} found by name.
 */
public abstract class ECDSAKeyValueTypeImpl extends KeyValueType {

	/**
	 * Creates an <code>ECDSAKeyValue</code> from an element; the subclass unmarshals it.
	 * 
	 * @param node the element.
	 * @exception MarshalException if the node cannot be processed.
	 */
	protected ECDSAKeyValueTypeImpl(Node node) throws MarshalException {
		super(node);
	}

	/**
	 * Creates an <code>ECDSAKeyValue</code> of a key.
	 * 
	 * @param publicKey the key.
	 */
	protected ECDSAKeyValueTypeImpl(PublicKey publicKey) {
		super(publicKey);
	}

	/**
	 * Creates the <code>ECDSAKeyValue</code> of a key with the class for the ECC provider in use.
	 * 
	 * @param publicKey the EC public key.
	 * @return the key value.
	 * @exception KeyException if no ECC provider is there or it does not take the key.
	 */
	public static ECDSAKeyValueTypeImpl newInstance(PublicKey publicKey) throws KeyException {
		// The class is named as a string, so only the chosen ECC library has to be present at run
		// time.
		String className = EccProviderAdapter.USE_ECCELERATE
				? "iaik.xml.crypto.dsig.keyinfo.EccelerateDSAKeyValueImpl"
				: "iaik.xml.crypto.dsig.keyinfo.ECDSAKeyValueImpl";
		try {
			// The subclass must have a public constructor that takes a PublicKey.
			return (ECDSAKeyValueTypeImpl) XSecProvider.classForName(className)
					.getConstructor(new Class[] { PublicKey.class }).newInstance(new Object[] { publicKey });
		} catch (InvocationTargetException ex) {
			// An InvocationTargetException means the constructor itself rejected the key; its
			// cause is passed on.
			throw new KeyException("Key '" + publicKey.getClass().getName() + "' is not supported.",
					ex.getTargetException());
		} catch (Exception ex) {
			// Any other failure means the class, its constructor or the cast is missing.
			throw new KeyException("No ECDSAKeyValue class: " + className, ex);
		}
	}
}

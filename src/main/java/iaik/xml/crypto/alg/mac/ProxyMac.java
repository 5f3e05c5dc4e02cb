package iaik.xml.crypto.alg.mac;

import iaik.xml.crypto.alg.NoSuchAlgorithmRuntimeException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.MacSpi;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;

/**
 * Base of the HMACs registered for the XML Signature HMAC URIs. Hands each call on to the
 * standard JCA Mac of the installed providers. Initialized with an {@link HMACParameterSpec}, it
 * returns the value cut to the spec's output length (bits / 8 octets), while the Mac length
 * stays the full length of the HMAC.
 */
public abstract class ProxyMac extends MacSpi {

  /**
   * The Mac calls are handed to.
   */
  private final Mac mac_;

  /**
   * Octets of the value returned; -1 for the full length.
   */
  private int outputLength_ = -1;

  /**
   * Creates a proxy for the given standard Mac.
   *
   * @param algorithm the standard JCA name of the Mac
   * @throws NoSuchAlgorithmRuntimeException if no installed provider has the Mac
   */
  protected ProxyMac(String algorithm) {
    try {
      mac_ = Mac.getInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      throw new NoSuchAlgorithmRuntimeException(e);
    }
  }

  /**
   * Returns the full length of the HMAC, whatever output length is set.
   */
  protected int engineGetMacLength() {
    // Buffers sized from this may be larger than what engineDoFinal returns once an output length
    // is set.
    return mac_.getMacLength();
  }

  /**
   * Initializes the Mac with the key, and the output length of an HMACParameterSpec (none:
   * the full length).
   *
   * @throws InvalidAlgorithmParameterException if params is not an HMACParameterSpec, or its
   *         output length is negative or exceeds the HMAC's length
   */
  protected void engineInit(Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    // Held locally until the key is accepted, so a failed init leaves the previous output length
    // in place.
    int outputLength = -1;
    if (params instanceof HMACParameterSpec) {
      int bits = ((HMACParameterSpec) params).getOutputLength();
      // The range is checked in bits against the full HMAC. For HmacSHA256, with 32 octets, that
      // is 0..256.
      if (bits < 0 || bits > mac_.getMacLength() * 8) {
        throw new InvalidAlgorithmParameterException("HMAC output length " + bits
            + " is not in 0.." + mac_.getMacLength() * 8 + " for " + mac_.getAlgorithm() + ".");
      }
      // Division rounds down: 100 bits gives 12 octets, and 0 to 7 bits give an empty value.
      outputLength = bits / 8;
    } else if (params != null) {
      throw new InvalidAlgorithmParameterException("Expected an HMACParameterSpec, not " + params
          + ".");
    }
    // The spec is checked before this call, so a refused spec leaves the wrapped Mac untouched.
    mac_.init(key);
    outputLength_ = outputLength;
  }

  protected void engineUpdate(byte input) {
    mac_.update(input);
  }

  protected void engineUpdate(byte[] input, int offset, int len) {
    mac_.update(input, offset, len);
  }

  protected byte[] engineDoFinal() {
    byte[] value = mac_.doFinal();
    // copyOf with a shorter length keeps the leading octets, e.g. the first 16 of 32.
    return outputLength_ < 0 ? value : Arrays.copyOf(value, outputLength_);
  }

  protected void engineReset() {
    // The key and output length stay as they are; only the running value is cleared.
    mac_.reset();
  }
}

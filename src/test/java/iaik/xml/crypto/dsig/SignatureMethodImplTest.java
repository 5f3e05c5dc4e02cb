/*
 * Signs and verifies a fixed message with RSA, DSA and ECDSA keys generated for each case, and
 * with HMAC-SHA-256 under the key "Jefe". Each check covers value lengths, acceptance of correct
 * values and rejection of altered data or values. HMAC output-length truncation is tested in both
 * calculation and verification. This includes a length below the allowed minimum, whose
 * verification returns false unless a context property asks for an exception. The last test
 * marshals an HMACOutputLength parameter and reads it back.
 */
package iaik.xml.crypto.dsig;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.xml.crypto.XSecProvider;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** SignatureMethodImpl finds its algorithm by the URI in XSecProvider's table. */
class SignatureMethodImplTest {

  private static final String MORE = "http://www.w3.org/2001/04/xmldsig-more#";

  private static final String DS = "http://www.w3.org/2000/09/xmldsig#";

  private static final byte[] DATA = "what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII);

  /** RFC 4231 test case 2: HMAC-SHA-256 of DATA with key "Jefe". */
  private static final byte[] HMAC = new BigInteger(
      "5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", 16).toByteArray();

  private static final SecretKeySpec KEY = new SecretKeySpec("Jefe".getBytes(StandardCharsets.US_ASCII), "HMAC");

  @BeforeAll
  static void install() {
    XSecProvider.addAsProvider(false);
  }

  private static ByteArrayInputStream in(byte[] b) {
    return new ByteArrayInputStream(b);
  }

  private static Document document() throws Exception {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    // The SignedInfo root gives the sign and validate contexts a parent element in the signature
    // namespace.
    doc.appendChild(doc.createElementNS(DS, "ds:SignedInfo"));
    return doc;
  }

  @Test
  void signatureValuesCalculateAndValidate() throws Exception {
    // Each row holds the algorithm URI, the key algorithm, the key size or named curve, and the
    // expected value length in bytes. For RSA this is the modulus length (2048 bits give 256
    // bytes). For DSA and ECDSA it is r and s concatenated: 2 × 20 for DSA, and 2 × 32 for the
    // 256-bit curve.
    Object[][] cases = {
      {SignatureMethod.RSA_SHA1, "RSA", 2048, 256},
      {MORE + "rsa-sha256", "RSA", 2048, 256},
      {SignatureMethod.DSA_SHA1, "DSA", 1024, 40},
      {MORE + "ecdsa-sha256", "EC", "secp256r1", 64},
      {MORE + "rsa-ripemd160", "RSA", 1024, 128},
    };
    for (Object[] c : cases) {
      KeyPairGenerator g = KeyPairGenerator.getInstance((String) c[1]);
      // Integer entries are key sizes in bits, while the EC row names a curve instead.
      if (c[2] instanceof Integer) {
        g.initialize(((Integer) c[2]).intValue());
      } else {
        g.initialize(new ECGenParameterSpec((String) c[2]));
      }
      KeyPair kp = g.generateKeyPair();
      SignatureMethodImpl method = new SignatureMethodImpl((String) c[0], null);
      // A null context is accepted for these asymmetric methods in both calculation and
      // validation.
      byte[] value = method.calculateSignatureValue(null, kp.getPrivate(), in(DATA));
      assertEquals(((Integer) c[3]).intValue(), value.length, (String) c[0]);
      assertTrue(method.validateSignatureValue(null, kp.getPublic(), value, in(DATA)), (String) c[0]);
      assertFalse(method.validateSignatureValue(null, kp.getPublic(), value, in("other".getBytes())));
      // Flipping the lowest bit of the last byte alters the value, so it must no longer verify.
      value[value.length - 1] ^= 1;
      assertFalse(method.validateSignatureValue(null, kp.getPublic(), value, in(DATA)), (String) c[0]);
    }
  }

  @Test
  void hmacValuesAndOutputLengthRules() throws Exception {
    Document doc = document();
    DOMSignContext signContext = new DOMSignContext(KEY, doc.getDocumentElement());
    DOMValidateContext validateContext = new DOMValidateContext(KEY, doc.getDocumentElement());
    String uri = MORE + "hmac-sha256";

    SignatureMethodImpl full = new SignatureMethodImpl(uri, null);
    // Without a parameter spec the full 32-byte MAC is produced.
    assertArrayEquals(HMAC, full.calculateSignatureValue(signContext, KEY, in(DATA)));
    // An output length of 128 bits keeps the first 16 bytes, as Arrays.copyOf(HMAC, 16) expresses.
    SignatureMethodImpl cut = new SignatureMethodImpl(uri, new HMACParameterSpec(128));
    byte[] value = cut.calculateSignatureValue(signContext, KEY, in(DATA));
    assertArrayEquals(Arrays.copyOf(HMAC, 16), value);
    assertTrue(cut.validateSignatureValue(validateContext, KEY, value, in(DATA)));
    // The full untruncated value is rejected by a method set to 128 bits.
    assertFalse(cut.validateSignatureValue(validateContext, KEY, HMAC, in(DATA)));

    // 100 bits: less than half of 256 and not a multiple of 8
    SignatureMethodImpl insecure = new SignatureMethodImpl(uri, new HMACParameterSpec(100));
    // Calculation with a forbidden length throws, while verification by default only returns
    // false.
    assertThrows(XMLSignatureException.class, () -> insecure.calculateSignatureValue(signContext, KEY, in(DATA)));
    assertFalse(insecure.validateSignatureValue(validateContext, KEY, Arrays.copyOf(HMAC, 12), in(DATA)));
    // With this property set to Boolean.TRUE, verification throws instead of returning false.
    validateContext.setProperty("iaik.xml.crypto.dsig.HMAC.minimum.ThrowExceptionOnVerify", Boolean.TRUE);
    assertThrows(XMLSignatureException.class,
        () -> insecure.validateSignatureValue(validateContext, KEY, Arrays.copyOf(HMAC, 12), in(DATA)));
  }

  @Test
  void hmacOutputLengthMarshalsAndUnmarshals() throws Exception {
    Document doc = document();
    DOMSignContext signContext = new DOMSignContext(KEY, doc.getDocumentElement());
    signContext.setDefaultNamespacePrefix("ds");
    Element element = (Element) new SignatureMethodImpl(MORE + "hmac-sha256", new HMACParameterSpec(128))
        .marshal(signContext, doc.getDocumentElement(), null);

    // The parameter child is checked by namespace URI and local name, so these checks do not
    // depend on the "ds" prefix.
    Element length = (Element) element.getFirstChild();
    assertEquals(DS, length.getNamespaceURI());
    assertEquals("HMACOutputLength", length.getLocalName());
    // The length is written in bits as decimal text.
    assertEquals("128", length.getTextContent());
    // HMACOutputLength is the only child of SignatureMethod.
    assertEquals(null, length.getNextSibling());

    SignatureMethodImpl read = new SignatureMethodImpl(new DOMValidateContext(KEY, element), element);
    assertEquals(MORE + "hmac-sha256", read.getAlgorithm());
    assertEquals(128, ((HMACParameterSpec) read.getParameterSpec()).getOutputLength());
    // The unmarshalled method truncates exactly as the marshalled one did.
    assertArrayEquals(Arrays.copyOf(HMAC, 16), read.calculateSignatureValue(signContext, KEY, in(DATA)));
  }
}

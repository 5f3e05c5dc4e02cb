/*
 * Calculates SHA-1 and SHA-256 digests of "abc" and compares them with fixed hex values. It then
 * marshals a SHA-256 method, reads it back through the registry and digests again. It also checks
 * when an unknown digest URI fails. By default the failure comes at the first calculation, as a
 * runtime exception. With the late-instantiation property set to "false" it comes in the
 * constructor. The provider is installed once before all tests.
 */
package iaik.xml.crypto.dsig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.NoSuchAlgorithmRuntimeException;
import iaik.xml.crypto.dom.DOMStructure;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

class DigestMethodImplTest {

  private static final String UNKNOWN = "http://example.org/no-such-digest";

  @BeforeAll
  static void install() {
    XSecProvider.addAsProvider(false);
  }

  private static String digest(DigestMethodImpl method) throws Exception {
    byte[] value = method.calculateDigestValue(new ByteArrayInputStream("abc".getBytes("US-ASCII")));
    // Formats the bytes as lowercase hex with two digits per byte; for a 20-byte SHA-1 value the
    // pattern is "%040x", and the zero padding restores leading zero bytes that BigInteger drops.
    return String.format("%0" + value.length * 2 + "x", new BigInteger(1, value));
  }

  /** FIPS 180 examples for "abc"; a DigestMethod element unmarshals through the registry. */
  @Test
  void digestValuesOfAbc() throws Exception {
    assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", digest(new DigestMethodImpl(DigestMethod.SHA1, null)));
    DigestMethodImpl sha256 = new DigestMethodImpl(DigestMethod.SHA256, null);
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", digest(sha256));

    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    doc.appendChild(doc.createElement("root"));
    SecretKeySpec key = new SecretKeySpec(new byte[1], "none");
    // The DigestMethod element returned by marshal is the node that is unmarshalled next.
    Node node = sha256.marshal(new DOMSignContext(key, doc.getDocumentElement()), doc.getDocumentElement(), null);
    // The registry chooses the implementation from the element, so the cast below also checks that
    // a DigestMethodImpl comes back and digests the same way.
    DOMStructure read = DOMStructure.getInstance(node, new DOMValidateContext(key, node));
    assertEquals(DigestMethod.SHA256, ((DigestMethodImpl) read).getAlgorithm());
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", digest((DigestMethodImpl) read));
  }

  @Test
  void unknownDigestFails() throws Exception {
    // The constructor succeeds here; the failure surfaces only when calculateDigestValue runs, and
    // the checked NoSuchAlgorithmException is kept as the cause.
    NoSuchAlgorithmRuntimeException e = assertThrows(NoSuchAlgorithmRuntimeException.class,
        () -> digest(new DigestMethodImpl(UNKNOWN, null)));
    assertTrue(e.getCause() instanceof NoSuchAlgorithmException);
    // The property is cleared in finally so that later tests see the default late instantiation
    // again, even when the assertion fails.
    System.setProperty("iaik.xml.crypto.XSecProvider.lateAlgorithmInstantiation", "false");
    try {
      assertThrows(NoSuchAlgorithmException.class, () -> new DigestMethodImpl(UNKNOWN, null));
    } finally {
      System.clearProperty("iaik.xml.crypto.XSecProvider.lateAlgorithmInstantiation");
    }
  }
}

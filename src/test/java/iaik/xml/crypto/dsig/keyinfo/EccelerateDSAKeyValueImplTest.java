/*
 * Checks that an elliptic-curve public key survives being marshalled into a DOM KeyValue and
 * unmarshalled back, both for a named curve and for explicit prime and binary curve parameters. It
 * also checks that the written XML carries the expected NamedCurve URN, hex seed and FieldParams
 * children. Keys are built from standardized parameters, used either by name or rebuilt explicitly
 * by explicit(). Each key goes through roundTrip, which delegates to KeyInfoFactoryTest.roundTrip,
 * so every test writes into a freshly parsed Root document and inspects that document afterwards.
 * Further tests feed reordered or incomplete FieldParams back to the factory and expect
 * MarshalException, check the lookups of EccProviderAdapter, and sign and validate with an ECDSA
 * KeyValue.
 */
package iaik.xml.crypto.dsig.keyinfo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.security.ec.common.ECParameterSpec;
import iaik.security.ec.common.ECPublicKey;
import iaik.security.ec.common.ECStandardizedParameterFactory;
import iaik.security.ec.common.EllipticCurve;
import iaik.xml.crypto.EccProviderAdapter;
import iaik.xml.crypto.XSecProvider;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class EccelerateDSAKeyValueImplTest {

  /**
   * Namespace of the NamedCurve, Seed, FieldParams and K1 elements that the tests look up in the
   * written XML.
   */
  static final String MORE = "http://www.w3.org/2001/04/xmldsig-more#";

  /** The seed of P-256 (FIPS 186-4, D.1.2.3). */
  static final byte[] P256_SEED = Arrays.copyOfRange(
      new BigInteger("c49d360886e704936a6678e1139d26b7819f7e90", 16).toByteArray(), 1, 21);

  /**
   * Used by the instance helper roundTrip and by the unmarshalling in the FieldParams test.
   */
  final KeyInfoFactory factory = KeyInfoFactory.getInstance("DOM", new XSecProvider());

  /**
   * Rebuilds the parameters of a named curve with the same field, coefficients, order, generator
   * and cofactor, but through EllipticCurve.getCurve with the given seed, which may be null, and
   * with the two trailing arguments left null.
   */
  static ECParameterSpec explicit(String curveName, byte[] seed) throws Exception {
    ECParameterSpec named = ECStandardizedParameterFactory.getParametersByName(curveName);
    EllipticCurve curve = named.getCurve();
    return ECParameterSpec.getParameterSpec(EllipticCurve.getCurve(curve.getField(), curve.getA(),
        curve.getB(), named.getOrder(), seed), named.getGenerator(), named.getOrder(),
        named.getCofactor(), null, null);
  }

  /** A key of the parameters with the base point as public point. */
  static ECPublicKey atGenerator(ECParameterSpec params) {
    return new ECPublicKey(params, params.getGenerator());
  }

  /**
   * The point comes from a freshly generated 256-bit JDK EC key and is paired below with secp256r1
   * parameters, so that generated point is taken as lying on secp256r1.
   */
  static ECPoint jdkPoint() throws Exception {
    return ((java.security.interfaces.ECPublicKey) KeyInfoFactoryTest.generate("EC", 256)).getW();
  }

  /**
   * Wraps the key in a KeyInfo holding one KeyValue, marshals it under the root of doc and
   * unmarshals it again. The first content item is that KeyValue, and its key is cast to the
   * ECPublicKey type imported here; doc keeps the written XML for the caller to inspect.
   */
  ECPublicKey roundTrip(ECPublicKey key, Document doc) throws Exception {
    return (ECPublicKey) ((KeyValue) KeyInfoFactoryTest.roundTrip(factory, factory.newKeyInfo(
        Collections.singletonList(factory.newKeyValue(key))), doc).getContent().get(0)).getPublicKey();
  }

  /**
   * Compares the parameters field by field instead of comparing the keys as wholes; the seeds go
   * through assertArrayEquals, so two null seeds count as equal.
   */
  static void assertSameKey(ECPublicKey expected, ECPublicKey actual) {
    assertEquals(expected.getParams().getCurve(), actual.getParams().getCurve());
    assertArrayEquals(expected.getParams().getCurve().getSeed(), actual.getParams().getCurve().getSeed());
    assertEquals(expected.getParams().getGenerator(), actual.getParams().getGenerator());
    assertEquals(expected.getParams().getOrder(), actual.getParams().getOrder());
    assertEquals(expected.getParams().getCofactor(), actual.getParams().getCofactor());
    assertEquals(expected.getW(), actual.getW());
  }

  @Test
  void namedCurveRoundTrip() throws Exception {
    ECPublicKey key =
        new ECPublicKey(ECStandardizedParameterFactory.getParametersByName("secp256r1"), jdkPoint());
    Document doc = KeyInfoFactoryTest.parse("<Root/>");
    ECPublicKey back = roundTrip(key, doc);
    // The named key must be written as a NamedCurve whose URN attribute is the curve OID prefixed
    // with "urn:oid:", and it must be read back with that OID set.
    Element namedCurve = (Element) doc.getElementsByTagNameNS(MORE, "NamedCurve").item(0);
    assertEquals("urn:oid:1.2.840.10045.3.1.7", namedCurve.getAttribute("URN"));
    assertEquals("1.2.840.10045.3.1.7", back.getParams().getOID());
    assertSameKey(key, back);
  }

  @Test
  void explicitParametersRoundTrip() throws Exception {
    // Four cases: P-256 explicit with its seed, P-256 explicit without a seed, and two binary
    // curves with the generator as public point, one on a trinomial field and one on a pentanomial
    // field.
    ECPublicKey[] keys = {
        new ECPublicKey(explicit("secp256r1", P256_SEED), jdkPoint()),
        new ECPublicKey(explicit("secp256r1", null), jdkPoint()),
        atGenerator(explicit("sect233k1", null)), atGenerator(explicit("sect163k1", null)) };
    // sect233k1: x^233 + x^74 + 1; sect163k1: x^163 + x^7 + x^6 + x^3 + 1 (SEC 2), k1 < k2 < k3
    String[] fieldParams = { null, null, "M=233 K=74 ", "M=163 K1=3 K2=6 K3=7 " };
    for (int i = 0; i < keys.length; i++) {
      Document doc = KeyInfoFactoryTest.parse("<Root/>");
      assertSameKey(keys[i], roundTrip(keys[i], doc));
      if (i == 0) {
        // Seed is hexBinary
        assertEquals("c49d360886e704936a6678e1139d26b7819f7e90",
            doc.getElementsByTagNameNS(MORE, "Seed").item(0).getTextContent());
      }
      // Concatenates "localName=text " for each FieldParams child in document order, so the
      // expected string fixes the order as well as the values; for sect233k1 this gives "M=233
      // K=74 ".
      if (fieldParams[i] != null) {
        String params = "";
        for (Node n = doc.getElementsByTagNameNS(MORE, "FieldParams").item(0).getFirstChild(); n != null;
            n = n.getNextSibling()) {
          params += n.getLocalName() + "=" + n.getTextContent() + " ";
        }
        assertEquals(fieldParams[i], params);
      }
    }
  }

  @Test
  void fieldParamsOutOfOrderGiveMarshalException() throws Exception {
    // Writes two valid documents and then breaks them. In the trinomial one, K is moved ahead of
    // M; in the pentanomial one, K1 is removed so that K2 comes first. Unmarshalling must reject
    // both.
    Document trinomial = KeyInfoFactoryTest.parse("<Root/>");
    roundTrip(atGenerator(explicit("sect233k1", null)), trinomial);
    Element fieldParams = (Element) trinomial.getElementsByTagNameNS(MORE, "FieldParams").item(0);
    fieldParams.insertBefore(fieldParams.getLastChild(), fieldParams.getFirstChild()); // K before M
    Document pentanomial = KeyInfoFactoryTest.parse("<Root/>");
    roundTrip(atGenerator(explicit("sect163k1", null)), pentanomial);
    Node k1 = pentanomial.getElementsByTagNameNS(MORE, "K1").item(0);
    k1.getParentNode().removeChild(k1); // K2 without K1
    for (Document doc : new Document[] { trinomial, pentanomial }) {
      // The KeyInfo is the first child of Root, because roundTrip marshalled it into an otherwise
      // empty root.
      Node keyInfo = doc.getDocumentElement().getFirstChild();
      assertThrows(MarshalException.class, () -> factory.unmarshalKeyInfo(new DOMStructure(keyInfo)));
    }
  }

  @Test
  void eccProviderAdapterUsesStandIn() throws Exception {
    // The adapter must report its provider name and resolve secp256r1 by name and by OID to the
    // same curve and generator; the field prime is compared with the P-256 prime rebuilt from
    // powers of two.
    assertEquals("ECCelerate", EccProviderAdapter.getEccProviderName());
    ECParameterSpec byName = (ECParameterSpec) EccProviderAdapter.getParametersByName("secp256r1");
    ECParameterSpec byOid = (ECParameterSpec) EccProviderAdapter.getParameterByOID("1.2.840.10045.3.1.7");
    // p = 2^256 - 2^224 + 2^192 + 2^96 - 1
    BigInteger p = BigInteger.ONE.shiftLeft(256).subtract(BigInteger.ONE.shiftLeft(224))
        .add(BigInteger.ONE.shiftLeft(192)).add(BigInteger.ONE.shiftLeft(96)).subtract(BigInteger.ONE);
    assertEquals(p, ((ECFieldFp) byName.getCurve().getField()).getP());
    assertEquals(byName.getCurve(), byOid.getCurve());
    assertEquals(byName.getGenerator(), byOid.getGenerator());
    assertEquals("1.2.840.10045.3.1.7", byName.getOID());
    // A key at the generator of the looked-up parameters must be recognised as an EC public key.
    assertTrue(EccProviderAdapter.isEcPublicKey(atGenerator(byName)));
  }

  @Test
  void signedDocumentValidatesWithECDSAKeyValue() throws Exception {
    // A JDK key pair on secp256r1 supplies the private key for signing, and its public point is
    // re-wrapped on standardized parameters so that the written KeyValue is an ECDSA one.
    // signAndValidate must report true before the data is changed and false after.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(new ECGenParameterSpec("secp256r1"));
    KeyPair pair = generator.generateKeyPair();
    ECPublicKey key = new ECPublicKey(ECStandardizedParameterFactory.getParametersByName("secp256r1"),
        ((java.security.interfaces.ECPublicKey) pair.getPublic()).getW());
    assertArrayEquals(new boolean[] { true, false }, KeyInfoFactoryTest.signAndValidate(factory,
        "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", pair.getPrivate(), key));
  }
}

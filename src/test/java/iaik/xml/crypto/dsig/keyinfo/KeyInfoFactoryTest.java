/*
 * Exercises the DOM KeyInfoFactory of XSecProvider: KeyName, RSA, DSA and DH KeyValues next to a
 * foreign element, X509Data with four kinds of content, RetrievalMethod dereferencing, and the
 * rejection of malformed or unsupported input. The static helpers parse, generate, roundTrip and
 * signAndValidate are shared with the EC key tests in the same package. roundTrip marshals a
 * KeyInfo into a document the caller supplies and unmarshals the element it wrote, so tests can
 * assert both on the returned objects and on the XML left behind. signAndValidate signs an
 * enveloped document that carries a KeyValue and validates it twice, before and after its data is
 * changed.
 */
package iaik.xml.crypto.dsig.keyinfo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.security.dh.ESDHPublicKey;
import iaik.xml.crypto.XSecProvider;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

class KeyInfoFactoryTest {

  /**
   * XML Signature namespace, used to find the written KeyInfo, Modulus, Exponent and Signature
   * elements.
   */
  static final String DS = "http://www.w3.org/2000/09/xmldsig#";

  /** A self-signed P-256 certificate of "CN=Test, O=Example". */
  static final String CERT = "MIIBXTCCAQKgAwIBAgIJAIMW82bUVzm6MAoGCCqGSM49BAMCMCExEDAOBgNVBAoTB0V4YW1wbGUx"
      + "DTALBgNVBAMTBFRlc3QwIBcNMjYxMjEyMTQzMDQ3WhgPMjEyNjExMTgxNDMwNDdaMCExEDAOBgNV"
      + "BAoTB0V4YW1wbGUxDTALBgNVBAMTBFRlc3QwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAARc7wmT"
      + "cYFiJVv1tRIIdjfUhbmcsX43++dERYO2eQBXCsKmRMqrPXZIqaRvRyQ5FEqzjZPISVFWMkYZ9n6q"
      + "8vE5oyEwHzAdBgNVHQ4EFgQUSd2ToXm0AKG4gWXNKEz6dkWzxywwCgYIKoZIzj0EAwIDSQAwRgIh"
      + "AKVBL0S90yLpS1NAWl8n77UkubGMB5zIx2taX/WTIGJEAiEA4a++93WtR2pWFX6taF3LhSsRmeBF"
      + "Hr5KipUeMyGhHNY=";

  /**
   * Kept as a field so the retrieval test can compare this provider's URIDereferencer with the one
   * the factory hands out.
   */
  final XSecProvider provider = new XSecProvider();

  final KeyInfoFactory factory =
      KeyInfoFactory.getInstance("DOM", provider);

  /**
   * Namespace awareness is switched on because the tests and the unmarshalling find elements by
   * namespace URI and local name.
   */
  static Document parse(String xml) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    return dbf.newDocumentBuilder().parse(new InputSource(new java.io.StringReader(xml)));
  }

  /**
   * Only the public half of the generated pair is returned; size goes to initialize, for example
   * 2048 bits for RSA or 256 for EC.
   */
  static PublicKey generate(String algorithm, int size) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
    generator.initialize(size);
    return generator.generateKeyPair().getPublic();
  }

  /** Marshals the key info under the root of the document and unmarshals it again. */
  static KeyInfo roundTrip(KeyInfoFactory factory, KeyInfo keyInfo,
      Document doc) throws Exception {
    Element root = doc.getDocumentElement();
    // DOMSignContext requires a key, so a fresh DSA key fills that slot; marshalling a KeyInfo on
    // its own signs nothing. The default prefix makes the written elements ds:-prefixed.
    DOMSignContext context = new DOMSignContext(generate("DSA", 1024), root);
    context.setDefaultNamespacePrefix("ds");
    keyInfo.marshal(new DOMStructure(root), context);
    // Takes the first KeyInfo found below the root, so callers pass a document whose root holds no
    // other KeyInfo.
    Element element = (Element) root.getElementsByTagNameNS(DS, "KeyInfo").item(0);
    return factory.unmarshalKeyInfo(new DOMStructure(element));
  }

  @Test
  void keyNameAndKeyValuesRoundTrip() throws Exception {
    PublicKey rsa = generate("RSA", 2048);
    PublicKey dsa = generate("DSA", 1024);
    // Small numbers suffice, because the round trip only has to carry the four values back
    // unchanged.
    ESDHPublicKey dh = new ESDHPublicKey(BigInteger.valueOf(18), BigInteger.valueOf(23),
        BigInteger.valueOf(11), BigInteger.valueOf(4));
    Document doc = parse("<Root/>");
    Element hint = parse("<x:Hint xmlns:x='urn:x'/>").getDocumentElement();
    // Content order is KeyName, RSA, foreign element, DSA, DH, with Id "ki"; the assertions below
    // index the unmarshalled content in this same order.
    KeyInfo keyInfo = roundTrip(factory, factory.newKeyInfo(Arrays.asList(factory.newKeyName("signer"),
        factory.newKeyValue(rsa), new DOMStructure(hint), factory.newKeyValue(dsa),
        factory.newKeyValue(dh)), "ki"), doc);

    assertEquals("ki", keyInfo.getId());
    List content = keyInfo.getContent();
    assertEquals("signer", ((KeyName) content.get(0)).getName());
    assertEquals(rsa, ((KeyValue) content.get(1)).getPublicKey());
    assertEquals("Hint", ((DOMStructure) content.get(2)).getNode().getLocalName());
    assertEquals(dsa, ((KeyValue) content.get(3)).getPublicKey());
    ESDHPublicKey dh2 = (ESDHPublicKey) ((KeyValue) content.get(4)).getPublicKey();
    assertEquals(Arrays.asList(dh.getY(), dh.getParams().getP(), dh.getQ(), dh.getParams().getG()),
        Arrays.asList(dh2.getY(), dh2.getParams().getP(), dh2.getQ(), dh2.getParams().getG()));
    // The DH value must appear exactly once, in the XML Encryption namespace rather than the
    // signature namespace.
    assertEquals(1,
        doc.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "DHKeyValue").getLength());
    // ds:CryptoBinary: 65537 is the octets 01 00 01; the 2048-bit modulus is 256 octets, no leading 0
    assertEquals("AQAB", doc.getElementsByTagNameNS(DS, "Exponent").item(0).getTextContent());
    // The MIME decoder tolerates any line breaks inside the Base64 text.
    String modulus = doc.getElementsByTagNameNS(DS, "Modulus").item(0).getTextContent();
    assertEquals(256, Base64.getMimeDecoder().decode(modulus).length);

    // A JDK EC key is refused with KeyException, whereas the EC test class passes keys of the ECC
    // ECPublicKey type.
    PublicKey ec = generate("EC", 256);
    assertThrows(KeyException.class, () -> factory.newKeyValue(ec));
  }

  @Test
  void x509DataRoundTrip() throws Exception {
    X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(CERT)));
    // The 0xff byte checks that a byte above 127 survives the round trip.
    byte[] ski = { 1, 2, 3, (byte) 0xff };
    // Mixes a certificate, a subject name String, a byte[] SKI and an X509IssuerSerial. Names come
    // back without the space after the comma, so the assertions expect "CN=Test,O=Example".
    X509Data data = factory.newX509Data(Arrays.asList(cert, "CN=Test, O=Example", ski,
        factory.newX509IssuerSerial("CN=Test, O=Example", cert.getSerialNumber())));
    KeyInfo keyInfo =
        roundTrip(factory, factory.newKeyInfo(Collections.singletonList(data)), parse("<Root/>"));

    List content = ((X509Data) keyInfo.getContent().get(0)).getContent();
    assertEquals(cert, content.get(0));
    assertEquals("CN=Test,O=Example", content.get(1));
    assertArrayEquals(ski, (byte[]) content.get(2));
    X509IssuerSerial issuerSerial = (X509IssuerSerial) content.get(3);
    assertEquals("CN=Test,O=Example", issuerSerial.getIssuerName());
    assertEquals(cert.getSerialNumber(), issuerSerial.getSerialNumber());

    // a child element without namespace is skipped
    Element foreign = parse("<ds:KeyInfo xmlns:ds='" + DS + "'><ds:X509Data><Foreign/>"
        + "<ds:X509SubjectName>CN=Test</ds:X509SubjectName></ds:X509Data></ds:KeyInfo>").getDocumentElement();
    assertEquals(Collections.singletonList("CN=Test"),
        ((X509Data) factory.unmarshalKeyInfo(new DOMStructure(foreign)).getContent().get(0)).getContent());

    // A String that does not parse as a distinguished name is refused with
    // IllegalArgumentException by both newX509Data and newX509IssuerSerial.
    assertThrows(IllegalArgumentException.class,
        () -> factory.newX509Data(Collections.singletonList("Test Example")));
    assertThrows(IllegalArgumentException.class,
        () -> factory.newX509IssuerSerial("Test Example", BigInteger.ONE));
  }

  @Test
  void retrievalMethodDereferencesX509Data() throws Exception {
    // The target X509Data is the first child of Root, with Id "certs"; the RetrievalMethod written
    // by roundTrip points at it through "#certs".
    Document doc = parse("<Root xmlns:ds='" + DS + "'><ds:X509Data Id='certs'>"
        + "<ds:X509SubjectName>CN=Test</ds:X509SubjectName></ds:X509Data></Root>");
    Element x509Data = (Element) doc.getDocumentElement().getFirstChild();
    KeyInfo keyInfo = roundTrip(factory, factory.newKeyInfo(Collections.singletonList(
        factory.newRetrievalMethod("#certs", X509Data.TYPE, null))), doc);

    RetrievalMethod method = (RetrievalMethod) keyInfo.getContent().get(0);
    assertEquals(X509Data.TYPE, ((URIReference) method).getType());
    DOMValidateContext context = new DOMValidateContext(generate("DSA", 1024), doc.getDocumentElement());
    // Registers Id as an ID attribute on the context so that "#certs" can be resolved through it.
    context.setIdAttributeNS(x509Data, null, "Id");
    // The first node of the dereferenced node-set must be the X509Data element itself, not a copy.
    assertSame(x509Data, ((NodeSetData) method.dereference(context)).iterator().next());
    // The factory must hand out the same dereferencer instance as its provider.
    assertSame(provider.getURIDereferencer(), factory.getURIDereferencer());
  }

  /** Takes the key from the KeyValue of the KeyInfo. */
  static final KeySelector KEY_VALUE_SELECTOR = new KeySelector() {
    // Looks only at the first content item and expects it to be a KeyValue, ignoring purpose,
    // method and context. A KeyException from getPublicKey is rethrown as KeySelectorException,
    // and the result lambda returns the captured key.
    public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
        XMLCryptoContext context) throws KeySelectorException {
      try {
        final PublicKey key = ((KeyValue) keyInfo.getContent().get(0)).getPublicKey();
        return () -> key;
      } catch (KeyException ex) {
        throw new KeySelectorException(ex);
      }
    }
  };

  /**
   * Signs a document enveloped with a KeyInfo holding the KeyValue of the public key and
   * validates it with the key from the unmarshalled KeyValue, then again with changed content.
   */
  static boolean[] signAndValidate(KeyInfoFactory factory, String signatureMethod, PrivateKey privateKey,
      PublicKey publicKey) throws Exception {
    // The signature factory uses its own XSecProvider instance, while the KeyInfo comes from the
    // factory passed in.
    XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
    Document doc = parse("<Doc><Data>signed</Data></Doc>");
    // The URI "" with the enveloped transform digests the whole document minus its Signature
    // element, using SHA-256; SignedInfo is canonicalized with exclusive C14N.
    Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
        Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
        null, null);
    SignedInfo signedInfo = fac.newSignedInfo(fac.newCanonicalizationMethod(
        CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
        fac.newSignatureMethod(signatureMethod, null), Collections.singletonList(ref));
    fac.newXMLSignature(signedInfo, factory.newKeyInfo(Collections.singletonList(
        factory.newKeyValue(publicKey)))).sign(new DOMSignContext(privateKey, doc.getDocumentElement()));
    Node signature = doc.getElementsByTagNameNS(DS, "Signature").item(0);
    boolean[] valid = new boolean[2];
    // Each pass unmarshals the Signature afresh and validates it. After the first pass, the text
    // of Doc's first child, Data, is replaced, so the second result reflects the changed content;
    // the array holds {before, after}.
    for (int i = 0; i < 2; i++) {
      DOMValidateContext context = new DOMValidateContext(KEY_VALUE_SELECTOR, signature);
      valid[i] = fac.unmarshalXMLSignature(context).validate(context);
      doc.getDocumentElement().getFirstChild().setTextContent("changed");
    }
    return valid;
  }

  @Test
  void signedDocumentValidatesWithKeyValue() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair pair = generator.generateKeyPair();
    assertArrayEquals(new boolean[] { true, false }, signAndValidate(factory,
        "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", pair.getPrivate(), pair.getPublic()));
  }

  @Test
  void malformedKeyInfoGivesMarshalException() throws Exception {
    // Four inputs: a root that is KeyName instead of KeyInfo, an RSAKeyValue with only a Modulus,
    // a KeyValue holding only a foreign element, and a DSAKeyValue with only Y. Each must give
    // MarshalException.
    String[] bad = {
        "<ds:KeyName xmlns:ds='" + DS + "'>k</ds:KeyName>",
        "<ds:KeyInfo xmlns:ds='" + DS + "'><ds:KeyValue><ds:RSAKeyValue>"
            + "<ds:Modulus>AQAB</ds:Modulus></ds:RSAKeyValue></ds:KeyValue></ds:KeyInfo>",
        "<ds:KeyInfo xmlns:ds='" + DS + "'><ds:KeyValue><x:Key xmlns:x='urn:x'/></ds:KeyValue></ds:KeyInfo>",
        "<ds:KeyInfo xmlns:ds='" + DS + "'><ds:KeyValue><ds:DSAKeyValue><ds:Y>AQAB</ds:Y>"
            + "</ds:DSAKeyValue></ds:KeyValue></ds:KeyInfo>" };
    for (int i = 0; i < bad.length; i++) {
      Element element = parse(bad[i]).getDocumentElement();
      assertThrows(MarshalException.class, () -> factory.unmarshalKeyInfo(new DOMStructure(element)), bad[i]);
    }
    // An empty content list and any PGPData are refused when they are created, not when
    // marshalled.
    assertThrows(IllegalArgumentException.class, () -> factory.newKeyInfo(Collections.emptyList()));
    assertThrows(UnsupportedOperationException.class, () -> factory.newPGPData(new byte[8]));
  }
}

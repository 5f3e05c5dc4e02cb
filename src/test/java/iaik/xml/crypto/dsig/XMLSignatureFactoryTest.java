/*
 * Runs complete signatures through the DOM XMLSignatureFactory of XSecProvider. The cases are an
 * enveloped RSA signature, enveloping and detached HMAC signatures, a manifest with signature
 * properties inside an Object, XPath Filter 2.0 parameters taken from the document, and the
 * bundled SignFile example. Helper methods build SHA-256 references and a SignedInfo with
 * exclusive canonicalization, and validate() unmarshals the Signature element anew from the
 * document before validating. One RSA key pair made before all tests is shared by them. The last
 * test checks the exceptions raised for empty, null, mistyped or unusable input.
 */
package iaik.xml.crypto.dsig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.example.SignFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class XMLSignatureFactoryTest {

  private static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
  private static final String HMAC_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#hmac-sha256";

  /**
   * Set once in install() and read by every helper and test.
   */
  private static XMLSignatureFactory factory;
  private static KeyPair keyPair;

  @BeforeAll
  static void install() throws Exception {
    XSecProvider.addAsProvider(false);
    // The factory is requested from an XSecProvider instance explicitly, so the "DOM" mechanism
    // comes from this provider rather than from another one registered before it.
    factory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    keyPair = generator.generateKeyPair();
  }

  private static Document parse(String xml) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
  }

  private static Element signatureElement(Document doc) {
    // Takes the first Signature element in the signature namespace anywhere in the document; each
    // document signed here holds one.
    return (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
  }

  private static Transform transform(String algorithm) throws Exception {
    return factory.newTransform(algorithm, (TransformParameterSpec) null);
  }

  private static Reference reference(String uri, List transforms, String type) throws Exception {
    // Every reference digests with SHA-256 and carries no Id.
    return factory.newReference(uri, factory.newDigestMethod(DigestMethod.SHA256, null), transforms, type, null);
  }

  private static SignedInfo signedInfo(String signatureMethod, Reference... refs) throws Exception {
    return factory.newSignedInfo(
      factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
      factory.newSignatureMethod(signatureMethod, null), Arrays.asList(refs));
  }

  /** Unmarshals the signature of the document anew and validates it with the key. */
  private static boolean validate(Document doc, Key key, String... ids) throws Exception {
    // Each name is a local name: the first element with that name, in any namespace, gets "Id"
    // registered as its ID attribute so that same-document URIs resolve during validation.
    DOMValidateContext context = new DOMValidateContext(key, signatureElement(doc));
    for (String id : ids) {
      Element element = (Element) doc.getElementsByTagNameNS("*", id).item(0);
      context.setIdAttributeNS(element, null, "Id");
    }
    return factory.unmarshalXMLSignature(context).validate(context);
  }

  @Test
  void envelopedSignatureValidatesAndReportsChanges() throws Exception {
    Document doc = parse("<order><part Id=\"p\">pencil</part><note>urgent</note></order>");
    Element part = (Element) doc.getDocumentElement().getFirstChild();
    // The whole-document reference uses the enveloped transform to leave out the Signature itself,
    // while the second reference covers only the part element.
    Reference whole = reference("", Arrays.asList(transform(Transform.ENVELOPED), transform(CanonicalizationMethod.EXCLUSIVE)), null);
    Reference partRef = reference("#p", Collections.singletonList(transform(CanonicalizationMethod.EXCLUSIVE)), null);
    // The signature is appended to the order root, and the Id registration lets "#p" resolve while
    // signing.
    DOMSignContext signContext = new DOMSignContext(keyPair.getPrivate(), doc.getDocumentElement());
    signContext.setIdAttributeNS(part, null, "Id");
    factory.newXMLSignature(signedInfo(RSA_SHA256, whole, partRef), null).sign(signContext);

    assertTrue(validate(doc, keyPair.getPublic(), "part"));

    ((Element) part.getNextSibling()).setTextContent("later");
    DOMValidateContext context = new DOMValidateContext(keyPair.getPublic(), signatureElement(doc));
    context.setIdAttributeNS(part, null, "Id");
    XMLSignature signature = factory.unmarshalXMLSignature(context);
    assertFalse(signature.validate(context));
    List refs = signature.getSignedInfo().getReferences();
    assertFalse(((Reference) refs.get(0)).validate(context));
    assertTrue(((Reference) refs.get(1)).validate(context));
    // The SignatureValue still verifies because SignedInfo is unchanged; the failing first
    // reference alone makes core validation false.
    assertTrue(signature.getSignatureValue().validate(context));

    ((Element) part.getNextSibling()).setTextContent("urgent");
    Node value = signatureElement(doc).getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0);
    // Replacing the first four base64 characters with "AAAA" sets the first three bytes of the
    // value to zero.
    value.setTextContent("AAAA" + value.getTextContent().trim().substring(4));
    assertFalse(validate(doc, keyPair.getPublic(), "part"));
  }

  @Test
  void envelopingAndDetachedHmacSignatures() throws Exception {
    // Both HMAC keys are 32 bytes long, so only their content differs.
    Key key = new SecretKeySpec("secret key of 32 octets, not 31.".getBytes("US-ASCII"), "HmacSHA256");
    Key otherKey = new SecretKeySpec("another key of 32 octets, not 3.".getBytes("US-ASCII"), "HmacSHA256");

    Document enveloping = parse("<unused/>");
    // Removing the root leaves an empty document, so the Signature becomes its document element,
    // as checked below.
    enveloping.removeChild(enveloping.getDocumentElement());
    // The Object gets Id "obj", which the reference "#obj" points at.
    XMLObject object = factory.newXMLObject(
      Collections.singletonList(new DOMStructure(enveloping.createTextNode("signed text"))), "obj", null, null);
    factory.newXMLSignature(signedInfo(HMAC_SHA256, reference("#obj", null, null)), null,
      Collections.singletonList(object), null, null).sign(new DOMSignContext(key, enveloping));
    assertEquals("Signature", enveloping.getDocumentElement().getLocalName());

    Document detached = parse("<root><data Id=\"d\">detached</data></root>");
    DOMSignContext signContext = new DOMSignContext(key, detached.getDocumentElement());
    signContext.setIdAttributeNS((Element) detached.getDocumentElement().getFirstChild(), null, "Id");
    factory.newXMLSignature(signedInfo(HMAC_SHA256, reference("#d", null, null)), null).sign(signContext);

    // "Object" registers the Id of the ds:Object element and "data" that of the detached element;
    // with the other key each validation fails.
    assertTrue(validate(enveloping, key, "Object"));
    assertFalse(validate(enveloping, otherKey, "Object"));
    assertTrue(validate(detached, key, "data"));
    assertFalse(validate(detached, otherKey, "data"));
  }

  @Test
  void manifestAndSignaturePropertiesInAnObject() throws Exception {
    Document doc = parse("<root><data Id=\"d\">content</data></root>");
    Element data = (Element) doc.getDocumentElement().getFirstChild();
    Element time = doc.createElementNS("urn:props", "p:time");
    time.setTextContent("2026-12-12");
    // The manifest holds its own reference to "#d", while the SignedInfo references point at the
    // manifest and the properties by their Ids, each with its type URI.
    Manifest manifest = factory.newManifest(Collections.singletonList(reference("#d", null, null)), "manifest");
    // The property targets "#sig", the Id given to the Signature below.
    SignatureProperty property = factory.newSignatureProperty(Collections.singletonList(new DOMStructure(time)), "#sig", "p1");
    SignatureProperties properties = factory.newSignatureProperties(Collections.singletonList(property), "props");
    XMLObject object = factory.newXMLObject(Arrays.asList(manifest, properties), null, null, null);
    SignedInfo si = signedInfo(RSA_SHA256, reference("#manifest", null, Manifest.TYPE),
      reference("#props", null, "http://www.w3.org/2000/09/xmldsig#SignatureProperties"));
    DOMSignContext signContext = new DOMSignContext(keyPair.getPrivate(), doc.getDocumentElement());
    signContext.setIdAttributeNS(data, null, "Id");
    factory.newXMLSignature(si, null, Collections.singletonList(object), "sig", null).sign(signContext);

    DOMValidateContext context = new DOMValidateContext(keyPair.getPublic(), signatureElement(doc));
    context.setIdAttributeNS(data, null, "Id");
    XMLSignature signature = factory.unmarshalXMLSignature(context);
    assertTrue(signature.validate(context));
    List content = ((XMLObject) signature.getObjects().get(0)).getContent();
    Manifest readManifest = (Manifest) content.get(0);
    Reference manifestRef = (Reference) readManifest.getReferences().get(0);
    assertEquals("#d", manifestRef.getURI());
    // XMLSignature.validate covers only the references in SignedInfo, so the manifest's reference
    // is validated by its own call.
    assertTrue(manifestRef.validate(context));
    SignatureProperty readProperty = (SignatureProperty) ((SignatureProperties) content.get(1)).getProperties().get(0);
    assertEquals("#sig", readProperty.getTarget());
    // The property content comes back as a DOMStructure around the element, with its namespace and
    // text kept.
    Node readTime = ((DOMStructure) readProperty.getContent().get(0)).getNode();
    assertEquals("urn:props", readTime.getNamespaceURI());
    assertEquals("2026-12-12", readTime.getTextContent());
  }

  @Test
  void transformParameterNodesOfTheDocumentAreAllMarshalled() throws Exception {
    String filter2 = "xmlns:f=\"http://www.w3.org/2002/06/xmldsig-filter2\"";
    // The filters first keep the subtrees of //a and //b and then subtract //b, so the a element
    // remains.
    Document doc = parse("<root><a>1</a><b>2</b><params><f:XPath " + filter2 + " Filter=\"intersect\">//a|//b</f:XPath>"
      + "<f:XPath " + filter2 + " Filter=\"subtract\">//b</f:XPath></params></root>");
    // The transform is given the first f:XPath node, yet the marshalled Transform carries both
    // XPath elements, as the count of 2 shows.
    Node params = doc.getElementsByTagName("params").item(0).getFirstChild();
    Transform transform = factory.newTransform(Transform.XPATH2, new DOMStructure(params));
    factory.newXMLSignature(signedInfo(RSA_SHA256, reference("", Collections.singletonList(transform), null)), null)
      .sign(new DOMSignContext(keyPair.getPrivate(), doc.getDocumentElement()));

    Node marshalled = signatureElement(doc).getElementsByTagNameNS(XMLSignature.XMLNS, "Transform").item(0);
    assertEquals(2, marshalled.getChildNodes().getLength());
    // No Ids are registered, since the only reference URI is "".
    assertTrue(validate(doc, keyPair.getPublic()));
  }

  @Test
  void readmeExampleSignsAndValidatesAFile() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    // Output is redirected to capture what SignFile prints, and it is restored in finally even if
    // main throws.
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try {
      SignFile.main(new String[] { "example/order.xml" });
    } finally {
      System.setOut(stdout);
    }
    String printed = out.toString("UTF-8");
    // The printed signature uses the default namespace with no prefix, and the last line printed
    // reports the validation result.
    assertTrue(printed.contains("Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\""));
    assertTrue(printed.trim().endsWith("valid: true"));
  }

  @Test
  void wrongInputGivesTheDocumentedExceptions() throws Exception {
    CanonicalizationMethod cm = factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null);
    // An empty reference list is refused with IllegalArgumentException, and a null
    // canonicalization method with NullPointerException.
    assertThrows(IllegalArgumentException.class, () -> factory.newSignedInfo(cm, factory.newSignatureMethod(RSA_SHA256, null), Collections.emptyList()));
    assertThrows(NullPointerException.class, () -> factory.newSignedInfo(null, factory.newSignatureMethod(RSA_SHA256, null), Collections.singletonList(reference("", null, null))));
    // A list entry that is not a Reference fails with ClassCastException.
    assertThrows(ClassCastException.class, () -> factory.newManifest(Collections.singletonList("not a reference")));

    Document doc = parse("<root><data/></root>");
    // The root is not a Signature element, so unmarshalling rejects it.
    assertThrows(MarshalException.class, () -> factory.unmarshalXMLSignature(new DOMStructure(doc.getDocumentElement())));
    Element incomplete = doc.createElementNS(XMLSignature.XMLNS, "Signature");
    doc.getDocumentElement().appendChild(incomplete);
    // An empty Signature element has no SignedInfo, so it is rejected as well.
    assertThrows(MarshalException.class, () -> factory.unmarshalXMLSignature(new DOMValidateContext(keyPair.getPublic(), incomplete)));

    // A selector that always throws makes key selection fail, and sign reports this as
    // XMLSignatureException.
    KeySelector failing = new KeySelector() {
      public javax.xml.crypto.KeySelectorResult select(javax.xml.crypto.dsig.keyinfo.KeyInfo ki, Purpose p,
        javax.xml.crypto.AlgorithmMethod m, javax.xml.crypto.XMLCryptoContext c) throws KeySelectorException {
        throw new KeySelectorException("no key");
      }
    };
    XMLSignature signature = factory.newXMLSignature(signedInfo(RSA_SHA256, reference("", null, null)), null);
    assertThrows(XMLSignatureException.class, () -> signature.sign(new DOMSignContext(failing, doc.getDocumentElement())));
  }
}

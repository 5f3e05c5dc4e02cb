/*
 * Exercises ReferenceImpl on a small namespace-aware document: a reference to the element with Id
 * "d1" is marshalled under the holder element, its digest is generated, and the result is compared
 * with SHA-256 of a known canonical form. Sign and validate contexts both register "Id" as the ID
 * attribute of the data element so that "#d1" resolves. Each test rebuilds the tree through
 * document(), because tests change it. Further tests cover the cacheReference and
 * fixSubTreeNodeSet properties, sign-over of a given digest value, digesting a supplied transform
 * result without dereferencing, and failures for an unresolvable URI or a missing DigestValue.
 */
package iaik.xml.crypto.dsig;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.xml.crypto.XSecProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ReferenceImplTest {

  private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

  /** Exclusive canonical form of the element with Id "d1" of {@link #document()}. */
  private static final String CANONICAL_D1 = "<a:data xmlns:a=\"urn:a\" Id=\"d1\">text</a:data>";

  /**
   * Set by document() and replaced on each call, so every test starts from an unchanged tree.
   */
  private Document doc;
  private Element data, holder;

  @BeforeAll
  static void install() {
    XSecProvider.addAsProvider(false);
  }

  /**
   * The XML has no whitespace between elements, so the first child of root is the a:data element
   * and its next sibling is holder. Namespace awareness is needed for the prefixed names and for
   * canonicalization to see the xmlns declarations.
   */
  private void document() throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(
      "<root xmlns:a=\"urn:a\" xmlns:b=\"urn:b\"><a:data Id=\"d1\">text</a:data><holder/></root>".getBytes("UTF-8")));
    data = (Element) doc.getDocumentElement().getFirstChild();
    holder = (Element) data.getNextSibling();
  }

  private DOMSignContext signContext() {
    // References are marshalled into holder, the context's parent node; without the Id
    // registration "#d1" would match no element.
    DOMSignContext context = new DOMSignContext(new SecretKeySpec(new byte[16], "HmacSHA256"), holder);
    context.setIdAttributeNS(data, null, "Id");
    return context;
  }

  private DOMValidateContext validateContext(Element reference) {
    // The validate context is anchored at the Reference element itself and registers the same Id,
    // so an unmarshalled reference can dereference "#d1" again.
    DOMValidateContext context = new DOMValidateContext(new SecretKeySpec(new byte[16], "HmacSHA256"), reference);
    context.setIdAttributeNS(data, null, "Id");
    return context;
  }

  /**
   * Builds a SHA-256 reference with a single exclusive canonicalization transform; the trailing
   * nulls leave the remaining optional values unset.
   */
  private static ReferenceImpl exclusiveReference(String uri) throws Exception {
    return new ReferenceImpl(uri, new DigestMethodImpl(DigestMethod.SHA256, null),
      Collections.singletonList(new TransformImpl(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
      null, null);
  }

  private static byte[] sha256(String text) throws Exception {
    return MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
  }

  private static byte[] digestValueText(Element reference) {
    Element value = (Element) reference.getElementsByTagNameNS(DSIG, "DigestValue").item(0);
    // The MIME decoder skips any line breaks inside the base64 text of DigestValue.
    return Base64.getMimeDecoder().decode(value.getTextContent());
  }

  private static byte[] readAll(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Copies byte by byte until read returns -1, so the whole stream ends up in the array.
    for (int b; (b = in.read()) != -1; ) {
      out.write(b);
    }
    return out.toByteArray();
  }

  @Test
  void generateReferenceDigestsAndUnmarshalledReferenceValidates() throws Exception {
    document();
    DOMSignContext signContext = signContext();
    ReferenceImpl ref = exclusiveReference("#d1");
    // Marshalling comes first so the DigestValue element exists; generateReference then calculates
    // the digest and the first assertion reads it back from that element.
    Element refElement = (Element) ref.marshal(signContext, holder, null);
    ref.generateReference(signContext);

    // CANONICAL_D1 keeps xmlns:a because a:data uses it, and leaves out xmlns:b from root, which
    // exclusive canonicalization omits when it is not visibly used.
    assertArrayEquals(sha256(CANONICAL_D1), digestValueText(refElement));
    assertArrayEquals(sha256(CANONICAL_D1), ref.getDigestValue());

    ReferenceImpl unmarshalled = new ReferenceImpl(validateContext(refElement), refElement);
    assertEquals("#d1", unmarshalled.getURI());
    assertEquals(CanonicalizationMethod.EXCLUSIVE, ((Transform) unmarshalled.getTransforms().get(0)).getAlgorithm());
    assertTrue(unmarshalled.validate(validateContext(refElement)));

    // Changing the text alters the canonical form, so a reference unmarshalled afterwards fails
    // validation and calculates the digest of "<a:data xmlns:a=\"urn:a\"
    // Id=\"d1\">changed</a:data>".
    data.setTextContent("changed");
    ReferenceImpl changed = new ReferenceImpl(validateContext(refElement), refElement);
    assertFalse(changed.validate(validateContext(refElement)));
    assertArrayEquals(sha256(CANONICAL_D1.replace("text", "changed")), changed.getCalculatedDigestValue());
  }

  @Test
  void cacheReferenceKeepsDigestInputAndDereferencedData() throws Exception {
    document();
    DOMSignContext signContext = signContext();
    signContext.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
    ReferenceImpl ref = exclusiveReference("#d1");
    ref.marshal(signContext, holder, null);
    ref.generateReference(signContext);

    // With caching on, the digest input holds exactly the canonical octets that were hashed.
    assertEquals(CANONICAL_D1, new String(readAll(ref.getDigestInputStream()), "UTF-8"));
    // The dereferenced data is the node-set of "#d1" before transforms, whose first node is the
    // data element.
    Iterator nodes = ((NodeSetData) ref.getDereferencedData()).iterator();
    assertEquals(data, nodes.next());

    // only a Boolean TRUE turns caching on
    document();
    signContext = signContext();
    signContext.setProperty("javax.xml.crypto.dsig.cacheReference", "true");
    ref = exclusiveReference("#d1");
    ref.marshal(signContext, holder, null);
    ref.generateReference(signContext);
    // Without caching enabled, both getters return null.
    assertNull(ref.getDigestInputStream());
    assertNull(ref.getDereferencedData());
  }

  @Test
  void fixSubTreeNodeSetTraversesFromTheSubTreeRoot() throws Exception {
    document();
    data.appendChild(doc.createElement("child"));
    DOMSignContext signContext = signContext();
    ReferenceImpl ref = exclusiveReference("#d1");
    ref.marshal(signContext, holder, null);
    // a String property names the node-set classes to traverse anew from the sub-tree's root
    signContext.setProperty("iaik.xml.crypto.fixSubTreeNodeSet",
      ref.dereferenceButDontTransform(signContext).getClass().getName());
    // With the property set, iterating the dereferenced set yields the sub-tree root, the data
    // element, first.
    assertEquals(data, ((NodeSetData) ref.dereferenceButDontTransform(signContext)).iterator().next());
  }

  @Test
  void signOverCalculatesAnExistingDigestValueAgain() throws Exception {
    document();
    // Thirty-two zero bytes, the size of a SHA-256 value, are passed as a precomputed digest
    // value.
    byte[] given = new byte[32];
    ReferenceImpl ref = new ReferenceImpl("#d1", new DigestMethodImpl(DigestMethod.SHA256, null), null, null, null, given);
    DOMSignContext signContext = signContext();
    Element refElement = (Element) ref.marshal(signContext, holder, null);
    ref.generateReference(signContext);
    // Without sign-over the supplied value is written as it is and not calculated.
    assertArrayEquals(given, digestValueText(refElement));

    signContext.setProperty("iaik.xml.crypto.dsig.sign-over", Boolean.TRUE);
    ref.generateReference(signContext);
    // no transforms: the node-set of "#d1" is canonicalized with inclusive Canonical XML 1.0
    byte[] expected = sha256("<a:data xmlns:a=\"urn:a\" xmlns:b=\"urn:b\" Id=\"d1\">text</a:data>");
    assertArrayEquals(expected, ref.getDigestValue());
    assertArrayEquals(expected, digestValueText(refElement));
  }

  @Test
  void suppliedResultIsDigestedWithoutDereferencing() throws Exception {
    document();
    // the applied transform is marshalled, but not applied again; the result transform is applied
    String octets = "<r  a=\"1\"/>";
    // "#missing" matches no Id, so this succeeds only because the supplied result is hashed
    // instead of the URI being dereferenced.
    ReferenceImpl ref = new ReferenceImpl("#missing", new DigestMethodImpl(DigestMethod.SHA256, null),
      Collections.singletonList(new TransformImpl(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
      new OctetStreamData(new ByteArrayInputStream(octets.getBytes("UTF-8"))), null, null, null);
    DOMSignContext signContext = signContext();
    Element refElement = (Element) ref.marshal(signContext, holder, null);
    ref.generateReference(signContext);
    // The digest equals SHA-256 of the octets unchanged, double space included, which shows the
    // exclusive transform was not run on them.
    assertArrayEquals(sha256(octets), digestValueText(refElement));
    // Only the applied transform appears as a Transform element.
    assertEquals(1, refElement.getElementsByTagNameNS(DSIG, "Transform").getLength());

    // Here the applied transform list is null, and the inclusive transform sits in the position of
    // transforms still to be applied to the result.
    ref = new ReferenceImpl("#missing", new DigestMethodImpl(DigestMethod.SHA256, null), null,
      new OctetStreamData(new ByteArrayInputStream(octets.getBytes("UTF-8"))),
      Collections.singletonList(new TransformImpl(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null)),
      null, null);
    ref.marshal(signContext, holder, null);
    ref.generateReference(signContext);
    // Inclusive canonicalization parses the octets and writes "<r a=\"1\"></r>": the attribute is
    // separated by a single space and the empty element gets an end tag.
    assertArrayEquals(sha256("<r a=\"1\"></r>"), ref.getDigestValue());
  }

  @Test
  void incompleteOrUnresolvableReferencesFail() throws Exception {
    document();
    DOMSignContext signContext = signContext();
    ReferenceImpl missing = exclusiveReference("#nowhere");
    missing.marshal(signContext, holder, null);
    // "#nowhere" matches no registered Id, so dereferencing fails during generation.
    assertThrows(XMLSignatureException.class, () -> missing.generateReference(signContext));

    Element refElement = (Element) exclusiveReference("#d1").marshal(signContext, holder, null);
    // Without DigestValue the Reference element is incomplete, and unmarshalling rejects it.
    refElement.removeChild(refElement.getElementsByTagNameNS(DSIG, "DigestValue").item(0));
    assertThrows(MarshalException.class, () -> new ReferenceImpl(validateContext(refElement), refElement));
  }
}

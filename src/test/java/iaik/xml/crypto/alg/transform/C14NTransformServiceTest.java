package iaik.xml.crypto.alg.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class C14NTransformServiceTest {

  private static final String C14N11 = "http://www.w3.org/2006/12/xml-c14n11";

  private static final String XML = "<?pi x?><!--c--><r:root xmlns:r=\"urn:r\" xmlns=\"urn:d\""
      + " xmlns:x=\"urn:x\" xmlns:u=\"urn:u\" xml:lang=\"en\" xml:id=\"r1\">\n"
      + "<a z=\"1\" u:b='\"x&#9;' Id=\"i1\">t&amp;&lt;&gt;&#13;<!--in--><r:b/></a></r:root><!--end-->";

  // the canonical forms, worked out by the W3C rules
  private static final String ATTRS = "Id=\"i1\" z=\"1\"", U_B = "u:b=\"&quot;x&#x9;\"",
      TEXT = "t&amp;&lt;&gt;&#xD;";

  private static final String ROOT = "<r:root xmlns=\"urn:d\" xmlns:r=\"urn:r\" xmlns:u=\"urn:u\""
      + " xmlns:x=\"urn:x\" xml:id=\"r1\" xml:lang=\"en\">\n<a " + ATTRS + " " + U_B + ">" + TEXT;

  private static final String EXC_ROOT = "<r:root xmlns:r=\"urn:r\" xml:id=\"r1\" xml:lang=\"en\">\n"
      + "<a xmlns=\"urn:d\" xmlns:u=\"urn:u\" " + ATTRS + " " + U_B + ">" + TEXT;

  private static final String END = "<r:b></r:b></a></r:root>";

  private final DOMValidateContext context;

  C14NTransformServiceTest() throws Exception {
    Document doc = DOMUtils.parse(new ByteArrayInputStream(XML.getBytes("UTF-8")), null, null, null);
    Element a = (Element) doc.getDocumentElement().getLastChild();
    context = new DOMValidateContext(new SecretKeySpec(new byte[8], "HMAC"), a);
    context.setIdAttributeNS(a, null, "Id");
  }

  private Data dereference(final String uri) throws Exception {
    return new XSecProvider().getURIDereferencer().dereference(new DOMURIReference() {
      public String getURI() { return uri; }
      public String getType() { return null; }
      public Node getHere() { return null; }
    }, context);
  }

  private String c14n(String algorithm, TransformParameterSpec spec, Data data) throws Exception {
    TransformService service = TransformService.getInstance(algorithm, "DOM", new XSecProvider());
    service.init(spec);
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    assertNull(service.transform(data, context, os));
    return os.toString("UTF-8");
  }

  private void check(String algorithm, String octets, String document, String subset) throws Exception {
    Data stream = new OctetStreamData(new ByteArrayInputStream(XML.getBytes("UTF-8")));
    assertEquals(octets, c14n(algorithm, null, stream), algorithm);
    assertEquals(document, c14n(algorithm, null, dereference("")), algorithm);
    assertEquals(subset, c14n(algorithm, null, dereference("#i1")), algorithm);
  }

  @Test
  void canonicalizesStreamsDocumentsAndSubsetsWithEachAlgorithm() throws Exception {
    // the same-document references drop the comments from the node-set
    String doc = "<?pi x?>\n" + ROOT + END, excDoc = "<?pi x?>\n" + EXC_ROOT + END;
    String comments = "<?pi x?>\n<!--c-->\n" + ROOT + "<!--in-->" + END + "\n<!--end-->";
    String excComments = "<?pi x?>\n<!--c-->\n" + EXC_ROOT + "<!--in-->" + END + "\n<!--end-->";
    // the subset inherits xml:* attributes (1.1: not xml:id) and all namespaces in scope
    String subset10 = "<a xmlns=\"urn:d\" xmlns:r=\"urn:r\" xmlns:u=\"urn:u\" xmlns:x=\"urn:x\" "
        + ATTRS + " xml:id=\"r1\" xml:lang=\"en\" " + U_B + ">" + TEXT + "<r:b></r:b></a>";
    String subset11 = subset10.replace(" xml:id=\"r1\"", "");
    String excSubset = "<a xmlns=\"urn:d\" xmlns:u=\"urn:u\" " + ATTRS + " " + U_B + ">" + TEXT
        + "<r:b xmlns:r=\"urn:r\"></r:b></a>";

    check(CanonicalizationMethod.INCLUSIVE, doc, doc, subset10);
    check(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, comments, doc, subset10);
    check(C14N11, doc, doc, subset11);
    check(C14N11 + "#WithComments", comments, doc, subset11);
    check(CanonicalizationMethod.EXCLUSIVE, excDoc, excDoc, excSubset);
    check(CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS, excComments, excDoc, excSubset);
  }

  @Test
  void exclusivePrefixListKeepsListedPrefixes() throws Exception {
    // r is listed and rendered on the apex though unused there, u is used, x neither: dropped
    ExcC14NParameterSpec spec = new ExcC14NParameterSpec(Arrays.asList("r"));
    assertEquals("<a xmlns=\"urn:d\" xmlns:r=\"urn:r\" xmlns:u=\"urn:u\" " + ATTRS + " " + U_B + ">"
        + TEXT + "<r:b></r:b></a>", c14n(CanonicalizationMethod.EXCLUSIVE, spec, dereference("#i1")));
  }
}

package iaik.xml.crypto.alg.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class TransformServicesTest {

  private static final String DS = "xmlns:ds=\"" + XMLSignature.XMLNS + "\"";

  private static final String XSL = "<xsl:stylesheet version=\"1.0\" "
      + "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"text\"/>"
      + "<xsl:template match=\"/\"><xsl:for-each select=\"//item\">[<xsl:value-of select=\"@n\"/>]"
      + "</xsl:for-each></xsl:template></xsl:stylesheet>";

  private static final String LIST = "<list><item n=\"1\"/><item n=\"2\"/></list>";

  private static Document parse(String xml) throws Exception {
    return DOMUtils.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), null, null, null);
  }

  private static DOMSignContext context(Document doc) {
    DOMSignContext context = new DOMSignContext(new SecretKeySpec(new byte[8], "HMAC"), doc.getDocumentElement());
    context.putNamespacePrefix(XMLSignature.XMLNS, "ds");
    return context;
  }

  private static TransformService service(String uri) throws Exception {
    return TransformService.getInstance(uri, "DOM", new XSecProvider());
  }

  private static Element element(Document doc, String localName) {
    return (Element) doc.getElementsByTagNameNS("*", localName).item(0);
  }

  /** the whole document without comments, as the URI "" dereferences it */
  private static Data nodes(final Document doc) throws Exception {
    return new XSecProvider().getURIDereferencer().dereference(new DOMURIReference() {
      public Node getHere() { return doc; }
      public String getURI() { return ""; }
      public String getType() { return null; }
    }, context(doc));
  }

  private static OctetStreamData octets(String text) throws Exception {
    return new OctetStreamData(new ByteArrayInputStream(text.getBytes("UTF-8")));
  }

  private static String text(Data data) throws Exception {
    InputStream in = ((OctetStreamData) data).getOctetStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int b; (b = in.read()) != -1; )
      out.write(b);
    return out.toString("UTF-8");
  }

  /** node names of a node-set, attributes with "@" */
  private static String names(Data data) {
    List names = new ArrayList();
    for (Iterator it = ((NodeSetData) data).iterator(); it.hasNext(); ) {
      Node n = (Node) it.next();
      names.add((n.getNodeType() == Node.ATTRIBUTE_NODE ? "@" : "") + n.getNodeName());
    }
    return names.toString();
  }

  @Test
  void xsltOfOctetsNodeSetAndUnmarshalledStylesheet() throws Exception {
    Document xsl = parse(XSL);
    TransformService xslt = service(Transform.XSLT);
    xslt.init(new XSLTTransformParameterSpec(new DOMStructure(xsl.getDocumentElement())));
    Document list = parse(LIST);
    assertEquals("[1][2]", text(xslt.transform(octets(LIST), context(list))));
    assertEquals("[1][2]", text(xslt.transform(nodes(list), context(list))));

    Document doc = parse("<ds:Transform " + DS + " Algorithm=\"" + Transform.XSLT + "\">" + XSL + "</ds:Transform>");
    TransformService unmarshalled = service(Transform.XSLT);
    unmarshalled.init(new DOMStructure(doc.getDocumentElement()), context(doc));
    assertEquals("[1][2]", text(unmarshalled.transform(octets(LIST), context(doc))));
  }

  @Test
  void xsltRefusesExtensionFunctions() throws Exception {
    Document xsl = parse(XSL.replace("xmlns:xsl", "xmlns:java=\"http://xml.apache.org/xalan/java\" xmlns:xsl")
        .replace("@n", "java:java.lang.System.getProperty('user.dir')"));
    TransformService xslt = service(Transform.XSLT);
    xslt.init(new XSLTTransformParameterSpec(new DOMStructure(xsl.getDocumentElement())));
    assertThrows(TransformException.class, () -> xslt.transform(octets(LIST), context(xsl)));
  }

  @Test
  void xsltOnTheJDKsProcessorRefusesExtensionFunctions() throws Exception {
    String[] keys = { "javax.xml.xpath.XPathFactory:http://java.sun.com/jaxp/xpath/dom",
        "javax.xml.parsers.SAXParserFactory", "javax.xml.parsers.DocumentBuilderFactory",
        "javax.xml.transform.TransformerFactory", "com.sun.org.apache.xml.internal.dtm.DTMManager",
        "org.w3c.dom.DOMImplementationSourceList" };
    String[] saved = new String[keys.length];
    for (int i = 0; i < keys.length; i++)
      saved[i] = System.getProperty(keys[i]);
    String version = System.getProperty("java.version");
    try {
      XSecProvider.setJDKsXercesXalan();
      xsltOfOctetsNodeSetAndUnmarshalledStylesheet();
      xsltRefusesExtensionFunctions();
      // the JDK's XSLTC before 1.5.0_12 is refused, by version number and not by text
      System.setProperty("java.version", "1.5.0_9");
      assertThrows(TransformException.class, this::xsltOfOctetsNodeSetAndUnmarshalledStylesheet);
    } finally {
      System.setProperty("java.version", version);
      for (int i = 0; i < keys.length; i++)
        XSecProvider.setSysProperty(keys[i], saved[i]);
    }
  }

  @Test
  void base64OfOctetsAndText() throws Exception {
    TransformService base64 = service(Transform.BASE64);
    base64.init(null);
    Document doc = parse("<e>SGVs\nbG8g<b>d29y</b>bGQ=</e>");
    assertEquals("Hello world", text(base64.transform(octets("SGVs\r\nbG8g d29ybGQ="), context(doc))));
    assertEquals("Hello world", text(base64.transform(nodes(doc), context(doc))));
    assertThrows(TransformException.class, () -> base64.transform(octets("SGVs*"), context(doc)));
    assertThrows(InvalidAlgorithmParameterException.class,
        () -> base64.init(new XPathFilterParameterSpec("1")));
  }

  @Test
  void envelopedSignatureIsDropped() throws Exception {
    Document doc = parse("<doc><a x=\"1\"/><ds:Signature " + DS + "><ds:SignedInfo><ds:Reference URI=\"\">"
        + "<ds:Transforms><ds:Transform Algorithm=\"" + Transform.ENVELOPED + "\"/></ds:Transforms>"
        + "</ds:Reference></ds:SignedInfo></ds:Signature><b/></doc>");
    TransformService enveloped = service(Transform.ENVELOPED);
    enveloped.init(new DOMStructure(element(doc, "Transform")), context(doc));
    assertEquals("[#document, doc, a, @x, b]", names(enveloped.transform(nodes(doc), context(doc))));

    TransformService outside = service(Transform.ENVELOPED);
    outside.init(null);
    assertThrows(TransformException.class, () -> outside.transform(nodes(doc), context(doc)));
  }

  @Test
  void xPathFilterWithPrefixesAndHere() throws Exception {
    // keeps the nodes outside the Signature that holds the expression and outside q:a
    String xPath = "count(ancestor-or-self::ds:Signature | here()/ancestor::ds:Signature[1]) > "
        + "count(ancestor-or-self::ds:Signature) and not(ancestor-or-self::q:a)";
    String xml = "<doc xmlns:p=\"urn:p\"><p:a x=\"1\"><b/></p:a><c y=\"2\">t</c><ds:Signature " + DS
        + "><ds:Transform Algorithm=\"" + Transform.XPATH + "\"/></ds:Signature></doc>";
    Document doc = parse(xml);
    TransformService spec = service(Transform.XPATH);
    Map namespaces = new HashMap();
    namespaces.put("ds", XMLSignature.XMLNS);
    namespaces.put("q", "urn:p");
    spec.init(new XPathFilterParameterSpec(xPath, namespaces));
    spec.marshalParams(new DOMStructure(element(doc, "Transform")), context(doc));
    String expected = "[#document, doc, @xmlns:p, c, @y, #text]";
    assertEquals(expected, names(spec.transform(nodes(doc), context(doc))));

    TransformService unmarshalled = service(Transform.XPATH);
    unmarshalled.init(new DOMStructure(element(doc, "Transform")), context(doc));
    XPathFilterParameterSpec params = (XPathFilterParameterSpec) unmarshalled.getParameterSpec();
    assertEquals(xPath, params.getXPath());
    assertEquals("urn:p", params.getNamespaceMap().get("q"));
    assertEquals(expected, names(unmarshalled.transform(nodes(doc), context(doc))));

    // a prefix that is not declared
    TransformService undeclared = service(Transform.XPATH);
    undeclared.init(new XPathFilterParameterSpec("ancestor-or-self::z:a"));
    assertThrows(TransformException.class, () -> undeclared.transform(nodes(doc), context(doc)));
    assertThrows(InvalidAlgorithmParameterException.class, () -> undeclared.init(null));
  }

  @Test
  void xPathFilter2IntersectSubtractUnion() throws Exception {
    String xml = "<r k=\"0\"><s><d/><n><u a=\"1\"><d/></u></n></s><s><n/></s><o/>"
        + "<ds:Transform " + DS + " Algorithm=\"" + Transform.XPATH2 + "\"/></r>";
    Document doc = parse(xml);
    TransformService spec = service(Transform.XPATH2);
    spec.init(new XPathFilter2ParameterSpec(Arrays.asList(
        new XPathType("//s", XPathType.Filter.INTERSECT),
        new XPathType("//n", XPathType.Filter.SUBTRACT),
        new XPathType("//u", XPathType.Filter.UNION))));
    // all nodes, intersected with the subtrees of s, without those of n, with that of u
    String expected = "[s, d, u, @a, d, s]";
    assertEquals(expected, names(spec.transform(nodes(doc), context(doc))));

    Element transform = element(doc, "Transform");
    spec.marshalParams(new DOMStructure(transform), context(doc));
    TransformService unmarshalled = service(Transform.XPATH2);
    unmarshalled.init(new DOMStructure(transform), context(doc));
    assertEquals(3, ((XPathFilter2ParameterSpec) unmarshalled.getParameterSpec()).getXPathList().size());
    assertEquals(expected, names(unmarshalled.transform(nodes(doc), context(doc))));

    ((Element) transform.getFirstChild()).setAttributeNS(null, "Filter", "exclude");
    assertThrows(InvalidAlgorithmParameterException.class,
        () -> service(Transform.XPATH2).init(new DOMStructure(transform), context(doc)));
  }
}

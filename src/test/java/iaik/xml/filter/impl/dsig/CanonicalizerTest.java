/*
 * Tests Canonicalizer output against fixed expected strings. It covers inclusive namespace
 * handling for whole documents, for node-set subsets and for trees built in code; escaping and
 * normalisation of attribute values; the ordering of namespaces and attributes; and exclusive
 * canonicalization with and without an inclusive prefix list. Each input is parsed with DOMUtils
 * or built from DOMUtils.newDocument, and its nodes are supplied either by a Traverser or as a
 * plain list iterator. c14n writes them out as UTF-8 bytes and compares the result as a string.
 */
package iaik.xml.filter.impl.dsig;

import static org.junit.jupiter.api.Assertions.assertEquals;

import iaik.xml.crypto.utils.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The canonicalization rules; expected forms from the examples of the W3C specifications. */
class CanonicalizerTest {

  private static Document parse(String xml) throws Exception {
    return DOMUtils.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), null, null, null);
  }

  /**
   * The second constructor argument is false in every call here. exclusive and xml11 select the
   * algorithm, and prefixes is the inclusive namespace list for exclusive mode, or null.
   */
  private static String c14n(Iterator nodes, boolean exclusive, boolean xml11, List prefixes)
      throws Exception {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    new Canonicalizer(nodes, false, exclusive, xml11, prefixes).canonicalize(os);
    return os.toString("UTF-8");
  }

  private static Element element(Document doc, String localName) {
    // The "*" namespace matches elements in any namespace, so the lookup also finds elements in a
    // default namespace.
    return (Element) doc.getElementsByTagNameNS("*", localName).item(0);
  }

  @Test
  void namespacesAndXmlAttributesOfDocumentsSubsetsAndBuiltTrees() throws Exception {
    // C14N 1.0, example 3.3 (namespace part): redundant declarations dropped, xmlns="" kept
    Document doc = parse("<doc><e6 xmlns=\"\" xmlns:a=\"http://www.w3.org\"><e7 xmlns=\"http://www.ietf.org\">"
        + "<e8 xmlns=\"\" xmlns:a=\"http://www.w3.org\"><e9 xmlns=\"\" xmlns:a=\"http://www.ietf.org\"/>"
        + "</e8></e7></e6></doc>");
    assertEquals("<doc><e6 xmlns:a=\"http://www.w3.org\"><e7 xmlns=\"http://www.ietf.org\"><e8 xmlns=\"\">"
        + "<e9 xmlns:a=\"http://www.ietf.org\"></e9></e8></e7></e6></doc>",
        c14n(new Traverser(doc, false, true), false, false, null));

    // example 3.7: e3 (its parent e2 omitted) gets xmlns="" and the xml:space of e2
    doc = parse("<!DOCTYPE doc [<!ATTLIST e2 xml:space (default|preserve) 'preserve'>]>"
        + "<doc xmlns=\"http://www.ietf.org\" xmlns:w3c=\"http://www.w3.org\">\n<e1>\n<e2 xmlns=\"\">\n"
        + "<e3 id=\"E3\"/>\n</e2>\n</e1>\n</doc>");
    Element e3 = element(doc, "e3");
    // The subset holds e1, e3 and e3's id attribute but neither e2 nor any text node, so the
    // output has no whitespace and no e2 tags.
    List subset = Arrays.asList(element(doc, "e1"), e3, e3.getAttributeNode("id"));
    assertEquals("<e1 xmlns=\"http://www.ietf.org\" xmlns:w3c=\"http://www.w3.org\"><e3 xmlns=\"\" id=\"E3\""
        + " xml:space=\"preserve\"></e3></e1>", c14n(subset.iterator(), false, false, null));
    // xml:* attributes of omitted ancestors: 1.0 takes the nearest, 1.1 joins xml:base, drops xml:id
    doc = parse("<doc xml:base=\"http://x/a/\" xml:id=\"d\"><e2 xml:base=\"b/\"><e3 xml:base=\"c\"/></e2></doc>");
    subset = Arrays.asList(element(doc, "e3"), element(doc, "e3").getAttributeNode("xml:base"));
    assertEquals("<e3 xml:base=\"c\" xml:id=\"d\"></e3>", c14n(subset.iterator(), false, false, null));
    assertEquals("<e3 xml:base=\"http://x/a/b/c\"></e3>", c14n(subset.iterator(), false, true, null));

    // a tree built without declarations: the prefixes in use are declared
    doc = DOMUtils.newDocument();
    // Elements built with createElementNS carry no xmlns attributes. The output still declares
    // urn:d, p and q where each is first used, and gives c xmlns="" because it has no namespace
    // while its parent chain has default urn:d.
    Element root = (Element) doc.appendChild(doc.createElementNS("urn:d", "r"));
    Element e = (Element) root.appendChild(doc.createElementNS("urn:p", "p:e"));
    e.setAttributeNS("urn:q", "q:a", "1");
    e.appendChild(doc.createElementNS(null, "c"));
    assertEquals("<r xmlns=\"urn:d\"><p:e xmlns:p=\"urn:p\" xmlns:q=\"urn:q\" q:a=\"1\"><c xmlns=\"\"></c></p:e></r>",
        c14n(new Traverser(doc, false, true), false, false, null));
  }

  @Test
  void escapingNormalizationAndAttributeOrder() throws Exception {
    // C14N 1.0, examples 3.4 and 3.3 (e5)
    Document doc = parse("<!DOCTYPE doc [<!ATTLIST normId id ID #IMPLIED>"
        + "<!ATTLIST normNames attr NMTOKENS #IMPLIED>]>\n<doc>"
        + "<text>First line&#x0d;&#10;Second line</text><value>&#x32;</value>"
        + "<compute><![CDATA[value>\"0\" && value<\"10\" ?\"valid\":\"error\"]]></compute>"
        + "<compute expr='value>\"0\" &amp;&amp; value&lt;\"10\" ?\"valid\":\"error\"'>valid</compute>"
        + "<norm attr=' &apos;   &#x20;&#13;&#xa;&#9;   &apos; '/>"
        + "<normNames attr='   A   &#x20;&#13;&#xa;&#9;   B   '/>"
        + "<normId id=' &apos;   &#x20;&#13;&#xa;&#9;   &apos; '/>"
        + "<e5 a:attr=\"out\" b:attr=\"sorted\" attr2=\"all\" attr=\"I'm\" xmlns:b=\"http://www.ietf.org\""
        + " xmlns:a=\"http://www.w3.org\" xmlns=\"http://example.org\"/></doc>");
    // The CR reference in text is written as &#xD;, and CDATA becomes escaped text. In attributes,
    // quotes become &quot; and > stays literal. CDATA-typed norm keeps its spaces, while the
    // NMTOKENS and ID values are trimmed and collapsed. On e5, xmlns sorts before xmlns:a and
    // xmlns:b, and unqualified attributes come before qualified ones, which are ordered by
    // namespace URI (ietf before w3).
    assertEquals("<doc><text>First line&#xD;\nSecond line</text><value>2</value>"
        + "<compute>value&gt;\"0\" &amp;&amp; value&lt;\"10\" ?\"valid\":\"error\"</compute>"
        + "<compute expr=\"value>&quot;0&quot; &amp;&amp; value&lt;&quot;10&quot; ?&quot;valid&quot;:&quot;error&quot;\">valid</compute>"
        + "<norm attr=\" '    &#xD;&#xA;&#x9;   ' \"></norm>"
        + "<normNames attr=\"A &#xD;&#xA;&#x9; B\"></normNames>"
        + "<normId id=\"' &#xD;&#xA;&#x9; '\"></normId>"
        + "<e5 xmlns=\"http://example.org\" xmlns:a=\"http://www.w3.org\" xmlns:b=\"http://www.ietf.org\""
        + " attr=\"I'm\" attr2=\"all\" b:attr=\"sorted\" a:attr=\"out\"></e5></doc>",
        c14n(new Traverser(doc, false, true), false, false, null));
  }

  @Test
  void exclusiveRendersVisiblyUtilizedAndListedNamespaces() throws Exception {
    Document doc = parse("<r xmlns=\"urn:d\" xmlns:p=\"urn:p\" xmlns:q=\"urn:q\"><p:e><f/><g xmlns=\"\"/>"
        + "</p:e></r>");
    Element e = element(doc, "e");
    // In exclusive mode p:e declares only p, which it uses. f declares urn:d, since that is where
    // the default namespace is first used, and g needs no xmlns="" because no default was rendered
    // above it. Listing "#default" renders urn:d on p:e, so g then needs xmlns="". q never appears
    // in the exclusive output.
    assertEquals("<p:e xmlns:p=\"urn:p\"><f xmlns=\"urn:d\"></f><g></g></p:e>",
        c14n(new Traverser(e, false, true), true, false, null));
    assertEquals("<p:e xmlns=\"urn:d\" xmlns:p=\"urn:p\"><f></f><g xmlns=\"\"></g></p:e>",
        c14n(new Traverser(e, false, true), true, false, Arrays.asList("#default")));
    // inclusive: every namespace in scope on the apex
    assertEquals("<p:e xmlns=\"urn:d\" xmlns:p=\"urn:p\" xmlns:q=\"urn:q\"><f></f><g xmlns=\"\"></g></p:e>",
        c14n(new Traverser(e, false, true), false, false, null));
  }
}

/*
 * Checks the URIDereferencer of XSecProvider against one small parsed document. It covers
 * same-document references through the empty URI, a bare fragment id and xpointer forms; files
 * through an absolute URI and a base-relative one; and failures for references that cannot be
 * resolved. Each test instance parses the document anew and creates a validate context rooted at
 * it, so an ID registered in one test does not carry into another. names() flattens a node-set
 * into a list of names for compact comparison, and read() drains an octet stream.
 */
package iaik.xml.crypto.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.xml.crypto.XSecProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class URIDereferencerImplTest {

  /**
   * One comment before the root and one inside a show which reference forms keep comments: "" and
   * "#i1" leave them out, while the xpointer forms keep them.
   */
  private static final String XML = "<!--top--><root xmlns=\"urn:r\">"
      + "<a Id=\"i1\">t<!--in--><b x=\"1\"/></a><c/></root>";

  private final URIDereferencer dereferencer = new XSecProvider().getURIDereferencer();

  private Document doc;

  private DOMValidateContext context;

  URIDereferencerImplTest() throws Exception {
    doc = DOMUtils.parse(new ByteArrayInputStream(XML.getBytes("UTF-8")), null, null, null);
    // The context's key is an arbitrary 8-byte HMAC key; only the context's ID registrations and
    // base URI take part in these tests.
    context = new DOMValidateContext(new SecretKeySpec(new byte[8], "HMAC"), doc.getDocumentElement());
  }

  /**
   * A reference that carries only its URI, with null type and null here node.
   */
  private static DOMURIReference ref(final String uri) {
    return new DOMURIReference() {
      public String getURI() { return uri; }
      public String getType() { return null; }
      public Node getHere() { return null; }
    };
  }

  /** node names of the node-set, e.g. "root", "@x", "#comment" */
  private List names(String uri) throws Exception {
    List names = new ArrayList();
    for (Iterator it = ((NodeSetData) dereferencer.dereference(ref(uri), context)).iterator(); it.hasNext(); ) {
      Node n = (Node) it.next();
      // Attribute names get an "@" prefix, so "@Id" or "@x" cannot be mistaken for an element
      // name.
      names.add((n.getNodeType() == Node.ATTRIBUTE_NODE ? "@" : "") + n.getNodeName());
    }
    return names;
  }

  @Test
  void sameDocumentReferences() throws Exception {
    assertEquals("[#document, root, @xmlns, a, @Id, #text, b, @x, c]", names("").toString());
    Element a = (Element) doc.getDocumentElement().getFirstChild();
    // Registers Id on the context for the "#i1" lookup, then also declares it as a DOM ID on the
    // element before the xpointer id() form is tried.
    context.setIdAttributeNS(a, null, "Id");
    assertEquals("[a, @Id, #text, b, @x]", names("#i1").toString());
    a.setIdAttributeNS(null, "Id", true);
    assertEquals("[a, @Id, #text, #comment, b, @x]", names("#xpointer(id('i1'))").toString());
    assertEquals("[#document, #comment, root, @xmlns, a, @Id, #text, #comment, b, @x, c]",
        names("#xpointer(/)").toString());
  }

  @Test
  void externalFileAbsoluteAndRelative(@TempDir File dir) throws Exception {
    File file = new File(dir, "data.bin");
    byte[] bytes = "octets\n".getBytes("UTF-8");
    Files.write(file.toPath(), bytes);
    assertArrayEquals(bytes, read(dereferencer.dereference(ref(file.toURI().toString()), context)));
    // With the temporary directory as base URI, the bare name "data.bin" resolves to the same
    // file.
    context.setBaseURI(dir.toURI().toString());
    assertArrayEquals(bytes, read(dereferencer.dereference(ref("data.bin"), context)));
  }

  @Test
  void unresolvableReferences() {
    assertThrows(URIReferenceException.class, () -> dereferencer.dereference(ref("#missing"), context));
    // The same relative name fails here, because this fresh context has no base URI.
    assertThrows(URIReferenceException.class, () -> dereferencer.dereference(ref("data.bin"), context));
    // The xpointer expression is missing its closing parenthesis.
    assertThrows(URIReferenceException.class,
        () -> dereferencer.dereference(ref("#xpointer(id('i1')"), context));
  }

  private static byte[] read(Data data) throws Exception {
    InputStream in = ((OctetStreamData) data).getOctetStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Copies one byte at a time until read returns -1 at the end of the stream.
    for (int b; (b = in.read()) != -1; ) {
      out.write(b);
    }
    return out.toByteArray();
  }
}

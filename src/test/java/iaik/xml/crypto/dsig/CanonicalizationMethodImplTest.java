/*
 * Checks that an exclusive canonicalization parameter spec survives a marshal and unmarshal round
 * trip, both as a CanonicalizationMethod element and as a Transform element. Each object is
 * marshalled under a shared root using the context's prefixes. Its InclusiveNamespaces child is
 * then inspected, and a new object is built from the produced element so that algorithm and prefix
 * list can be compared. An inclusive algorithm given the same spec must be refused when it is
 * constructed.
 */
package iaik.xml.crypto.dsig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.DOMUtils;

import java.security.InvalidAlgorithmParameterException;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class CanonicalizationMethodImplTest {

  private static final String EC = "http://www.w3.org/2001/10/xml-exc-c14n#";

  @Test
  void marshalsAndUnmarshalsWithPrefixList() throws Exception {
    XSecProvider.addAsProvider(false);
    Document doc = DOMUtils.newDocument();
    Element root = (Element) doc.appendChild(doc.createElementNS("urn:r", "root"));
    DOMCryptoContext context = new DOMSignContext(new SecretKeySpec(new byte[8], "HMAC"), root);
    // With a default prefix of "ds" the elements come out as ds:CanonicalizationMethod or
    // ds:Transform. The prefix mapped to the exclusive namespace gives the parameter element its
    // "ec" prefix, which the tag-name checks rely on.
    context.setDefaultNamespacePrefix("ds");
    context.putNamespacePrefix(EC, "ec");
    ExcC14NParameterSpec spec = new ExcC14NParameterSpec(Arrays.asList("r", "#default"));

    // Index 0 uses the canonicalization class and index 1 the plain transform class, so i chooses
    // both the expected tag name and the unmarshalling constructor.
    TransformImpl[] methods = { new CanonicalizationMethodImpl(CanonicalizationMethod.EXCLUSIVE, spec),
        new TransformImpl(CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS, spec) };
    for (int i = 0; i < methods.length; i++) {
      Element element = (Element) methods[i].marshal(context, root, null);
      Element param = (Element) element.getFirstChild();
      assertEquals(i == 0 ? "ds:CanonicalizationMethod" : "ds:Transform", element.getTagName());
      assertEquals(methods[i].getAlgorithm(), element.getAttributeNS(null, "Algorithm"));
      assertEquals("ec:InclusiveNamespaces", param.getTagName());
      assertEquals(EC, param.getNamespaceURI());
      // The two prefixes are written space-separated in list order, with "#default" kept as
      // written.
      assertEquals("r #default", param.getAttributeNS(null, "PrefixList"));

      TransformImpl back = i == 0 ? new CanonicalizationMethodImpl(context, element)
          : new TransformImpl(context, element);
      assertEquals(methods[i].getAlgorithm(), back.getAlgorithm());
      assertEquals(Arrays.asList("r", "#default"),
          ((ExcC14NParameterSpec) back.getParameterSpec()).getPrefixList());
    }
    // The exclusive parameter spec does not fit inclusive Canonical XML, so construction fails at
    // once.
    assertThrows(InvalidAlgorithmParameterException.class,
        () -> new CanonicalizationMethodImpl(CanonicalizationMethod.INCLUSIVE, spec));
  }
}

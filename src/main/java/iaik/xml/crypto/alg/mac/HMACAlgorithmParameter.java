/*
 * Holds the output length of an HMAC signature method for the JCA AlgorithmParameters engine,
 * taken either from an HMACParameterSpec or from parsed XML bytes, and writes it back as one
 * HMACOutputLength element in the XML Signature namespace. Both byte paths, reading and encoding,
 * pass the same format check first. The getters, the encoding and toString all read spec_, which
 * only a successful init sets, so an init has to come before them.
 */
package iaik.xml.crypto.alg.mac;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.filter.impl.enc.WrapInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.xml.crypto.dsig.spec.HMACParameterSpec;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The AlgorithmParameters of the HMAC signature methods: the output length that the
 * <code>ds:HMACOutputLength</code> element holds. Its one encoding, "XML", is that element.
 */
public class HMACAlgorithmParameter extends AlgorithmParametersSpi {

  /**
   * The parsed element must carry this namespace, and the encoding declares it under the ds
   * prefix.
   */
  private static final String XMLDSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

  private HMACParameterSpec spec_;

  protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    // instanceof is false for null, so a null spec is refused here as well.
    if (!(paramSpec instanceof HMACParameterSpec)) {
      throw new InvalidParameterSpecException("Expected an HMACParameterSpec, not " + paramSpec + ".");
    }
    spec_ = (HMACParameterSpec) paramSpec;
  }

  protected void engineInit(byte[] params) throws IOException {
    // Bytes without a named format are read as XML, the only encoding handled.
    engineInit(params, "XML");
  }

  /**
   * Reads the output length from the first <code>ds:HMACOutputLength</code> element of the XML
   * fragment given (other top-level nodes, such as whitespace, are skipped).
   */
  protected void engineInit(byte[] params, String format) throws IOException {
    // The format is checked first, so an unsupported name fails without any parsing.
    checkFormat(format);
    Element root;
    try {
      // Only the children of the parsed document element are searched below, not the document
      // element itself.
      root = DOMUtils.parse(new WrapInputStream(new ByteArrayInputStream(params), null), null, null, null)
          .getDocumentElement();
    } catch (ParserConfigurationException e) {
      // engineInit may throw only IOException, so parser errors are converted.
      throw new IOException(e.getMessage());
    } catch (SAXException e) {
      throw new IOException("Cannot parse HMACOutputLength: " + e.getMessage());
    }
    // The first matching child wins; any later HMACOutputLength elements are ignored.
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && "HMACOutputLength".equals(n.getLocalName())
          && XMLDSIG_NS.equals(n.getNamespaceURI())) {
        // Trimming lets whitespace around the number pass, e.g. " 160\n" parses as 160.
        String text = n.getTextContent().trim();
        try {
          spec_ = new HMACParameterSpec(Integer.parseInt(text));
        } catch (NumberFormatException e) {
          throw new IOException("HMACOutputLength '" + text + "' is not an integer.");
        }
        return;
      }
    }
    // Reached when no child matches, including a document element with no children.
    throw new IOException("No HMACOutputLength element.");
  }

  protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
      throws InvalidParameterSpecException {
    // Accepts HMACParameterSpec itself or any supertype, e.g. AlgorithmParameterSpec.class, since
    // the value is one of those.
    if (!paramSpec.isAssignableFrom(HMACParameterSpec.class)) {
      throw new InvalidParameterSpecException("HMACOutputLength gives no " + paramSpec.getName() + ".");
    }
    return paramSpec.cast(spec_);
  }

  protected byte[] engineGetEncoded() {
    // For an output length of 128 this gives the element with the ds namespace declaration and the
    // text 128, as UTF-8 bytes.
    return ("<ds:HMACOutputLength xmlns:ds=\"" + XMLDSIG_NS + "\">" + spec_.getOutputLength()
        + "</ds:HMACOutputLength>").getBytes(StandardCharsets.UTF_8);
  }

  protected byte[] engineGetEncoded(String format) throws IOException {
    checkFormat(format);
    return engineGetEncoded();
  }

  protected String engineToString() {
    return "HMACOutputLength: " + spec_.getOutputLength();
  }

  /** Accepts "XML" and null (the primary format), refuses others. */
  private static void checkFormat(String format) throws IOException {
    // The match ignores case, so "xml" is accepted; null is the JCA's way of asking for the
    // primary format.
    if (format != null && !"XML".equalsIgnoreCase(format)) {
      throw new IOException("Unsupported HMACOutputLength encoding '" + format + "'; only XML.");
    }
  }
}

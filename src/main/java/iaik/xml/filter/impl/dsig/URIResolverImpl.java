package iaik.xml.filter.impl.dsig;

import java.util.Iterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Resolves the references of a stylesheet (<code>document()</code>,
 * <code>xsl:include</code>, <code>xsl:import</code>) through a URI dereferencer;
 * same-document references point into the stylesheet's document.
 */
public class URIResolverImpl implements URIResolver {

  private final URIDereferencer dereferencer_;

  private final XMLCryptoContext context_;

  private final Document document_;

  /**
   * @param dereferencer the dereferencer
   * @param context the context giving the base URI
   * @param document the stylesheet's document
   */
  public URIResolverImpl(URIDereferencer dereferencer, XMLCryptoContext context, Document document) {
    dereferencer_ = dereferencer;
    context_ = context;
    document_ = document;
  }

  public Source resolve(final String href, String base) throws TransformerException {
    Data data;
    try {
      data = dereferencer_.dereference(new DOMURIReference() {
        public Node getHere() {
          return document_;
        }
        public String getURI() {
          return href;
        }
        public String getType() {
          return null;
        }
      }, context_);
    } catch (URIReferenceException e) {
      throw new TransformerException("Cannot resolve '" + href + "': " + e.getMessage(), e);
    }
    if (data instanceof OctetStreamData) {
      OctetStreamData octets = (OctetStreamData) data;
      return new StreamSource(octets.getOctetStream(), octets.getURI());
    }
    Iterator nodes = ((NodeSetData) data).iterator();
    return new DOMSource(nodes.hasNext() ? (Node) nodes.next() : document_);
  }
}

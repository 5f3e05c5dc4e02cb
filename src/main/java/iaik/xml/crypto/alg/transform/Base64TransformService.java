/*
 * Decodes base64 text into octets: the text comes either from the whole input octet stream or from
 * the text and CDATA nodes of an input node-set, in the set's order. Read errors and text the
 * decoder refuses both surface as TransformException.
 */
package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.utils.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.TransformException;

import org.w3c.dom.Node;

/**
 * The Base64 transform: decodes base64 text. A node-set gives the text of its
 * text nodes.
 */
public class Base64TransformService extends ParameterlessTransformService {

  public Data transform(Data data, XMLCryptoContext context) throws TransformException {
    StringBuffer text = new StringBuffer();
    try {
      if (data instanceof OctetStreamData) {
        InputStream in = ((OctetStreamData) data).getOctetStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole stream is read into memory before any decoding.
        byte[] buffer = new byte[1024];
        for (int read; (read = in.read(buffer)) != -1; )
          out.write(buffer, 0, read);
        // ISO-8859-1 maps each byte to exactly one char, so base64's ASCII characters come through
        // unchanged.
        text.append(out.toString("ISO-8859-1"));
      } else {
        for (Iterator it = ((NodeSetData) data).iterator(); it.hasNext(); ) {
          Node node = (Node) it.next();
          // Only text and CDATA nodes add text; elements, attributes and comments add none.
          if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
            text.append(node.getNodeValue());
        }
      }
      return new OctetStreamData(new ByteArrayInputStream(DOMUtils.base64StringToBytes(text.toString())));
    } catch (IOException e) {
      throw new TransformException(e);
    } catch (IllegalArgumentException e) {
      // IllegalArgumentException from the decoder is reported as input that is not base64.
      throw new TransformException("Input of transform " + getAlgorithm() + " is not base64.", e);
    }
  }
}

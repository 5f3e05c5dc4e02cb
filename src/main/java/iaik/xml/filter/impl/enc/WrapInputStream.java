package iaik.xml.filter.impl.enc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Reads an XML fragment (UTF-8, no XML declaration) wrapped in one root element, so that
 * several top-level elements, or text, parse as one document. The root's children are the
 * fragment's nodes.
 */
public class WrapInputStream extends SequenceInputStream {

  /**
   * The local name of the wrapping root element.
   */
  public static final String ROOT = "WrapInputStreamRoot";

  /**
   * Creates a stream that reads a start tag of the root, the fragment, and the end tag.
   *
   * @param in         the fragment
   * @param namespaces namespace declarations put on the root, for the fragment's unbound
   *                   prefixes: a Map from prefix ("" for the default namespace) to namespace
   *                   URI; <code>null</code> for none
   */
  public WrapInputStream(InputStream in, Map namespaces) {
    super(streams(in, namespaces));
  }

  private static Enumeration streams(InputStream in, Map namespaces) {
    StringBuffer start = new StringBuffer("<").append(ROOT);
    if (namespaces != null) {
      for (Iterator i = namespaces.entrySet().iterator(); i.hasNext();) {
        Map.Entry entry = (Map.Entry) i.next();
        String prefix = (String) entry.getKey();
        String uri = (String) entry.getValue();
        start.append(prefix.length() == 0 ? " xmlns" : " xmlns:" + prefix).append("=\"")
            .append(uri.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"))
            .append('"');
      }
    }
    Vector streams = new Vector(3);
    streams.add(new ByteArrayInputStream(start.append('>').toString().getBytes(StandardCharsets.UTF_8)));
    streams.add(in);
    streams.add(new ByteArrayInputStream(("</" + ROOT + ">").getBytes(StandardCharsets.UTF_8)));
    return streams.elements();
  }
}

package iaik.xml.crypto.utils;

import iaik.xml.crypto.dom.DOMNodeSetData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;

import org.w3c.dom.Node;

/**
 * Debug output to the <code>OutputStream</code> that the context property
 * <code>iaik.xml.crypto.debug.OutputStream</code> names.
 */
public abstract class Debug {

  /**
   * The context property holding the debug <code>OutputStream</code>.
   */
  public static final String OUTPUT_STREAM = "iaik.xml.crypto.debug.OutputStream";

  /**
   * Returns the debug stream of the context.
   *
   * @param context the context, may be <code>null</code>
   * @return the stream, or <code>null</code> if none is set
   */
  public static OutputStream getOutputStreamFrom(XMLCryptoContext context) {
    // A property value that is not an OutputStream is treated like no property, not as an error.
    Object out = (context == null) ? null : context.getProperty(OUTPUT_STREAM);
    return (out instanceof OutputStream) ? (OutputStream) out : null;
  }

  /**
   * Returns a writer on the debug stream of the context.
   *
   * @param context the context, may be <code>null</code>
   * @return the writer, or <code>null</code> if no stream is set
   */
  public static OutputStreamWriter getOutputStreamWriterFrom(XMLCryptoContext context) {
    OutputStream out = getOutputStreamFrom(context);
    // Without a charset argument the writer encodes with the platform default charset.
    return (out == null) ? null : new OutputStreamWriter(out);
  }

  /**
   * Writes the data to the stream: the octets of an octet stream, or one line for each node of
   * a node-set.
   *
   * @param data the data
   * @param out the stream
   * @return data that still reads the same as the given data
   * @throws IOException if writing fails
   */
  public static Data data(Data data, OutputStream out) throws IOException {
    if (data instanceof OctetStreamData) {
      OctetStreamData octets = (OctetStreamData) data;
      // The octet stream can be read only once, so it is buffered here and a fresh copy is
      // returned; callers must continue with the returned Data.
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      InputStream in = octets.getOctetStream();
      byte[] buf = new byte[1024];
      for (int read; (read = in.read(buf)) != -1; ) {
        buffer.write(buf, 0, read);
      }
      // The whole stream is held in memory before any byte reaches the debug stream.
      buffer.writeTo(out);
      out.flush();
      return new OctetStreamData(new ByteArrayInputStream(buffer.toByteArray()),
          octets.getURI(), octets.getMimeType());
    } else if (data instanceof NodeSetData) {
      List nodes = new ArrayList();
      // The writer is only flushed, never closed, so the debug stream stays open for later output.
      OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
      for (Iterator it = ((NodeSetData) data).iterator(); it.hasNext(); ) {
        Node node = (Node) it.next();
        nodes.add(node);
        // Element nodes have a null value and print as their name alone, e.g. "ds:Reference";
        // attributes print as "Id abc".
        writer.write(node.getNodeName() + (node.getNodeValue() != null ? " " + node.getNodeValue() : "") + "\n");
      }
      writer.flush();
      // Listing consumes the node-set iterator, so the collected nodes are returned as a new
      // node-set in the same order.
      return new DOMNodeSetData(nodes.iterator());
    }
    // Other Data types pass through unchanged and nothing is written.
    return data;
  }

  /**
   * Logs a message that cannot go to a context's debug stream.
   *
   * @param message the message
   */
  public static void topLevelLog(String message) {
    System.err.println(message);
  }
}

package iaik.xml.crypto.utils;

import iaik.xml.crypto.dom.DOMNodeSetData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;

/**
 * Keeps dereferenced data so that it can be read again: the octets of an
 * <code>OctetStreamData</code> or the nodes of a <code>NodeSetData</code>. Other data is kept as
 * it is.
 */
public class CachedData {

  /**
   * The data given, if neither octets nor nodes.
   */
  protected Data data_;

  /**
   * The octets of an octet stream.
   */
  protected byte[] octets_;

  /**
   * The URI and MIME type of an octet stream.
   */
  protected String uri_, mimeType_;

  /**
   * The nodes of a node-set.
   */
  protected List nodes_;

  /**
   * Reads the given data into the cache.
   *
   * @param data the data
   * @throws WrappedRuntimeException if the octets cannot be read
   */
  public CachedData(Data data) {
    if (data instanceof OctetStreamData) {
      OctetStreamData octetData = (OctetStreamData) data;
      uri_ = octetData.getURI();
      mimeType_ = octetData.getMimeType();
      try {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = octetData.getOctetStream();
        // The source stream can be read only once, so it is read to the end here and kept; every
        // later read comes from the copy.
        byte[] buf = new byte[1024];
        int read;
        while ((read = in.read(buf)) != -1) {
          out.write(buf, 0, read);
        }
        // The whole stream is held in memory. An empty stream gives an empty array, which is still
        // returned as octet data.
        octets_ = out.toByteArray();
      } catch (IOException ex) {
        // Wrapped in an unchecked exception because the constructor declares no checked ones.
        throw new WrappedRuntimeException(ex);
      }
    } else if (data instanceof NodeSetData) {
      nodes_ = new ArrayList();
      // The iterator is copied into a list so that the nodes can be iterated again.
      for (Iterator it = ((NodeSetData) data).iterator(); it.hasNext(); ) {
        nodes_.add(it.next());
      }
    } else {
      // Other data, and null, are kept and returned as given, so they may not be readable twice.
      data_ = data;
    }
  }

  /**
   * Returns the data to process further in place of the data given.
   *
   * @return data that reads the same as the data given
   */
  public Data getOutput() {
    return getCachedData();
  }

  /**
   * Returns the cached data; each call gives data that can be read from the start.
   *
   * @return the cached data
   */
  public Data getCachedData() {
    if (octets_ != null) {
      // Each call makes a new stream over the same array, so every reader starts at the first
      // octet.
      return new OctetStreamData(new ByteArrayInputStream(octets_), uri_, mimeType_);
    }
    if (nodes_ != null) {
      return new DOMNodeSetData(nodes_.iterator());
    }
    return data_;
  }
}

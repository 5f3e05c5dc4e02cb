package iaik.xml.crypto.dsig;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;

/**
 * A node-set that can turn itself into an octet stream.
 */
public interface NodeSetData2OctetStreamDataExpatiator {

  /**
   * Converts this node-set into an octet stream by canonicalizing it
   * (Canonical XML 1.0).
   *
   * @param context the context
   * @param withComments whether comments are kept
   * @return the octets of the node-set
   */
  OctetStreamData expatiateNodeSetData2OctetstreamData(XMLCryptoContext context, boolean withComments);
}

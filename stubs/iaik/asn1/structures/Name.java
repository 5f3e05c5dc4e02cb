// Stand-in for the distinguished name class of the ASN.1 library; holds an X500Principal.
package iaik.asn1.structures;

import iaik.utils.RFC2253NameParserException;

import javax.security.auth.x500.X500Principal;

/**
 * A distinguished name, as {@link iaik.utils.RFC2253NameParser#parse()} gives it.
 */
public class Name {

  private final X500Principal principal_;

  /**
   * Creates a name of the given principal.
   *
   * @param principal the principal
   */
  public Name(X500Principal principal) {
    principal_ = principal;
  }

  /**
   * Returns the name in the form of RFC 2253.
   *
   * @return the RFC 2253 string
   * @throws RFC2253NameParserException if the name cannot be written so (declared as the
   *         library declares it)
   */
  public String getRFC2253String() throws RFC2253NameParserException {
    return principal_.getName(X500Principal.RFC2253);
  }
}

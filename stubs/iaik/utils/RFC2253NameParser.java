// Stand-in for the RFC 2253 name parser of the utility library; hands on to X500Principal.
package iaik.utils;

import iaik.asn1.structures.Name;

import javax.security.auth.x500.X500Principal;

/**
 * Parses a distinguished name given as RFC 2253 string.
 */
public class RFC2253NameParser {

  private final String name_;

  /**
   * Creates a parser for the given string.
   *
   * @param name the RFC 2253 string
   */
  public RFC2253NameParser(String name) {
    name_ = name;
  }

  /**
   * Parses the string.
   *
   * @return the name
   * @throws RFC2253NameParserException if the string is not a distinguished name
   */
  public Name parse() throws RFC2253NameParserException {
    try {
      return new Name(new X500Principal(name_));
    } catch (IllegalArgumentException ex) {
      throw new RFC2253NameParserException(ex.getMessage());
    }
  }
}

package iaik.xml.crypto.utils;

import java.net.URISyntaxException;

/**
 * A URI reference according to RFC 2396.
 */
public class URI {

  /**
   * The URI reference as given.
   */
  private final String uri_;

  /**
   * The parsed URI reference.
   */
  private final java.net.URI parsed_;

  /**
   * Parses a URI reference.
   *
   * @param uri the URI reference
   * @throws URIException if the reference is not RFC 2396 compliant
   */
  public URI(String uri) throws URIException {
    try {
      // A null reference throws NullPointerException from java.net.URI rather than URIException.
      parsed_ = new java.net.URI(uri);
    } catch (URISyntaxException ex) {
      throw new URIException("URI '" + uri + "' is not RFC 2396 compliant. " + ex.getMessage(), ex);
    }
    // The text is kept as given because java.net.URI may render it differently; isEmpty,
    // isReference and toString use this text.
    uri_ = uri;
  }

  /**
   * Tells whether this is the empty URI reference "".
   *
   * @return <code>true</code> if empty
   */
  public boolean isEmpty() {
    return uri_.length() == 0;
  }

  /**
   * Tells whether this is a fragment only ("#...").
   *
   * @return <code>true</code> if a same-document reference with fragment
   */
  public boolean isReference() {
    // A bare "#" also counts, with an empty fragment.
    return uri_.startsWith("#");
  }

  /**
   * Tells whether this URI has a scheme.
   *
   * @return <code>true</code> if absolute
   */
  public boolean isAbsolute() {
    return parsed_.isAbsolute();
  }

  /**
   * Resolves a relative URI reference against an absolute base URI.
   *
   * @param base the base URI
   * @param relative the relative reference
   * @return the absolute URI
   * @throws URIException if the result is not an absolute URI
   */
  public static URI absolutizeURI(URI base, URI relative) throws URIException {
    // java.net.URI returns the reference unchanged when the base is opaque, so the result can
    // still be relative; the check below turns that into a URIException.
    java.net.URI resolved = base.parsed_.resolve(relative.parsed_);
    if (!resolved.isAbsolute()) {
      throw new URIException("Cannot absolutize '" + relative + "' with base '" + base + "'.", null);
    }
    return new URI(resolved.toString());
  }

  /**
   * Returns the URI reference with its %-escapes decoded.
   *
   * @return the unescaped URI reference
   */
  public String toUnescapedString() {
    // The scheme-specific part and fragment come back decoded, so "a%20b#x%23" gives "a b#x#",
    // which may not parse as a URI again.
    StringBuffer sb = new StringBuffer();
    if (parsed_.getScheme() != null) {
      sb.append(parsed_.getScheme()).append(':');
    }
    if (parsed_.getSchemeSpecificPart() != null) {
      sb.append(parsed_.getSchemeSpecificPart());
    }
    if (parsed_.getFragment() != null) {
      sb.append('#').append(parsed_.getFragment());
    }
    return sb.toString();
  }

  /**
   * Returns the fragment with its %-escapes decoded.
   *
   * @return the fragment, or <code>null</code> if there is none
   */
  public String getReferenceUnescaped() {
    return parsed_.getFragment();
  }

  /**
   * Returns the path; for an opaque URI such as <code>urn:oid:1.2</code> the scheme-specific part
   * (<code>oid:1.2</code>).
   *
   * @return the path
   */
  public String getPath() {
    // Both branches return decoded text; a hierarchical reference such as "#id" has an empty path.
    return parsed_.isOpaque() ? parsed_.getSchemeSpecificPart() : parsed_.getPath();
  }

  /**
   * Returns the URI reference as given.
   *
   * @return the URI reference
   */
  public String toString() {
    return uri_;
  }
}

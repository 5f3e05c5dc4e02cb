package iaik.xml.crypto;

/**
 * URI constants for the additional XML signature and encryption algorithms
 * of the xmldsig-more namespaces.
 */
public final class XmldsigMore {

  /** Namespace for algorithms defined in this standard */
  public static final String XMLDSIG_MORE_NS_2001="http://www.w3.org/2001/04/xmldsig-more#";
  
  /** Namespace of 2007 for further algorithms */
  public static final String XMLDSIG_MORE_NS_2007="http://www.w3.org/2007/05/xmldsig-more#";
  
  /** URI identifying algorithm - MD5 */
  public static final String DIGEST_MD5 = XMLDSIG_MORE_NS_2001 + "md5";

  /** URI identifying algorithm - SHA-224 */
  public static final String DIGEST_SHA224 = XMLDSIG_MORE_NS_2001 + "sha224";

  /** URI identifying algorithm - SHA-384 */
  public static final String DIGEST_SHA384 = XMLDSIG_MORE_NS_2001 + "sha384";
   
  /** URI identifying algorithm - SHA-256 with RSA */
  public static final String SIGNATURE_RSA_SHA256 = XMLDSIG_MORE_NS_2001 + "rsa-sha256";

  /** URI identifying algorithm - SHA-384 with RSA */
  public static final String SIGNATURE_RSA_SHA384 = XMLDSIG_MORE_NS_2001 + "rsa-sha384";

  /** URI identifying algorithm - SHA-512 with RSA */
  public static final String SIGNATURE_RSA_SHA512 = XMLDSIG_MORE_NS_2001 + "rsa-sha512";

  /** URI identifying algorithm - MD5 with RSA */
  public static final String SIGNATURE_RSA_MD5 = XMLDSIG_MORE_NS_2001 + "rsa-md5";

  /** URI identifying algorithm - RIPEMD-160 with RSA (namespace without the trailing '#') */
  public static final String SIGNATURE_RSA_RIPEMD160 = XMLDSIG_MORE_NS_2001.substring(0, XMLDSIG_MORE_NS_2001.length() - 1) + "/rsa-ripemd160";

  /** URI identifying algorithm - RIPEMD-160 with RSA, errata form */
  public static final String SIGNATURE_RSA_RIPEMD160_ERRATA = XMLDSIG_MORE_NS_2001 + "rsa-ripemd160";

  /** URI identifying HMAC-SHA-224 algorithm */
  public static final String SIGNATURE_HMAC_SHA224 = XMLDSIG_MORE_NS_2001 + "hmac-sha224";

  /** URI identifying HMAC-SHA-256 algorithm */
  public static final String SIGNATURE_HMAC_SHA256 = XMLDSIG_MORE_NS_2001 + "hmac-sha256";

  /** URI identifying HMAC-SHA-384 algorithm */
  public static final String SIGNATURE_HMAC_SHA384 = XMLDSIG_MORE_NS_2001 + "hmac-sha384";

  /** URI identifying HMAC-SHA-512 algorithm */
  public static final String SIGNATURE_HMAC_SHA512 = XMLDSIG_MORE_NS_2001 + "hmac-sha512";

  /** URI identifying HMAC-RIPEMD160 algorithm */
  public static final String SIGNATURE_HMAC_RIPEMD160 = XMLDSIG_MORE_NS_2001 + "hmac-ripemd160";

  /** URI identifying HMAC-MD5 algorithm */
  public static final String SIGNATURE_HMAC_MD5 = XMLDSIG_MORE_NS_2001 + "hmac-md5";

  /** URI identifying ECDSA with SHA-1 algorithm */
  public static final String SIGNATURE_ECDSA_SHA1 = XMLDSIG_MORE_NS_2001 + "ecdsa-sha1";
   
  /** URI identifying ECDSA with SHA-224 algorithm */
  public static final String SIGNATURE_ECDSA_SHA224 = XMLDSIG_MORE_NS_2001 + "ecdsa-sha224";
  
  /** URI identifying ECDSA with SHA-256 algorithm */
  public static final String SIGNATURE_ECDSA_SHA256 = XMLDSIG_MORE_NS_2001 + "ecdsa-sha256";
  
  /** URI identifying ECDSA with SHA-384 algorithm */
  public static final String SIGNATURE_ECDSA_SHA384 = XMLDSIG_MORE_NS_2001 + "ecdsa-sha384";
  
  /** URI identifying ECDSA with SHA-512 algorithm */
  public static final String SIGNATURE_ECDSA_SHA512 = XMLDSIG_MORE_NS_2001 + "ecdsa-sha512";

  /** URI identifying ECDSA with RIPEMD-160 algorithm */
  public static final String SIGNATURE_ECDSA_RIPEMD160 = XMLDSIG_MORE_NS_2007 + "ecdsa-ripemd160";

  
//-----------------------------------------
  
  /** URI identifying Arcfour algorithm */
  public static final String ENCRYPTION_ARCFOUR = XMLDSIG_MORE_NS_2001 + "arcfour";
  
  /** URI identifying Camellia algorithm with 128-bit key in CBC mode */
  public static final String ENCRYPTION_CAMELLIA128_CBC = XMLDSIG_MORE_NS_2001 + "camellia128-cbc";
  
  /** URI identifying Camellia algorithm with 192-bit key in CBC mode */
  public static final String ENCRYPTION_CAMELLIA192_CBC = XMLDSIG_MORE_NS_2001 + "camellia192-cbc";
  
  /** URI identifying Camellia algorithm with 256-bit key in CBC mode */
  public static final String ENCRYPTION_CAMELLIA256_CBC = XMLDSIG_MORE_NS_2001 + "camellia256-cbc";
  
  /** URI identifying Camellia key wrap algorithm with 128-bit key */
  public static final String ENCRYPTION_KW_CAMELLIA128 = XMLDSIG_MORE_NS_2001 + "kw-camellia128";
  
  /** URI identifying Camellia key wrap algorithm with 192-bit key */
  public static final String ENCRYPTION_KW_CAMELLIA192 = XMLDSIG_MORE_NS_2001 + "kw-camellia192";
  
  /** URI identifying Camellia key wrap algorithm with 256-bit key */
  public static final String ENCRYPTION_KW_CAMELLIA256 = XMLDSIG_MORE_NS_2001 + "kw-camellia256";
  
  
  /** 
   * Private constructor
   */
  private XmldsigMore() {
  }


}

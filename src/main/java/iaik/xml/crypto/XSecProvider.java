package iaik.xml.crypto;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.alg.NoSuchAlgorithmWithCauseException;
import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.URIDereferencerImpl;

import java.net.URLEncoder;
import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.crypto.URIDereferencer;

/**
 * This class represents the XML security toolkit provider. It registers the
 * toolkit's factories and algorithm implementations with the Java Security API.
 * To register it, use the following line of code:
 * <pre>
 *   XSecProvider.addAsProvider(true); <br/>
 * </pre>
 * See Provider, Security and their docs for details.
 *
 * @see java.security.Provider
 * @see java.security.Security Security
 */
public class XSecProvider extends Provider
{

  /**
   * Values are a Provider, a provider name resolved at lookup time, a Map from Purpose to
   * Provider, or null for runtime selection. The map is static and shared by all callers.
   */
  private static final Map delegationProviders = new HashMap();
  /**
   * Name
   */
  public final static String NAME = "XSECT";
  /**
   * DOM
   */
  public final static String DOM = "DOM";

  /**
   * Each provider instance has its own dereferencer, created when the instance is built.
   */
  private URIDereferencer uriDereferencer = new URIDereferencerImpl();

  private static final long serialVersionUID = 792297497718779359L;

  /**
   * Purpose instances are compared by identity and used as map keys. The private subclasses make
   * SIGN, VERIFY, ENCRYPT, DECRYPT, PUBLIC and PRIVATE the only instances of their types.
   */
  public static abstract class Purpose {
    abstract public static class SignaturePurpose  extends Purpose {
      public static final SignPurpose SIGN = new SignPurpose();
      public static final VerifyPurpose VERIFY = new VerifyPurpose();

      private static final Purpose[] purposes = {
          null,
          SIGN,
          VERIFY
      };

      private static class SignPurpose extends SignaturePurpose {}
      private static class VerifyPurpose extends SignaturePurpose {}
    }

    /**
     * Returns the purposes for the type of the given algorithm: sign and verify for
     * "Signature." and "Mac.", encrypt and decrypt for "Cipher.", public and private for
     * "KeyFactory."; the first entry is the null purpose.
     */
    public static Purpose[] getPurposes(String algorithm) {
      if (algorithm.startsWith("Signature.") || algorithm.startsWith("Mac.")) {
        return SignaturePurpose.purposes;
      } else if (algorithm.startsWith("Cipher.")) {
        return CipherPurpose.purposes;
      } else if (algorithm.startsWith("KeyFactory.")) {
        return KeyFactoryPurpose.purposes;
      }
      return new Purpose[] { null };
    }

    abstract public static class CipherPurpose  extends Purpose {
      public static final EncryptPurpose ENCRYPT = new EncryptPurpose();
      public static final DecryptPurpose DECRYPT = new DecryptPurpose();
      private static final Purpose[] purposes = {
          null,
          ENCRYPT,
          DECRYPT
      };

      private static class EncryptPurpose extends CipherPurpose {}
      private static class DecryptPurpose extends CipherPurpose {}
    }

    abstract public static class KeyFactoryPurpose  extends Purpose {
      public static final PublicKeyPurpose PUBLIC = new PublicKeyPurpose();
      public static final PrivateKeyPurpose PRIVATE = new PrivateKeyPurpose();

      private static final Purpose[] purposes = {
          null,
          PUBLIC,
          PRIVATE
      };

      private static class PublicKeyPurpose extends KeyFactoryPurpose {}
      private static class PrivateKeyPurpose extends KeyFactoryPurpose {}
    }

  }

  /**
   * Empty string. Passed as provider name to
   * {@link #setDelegationProvider(String, String)} it maps the algorithm to
   * <code>null</code>, so the provider is determined at runtime.
   */
  public final static String FirstProviderFound = "";

  /**
   * Placeholder provider. Passed to
   * {@link #setDelegationProvider(String, Provider, Purpose)} it is stored as
   * <code>null</code>, so the provider is determined at runtime.
   *
   * @see #setDelegationProvider(String, Provider, Purpose)
   */
  public final static Provider PFirstProviderFound = new Provider(FirstProviderFound, 0d, null) {};

  

  private static boolean optionalClassLoadingEnabled = true;

  /**
   * Keys follow the Provider property format. "Type.algorithm" names an implementation class, and
   * "Alg.Alias.Type.alias" names the algorithm the alias resolves to. Each new XSecProvider copies
   * this map in its constructor, so a later change here reaches only providers constructed
   * afterwards.
   */
  private static final Map defaultMappings = new HashMap();
  static {
    defaultMappings.put("TransformService.http://www.w3.org/2000/09/xmldsig#base64",                     "iaik.xml.crypto.alg.transform.Base64TransformService");
    defaultMappings.put("TransformService.http://www.w3.org/2000/09/xmldsig#enveloped-signature",       "iaik.xml.crypto.alg.transform.EnvelopedSignatureTransformService");
    defaultMappings.put("TransformService.http://www.w3.org/TR/1999/REC-xpath-19991116",                "iaik.xml.crypto.alg.transform.XPathTransformService");
    defaultMappings.put("TransformService.http://www.w3.org/2002/06/xmldsig-filter2",                   "iaik.xml.crypto.alg.transform.XPath2FilterTransformService");
    defaultMappings.put("TransformService.http://www.w3.org/TR/1999/REC-xslt-19991116",                 "iaik.xml.crypto.alg.transform.XSLTTransformService");
    defaultMappings.put("TransformService.http://www.w3.org/TR/2001/REC-xml-c14n-20010315",             "iaik.xml.crypto.alg.transform.C14NTransformService");
    defaultMappings.put("TransformService.http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments",        "iaik.xml.crypto.alg.transform.C14NTransformService");
    defaultMappings.put("TransformService.http://www.w3.org/2001/10/xml-exc-c14n#",                     "iaik.xml.crypto.alg.transform.C14NTransformService");
    defaultMappings.put("TransformService.http://www.w3.org/2001/10/xml-exc-c14n#WithComments",         "iaik.xml.crypto.alg.transform.C14NTransformService");
    defaultMappings.put("TransformService.http://www.w3.org/2006/12/xml-c14n11",         "iaik.xml.crypto.alg.transform.C14NTransformService");
    defaultMappings.put("TransformService.http://www.w3.org/2006/12/xml-c14n11#WithComments",         "iaik.xml.crypto.alg.transform.C14NTransformService");
    defaultMappings.put("MessageDigest.http://www.w3.org/2000/09/xmldsig#sha1",                         "iaik.xml.crypto.alg.digest.SHA1ProxyMessageDigest");
    defaultMappings.put("MessageDigest.http://www.w3.org/2001/04/xmldsig-more#sha224",                  "iaik.xml.crypto.alg.digest.SHA224ProxyMessageDigest");
    defaultMappings.put("MessageDigest.http://www.w3.org/2001/04/xmlenc#sha256",                        "iaik.xml.crypto.alg.digest.SHA256ProxyMessageDigest");
    defaultMappings.put("MessageDigest.http://www.w3.org/2001/04/xmldsig-more#sha384",                  "iaik.xml.crypto.alg.digest.SHA384ProxyMessageDigest");
    defaultMappings.put("MessageDigest.http://www.w3.org/2001/04/xmlenc#sha512",                        "iaik.xml.crypto.alg.digest.SHA512ProxyMessageDigest");
    defaultMappings.put("MessageDigest.http://www.w3.org/2001/04/xmlenc#ripemd160",                     "iaik.xml.crypto.alg.digest.RipeMD160ProxyMessageDigest");
    defaultMappings.put("MessageDigest.http://www.w3.org/2001/04/xmldsig-more#md5",                     "iaik.xml.crypto.alg.digest.MD5ProxyMessageDigest");
    defaultMappings.put("Signature.http://www.w3.org/2000/09/xmldsig#rsa-sha1",                         "iaik.xml.crypto.alg.signature.RSASHA1ProxySignature");
    defaultMappings.put("Signature."+XmldsigMore.SIGNATURE_RSA_RIPEMD160,                               "iaik.xml.crypto.alg.signature.RSARipeMD160ProxySignature");
    defaultMappings.put("Signature.http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160",               "iaik.xml.crypto.alg.signature.RSARipeMD160ProxySignature");
    defaultMappings.put("Signature.http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",                  "iaik.xml.crypto.alg.signature.RSASHA256ProxySignature");
    defaultMappings.put("Signature.http://www.w3.org/2001/04/xmldsig-more#rsa-sha384",                  "iaik.xml.crypto.alg.signature.RSASHA384ProxySignature");
    defaultMappings.put("Signature.http://www.w3.org/2001/04/xmldsig-more#rsa-sha512",                  "iaik.xml.crypto.alg.signature.RSASHA512ProxySignature");
    defaultMappings.put("Signature.http://www.w3.org/2001/04/xmldsig-more#rsa-md5",                     "iaik.xml.crypto.alg.signature.RSAMD5ProxySignature");
    defaultMappings.put("Signature.http://www.w3.org/2000/09/xmldsig#dsa-sha1",                         "iaik.xml.crypto.alg.signature.DSASHA1ProxySignature");
    defaultMappings.put("AlgorithmParameters.HMACOutputLength",                                         "iaik.xml.crypto.alg.mac.HMACAlgorithmParameter");
    defaultMappings.put("Mac.http://www.w3.org/2000/09/xmldsig#hmac-sha1",                              "iaik.xml.crypto.alg.mac.HMACSHA1ProxyMac");
    // Lets AlgorithmParameters for each HMAC URI resolve to the shared output-length parameter
    // class.
    defaultMappings.put("Alg.Alias.AlgorithmParameters.http://www.w3.org/2000/09/xmldsig#hmac-sha1",    "HMACOutputLength");
    defaultMappings.put("Mac.http://www.w3.org/2001/04/xmldsig-more#hmac-sha224",                       "iaik.xml.crypto.alg.mac.HMACSHA224ProxyMac");
    defaultMappings.put("Alg.Alias.AlgorithmParameters.http://www.w3.org/2001/04/xmldsig-more#hmac-sha224", "HMACOutputLength");
    defaultMappings.put("Mac.http://www.w3.org/2001/04/xmldsig-more#hmac-sha256",                       "iaik.xml.crypto.alg.mac.HMACSHA256ProxyMac");
    defaultMappings.put("Alg.Alias.AlgorithmParameters.http://www.w3.org/2001/04/xmldsig-more#hmac-sha256", "HMACOutputLength");
    defaultMappings.put("Mac.http://www.w3.org/2001/04/xmldsig-more#hmac-sha384",                       "iaik.xml.crypto.alg.mac.HMACSHA384ProxyMac");
    defaultMappings.put("Alg.Alias.AlgorithmParameters.http://www.w3.org/2001/04/xmldsig-more#hmac-sha384", "HMACOutputLength");
    defaultMappings.put("Mac.http://www.w3.org/2001/04/xmldsig-more#hmac-sha512",                       "iaik.xml.crypto.alg.mac.HMACSHA512ProxyMac");
    defaultMappings.put("Alg.Alias.AlgorithmParameters.http://www.w3.org/2001/04/xmldsig-more#hmac-sha512", "HMACOutputLength");
    defaultMappings.put("Mac.http://www.w3.org/2001/04/xmldsig-more#hmac-ripemd160",                    "iaik.xml.crypto.alg.mac.HMACRipeMD160ProxyMac");
    defaultMappings.put("Alg.Alias.AlgorithmParameters.http://www.w3.org/2001/04/xmldsig-more#hmac-ripemd160", "HMACOutputLength");
    defaultMappings.put("Mac.http://www.w3.org/2001/04/xmldsig-more#hmac-md5",                          "iaik.xml.crypto.alg.mac.HMACMD5ProxyMac");
    defaultMappings.put("Alg.Alias.AlgorithmParameters.http://www.w3.org/2001/04/xmldsig-more#hmac-md5", "HMACOutputLength");

    defaultMappings.put("Signature.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1",                  "iaik.xml.crypto.alg.signature.ECDSAProxySignature");
    // Lets the alternate ECDSA-SHA1 URI resolve to the W3C ecdsa-sha1 signature entry.
    defaultMappings.put("Alg.Alias.Signature.http://www.buergerkarte.at/namespaces/ecdsa/200206030#ecdsa-sha1",
                          "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1");
    defaultMappings.put("Signature.http://www.w3.org/2007/05/xmldsig-more#ecdsa-ripemd160", 
                          "iaik.xml.crypto.alg.signature.RIPEMD160withECDSAProxySignature");
    defaultMappings.put("Signature.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224",
                          "iaik.xml.crypto.alg.signature.SHA224withECDSAProxySignature");
    defaultMappings.put("Signature.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256",
                          "iaik.xml.crypto.alg.signature.SHA256withECDSAProxySignature");
    defaultMappings.put("Signature.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384",
                          "iaik.xml.crypto.alg.signature.SHA384withECDSAProxySignature");
    defaultMappings.put("Signature.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512",
                          "iaik.xml.crypto.alg.signature.SHA512withECDSAProxySignature");
    
    defaultMappings.put("Cipher.DESedeProxy",                                                           "iaik.xml.crypto.alg.cipher.DESedeProxyCipher");
    defaultMappings.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#tripledes-cbc"),         "DESedeProxy");
    defaultMappings.put("Cipher.AESProxy",                                                              "iaik.xml.crypto.alg.cipher.AESProxyCipher");
    defaultMappings.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#aes128-cbc"),            "AESProxy");
    defaultMappings.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#aes256-cbc"),            "AESProxy");
    defaultMappings.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#aes192-cbc"),            "AESProxy");
    defaultMappings.put("Cipher.CamelliaProxy",                                                         "iaik.xml.crypto.alg.cipher.CamelliaProxyCipher");
    defaultMappings.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#camellia128-cbc"),    "CamelliaProxy");
    defaultMappings.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#camellia256-cbc"),    "CamelliaProxy");
    defaultMappings.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#camellia192-cbc"),    "CamelliaProxy");
    defaultMappings.put("Cipher.ARCFourProxy",                                                          "iaik.xml.crypto.alg.cipher.ARCFourProxyCipher");
    defaultMappings.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#arcfour"),         "ARCFourProxy");
    defaultMappings.put("Cipher.RSAProxy",                                                              "iaik.xml.crypto.alg.cipher.RSAv15ProxyCipher");
    defaultMappings.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#rsa-1_5"),               "RSAProxy");
    defaultMappings.put("Cipher.RSAOAEPProxy",                                                          "iaik.xml.crypto.alg.cipher.RSAOAEPProxyCipher");
    defaultMappings.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p"),        "RSAOAEPProxy");
    defaultMappings.put("AlgorithmParameters.http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p", "iaik.xml.crypto.alg.cipher.RSAOAEPAlgorithmParameter");
    defaultMappings.put("Cipher.DESedeKW",                                                              "iaik.xml.crypto.alg.cipher.DESedeKWProxyCipher");
    defaultMappings.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#kw-tripledes"),          "DESedeKW");
    defaultMappings.put("Cipher.AESKW",                                                                 "iaik.xml.crypto.alg.cipher.AESKWProxyCipher");
    defaultMappings.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#kw-aes128"),             "AESKW");
    defaultMappings.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#kw-aes192"),             "AESKW");
    defaultMappings.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#kw-aes256"),             "AESKW");
    defaultMappings.put("Cipher.CamelliaKW",                                                            "iaik.xml.crypto.alg.cipher.CamelliaKWProxyCipher");
    defaultMappings.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#kw-camellia128"),  "CamelliaKW");
    defaultMappings.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#kw-camellia192"),  "CamelliaKW");
    defaultMappings.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#kw-camellia256"),  "CamelliaKW");
    // Lets a key factory be looked up by the signature or key-transport URI, so the algorithm URI
    // alone selects the right key type.
    defaultMappings.put("KeyFactory.RSAProxy",                                                          "iaik.xml.crypto.alg.keyfactory.RSAProxyKeyFactory");
    defaultMappings.put("Alg.Alias.KeyFactory.http://www.w3.org/2000/09/xmldsig#rsa-sha1",              "RSAProxy");
    defaultMappings.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#rsa-md5",          "RSAProxy");
    defaultMappings.put("Alg.Alias.KeyFactory."+XmldsigMore.SIGNATURE_RSA_RIPEMD160,                    "RSAProxy");
    defaultMappings.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160",    "RSAProxy");
    defaultMappings.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",       "RSAProxy");
    defaultMappings.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#rsa-sha384",       "RSAProxy");
    defaultMappings.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#rsa-sha512",       "RSAProxy");
    defaultMappings.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmlenc#rsa-1_5",                "RSAProxy");
    defaultMappings.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p",         "RSAProxy");
    defaultMappings.put("KeyFactory.DSAProxy",                                                          "iaik.xml.crypto.alg.keyfactory.DSAProxyKeyFactory");
    defaultMappings.put("Alg.Alias.KeyFactory.http://www.w3.org/2000/09/xmldsig#dsa-sha1",              "DSAProxy");
    defaultMappings.put("KeyFactory.ECDSAProxy",                                                        "iaik.xml.crypto.alg.keyfactory.ECDSAProxyKeyFactory");
    defaultMappings.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1",            "ECDSAProxy");
    defaultMappings.put("Alg.Alias.KeyFactory.http://www.buergerkarte.at/namespaces/ecdsa/200206030#ecdsa-sha1", "ECDSAProxy");
    defaultMappings.put("Alg.Alias.KeyFactory.http://www.w3.org/2007/05/xmldsig-more#ecdsa-ripemd160",            "ECDSAProxy");
    defaultMappings.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224", "ECDSAProxy");
    defaultMappings.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", "ECDSAProxy");
    defaultMappings.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384", "ECDSAProxy");
    defaultMappings.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512", "ECDSAProxy");
  }
  
  private static ClassForNameHook classForNameHook;
  
  private static SysPropertyHook sysPropertyHook;
  
  /**
   * Maps the Apache Xerces, Xalan and XPath package names to the JDK's internal ones.
   */
  public static final Map XERCES_XALAN_JDK_PACKAGE_MAP;
  
  /**
   * Three states: null if never set, and TRUE once setJDKsXercesXalan has run. useJDKsXercesXalan
   * and getPackageName treat null as false.
   */
  private static Boolean jdkXercesXalanEnabled = null;
  
  static
  {
    Map map = new HashMap(3);
    
    String pkg = "org.apache.xerces".intern();
    map.put(pkg, ("com.sun." + pkg + ".internal").intern());
    pkg = "org.apache.xalan".intern();
    map.put(pkg, ("com.sun." + pkg + ".internal").intern());
    pkg = "org.apache.xpath".intern();
    map.put(pkg, ("com.sun." + pkg + ".internal").intern());
    
    // Each value is the original package with "com.sun." in front and ".internal" at the end. For
    // example, "org.apache.xerces" maps to "com.sun.org.apache.xerces.internal". The map cannot be
    // modified.
    XERCES_XALAN_JDK_PACKAGE_MAP = Collections.unmodifiableMap(map);
  }

  /**
   * Adds the XML Signature provider to the underlying JCA.
   * @param verbose whether to tell if the toolkit was installed.
   */
  public static void addAsProvider (boolean verbose)
  {
    // Compares version strings lexicographically. For example, "1.8.0_292" and "11.0.2" both
    // compare at or above "1.4", while "1.3.1" compares below it.
    addAsProvider(verbose, getSysProperty("java.version").compareTo("1.4") >= 0);
  }

  /**
   * Adds the XML Signature provider for JDK 1.4 or higher to the underlying JCA.
   * @param verbose whether to tell if the toolkit was installed.
   * @param jdk14 whether the version of the underlying JVM is higher or equal 1.4
   */
  public static void addAsProvider (boolean verbose, boolean jdk14)
  {
    Provider provider = new XSecProvider();
    // Security.addProvider returns -1 when a provider with the name "XSECT" is already installed.
    // In that case the reported position is -1 and the installed instance stays in place.
    int index = Security.addProvider(provider);
    if (verbose) {
      System.out.println("Provider " + provider.getName() + " registered at position " + index);
    }
    // move an installed XMLDSig provider behind this one
    Provider xdsigProvider = Security.getProvider("XMLDSig");
    if (xdsigProvider != null) {
      // Removing and re-adding appends XMLDSig at the end of the provider list, so this provider
      // is consulted before it.
      Security.removeProvider(xdsigProvider.getName());
      index = Security.addProvider(xdsigProvider);
      if (verbose) {
        System.out.println("Provider " + xdsigProvider.getName() + " moved to position " + index);
      }
    }
    // Newer IAIK versions are inserted at position 1, ahead of all installed providers.
    // insertProviderAt returns -1 and changes nothing if a provider of that name is already
    // installed.
    if (IAIK.version >= 3.1) {
      Security.insertProviderAt(new IAIK(), 1);
    } else if (jdk14) {
      IAIK.addAsJDK14Provider(verbose);
    } else {
      IAIK.addAsProvider(verbose);
    }
  }

  /**
   * Tells if the algorithm instantiation is to be made late, as set by the system property
   * <code>iaik.xml.crypto.XSecProvider.lateAlgorithmInstantiation</code> (default "true").
   * @return true or false
   */
  public static boolean lateAlgorithmInstantiation()
  {
    // Read on every call, so a change of the property applies at the next call. Only "true", in
    // any letter case, gives true; a missing property counts as "true".
    String req = getSysProperty("iaik.xml.crypto.XSecProvider.lateAlgorithmInstantiation", "true");
    return req.equalsIgnoreCase("true");
  }

  /**
   * Tells if the algorithm proxy instantiation is to be made late, as set by the system property
   * <code>iaik.xml.crypto.XSecProvider.lateAlgorithmProxyInstantiation</code> (default "false").
   *
   * @return true or false
   */
  public static boolean lateAlgorithmProxyInstantiation()
  {
    // Read on every call. A missing property counts as "false", and any value other than "true" in
    // any case gives false.
    String req = getSysProperty("iaik.xml.crypto.XSecProvider.lateAlgorithmProxyInstantiation", "false");
    return req.equalsIgnoreCase("true");
  }

  /**
   * Returns the delegation provider for a specified cryptographic algorithm.
   *
   * @param algorithm algorithm to obtain mapping for
   * @param purpose   the optional purpose parameter; only for sign/verify, encrypt/decrypt etc.
   * @return the mapped provider, a new <code>XSecProvider</code> if the algorithm is one of
   *         the default mappings, or null otherwise
   * @throws NoSuchAlgorithmException if the mapped provider name is not installed
   * @see java.security.Provider#getName()
   * @see #setDelegationProvider(String, Provider, Purpose)
   */
  public static Provider getDelegationProvider(String algorithm, Purpose purpose)
      throws NoSuchAlgorithmException
  {
    // An entry stored as null (set through FirstProviderFound or PFirstProviderFound) matches none
    // of the branches below. It falls through to the default-mapping check, so it acts as if no
    // entry existed.
    if (delegationProviders.containsKey(algorithm)) {
      Object object = delegationProviders.get(algorithm);
      if (object instanceof Provider) {
        return (Provider)object;
      } else if (object instanceof String) {
        String providerName = (String)object;
        // The name is resolved on every call, so the provider is found only while it is installed
        // under exactly that name.
        Provider provider = Security.getProvider(providerName);
        if (provider == null) {
          // The missing provider is reported as the cause of a NoSuchAlgorithmException, so
          // callers need to catch only the algorithm exception.
          throw new NoSuchAlgorithmWithCauseException(new NoSuchProviderException("Provider Name: " + providerName));
        }
        return provider;
      } else if (object instanceof Map) {
        // A per-purpose map returns here even when it holds nothing for the purpose, so a missing
        // or null purpose gives null without consulting the default mappings.
        return (Provider) ((Map)object).get(purpose);
      }
    }
    if (defaultMappings.containsKey(algorithm) || defaultMappings.containsKey("Alg.Alias." + algorithm)) {
      // if we have algorithms mapped we know, that we have a provider
      return new XSecProvider();
    }

    return null;
  }

  /**
   * Returns the delegation provider name for a specified cryptographic algorithm.
   *
   * @param algorithm algorithm to obtain mapping for
   * @return              name of the mapped provider or
   *                      null if there is none for the specified algorithm
   * @exception           NoSuchAlgorithmException if the mapped provider name
   *                      is not installed
   * @see                 java.security.Provider#getName
   * @see                 #setDelegationProvider(String, String)
   */
  public static String getDelegationProvider(String algorithm)
    throws NoSuchAlgorithmException
  {
    // A null purpose selects the entry stored under the null key when the algorithm has a
    // per-purpose map.
    Provider provider = getDelegationProvider(algorithm, null);
    return provider != null ? provider.getName() : null;
  }

  /**
   * Sets the delegation provider for a specified cryptographic algorithm.
   * The given provider will be used for creating instances of the specified
   * algorithm.
   *
   * @param algorithm algorithm to map provider for
   * @param provider  name of the provider, if null is
   *                  set, then delegation is turned off for the specific algorithm
   *                  and provider to be used will be determined at runtime,
   *                  depending on the installed providers
   */
  public static void setDelegationProvider(String algorithm, String provider)
  {
    // if provider parameter is an empty String put
    // in the delegation providers map a null object which indicates
    // the provider must be determined at runtime.
    if (provider == null) {
      delegationProviders.remove(algorithm);
    } else if (provider == FirstProviderFound) {
      // The key is kept with a null value. getDelegationProvider then treats it like a missing
      // entry and falls back to the default mappings.
      delegationProviders.put(algorithm, null);
    } else {
      delegationProviders.put(algorithm, provider);
    }
  }

  /**
   * Sets the delegation provider for a specified cryptographic algorithm.
   * The given provider will be used for creating instances of the specified
   * algorithm.
   *
   * @param algorithm algorithm to map provider for.
   * @param provider  provider. If null is set, then delegation is turned off for the given
   *                  specific algorithm and provider to be used will be determined at runtime,
   *                  depending on the installed providers.
   * @param purpose   the optional purpose parameter. Can be used to get/set e.g. the provider for
   *                  encrypting/decrypting for the Cipher.
   */
  public static void setDelegationProvider(String algorithm, Provider provider, Purpose purpose)
  {
    Object object = delegationProviders.get(algorithm);
    // With a null provider and no purpose, the whole entry is dropped, including any per-purpose
    // map.
    if (provider == null) {
      if (purpose == null) {
        delegationProviders.remove(algorithm);
      } else {
        // A Provider is a Map too, so only a per-purpose map is changed in place.
        if (object instanceof Map && !(object instanceof Provider)) {
          ((Map)object).remove(purpose);
        } else if (object instanceof Provider || object instanceof String) {
          Map map = new HashMap();
          Purpose[] purposes = Purpose.getPurposes(algorithm);
          for (int i = 0; i < purposes.length; i++) {
            if (purpose == purposes[i]) {
              continue;
            }
            map.put(purposes[i], object);
          }
          delegationProviders.put(algorithm, map);
        }
      }
      return;
    } else {
      // Compared by identity, so only this exact placeholder instance is turned into the
      // runtime-selection null.
      if (provider == PFirstProviderFound) {
        provider = null;
      }
    }

    // Covers both an absent key and a stored null. The provider is then stored for the algorithm
    // as a whole, and the purpose is not recorded.
    if (object == null) {
      delegationProviders.put(algorithm, provider);
    } else if (object instanceof Map && !(object instanceof Provider)) {
      ((Map)object).put(purpose, provider);
    } else if (object instanceof Provider || object instanceof String) {
      Map map = new HashMap();
      map.put(purpose, provider);
      Purpose[] purposes = Purpose.getPurposes(algorithm);
      for (int i = 0; i < purposes.length; i++) {
        if (purpose == purposes[i]) {
          continue;
        }
        map.put(purposes[i], object);
      }
      delegationProviders.put(algorithm, map);
    }
  }

  /**
   * Disable classloading of optional libraries, e.g. XAdES.
   *
   * @param   disable true will disable optional classloading
   */
  public static void disableOptionalClassLoading(boolean disable)
  {
    // Stored inverted, so the default of true means optional libraries are probed.
    optionalClassLoadingEnabled = !disable;
  }

  /**
   * Returns if classloading of optional libraries is enabled, e.g. XAdES.
   *
   * @return true if optional classloading is enabled
   */
  public static boolean optionalClassLoading()
  {
    return optionalClassLoadingEnabled;
  }

  /**
   * Creates and initializes a new instance of super class
   */
  public XSecProvider()
  {
    // The version number and the description string repeat the same value and need to change
    // together.
    super(NAME, 1.1709142,
            "IAIK XML Security Toolkit 1.1709142, supported mechanism: " + DOM);

    XmldsigDOMStructure.init();
    XencDOMStructure.init();
    boolean xades = false;
    // The flag is read only here, so disabling optional class loading affects only providers
    // constructed afterwards.
    if (optionalClassLoadingEnabled) {
      try {
        // Only probes whether the optional class loads. Any Exception leaves xades false, but an
        // Error such as NoClassDefFoundError is not caught here and propagates out of the
        // constructor.
        xades = (classForName("iaik.xml.crypto.xades.dom.XadesDOMStructure") != null);
      } catch (Exception ex) { }
    }

    final Map factories = new HashMap();
    if (xades) {
      factories.put("XMLSignatureFactory.DOM", "iaik.xml.crypto.xades.impl.dom.XAdESSignatureFactory");
      factories.put("QualifyingPropertiesFactory.DOM", "iaik.xml.crypto.xades.impl.dom.QualifyingPropertiesFactory");
    } else {
      factories.put("XMLSignatureFactory.DOM", "iaik.xml.crypto.dsig.XMLSignatureFactory");
    }

    factories.put("KeyInfoFactory.DOM", "iaik.xml.crypto.dsig.keyinfo.KeyInfoFactory");
    factories.put("XMLEncryptionFactory.DOM", "iaik.xml.crypto.enc.XMLEncryptionFactory");
    // Copied after the factory entries. None of the default keys is a "...Factory.DOM" key, so no
    // factory entry is overwritten.
    factories.putAll(defaultMappings);

    // Provider.put is permission-checked when a SecurityManager is active. Running it privileged
    // lets the check depend on this code's own permissions rather than the caller's.
    AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        putAll(factories);
        return null;
      }
    });
  }

  /**
   * Maps <code>Cipher.ARCFourProxy</code> to the DESede proxy cipher if
   * <code>bugCompatible</code> is true, otherwise to the ARCFour proxy cipher.
   */
  public void undoARCFourBugFix(final boolean bugCompatible) {
    AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        if (bugCompatible) {
          // Affects only this instance's table. With bugCompatible set, the ARCFour name is served
          // by the DESede cipher class.
          put("Cipher.ARCFourProxy", "iaik.xml.crypto.alg.cipher.DESedeProxyCipher");
        } else {
          put("Cipher.ARCFourProxy", "iaik.xml.crypto.alg.cipher.ARCFourProxyCipher");
        }
        return null;
      }
    });
  }

  /**
   * Returns the URI dereferencer implementation
   *
   * @return the URI dereferencer implementation
   */
  public URIDereferencer getURIDereferencer() {
    return uriDereferencer;
  }

  /**
   * {@inheritDoc}
   */
  public String getProperty(String key, String defaultValue) {
    return super.getProperty(key, defaultValue);
  }

  /**
   * {@inheritDoc}
   */
  public String getProperty(String key) {
    return super.getProperty(key);
  }

  /**
   * Sets a hook that replaces <code>Class.forName</code> for class loading.
   * @param classForNameHook the new hook
   */
  public static void setClassForNameHook(ClassForNameHook classForNameHook) {
    XSecProvider.classForNameHook = classForNameHook;
  }
  
  /**
   * Returns the Class object resolved
   * @param name of the class to resolve
   * @return the resolved class
   * @throws ClassNotFoundException in case class could not be found.
   */
  public static Class classForName(String name) throws ClassNotFoundException
  {
    // An installed hook replaces Class.forName entirely, including the class loader used.
    if (classForNameHook != null) {
      return classForNameHook.forName(name);
    }
    return Class.forName(name);
  }
  
  public static interface ClassForNameHook
  {
    Class forName(String name) throws ClassNotFoundException;
  }
  
  /**
   * Sets the underlying JDK Xerces and Xalan as default providers.
   */
  public static void setJDKsXercesXalan()
  {
    // Runs at most once. After the flag is TRUE, later calls return immediately, and nothing in
    // this class sets it back.
    if (jdkXercesXalanEnabled == null || jdkXercesXalanEnabled == false) {
      jdkXercesXalanEnabled = Boolean.TRUE;
    } else {
      return;
    }
    
    // This changes only the shared default table. Providers constructed before this call keep the
    // previous XSLT transform class.
    defaultMappings.put("TransformService.http://www.w3.org/TR/1999/REC-xslt-19991116",
                        "iaik.xml.crypto.alg.transform.XSLTTransformServiceJDK");
    
    // These are JVM-wide system properties, or go through the installed hook. The standard JAXP
    // factory lookups read them, so they affect every parser, transformer and XPath factory
    // created afterwards, not just this toolkit.
    setSysProperty("javax.xml.xpath.XPathFactory:http://java.sun.com/jaxp/xpath/dom",
                                   "com.sun.org.apache.xpath.internal.jaxp.XPathFactoryImpl");
    setSysProperty("javax.xml.parsers.SAXParserFactory",
                                   "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
    setSysProperty("javax.xml.parsers.DocumentBuilderFactory",
                                   "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
    setSysProperty("javax.xml.transform.TransformerFactory",
                                   "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
    setSysProperty("com.sun.org.apache.xml.internal.dtm.DTMManager",
                                   "com.sun.org.apache.xml.internal.dtm.ref.DTMManagerDefault");
    setSysProperty("org.w3c.dom.DOMImplementationSourceList",
                                   "com.sun.org.apache.xerces.internal.dom.DOMXSImplementationSourceImpl");
  }
  
  /**
   * @return is true in case the JDK's Xerces/Xalan shall be used, otherwise false.
   */
  public static Boolean useJDKsXercesXalan()
  {
    return jdkXercesXalanEnabled == null ? Boolean.FALSE : jdkXercesXalanEnabled;
  }
  
  /**
   * This hook allows to hook into System.getProperty() and System.setProperty()
   * @param hook the new hook
   */
  public static void setSysPropertyHook(SysPropertyHook hook)
  {
    sysPropertyHook = hook;
  }
  
  /**
   * Hooks the System.setProperty method 
   * @param key the property key
   * @param value the property value; null removes the property
   */
  public static void setSysProperty(String key, String value)
  {
    // A null value is passed on to the hook unchanged, so the hook decides how to remove a
    // property.
    if (sysPropertyHook != null) {
      sysPropertyHook.setProperty(key, value);
    } else {
      // A null value removes the property, because System.setProperty does not accept null.
      if (value == null) {
        System.getProperties().remove(key);
      } else {
        System.setProperty(key, value);
      }
    }
  }
  
  /**
   * Hooks the System.getProperty method 
   * @param key the property key
   * @return the system property for key.
   */
  public static String getSysProperty(String key)
  {
    return getSysProperty(key, null);
  }
  
  /**
   * Hooks the System.getProperty method 
   * @param key the property key
   * @param defaultValue the value returned if the property is not found
   * @return the system property for key. Return default value in case not found.
   */
  public static String getSysProperty(String key, String defaultValue)
  {
    // The default is passed to the hook, so the hook is responsible for returning it when the key
    // is absent.
    if (sysPropertyHook != null) {
      return sysPropertyHook.getProperty(key, defaultValue);
    } else {
      return System.getProperty(key, defaultValue);
    }
  }
  
  /**
   * Returns the JDK's internal package name if the JDK's Xerces/Xalan is used,
   * otherwise the given package name.
   * @param pkgName package name
   * @return the package name to use.
   */
  public static String getPackageName(String pkgName)
  {
    // Once the JDK packages are enabled, a name that is not a key of the map gives null. For
    // example, "org.apache.xalan" gives "com.sun.org.apache.xalan.internal", while "org.w3c.dom"
    // gives null.
    return (jdkXercesXalanEnabled != null && jdkXercesXalanEnabled == true) ? (String)XERCES_XALAN_JDK_PACKAGE_MAP.get(pkgName) : pkgName;
  }
  
  
  public static interface SysPropertyHook
  {
    String setProperty(String key, String value);
    
    String getProperty(String key, String defaultValue);
  }
}

/*
 * Stand-in for the JCE provider "IAIK" that XSecProvider.addAsProvider installs at position 1.
 * It offers the algorithms of XSecProvider's table that the JDK lacks (the RIPEMD-160 digest,
 * HMAC and signatures) by handing them on to BouncyCastle's provider.
 */
package iaik.security.provider;

import java.security.Provider;
import java.security.Security;
import java.util.Iterator;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A JCE provider named "IAIK" with BouncyCastle's RIPEMD-160 algorithms.
 */
public class IAIK extends Provider {

  private static final long serialVersionUID = 1L;

  /**
   * The version of this provider.
   */
  public static double version = 5.0;

  /**
   * Creates the provider with BouncyCastle's RIPEMD-160 digest, HMAC and signature classes.
   */
  public IAIK() {
    super("IAIK", version, "JCE stand-in handing RIPEMD-160 algorithms on to BouncyCastle");
    for (Iterator it = new BouncyCastleProvider().getServices().iterator(); it.hasNext(); ) {
      Service service = (Service) it.next();
      String type = service.getType();
      if (service.getAlgorithm().toUpperCase().indexOf("RIPEMD160") >= 0
          && (type.equals("MessageDigest") || type.equals("Mac") || type.equals("Signature"))) {
        put(type + "." + service.getAlgorithm(), service.getClassName());
      }
    }
  }

  /**
   * Adds this provider at the end of the installed providers.
   *
   * @param verbose whether to tell the position
   */
  public static void addAsProvider(boolean verbose) {
    int index = Security.addProvider(new IAIK());
    if (verbose) {
      System.out.println("Provider IAIK registered at position " + index);
    }
  }

  /**
   * Adds this provider at the end of the installed providers.
   *
   * @param verbose whether to tell the position
   */
  public static void addAsJDK14Provider(boolean verbose) {
    addAsProvider(verbose);
  }
}

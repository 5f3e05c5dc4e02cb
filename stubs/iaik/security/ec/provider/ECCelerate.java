// Stand-in for the provider class of the ECC library that EccProviderAdapter loads.
package iaik.security.ec.provider;

import java.security.Provider;
import java.security.Security;

/**
 * The provider of the ECC library. It offers no algorithms itself: the keys and parameters of
 * <code>iaik.security.ec.common</code> extend the JDK's EC classes, which the installed
 * providers take.
 */
public class ECCelerate extends Provider {

  /**
   * Creates the provider.
   */
  public ECCelerate() {
    super("ECCelerate", 1.0, "ECC library stand-in");
  }

  /**
   * Installs a new instance of this provider at the last position.
   */
  public static void addAsProvider() {
    Security.addProvider(new ECCelerate());
  }
}

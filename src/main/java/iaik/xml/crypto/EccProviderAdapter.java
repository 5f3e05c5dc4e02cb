package iaik.xml.crypto;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Adapter class for one of the ECC provider classes (either
 * iaik.security.ec.provider.ECCelerate or iaik.security.ecc.provider.ECCProvider).
 * In order to support both, dynamic class loading is performed.
 * This class enables to find the appropriate provider classes.
 */
public class EccProviderAdapter {
  
  /** The ECC provider class */
  public static Class ECC_PROVIDER_CLASS;
  
  /** Flag indicating whether to use iaik.security.ec.provider.ECCelerate */
  public static boolean USE_ECCELERATE;
  
  /** The name of the ECC provider */
  private static String eccProviderName;
  
  /** ECC ParameterFactory */
  private static Class parameterFactoryClass;
  
  /** Method to get the Parameter factory instance */
  private static Method parameterFactoryInstanceMethod;

  /** Method to get algorithm parameters by name */
  private static Method parameterByNameMethod;
  
  /** Method to get algorithm parameters by OID */
  private static Method parameterByOidMethod;
  
  /** ECPublicKey Class */
  private static Class ecPublicKeyClass;
  
  /** ECPrivateKey Class */
  private static Class ecPrivateKeyClass;
  
  /** ECCProvider constructor */
  private static Constructor providerConstructor;
  
  /** addAsProvider() method of the ECC Provider */
  private static Method addAsProviderMethod;
  
  /** Message when no ECC provider could be found */
  public static final String ERROR_MESSAGE="Could not invoke addAsProvider() on the ECCProvider. Either a current version of iaik.security.ec.provider.ECCelerate or iaik.security.ecc.provider.ECCProvider have to be on the classpath.";
  
  //check for which provider we have to use dynamic class loading
  static {
    Class eccProviderClass = null;
    boolean useEccelerate = false;
    try {
      // Test if we have 1.5 or higher 
      Class.forName("java.security.spec.ECPoint", false, EccProviderAdapter.class.getClassLoader());
      // ECCelerate is only tried when java.security.spec.ECPoint loads; any failure there or here,
      // not just ClassNotFoundException, falls back to the older provider.
      eccProviderClass = XSecProvider.classForName("iaik.security.ec.provider.ECCelerate");
      useEccelerate = true;
    } catch (Exception e1) {
      //Try IAIK Provider ...
      try {
        // Only ClassNotFoundException is caught here; any other failure from this lookup escapes
        // the static initializer and the class cannot be loaded.
        eccProviderClass = XSecProvider.classForName("iaik.security.ecc.provider.ECCProvider");
      } catch (ClassNotFoundException e2) {
        // no supported ECC provider available
        eccProviderClass = null;
      }
    }
    
    // Both flags are assigned once here, so USE_ECCELERATE is true only when the ECCelerate class
    // itself was found.
    ECC_PROVIDER_CLASS = eccProviderClass;
    USE_ECCELERATE = useEccelerate;
    //init other fields
    if (ECC_PROVIDER_CLASS == null) {
      providerConstructor = null;
      addAsProviderMethod=null;
      eccProviderName=null;
      parameterFactoryClass = null;
      parameterFactoryInstanceMethod = null;
      parameterByNameMethod = null;
      parameterByOidMethod = null;
      ecPublicKeyClass = null;
      ecPrivateKeyClass = null;
    } else {
      try {
        providerConstructor=null;
        if (ECC_PROVIDER_CLASS!=null) {
          // A public no-argument constructor is required; without one class initialization fails,
          // since getEccProvider below depends on it.
          providerConstructor = ECC_PROVIDER_CLASS.getConstructor(null);
        }  
      } catch (Exception e) {
        throw new RuntimeException(ERROR_MESSAGE) {
          private final Exception cause=e;
          public Throwable getCause() { return cause; }
        };
      }
      try {
        addAsProviderMethod=null;
        if (ECC_PROVIDER_CLASS!=null) {
          // A missing addAsProvider method is ignored here and only reported when addAsProvider()
          // is called.
          addAsProviderMethod = ECC_PROVIDER_CLASS.getMethod("addAsProvider", null);
        }  
      } catch (Exception e) {
      }
      // This builds a throwaway provider instance just to read its name, so it must run after
      // providerConstructor is set.
      eccProviderName=getEccProvider().getName();
      try {
        
        Method byNameMethod = null;
        Method byOidMethod = null;
        Class clazz;
        if (USE_ECCELERATE) {
          // ECCelerate's parameter lookups are static methods, so no factory instance is needed
          // and parameterFactoryInstanceMethod stays null.
          clazz=XSecProvider.classForName("iaik.security.ec.common.ECStandardizedParameterFactory");
          byNameMethod = clazz.getMethod("getParametersByName", String.class);
          byOidMethod = clazz.getMethod("getParametersByOID", String.class);

          parameterFactoryInstanceMethod = null;
          // In this mode keys are recognised by the standard JCA EC interfaces rather than
          // provider-specific ones.
          ecPublicKeyClass = XSecProvider.classForName("java.security.interfaces.ECPublicKey");
          ecPrivateKeyClass = XSecProvider.classForName("java.security.interfaces.ECPrivateKey");
          
        } else {
          clazz=XSecProvider.classForName("iaik.security.ecc.parameter.ECCParameterFactory");
          try {
            parameterFactoryInstanceMethod=null;
            if (clazz!=null) {
              // The older factory is a singleton; its lookup methods are instance methods called
              // on the object getInstance returns.
              parameterFactoryInstanceMethod = clazz.getMethod("getInstance", null);
            }  
          } catch (Exception e1) {
          }
          try {
            byNameMethod=null;
            byOidMethod=null;
            if (clazz!=null) {
              byNameMethod = clazz.getMethod("getParameterByName", String.class);
              byOidMethod = clazz.getMethod("getParameterByOID", String.class);
            }  
          } catch (Exception e1) {
            // Only byNameMethod is reset; if the OID lookup alone fails, byOidMethod keeps its
            // earlier null and the name lookup is also dropped.
            byNameMethod=null;
          }          
          ecPublicKeyClass = XSecProvider.classForName("iaik.security.ecc.interfaces.ECDSAPublicKey");
          ecPrivateKeyClass = XSecProvider.classForName("iaik.security.ecc.interfaces.ECDSAPrivateKey");
    
        }
        // The results go into the static fields only after every lookup above succeeds, so a
        // partial failure leaves them null and throws instead.
        parameterFactoryClass=clazz;
        parameterByNameMethod=byNameMethod;
        parameterByOidMethod=byOidMethod;
      } catch (Exception e) {
        throw new RuntimeException(ERROR_MESSAGE) {
          private final Exception cause=e;
          public Throwable getCause() { return cause; }
        };
      }
    }  
  }
  
  /**
   * Method to get the name of the ECC Provider
   * @return the name of the ECC Provider
   */
  public static String getEccProviderName() {
    return eccProviderName;
  }
  
  /**
   * Instantiate a new ECC Provider.
   * @return the newly instantiated ECC Provider.
   */
  public static Provider getEccProvider() {
    try {
      // Every call creates a new Provider object; nothing is cached or registered here.
      return (Provider)providerConstructor.newInstance(null);
    } catch ( Exception e ) {
      throw new RuntimeException(ERROR_MESSAGE) {
        private final Exception cause=e;
        public Throwable getCause() { return cause; }
      };
    }
  }
  
  /**
   * Method to register the ECC Provider 
   *
   */
  public static void addAsProvider() {
    try {
      addAsProviderMethod.invoke(null, null); 
    } catch (Exception e) {
      throw new RuntimeException(ERROR_MESSAGE) {
        private final Exception cause=e;
        public Throwable getCause() { return cause; }
      };
    }
  }

  /**
   * Check if a private key is an elliptic curve key.
   * @param privateKey The private key to check.
   */
  public static boolean isEcPrivateKey(PrivateKey privateKey) {
    // Any implementation of the selected key interface counts; a null key throws
    // NullPointerException.
    return ecPrivateKeyClass.isAssignableFrom(privateKey.getClass());
  }
  
  /**
   * Check if a public key is an elliptic curve key.
   * @param publicKey The public key to check.
   */
  public static boolean isEcPublicKey(PublicKey publicKey) {
    return ecPublicKeyClass.isAssignableFrom(publicKey.getClass());
  }

  /**
   * Get parameters by OID.
   * @param name The OID in dotted notation
   */
  public static AlgorithmParameterSpec getParameterByOID(String name) {
    try {
      // With ECCelerate the target is null, which Method.invoke accepts for static methods; any
      // failure, including an unknown OID, becomes a RuntimeException carrying ERROR_MESSAGE.
      return (AlgorithmParameterSpec)
      parameterByOidMethod.invoke(getParameterFactoryInstance(), name);
    } catch (Exception e) {
      throw new RuntimeException(ERROR_MESSAGE) {
        private final Exception cause=e;
        public Throwable getCause() { return cause; }
      };
    }

  }

  /**
   * Get the parameter factory instance.
   * @return the parameter factory instance, or null when ECCelerate (static factory methods) is used.
   */
  private static Object getParameterFactoryInstance() {
    // A null return here is the static-call target for ECCelerate, not an error.
    if (USE_ECCELERATE) return null;
    try {
      return parameterFactoryInstanceMethod.invoke(null, null);     
    } catch (Exception e) {
      throw new RuntimeException(ERROR_MESSAGE) {
        private final Exception cause=e;
        public Throwable getCause() { return cause; }
      };
    }
  }

  /**
   * Get parameters by standardized name.
   * @param name The standardized name of the parameters
   * @return the AlgorithmParameterSpec matching the name.
   */
  public static AlgorithmParameterSpec getParametersByName(String name) {
    try {
      return (AlgorithmParameterSpec)
      parameterByNameMethod.invoke(getParameterFactoryInstance(), name);
    } catch (Exception e) {
      throw new RuntimeException(ERROR_MESSAGE) {
        private final Exception cause=e;
        public Throwable getCause() { return cause; }
      };
    }
  }
  
} //class EccProviderAdapter

/*
 * Applies an XSLT stylesheet to XML data and returns the result as an in-memory octet stream. The
 * stylesheet arrives either as an XSLTTransformParameterSpec or as a single
 * XSLTTransformParameterImpl, and both forms are kept in step. transform first turns node-set
 * input into octets, either through the input's own expatiator or through an inclusive C14N
 * TransformService from a chosen provider. It then serializes the stylesheet, builds a URI
 * resolver around the context's dereferencer and obtains a hardened Transformer from
 * secureTransformer. That method turns every listener callback into an exception, tries to enable
 * secure processing, and either checks the Java version for JDK transformers or wraps Xalan ones
 * in SecureXalanTransformer.
 */
package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dsig.NodeSetData2OctetStreamDataExpatiator;
import iaik.xml.crypto.dsig.spec.XSLTTransformParameterImpl;
import iaik.xml.crypto.utils.Debug;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.filter.impl.dsig.Traverser;
import iaik.xml.filter.impl.dsig.URIResolverImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xalan.transformer.TransformerImpl;
import org.w3c.dom.Node;

public class XSLTTransformService extends TransformServiceImpl {

  /**
   * Oldest Java version whose bundled XSLTC secure processing feature is
   * accepted.
   */
  private static final String minJavaVersion = "1.5.0_12".intern();

  /**
   * Spec and parameter object describe the same stylesheet; transform reads only the spec.
   */
  XSLTTransformParameterSpec stylesheetSpec;

  XSLTTransformParameterImpl stylesheetParam;

  /*
   * (non-Javadoc)
   * 
   * @see iaik.xml.crypto.alg.transform.TransformServiceImpl#setParameterSpec(java.security.spec.AlgorithmParameterSpec)
   */
  protected void setParameterSpec(AlgorithmParameterSpec params)
    throws InvalidAlgorithmParameterException {

    if (params == null) {
      throw new InvalidAlgorithmParameterException("Transform "
        + getAlgorithm() + " requires parameters.");
    }

    // A non-null spec of another type causes a ClassCastException here; clearing stylesheetParam
    // makes getAlgorithmParameters rebuild it from the new spec.
    stylesheetSpec = (XSLTTransformParameterSpec) params;
    stylesheetParam = null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.xml.crypto.alg.transform.TransformServiceImpl#setParameterSpec()
   */
  protected void setParameterSpec(List params)
    throws InvalidAlgorithmParameterException {
    // Exactly one XSLTTransformParameterImpl is accepted, and its stylesheet node is wrapped into
    // a new spec; an empty list and any other content are both refused.
    if (params.size() == 1 && params.get(0) instanceof XSLTTransformParameterImpl) {
      stylesheetParam = (XSLTTransformParameterImpl) params.get(0);
      stylesheetSpec = new XSLTTransformParameterSpec(new DOMStructure(
        stylesheetParam.getStylesheet()));
    } else if (params.size() == 0) {
      throw new InvalidAlgorithmParameterException("Transform "
        + getAlgorithm() + " requires parameters.");
    } else {
      throw new InvalidAlgorithmParameterException("AlgorithmParameters not supported by "
        + "CanonicalizationMethod " + getAlgorithm() + ".");
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.xml.crypto.alg.transform.TransformServiceImpl#getAlgorithmParameters()
   */
  public List getAlgorithmParameters() {

    // Assumes stylesheetSpec has been set. The parameter object is built once per spec and then
    // reused.
    if (stylesheetParam == null) {
      stylesheetParam = new XSLTTransformParameterImpl(
        ((DOMStructure) stylesheetSpec.getStylesheet()).getNode());
    }
    List list = new ArrayList(1);
    list.add(stylesheetParam);
    return list;
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.xml.crypto.alg.transform.TransformServiceImpl#getParameterSpec()
   */
  public AlgorithmParameterSpec getParameterSpec() {
    return stylesheetSpec;
  }

  public static Transformer secureTransformer(URIResolverImpl uriResolver,
      Source domSource, XMLCryptoContext xmlc) throws TransformerConfigurationException, TransformException {

    TransformerFactory tFactory = TransformerFactory.newInstance();
    // Warnings are rethrown like errors, so any diagnostic raised while the stylesheet is compiled
    // aborts newTransformer.
    ErrorListener eListener = new ErrorListener() {

      public void warning(TransformerException exception)
        throws TransformerException {
        throw exception;
      }

      public void error(TransformerException exception)
        throws TransformerException {
        throw exception;
      }

      public void fatalError(TransformerException exception)
        throws TransformerException {
        throw exception;
      }
    };

    tFactory.setErrorListener(eListener);
    // try to secure XALAN against potential security hazard
    boolean worked = false;
    try {
      // setFeature is looked up reflectively on the public API type (the factory's own class may
      // lie in a package that its module does not export), so a factory that lacks it only skips
      // this step. Every Throwable is swallowed and reported below.
      TransformerFactory.class
        .getMethod(
          "setFeature",
          new Class[] { String.class, boolean.class })
        .invoke(tFactory,
          new Object[] { javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING,
            Boolean.TRUE });
      worked = true;
    } catch (Throwable e) {
      // feature could not be enabled; reported below
    }

    // The failure is only reported, and only if the context supplies a debug writer; the
    // transformer is still built.
    if (!worked) {
      OutputStreamWriter osWriter = Debug.getOutputStreamWriterFrom(xmlc);
      if (osWriter != null) {
        try {
          osWriter
            .write("\nEnabling feature \""
              + javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING
              + "\" for XALAN not possible.\nUsing alternative security mechanism.");
          osWriter.flush();
        } catch (IOException ioex) {
          Debug.topLevelLog("Failed to write to debug output stream. "
            + ioex.getMessage());
        }
      }
    }

    // In JAXP the factory's resolver serves xsl:import and xsl:include while the stylesheet is
    // compiled.
    tFactory.setURIResolver(uriResolver);

    Transformer transformer = tFactory.newTransformer(domSource);
    // Transformers whose class name starts with "com.sun" are the JDK's own; any other class is
    // cast to Xalan's TransformerImpl and wrapped.
    String transformerClassName = transformer.getClass().getName();
    // The version check compares the numbers of the versions, so "1.5.0_9" is refused while
    // "1.5.0_12" passes. It applies only when the JDK's own Xerces/Xalan are in use.
    if (transformerClassName.startsWith("com.sun")) {
      String version = XSecProvider.getSysProperty("java.version");
      // The exception is thrown only when the JDK's Xerces/Xalan are configured for use and the
      // running version is older than minJavaVersion.
      if (XSecProvider.useJDKsXercesXalan()
          && compareVersions(version, minJavaVersion) < 0) {
        // XSLTc 's secure processing not working. Do not use XSLTC!
        throw new TransformException("XSLTC's secure processing feature "
          + "is not working in versions supplied with jre before "
          + minJavaVersion + " . " + "Please Update your Java Version from currently " + version + "to at least " + minJavaVersion);
      }
    } else {
      transformer = new SecureXalanTransformer((TransformerImpl) transformer);
    }
    return transformer;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.xml.crypto.dsig.Transform#transform(javax.xml.crypto.Data,
   *      javax.xml.crypto.XMLCryptoContext)
   */
  public Data transform(Data data, XMLCryptoContext xmlc)
    throws TransformException {


    /*
     * The XSLT transform works on an octet stream, so node-set input is
     * converted to an octet stream first.
     */
    if (data instanceof NodeSetData2OctetStreamDataExpatiator) {
      // The second argument false is passed as well when the stylesheet itself is serialized
      // further down.
      data = ((NodeSetData2OctetStreamDataExpatiator) data)
        .expatiateNodeSetData2OctetstreamData(xmlc, false);
    } else if (data instanceof NodeSetData) {
      // canonicalize the node-set into an octet stream
      String algorithmUri = CanonicalizationMethod.INCLUSIVE;
      Provider delegationProvider;
      try {
        // The delegation provider is looked up under the key "TransformService." followed by the
        // inclusive C14N URI.
        delegationProvider = XSecProvider.getDelegationProvider("TransformService." + algorithmUri, null);
      } catch (NoSuchAlgorithmException e) {
        // The anonymous subclass keeps the lookup failure and returns it from getCause.
        throw new TransformException() {
          private final NoSuchAlgorithmException cause = e;

          public Throwable getCause() {
            return cause;
          }
        };
      }
      // Without a delegation provider, this service's own provider is asked next.
      if (delegationProvider == null) {
        delegationProvider = getProvider();
      }
      TransformService instance;
      if (delegationProvider != null) {
        try {
          instance = TransformService.getInstance(algorithmUri, "DOM", delegationProvider);
        } catch (NoSuchAlgorithmException e) {
          try {
            // If the chosen provider no longer offers the algorithm, any installed provider is
            // tried before giving up.
            instance = TransformService.getInstance(algorithmUri, "DOM");
          } catch (NoSuchAlgorithmException e1) {
            throw new TransformException("Delegation provider not registered, any more.") {
              private final NoSuchAlgorithmException cause = e1;

              public Throwable getCause() {
                return cause;
              }
            };
          }
        }
      } else {
        try {
          instance = TransformService.getInstance(algorithmUri, "DOM");
        } catch (NoSuchAlgorithmException e) {
          throw new TransformException("Delegation provider not registered, any more.") {
            private final NoSuchAlgorithmException cause = e;

            public Throwable getCause() {
              return cause;
            }
          };
        }
      }
      // The canonicalized node-set is cast to OctetStreamData and replaces the input for the steps
      // below.
      data = (OctetStreamData) instance.transform(data,
        xmlc);
    }



    // Input that is neither an octet stream nor convertible node-set data is refused with an
    // unchecked exception.
    if (!(data instanceof OctetStreamData)) {
      throw new ClassCastException("The data type is not compatible with this "
        + getClass().getName() + ".");
    }


    OctetStreamData osData = (OctetStreamData) data;

    InputStream inputStream = osData.getOctetStream();

    // The spec's stylesheet must be a DOMStructure; its node is both serialized and used to find
    // the owner document.
    Node stylesheet = ((DOMStructure) stylesheetSpec.getStylesheet()).getNode();

    // Without a dereferencer in the context, a new URIDereferencerImpl resolves the URIs the
    // stylesheet refers to.
    URIDereferencer uriDereferencer = (xmlc.getURIDereferencer() != null) ? xmlc
      .getURIDereferencer()
      : new URIDereferencerImpl();

    URIResolverImpl uriResolver = new URIResolverImpl(uriDereferencer, xmlc,
      stylesheet.getOwnerDocument());

    // The stylesheet is read from its canonical octets: Xalan refuses the xmlns attributes
    // (namespace http://www.w3.org/2000/xmlns/) of a namespace-aware DOM stylesheet.
    Source domSource = new StreamSource(new DOMNodeSetData(new Traverser(stylesheet, false, true))
      .expatiateNodeSetData2OctetstreamData(xmlc, false).getOctetStream());

    // The whole transformation result is collected in memory before it is returned.
    ByteArrayOutputStream octetOutputStream = new ByteArrayOutputStream();
    try {
      Transformer transformer = secureTransformer(uriResolver, domSource, xmlc);
      // The transformer gets the same rethrow-everything listener, so runtime warnings also end
      // the transform.
      transformer.setErrorListener(new ErrorListener() {

        public void warning(TransformerException exception)
          throws TransformerException {
          throw exception;
        }

        public void error(TransformerException exception)
          throws TransformerException {
          throw exception;
        }

        public void fatalError(TransformerException exception)
          throws TransformerException {
          throw exception;
        }
      });
      // In JAXP the transformer's resolver serves document() calls made while transforming,
      // separate from the factory's.
      transformer.setURIResolver(uriResolver);

      // set line-separator for transformer's output if user has provided one
      try {
        // The value's toString() becomes Xalan's line-separator output property; if the
        // transformer rejects the property, the IllegalArgumentException becomes a
        // TransformException.
        Object lineSeparator = xmlc
          .getProperty("iaik.xml.crypto.alg.transform.XSLTTransformService#line-separator");
        if (lineSeparator != null) {
          transformer.setOutputProperty(
            "{http://xml.apache.org/xalan}line-separator", lineSeparator
              .toString());
        }
      } catch (IllegalArgumentException e) {
        throw new TransformException(e);
      }

      transformer.transform(new StreamSource(inputStream),
        new StreamResult(octetOutputStream));

    } catch (TransformerConfigurationException e) {
      throw new TransformException(e);
    } catch (TransformerException e) {
      String msg = e.getMessage();
      // Messages containing "end of file" get a hint about empty input appended; the original
      // exception stays the cause.
      if (msg.indexOf("end of file") != -1) {
        throw new TransformException(e.getMessage() + " "
          + "Might be caused by empty input to the XSLT transform.", e);
      } else {
        throw new TransformException(e);
      }
    }

    // The result keeps the input's URI and MIME type.
    return new OctetStreamData(new ByteArrayInputStream(octetOutputStream
      .toByteArray()), osData.getURI(), osData.getMimeType());
  }

  /**
   * Compares two Java versions number by number, so that "1.5.0_9" is older than "1.5.0_12".
   *
   * @return a negative number, zero or a positive number as the first version is older than,
   *         equal to or newer than the second
   */
  static int compareVersions(String version1, String version2) {
    // Splitting on runs of non-digits turns "1.5.0_12" into 1, 5, 0, 12.
    String[] numbers1 = version1.split("\\D+"), numbers2 = version2.split("\\D+");
    for (int i = 0; i < numbers1.length && i < numbers2.length; i++) {
      // "1.6.0" against "1.5.0_12" gives 6 - 5 = 1 at the second number, so it counts as newer.
      int diff = Integer.parseInt(numbers1[i]) - Integer.parseInt(numbers2[i]);
      if (diff != 0) {
        return diff;
      }
    }
    // When all shared numbers match, the longer version is newer: "1.5.0" against "1.5.0_12" gives
    // 3 - 4 = -1.
    return numbers1.length - numbers2.length;
  }
}

/*
 * Wraps a Xalan TransformerImpl and turns on secure processing in both its stylesheet and its
 * XPath context just before every transformation. Every other call goes straight to the wrapped
 * transformer, so the wrapper adds no state of its own.
 */
package iaik.xml.crypto.alg.transform;

import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import org.apache.xalan.transformer.TransformerImpl;

/**
 * A Xalan transformer that refuses the stylesheet's extension functions and
 * extension elements (Xalan's secure processing), whatever its factory allows.
 * Every call is handed on to the wrapped transformer.
 */
public class SecureXalanTransformer extends Transformer {

  /**
   * All calls go to this transformer; the wrapper holds nothing else.
   */
  private final TransformerImpl transformer_;

  /**
   * @param transformer the Xalan transformer to wrap
   */
  public SecureXalanTransformer(TransformerImpl transformer) {
    transformer_ = transformer;
  }

  public void transform(Source xmlSource, Result outputTarget) throws TransformerException {
    // The flags are set on each call right before transforming, so settings made on the wrapped
    // transformer after wrapping cannot leave them off.
    transformer_.getStylesheet().setSecureProcessing(true);
    // Both the stylesheet and the XPath context get the flag, since each keeps its own.
    transformer_.getXPathContext().setSecureProcessing(true);
    transformer_.transform(xmlSource, outputTarget);
  }

  public void setParameter(String name, Object value) {
    // Parameters and the remaining settings pass through without change.
    transformer_.setParameter(name, value);
  }

  public Object getParameter(String name) {
    return transformer_.getParameter(name);
  }

  public void clearParameters() {
    transformer_.clearParameters();
  }

  public void setURIResolver(URIResolver resolver) {
    transformer_.setURIResolver(resolver);
  }

  public URIResolver getURIResolver() {
    return transformer_.getURIResolver();
  }

  public void setOutputProperties(Properties oformat) {
    transformer_.setOutputProperties(oformat);
  }

  public Properties getOutputProperties() {
    return transformer_.getOutputProperties();
  }

  public void setOutputProperty(String name, String value) {
    transformer_.setOutputProperty(name, value);
  }

  public String getOutputProperty(String name) {
    return transformer_.getOutputProperty(name);
  }

  public void setErrorListener(ErrorListener listener) {
    transformer_.setErrorListener(listener);
  }

  public ErrorListener getErrorListener() {
    return transformer_.getErrorListener();
  }

  public void reset() {
    // Whatever reset changes, the next transform sets secure processing again before running.
    transformer_.reset();
  }
}

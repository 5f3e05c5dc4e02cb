package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Node;

/**
 * The base class of the transform services of this provider. Subclasses take
 * their parameters as spec or as list of parameter structures and give them back
 * as list of {@link DOMStructure}s to marshal.
 */
public abstract class TransformServiceImpl extends TransformService {

  /**
   * Sets the parameters from an algorithm parameter spec.
   *
   * @param params the spec, or <code>null</code>
   * @throws InvalidAlgorithmParameterException if the spec does not fit
   */
  protected abstract void setParameterSpec(AlgorithmParameterSpec params)
    throws InvalidAlgorithmParameterException;

  /**
   * Sets the parameters from unmarshalled parameter structures.
   *
   * @param params a list of {@link DOMStructure}s, empty if there are none
   * @throws InvalidAlgorithmParameterException if the parameters do not fit
   */
  protected abstract void setParameterSpec(List params)
    throws InvalidAlgorithmParameterException;

  /**
   * Returns the parameters as structures to marshal.
   *
   * @return a list of {@link DOMStructure}s
   */
  public abstract List getAlgorithmParameters();

  /* implements TransformService */
  public void init(TransformParameterSpec params) throws InvalidAlgorithmParameterException {
    // A TransformParameterSpec is also an AlgorithmParameterSpec, so this calls the spec overload
    // and not the List one; a null spec goes there too.
    setParameterSpec(params);
  }

  /* implements TransformService */
  public void init(XMLStructure parent, XMLCryptoContext context)
    throws InvalidAlgorithmParameterException {
    // Only element children become parameters. Text and comments are skipped, and an element with
    // no registered class is dropped without error because getInstance returns null for it.
    List params = new ArrayList();
    for (Node child = getNode(parent).getFirstChild(); child != null; child = child
      .getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        try {
          // A context that is not a DOMCryptoContext fails here with a ClassCastException.
          DOMStructure param = DOMStructure.getInstance(child, (DOMCryptoContext) context);
          if (param != null) {
            params.add(param);
          }
        } catch (MarshalException e) {
          throw new InvalidAlgorithmParameterException("Cannot unmarshal parameter "
            + child.getLocalName() + " of " + getAlgorithm() + ".", e);
        }
      }
    }
    // The list is passed on even when empty, so the subclass decides whether no parameters is
    // acceptable.
    setParameterSpec(params);
  }

  /* implements TransformService */
  public void marshalParams(XMLStructure parent, XMLCryptoContext context)
    throws MarshalException {
    // Parameters are appended after the parent's existing children, in list order.
    Node node = getNode(parent);
    for (Iterator it = getAlgorithmParameters().iterator(); it.hasNext();) {
      ((DOMStructure) it.next()).marshal((DOMCryptoContext) context, node, null);
    }
  }

  /* implements TransformService */
  public Data transform(Data data, XMLCryptoContext context, OutputStream os)
    throws TransformException {
    if (os == null) {
      throw new NullPointerException("Argument 'os' must not be null.");
    }
    Data result = transform(data, context);
    // A result that is not an octet stream goes back unchanged, and nothing is written to os.
    if (!(result instanceof OctetStreamData)) {
      return result;
    }
    try {
      InputStream in = ((OctetStreamData) result).getOctetStream();
      // The stream is copied in chunks of up to 1024 bytes and is not closed here.
      byte[] buffer = new byte[1024];
      for (int read; (read = in.read(buffer)) != -1;) {
        os.write(buffer, 0, read);
      }
    } catch (IOException e) {
      throw new TransformException(e);
    }
    // A null return means the output went to os.
    return null;
  }

  /* implements TransformService */
  public boolean isFeatureSupported(String feature) {
    // Null is rejected first; after that, every feature is reported as unsupported.
    if (feature == null) {
      throw new NullPointerException("Argument 'feature' must not be null.");
    }
    return false;
  }

  /**
   * Parses octet-stream data into a document.
   *
   * @param data the octets
   * @param context the context
   * @return the node-set of the whole document (comments included)
   * @throws TransformException if the octets cannot be parsed
   */
  protected Iterator parse(OctetStreamData data, XMLCryptoContext context)
    throws TransformException {
    try {
      // Any exception, runtime ones included, is reported as a TransformException.
      return new Traverser(DOMUtils.parse(data.getOctetStream(), data.getURI(), null,
        (DOMCryptoContext) context), true, true);
    } catch (Exception e) {
      throw new TransformException("Cannot parse the octet stream.", e);
    }
  }

  /** Returns the DOM node of a parent structure of this or of the host API. */
  static Node getNode(XMLStructure parent) {
    // A parent that is neither kind of DOMStructure fails with a ClassCastException.
    return parent instanceof DOMStructure ? ((DOMStructure) parent).getNode()
      : ((javax.xml.crypto.dom.DOMStructure) parent).getNode();
  }
}

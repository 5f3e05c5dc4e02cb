/*
 * Holds the Reference parts that ReferenceImpl builds on: transforms, an optional caller-supplied
 * result, the Id attribute and caches. It turns a reference into octets for digesting.
 * dereferenceButDontTransform takes data from the supplied result or from a URI dereferencer,
 * dereference then applies the transforms, and dereferenceAndCanonicalize canonicalizes any result
 * that is not an octet stream. The javax.xml.crypto.dsig.cacheReference property makes these steps
 * record the dereferenced data and the digest input in cachedDereferencedData_ and
 * cachedDigestInput_, which getters expose afterwards.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.CachedData;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.filter.impl.CachedInputStream;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class ReferenceType extends DOMURIReferenceImpl {

  protected TransformsType transforms_;

  protected Data result_;

  protected String id_;

  /**
   * Set by dereferenceAndCanonicalize when caching is on; read by
   * ReferenceImpl.getDigestInputStream.
   */
  protected CachedInputStream cachedDigestInput_;

  /**
   * Set during dereferencing when caching is on; backs getDereferencedData.
   */
  protected CachedData cachedDereferencedData_;

  protected ReferenceType(Node refElement) {
    super(refElement);
  }

  protected ReferenceType(String uri, String type) {
    super(uri, type);
  }

  /**
   * Takes an already built TransformsType as it is, unlike the list constructors.
   */
  protected ReferenceType(String uri, TransformsType transforms, String type, String id) {
    this(uri, type);
    this.transforms_ = transforms;
    this.id_ = id;
  }

  /**
   * A null or empty transform list leaves transforms_ null, so dereference passes data on
   * untransformed.
   */
  protected ReferenceType(String uri, List transforms, String type, String id) {
    super(uri, type);

    if (transforms != null && !transforms.isEmpty()) {
      transforms_ = new TransformsImpl(transforms);
    }
    
    this.id_ = id;
  }

  protected ReferenceType(String uri, List transforms, Data result, List resultTransforms, String type, String id) {
    super(uri, type);
    
    // A Transforms structure is built when either list is non-empty.
    if ((transforms != null && !transforms.isEmpty()) || (resultTransforms != null && !resultTransforms.isEmpty())) {
      transforms_ = new TransformsImpl(transforms, resultTransforms);
    }

    this.result_ = result;
    this.id_ = id;
  }
  
  public String getLocalName() {
    return "Reference";
  }

  public List getTransforms() {
    // Returns a new empty list when there are no transforms, so callers never get null.
    return (transforms_ != null) ? transforms_.getTransforms() : new ArrayList();
  }

  public String getId() {
    return id_;
  }

  public Data getDereferencedData() {
    if (cachedDereferencedData_ == null) {
      return null;
    }
    return cachedDereferencedData_.getCachedData();
  }
  
  public Data dereferenceButDontTransform(XMLCryptoContext context) throws URIReferenceException,
    TransformException {
    Data data;
    Object cacheDereferenced = context.getProperty("javax.xml.crypto.dsig.cacheReference");
    // Only a Boolean value can enable caching; absence or any other type counts as false.
    boolean cacheRef = (cacheDereferenced instanceof Boolean) ? ((Boolean)cacheDereferenced).booleanValue() : false;
    
    if (this.result_ != null) {
      data = this.result_;
      // A supplied result is wrapped only on the first call; later calls return the result itself.
      if (cacheRef && this.cachedDereferencedData_ == null) {
        this.cachedDereferencedData_ = new CachedData(data);
        data = this.cachedDereferencedData_.getOutput();
      }
    }
    else {
      // Falls back to URIDereferencerImpl when the context has no dereferencer.
      URIDereferencer dereferencer = context.getURIDereferencer() != null ? context.getURIDereferencer()
        : new URIDereferencerImpl();
      data = dereferencer.dereference(this, context);
      
      // Optionally replace the dereferenced node set by a traversal from the root of its sub-tree.
      Object fixProperty = context.getProperty("iaik.xml.crypto.fixSubTreeNodeSet");
      // The fix property is either Boolean true, which applies only when the data's class name
      // occurs within the DOMSubTreeData name, or a String in which the data's class name must
      // occur.
      if (fixProperty != null && data instanceof NodeSetData) {
        if (fixProperty instanceof Boolean && ((Boolean)fixProperty).booleanValue() == true) {
          // Perform this only in case the supplied NodeSetData is one of Santuario's.
          if ("org.jcp.xml.dsig.internal.dom.DOMSubTreeData".indexOf(data.getClass().getName()) != -1) { 
            data = new SubTreeNodeSetFix((NodeSetData)data, URIDereferencerImpl.isSameDocumentFullXPointer(this.getURI()));
          }
        }
        else if (fixProperty instanceof String && fixProperty.toString().indexOf(data.getClass().getName()) != -1) {
          data = new SubTreeNodeSetFix((NodeSetData)data, URIDereferencerImpl.isSameDocumentFullXPointer(this.getURI()));
        }
      }
      
      // Unlike the supplied-result branch, a new cache is made on every call.
      if (cacheRef) {
        this.cachedDereferencedData_ = new CachedData(data);
        data = this.cachedDereferencedData_.getOutput();
      }
    }

    OutputStream debugOutputStream = iaik.xml.crypto.utils.Debug.getOutputStreamFrom(context);
    // With a debug stream, the data is logged and replaced by whatever Debug.data returns.
    if (debugOutputStream != null) {
      OutputStreamWriter logWriter = new OutputStreamWriter(debugOutputStream);

      try {
        logWriter.write("\nDereferenced Data:\n");
        logWriter.flush();

        data = iaik.xml.crypto.utils.Debug.data(data, debugOutputStream);
      }
      catch (IOException ex) {
        iaik.xml.crypto.utils.Debug.topLevelLog("Failed to write to debug output stream. " + ex.getMessage());
      }
    }

    return data;
  }

  public Data dereference(XMLCryptoContext context) throws URIReferenceException,
    TransformException {
    Data data = dereferenceButDontTransform(context);

    // Without transforms, the dereferenced data is passed on unchanged.
    if (transforms_ != null) {
      data = transforms_.applyTransforms(context, data);
    }

    return data;
  }

  public InputStream dereferenceAndCanonicalize(XMLCryptoContext context)
    throws NoSuchAlgorithmException, URIReferenceException,
    TransformException {
    Object cacheDereferenced = context.getProperty("javax.xml.crypto.dsig.cacheReference");
    boolean cacheRef = (cacheDereferenced instanceof Boolean) ? ((Boolean)cacheDereferenced).booleanValue() : false;

    Data data = dereference(context);

    // Octet streams are digested as they are. Other data goes through the canonicalization
    // transform, taken from the delegation provider if XSecProvider names one, else from any
    // registered provider.
    if (!(data instanceof OctetStreamData)) {
      TransformService ts = null;

      String alg = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
      String delegationProvider = XSecProvider.getDelegationProvider("TransformService." + alg);

      if (delegationProvider != null) {
        try {
          ts = javax.xml.crypto.dsig.TransformService.getInstance(alg, "DOM", delegationProvider);
        }
        catch (NoSuchProviderException ex) {
          // A named but absent delegation provider is reported as NoSuchAlgorithmException, which
          // this method declares.
          throw new NoSuchAlgorithmException("Delegation to non existing provider: " + ex.getMessage());
        }
      }
      else {
        ts = javax.xml.crypto.dsig.TransformService.getInstance(alg, "DOM");
      }

      data = ts.transform(data, context);
    }
    // The cast requires the canonicalization transform to return OctetStreamData.
    InputStream octetStream = ((OctetStreamData)data).getOctetStream();

    if (cacheRef) {
      // The caching stream is returned so the bytes read while digesting are recorded for
      // getDigestInputStream.
      this.cachedDigestInput_ = new CachedInputStream(octetStream);
      return this.cachedDigestInput_;
    }
    else {
      return octetStream;
    }
  }

  /**
   * Returns an unnamespaced Id attribute when id_ is set, otherwise null; the superclass result is
   * not used.
   */
  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    super.marshalIDAttribute(context, element);

    if (id_ != null) {
      Attr attr = element.getOwnerDocument().createAttributeNS("", "Id");
      attr.setValue(id_);

      return attr;
    }

    return null;
  }

  protected void unmarshalAttributes(NamedNodeMap attrs, DOMCryptoContext context)
    throws MarshalException {
    super.unmarshalAttributes(attrs, context);

    // Reads Id, the same attribute name that marshalIDAttribute writes.
    id_ = unmarshalIDAttribute(attrs, context, "Id");
  }

  protected List getChildStructures() {
    List structureList = super.getChildStructures();

    if (transforms_ != null) {
      structureList.add(transforms_);
    }

    return structureList;
  }

  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);

    if (childStructure instanceof TransformsImpl) {
      transforms_ = (TransformsImpl)childStructure;
    }
    else {
      // ignore other content
    }
  }
  
  /**
   * Replaces a dereferenced node set with one that traverses the sub-tree below a single root
   * node, passing the reference URI's full-XPointer flag to Traverser.
   */
  protected static class SubTreeNodeSetFix implements NodeSetData {
    
    /**
     * DOMSubTreeData and its getRoot method are looked up by reflection, so that there is no
     * direct dependency on the Santuario implementation.
     */
    private final static Class subTreeClass;
    private final static Method getRootMethod;
    static {
      Class clazz = null;
      try {
          // If the class cannot be loaded, both statics stay null and the constructor falls back
          // to the first element node.
          clazz = XSecProvider.classForName("org.jcp.xml.dsig.internal.dom.DOMSubTreeData");
      }
      catch(ClassNotFoundException ex) {
      }
      subTreeClass = clazz;
      
      Method getRoot = null;
      if (subTreeClass != null) {
        try {
          getRoot = subTreeClass.getMethod("getRoot", null);
        }
        catch (LinkageError ex) {
        }
        catch (NoSuchMethodException ex) {
        }
      }
      getRootMethod = getRoot;
    }
    
    private final Node root;
    private final boolean fullXPointer;
    
    protected SubTreeNodeSetFix(NodeSetData data, boolean hasFullXPointerURI) {
      this.fullXPointer = hasFullXPointerURI;

      Node sub = null;
      // If the supplied NodeSetData is a DOMSubTreeData, take the root of its sub-tree.
      if (subTreeClass != null && getRootMethod != null && subTreeClass.isAssignableFrom(data.getClass())) {
        try {
          sub = (Node)getRootMethod.invoke(data, null);
        }
        catch (IllegalArgumentException ex) {
          ex.printStackTrace();
        }
        catch (IllegalAccessException ex) {
          ex.printStackTrace();
        }
        catch (InvocationTargetException ex) {
          ex.printStackTrace();
        }
      }
      else {
        // Otherwise use the first element node of the set as root.
        for (Iterator it = data.iterator(); it.hasNext(); ) {
          Node node = (Node)it.next();
          if (node.getNodeType() == Node.ELEMENT_NODE) {
            sub = node;
            break;
          }
        }
      }
      this.root = sub;
    }
    
    /**
     * Each call starts a new Traverser from root, so the set can be iterated repeatedly.
     */
    public Iterator iterator() {
      return new Traverser(this.root, this.fullXPointer, true);
    }
  }
 

}

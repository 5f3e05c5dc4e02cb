/*
 * Models an XML Signature Reference element: it pairs referenced data, once dereferenced,
 * transformed and canonicalized, with a digest method and a stored digest value. Instances come
 * either from unmarshalling an existing element or from constructors used when signing.
 * generateReference fills the stored digest during signing. validate computes
 * calculatedDigestValue_ once and compares it with the stored value. Dereferencing, transforms and
 * canonicalization are inherited from ReferenceType. The fields digestValue_,
 * calculatedDigestValue_ and distNS_ carry state between signing, validation and the withdrawal of
 * distributed namespace declarations.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dom.DOMStructure;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ReferenceImpl extends ReferenceType implements DOMURIReference, Reference {

  protected DigestMethodImpl digestMethod_;

  protected DigestValueImpl digestValue_;

  /**
   * Digest computed from the referenced data; once set, validateReference reuses it instead of
   * dereferencing again.
   */
  protected byte[] calculatedDigestValue_;

  /**
   * Result of the last comparison in validateReference; stays true until a comparison fails.
   */
  protected boolean valid_ = true;
  
  // Namespace declarations distributed for a supplied NodeSetData result.
  protected List distNS_ = null;

  /**
   * Builds the reference from an existing Reference element. unmarshal fills the digest method and
   * value through putChildStructure, and if either is missing a MarshalException is thrown.
   */
  public ReferenceImpl(DOMCryptoContext context, Node refElement) throws MarshalException {
    super(refElement);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    unmarshal(context);
    
    if (digestMethod_ == null || digestValue_ == null) {
      throw new MarshalException("The content of element '" + refElement + "' is not complete.");
    }
  }

  /**
   * Leaves digestMethod_ and digestValue_ null, while generateReference and validate dereference
   * both.
   */
  protected ReferenceImpl(String uri, TransformsImpl transforms, String type, String id) {
    super(uri, transforms, type, id);
  }

  /**
   * Signing-side constructor: the digest value starts as a new DigestValueImpl, which
   * generateReference fills by computing the digest.
   */
  public ReferenceImpl(String uri, DigestMethodImpl digestMethod, List transforms, String type,
    String id) {
    super(uri, transforms, type, id);

    if (digestMethod == null) {
      throw new NullPointerException("Argument 'digestMethod' must not be null");
    }

    this.digestMethod_ = digestMethod;
    this.digestValue_ = new DigestValueImpl();
  }
  
  /**
   * Constructor for a reference whose digest is already known. The bytes become the stored value
   * and, as a separate copy, the calculated value, so validateReference finds
   * calculatedDigestValue_ set and does no dereferencing.
   */
  public ReferenceImpl(String uri, DigestMethodImpl digestMethod, List transforms, String type, String id, byte[] 
    digestValue) {
    super(uri, transforms, type, id);
    
    if (digestMethod == null) {
      throw new NullPointerException("Argument 'digestMethod' must not be null.");
    }

    this.digestMethod_ = digestMethod;
    
    if (digestValue == null) {
      throw new NullPointerException("Argument 'digestValue' must not be null.");
    }
    this.digestValue_ = new DigestValueImpl(digestValue);
    
    // The copy keeps later changes to the caller's array from reaching calculatedDigestValue_.
    this.calculatedDigestValue_ = new byte[digestValue.length];
    System.arraycopy(digestValue, 0, this.calculatedDigestValue_, 0, digestValue.length);
    this.valid_ = true;
  }

  /**
   * Constructor for a caller-supplied result, which dereferenceButDontTransform returns instead of
   * resolving the URI.
   */
  public ReferenceImpl(String uri, DigestMethodImpl digestMethod, List transforms, Data result, 
    List resultTransforms, String type, String id){
    super(uri, transforms, result, resultTransforms, type, id);
    
    if (digestMethod == null) {
      throw new NullPointerException("Argument 'digestMethod' must not be null.");
    }

    this.digestMethod_ = digestMethod;
    // Replaced further down by a subclass that falls back to the calculated digest.
    this.digestValue_ = new DigestValueImpl();
    
    // For a node set, the namespace declarations in scope at its first element are distributed now
    // and kept in distNS_, so that validate can withdraw them later.
    if (this.result_ instanceof NodeSetData) {
      Iterator iterator = ((NodeSetData)this.result_).iterator();
      if (!iterator.hasNext()) {
        // An empty node set is rejected because there is no element to distribute declarations
        // from.
        throw new NullPointerException("The supplied result does not contain any Nodes");
      }

      Node node = (Node)iterator.next();
      Element element = null;
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        element = (Element)node;
      }
      else {
        // For a non-element first node, such as a text node, its parent is used; the cast requires
        // that parent to be an element.
        element = (Element)node.getParentNode();
      }
      
      // Distribute the namespace declarations in scope of the first element of the supplied node set.
      distNS_ = iaik.xml.crypto.utils.DOMUtils.distributeNSDeclarations(element);
      
      // The first node has already been taken from the iterator; put it back in front of the remaining nodes.
      final Node firstNode = node;
      final Iterator nodeIterator = iterator;
      // Wraps the remaining iterator so the already consumed first node comes first. For example,
      // with nodes A, B, C, next yields A from pendingNode, then B and C from nodeIterator.
      this.result_ = new DOMNodeSetData(new Iterator() {
        Node pendingNode = firstNode;
        public boolean hasNext() {
          return this.pendingNode != null || nodeIterator.hasNext();
        }

        public Object next() {
          if (this.pendingNode != null) {
            Node nodeToReturn = this.pendingNode;
            this.pendingNode = null;
            return nodeToReturn;
          }
          
          return nodeIterator.next();
        }

        // While the first node is still pending, remove only drops it and leaves the underlying
        // iterator untouched.
        public void remove() {
          if (this.pendingNode != null) {
            this.pendingNode = null;
            return;
          }
          
          nodeIterator.remove();
        }
      });
    }
    
    // Falls back to the calculated digest value while no value has been set.
    this.digestValue_ = new DigestValueImpl() {
      public byte[] getDigestValue() {
        // For example, once validateReference has calculated a digest, reading the value while
        // value_ is still null copies in and returns those calculated bytes.
        if (ReferenceImpl.this.getCalculatedDigestValue() != null && this.value_ == null) {
          this.value_ = ReferenceImpl.this.getCalculatedDigestValue(); 
        }
        
        return super.getDigestValue();
      }
      
    };
  }

  public String getNamespace() {
    return "http://www.w3.org/2000/09/xmldsig#";
  }

  public DigestMethod getDigestMethod() {
    return digestMethod_;
  }
  
  public byte[] getDigestValue() {
    // Null only when no digest value structure is set, as after the protected constructor.
    return (digestValue_!= null) ? digestValue_.getDigestValue() : null;
  }

  public byte[] getCalculatedDigestValue() {
    return calculatedDigestValue_;
  }
  
  /**
   * Gives a fresh stream over the bytes captured by dereferenceAndCanonicalize when reference
   * caching was on; null if nothing was cached.
   */
  public InputStream getDigestInputStream() {
    if (cachedDigestInput_ == null) {
      return null;
    }
    return new ByteArrayInputStream(cachedDigestInput_.getCachedBytes());
  }

  /**
   * DigestMethod and DigestValue are appended after the children collected by ReferenceType, so
   * they follow Transforms in the list.
   */
  protected List getChildStructures() {
    List structureList = super.getChildStructures();

    if (digestMethod_ != null) {
      structureList.add(digestMethod_);
    }

    if (digestValue_ != null) {
      structureList.add(digestValue_);
    }

    return structureList;
  }

  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);

    // Transforms and other inherited children were already handled by the superclass call.
    if (childStructure instanceof DigestMethod) {
      digestMethod_ = (DigestMethodImpl)childStructure;
    }
    else if (childStructure instanceof DigestValueImpl) {
      digestValue_ = (DigestValueImpl)childStructure;
    }
    else {
      // ignore other content
    }

  }

  /**
   * Calculates and stores the digest value if none is present yet. With the sign-over property set on a
   * sign context, an existing digest value is discarded and calculated again.
   */
  public void generateReference(DOMCryptoContext context) throws MarshalException,
    XMLSignatureException {

    // Sign-over applies only to a DOMSignContext whose property is Boolean.TRUE; any other value
    // keeps an existing digest.
    if (Boolean.TRUE.equals(context.getProperty("iaik.xml.crypto.dsig.sign-over"))
      && (context instanceof DOMSignContext)) {
      digestValue_.value_ = null;
    }

    // Steps run in this order: dereference, transform and canonicalize, digest the octets, then
    // hand the bytes to digestValue_.appendValue with the context.
    if (digestValue_.getDigestValue() == null) {
      InputStream data;
      try {
        data = dereferenceAndCanonicalize(context);
      }
      catch (NoSuchAlgorithmException ex) {
        throw new XMLSignatureException(ex);
      }
      catch (TransformException ex) {
        throw new XMLSignatureException(ex);
      }
      catch (URIReferenceException ex) {
        throw new XMLSignatureException(ex);
      }

      byte[] digestValue;
      try {
        digestValue = digestMethod_.calculateDigestValue(data);
        digestValue_.appendValue(context, digestValue);
      }
      catch (IOException ex) {
        throw new XMLSignatureException(ex);
      }
    }
  }

  /**
   * Validates this reference, distributing namespace declarations for the duration of the validation
   * and withdrawing them afterwards.
   */
  public boolean validate(XMLValidateContext validateContext) throws XMLSignatureException {
    if (validateContext == null) {
      throw new NullPointerException("Argument 'validateContext' must not be null");
    }
    
    // Only distributed here if neither a result was supplied nor a digest value calculated yet.
    List distNS = null;
    // A supplied result is already covered by distNS_ from the constructor. An already calculated
    // digest means no dereferencing happens here.
    if (this.result_ == null && this.calculatedDigestValue_ == null) {
      distNS = iaik.xml.crypto.utils.DOMUtils.distributeNSDeclarations((Element)this.getNode());
    }

    boolean valid;
    try {
      valid = this.validateReference(validateContext);
    } finally {
      // Withdrawal runs also when validateReference throws, so the document is left as it was.
      if (distNS != null) {
        // Back to previous state, before distribution has occurred.
        iaik.xml.crypto.utils.DOMUtils.withdrawDistributedNSDeclarations((Element)getNode(), distNS);
      }
      else if (this.distNS_ != null && !this.distNS_.isEmpty()) {
        // Declarations distributed for a supplied node set are withdrawn here, and a note is
        // written when the context provides a log writer.
        iaik.xml.crypto.utils.DOMUtils.withdrawDistributedNSDeclarations((Element)getNode(), this.distNS_);
        OutputStreamWriter logWriter = iaik.xml.crypto.utils.Debug.getOutputStreamWriterFrom(validateContext);
        if (logWriter != null) {
          try {
            logWriter.write("\n Had to apply the tree model workaround for supplied NodeSetData.\n");
            logWriter.flush();
          }
          catch (IOException ex) {
            iaik.xml.crypto.utils.Debug.topLevelLog("Failed to write to debug output stream. " + ex.getMessage());
          }
        }
      }
    }
    
    return valid;
  }
  
  public boolean validateReference(XMLValidateContext validateContext) throws XMLSignatureException {
   
    // Computed only on the first call. Later calls reuse calculatedDigestValue_, so changes to the
    // referenced data after that are not seen.
    if (this.calculatedDigestValue_ == null) {
      try {
        InputStream data = dereferenceAndCanonicalize(validateContext);
        calculatedDigestValue_ = digestMethod_.calculateDigestValue(data);
      }
      catch (IOException ex) {
        throw new XMLSignatureException(ex); 
      }
      catch (NoSuchAlgorithmException ex) {
        throw new XMLSignatureException(ex); 
      }
      catch (TransformException ex) {
        throw new XMLSignatureException(ex); 
      }
      catch (URIReferenceException ex) {
        throw new XMLSignatureException(ex); 
      }
    }    
    
    // Arrays.equals counts two nulls as equal and null against non-null as unequal.
    valid_ = Arrays.equals(digestValue_.getDigestValue(), calculatedDigestValue_);

    if (!valid_) {
      // On mismatch, both digests are written in Base64 to the debug writer when the context
      // provides one.
      OutputStreamWriter logWriter = iaik.xml.crypto.utils.Debug.getOutputStreamWriterFrom(validateContext);

      if (logWriter != null) {        
        try {
          logWriter.write("Digest values do not match\n");
          logWriter.write("DigestValue:\t "
            + iaik.xml.crypto.utils.DOMUtils.bytesToBase64String(getDigestValue(), null) + "\n");
          logWriter.write("CalculatedValue: "
            + iaik.xml.crypto.utils.DOMUtils.bytesToBase64String(getCalculatedDigestValue(), null) + "\n\n");
          logWriter.flush();
        }
        catch (IOException ex) {
          iaik.xml.crypto.utils.Debug.topLevelLog("Failed to write to debug output stream. " + ex.getMessage());
        }
      }
    }
    
    return valid_;
  }

}

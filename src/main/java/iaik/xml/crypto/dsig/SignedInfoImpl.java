package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.Utils;
import iaik.xml.filter.impl.CachedInputStream;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Node;

/**
 * The <code>SignedInfo</code> element: the canonicalization method, the signature method and the
 * references that the signature value covers.
 */
public class SignedInfoImpl extends IdentifiedType implements SignedInfo {

  protected CanonicalizationMethodImpl canonicalizationMethod_;

  protected SignatureMethodImpl signatureMethod_;

  /**
   * The references, a list of {@link ReferenceImpl}.
   */
  protected List references_ = new ArrayList();

  /**
   * The canonicalized octets read by the last signing or validation, if the
   * <code>javax.xml.crypto.dsig.cacheReference</code> property was set.
   */
  protected CachedInputStream canonicalizedData_;

  /**
   * Creates a new instance.
   *
   * @param cm the canonicalization method
   * @param sm the signature method
   * @param references a non-empty list of {@link ReferenceImpl}
   * @param id the Id, or <code>null</code>
   */
  public SignedInfoImpl(CanonicalizationMethod cm, SignatureMethod sm, List references, String id) {
    super(id);
    if (cm == null || sm == null) {
      throw new NullPointerException("Arguments 'cm' and 'sm' must not be null.");
    }
    // The casts accept only this package's implementations. Any other CanonicalizationMethod or
    // SignatureMethod throws ClassCastException.
    this.canonicalizationMethod_ = (CanonicalizationMethodImpl) cm;
    this.signatureMethod_ = (SignatureMethodImpl) sm;
    // The references are copied, so later changes to the caller's list do not change this
    // SignedInfo.
    this.references_ = Utils.copyList(references, ReferenceImpl.class, "references", false, false);
  }

  /**
   * Creates a new instance from a <code>SignedInfo</code> element.
   *
   * @param context the context
   * @param node the element
   * @throws MarshalException if the element cannot be unmarshalled or is not complete
   */
  public SignedInfoImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);

    // After unmarshalling, both methods and at least one reference must be present, or the element
    // is rejected.
    if (canonicalizationMethod_ == null || signatureMethod_ == null || references_.isEmpty()) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /* implements superclass method */
  public String getLocalName() {
    return "SignedInfo";
  }

  /* implements SignedInfo */
  public CanonicalizationMethod getCanonicalizationMethod() {
    return canonicalizationMethod_;
  }

  /* implements SignedInfo */
  public SignatureMethod getSignatureMethod() {
    return signatureMethod_;
  }

  /* implements SignedInfo */
  public List getReferences() {
    // This is a read-only view backed by references_.
    return Collections.unmodifiableList(references_);
  }

  /* implements SignedInfo */
  public InputStream getCanonicalizedData() {
    // Each call gives a new stream over the cached bytes, so the data can be read more than once.
    // It is null when caching was off or nothing has been canonicalized yet.
    return (canonicalizedData_ != null) ? new ByteArrayInputStream(canonicalizedData_.getCachedBytes()) : null;
  }

  /**
   * Canonicalizes the marshalled element with the canonicalization method.
   *
   * @param context the context
   * @return the canonical octets
   * @throws XMLSignatureException if the canonicalization fails
   */
  public InputStream canonicalize(XMLCryptoContext context) throws XMLSignatureException {
    // The input is the node set of this element's own node, so the structure must be marshalled or
    // unmarshalled first.
    Data data = new DOMNodeSetData(new Traverser(getNode(), true, true));
    try {
      data = canonicalizationMethod_.transform(data, context);
    } catch (TransformException ex) {
      throw new XMLSignatureException(ex);
    }
    // The canonicalization method is expected to produce octets; any other result throws
    // ClassCastException here.
    InputStream octetStream = ((OctetStreamData) data).getOctetStream();

    // Caching is on only when the property is Boolean.TRUE; a String "true" does not enable it.
    // The caller reads through the cache, so getCanonicalizedData returns the bytes it read.
    if (Boolean.TRUE.equals(context.getProperty("javax.xml.crypto.dsig.cacheReference"))) {
      canonicalizedData_ = new CachedInputStream(octetStream);
      return canonicalizedData_;
    }
    return octetStream;
  }

  /* overrides superclass method */
  protected List getChildStructures() {
    // The children follow the order inside SignedInfo: canonicalization method, then signature
    // method, then references.
    List structureList = super.getChildStructures();
    structureList.add(canonicalizationMethod_);
    structureList.add(signatureMethod_);
    structureList.addAll(references_);
    return structureList;
  }

  /* overrides superclass method */
  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);

    // A repeated method element replaces the earlier one. Children of any other type are ignored
    // here.
    if (childStructure instanceof CanonicalizationMethodImpl) {
      canonicalizationMethod_ = (CanonicalizationMethodImpl) childStructure;
    } else if (childStructure instanceof SignatureMethodImpl) {
      signatureMethod_ = (SignatureMethodImpl) childStructure;
    } else if (childStructure instanceof ReferenceImpl) {
      references_.add(childStructure);
    }
  }
}

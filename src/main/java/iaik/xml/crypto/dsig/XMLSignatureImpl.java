package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.io.IOException;
import java.security.Key;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The <code>Signature</code> element: signs and validates.
 */
public class XMLSignatureImpl extends IdentifiedType implements XMLSignature {

  protected SignedInfoImpl signedInfo_;

  protected SignatureValueImpl signatureValue_;

  /**
   * The key info, or <code>null</code>; marshalled if it is a structure of this library.
   */
  protected KeyInfo keyInfo_;

  /**
   * The objects, a list of {@link XMLObjectImpl}.
   */
  protected List objects_ = new ArrayList();

  /**
   * The result of the key selector of the last signing or validation.
   */
  protected KeySelectorResult keySelectorResult_;

  /**
   * Creates a new instance.
   *
   * @param si the signed info
   * @param ki the key info, or <code>null</code>
   * @param objects a list of {@link XMLObjectImpl}, may be <code>null</code>
   * @param id the Id, or <code>null</code>
   * @param signatureValueId the Id of the <code>SignatureValue</code> element, or <code>null</code>
   */
  public XMLSignatureImpl(SignedInfo si, KeyInfo ki, List objects, String id, String signatureValueId) {
    super(id);
    if (si == null) {
      throw new NullPointerException("Argument 'si' must not be null.");
    }
    // The signed info must be a SignedInfoImpl; a SignedInfo of another implementation fails with
    // a ClassCastException.
    this.signedInfo_ = (SignedInfoImpl) si;
    this.keyInfo_ = ki;
    this.objects_ = Utils.copyList(objects, XMLObjectImpl.class);
    // The value stays null until sign() sets it.
    this.signatureValue_ = new SignatureValueImpl(signatureValueId);
  }

  /**
   * Creates a new instance from a <code>Signature</code> element.
   *
   * @param context the context
   * @param node the element
   * @throws MarshalException if the element cannot be unmarshalled or is not complete
   */
  public XMLSignatureImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    // Unmarshalling fills the fields through unmarshalStructures and putChildStructure. A missing
    // child leaves its field null.
    unmarshal(context);

    // KeyInfo and the objects are optional, but SignedInfo and SignatureValue are not.
    if (signedInfo_ == null || signatureValue_ == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /* implements superclass method */
  public String getLocalName() {
    return "Signature";
  }

  /* implements XMLSignature */
  public SignedInfo getSignedInfo() {
    return signedInfo_;
  }

  /* implements XMLSignature */
  public SignatureValue getSignatureValue() {
    return signatureValue_;
  }

  /* implements XMLSignature */
  public KeyInfo getKeyInfo() {
    return keyInfo_;
  }

  /* implements XMLSignature */
  public List getObjects() {
    return Collections.unmodifiableList(objects_);
  }

  /* implements XMLSignature */
  public KeySelectorResult getKeySelectorResult() {
    return keySelectorResult_;
  }

  /**
   * Marshals this signature under the parent of the context, calculates the digest of each
   * reference (those of manifests inside objects first) and the signature value over the
   * canonicalized signed info.
   */
  public void sign(XMLSignContext signContext) throws MarshalException, XMLSignatureException {
    if (signContext == null) {
      throw new NullPointerException("Argument 'signContext' must not be null.");
    }
    DOMSignContext context = (DOMSignContext) signContext;
    // Marshalling must come first: setValue writes into the element that it creates, and the
    // references are digested in that document.
    marshal(context, context.getParent(), context.getNextSibling());

    // References of manifests inside objects are digested before those of SignedInfo. A SignedInfo
    // reference to such an object then covers the manifest's finished digest values.
    for (Iterator it = objects_.iterator(); it.hasNext(); ) {
      for (Iterator contents = ((XMLObjectImpl) it.next()).content_.iterator(); contents.hasNext(); ) {
        Object content = contents.next();
        if (content instanceof ManifestImpl) {
          generateReferences(((ManifestImpl) content).structures_, context);
        }
      }
    }
    generateReferences(signedInfo_.references_, context);

    // The key is selected only after all digests exist, because the signature covers the
    // canonicalized SignedInfo with its digest values.
    Key key = selectKey(context, KeySelector.Purpose.SIGN);
    try {
      signatureValue_.setValue(context,
        signedInfo_.signatureMethod_.calculateSignatureValue(context, key, signedInfo_.canonicalize(context)));
    } catch (IOException ex) {
      throw new XMLSignatureException(ex);
    }
  }

  /**
   * Validates the signature value and each reference of the signed info; all references are
   * validated, so that each reports its result.
   */
  public boolean validate(XMLValidateContext validateContext) throws XMLSignatureException {
    if (validateContext == null) {
      throw new NullPointerException("Argument 'validateContext' must not be null.");
    }
    boolean valid = signatureValue_.validate(validateContext);
    for (Iterator it = signedInfo_.references_.iterator(); it.hasNext(); ) {
      // The reference is validated before the && test, so every reference is checked even after a
      // failure. Swapping the operands would skip the rest.
      valid = ((ReferenceImpl) it.next()).validate(validateContext) && valid;
    }
    return valid;
  }

  /**
   * Digests the given references.
   */
  protected void generateReferences(List references, DOMCryptoContext context)
    throws MarshalException, XMLSignatureException {
    for (Iterator it = references.iterator(); it.hasNext(); ) {
      ((ReferenceImpl) it.next()).generateReference(context);
    }
  }

  /**
   * Returns the key that the key selector of the context selects for the purpose.
   */
  protected Key selectKey(XMLCryptoContext context, KeySelector.Purpose purpose) throws XMLSignatureException {
    try {
      // The result is kept so that getKeySelectorResult reports the last signing or validation. A
      // context without a key selector fails with a NullPointerException.
      keySelectorResult_ = context.getKeySelector().select(keyInfo_, purpose,
        signedInfo_.getSignatureMethod(), context);
    } catch (KeySelectorException ex) {
      throw new XMLSignatureException(ex);
    }
    return keySelectorResult_.getKey();
  }

  /* overrides superclass method */
  protected List getChildStructures() {
    // The order SignedInfo, SignatureValue, KeyInfo, Object is the child order of the Signature
    // element.
    List structureList = super.getChildStructures();
    structureList.add(signedInfo_);
    structureList.add(signatureValue_);
    if (keyInfo_ != null) {
      structureList.add(keyInfo_);
    }
    structureList.addAll(objects_);
    return structureList;
  }

  /**
   * Takes the <code>SignatureValue</code> element, and the registered structures of the other
   * child elements.
   */
  protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context) throws MarshalException {
    // SignatureValue is built here directly rather than through the registered structures. If the
    // element holds several SignatureValue elements, the last one wins.
    super.unmarshalStructures(nodes, context);

    for (int i = 0; i < nodes.getLength(); i++) {
      Node child = nodes.item(i);
      if ("SignatureValue".equals(child.getLocalName()) && getNamespace().equals(child.getNamespaceURI())) {
        signatureValue_ = new SignatureValueImpl(context, child);
      }
    }
  }

  /* overrides superclass method */
  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);

    if (childStructure instanceof SignedInfoImpl) {
      signedInfo_ = (SignedInfoImpl) childStructure;
    } else if (childStructure instanceof KeyInfo) {
      keyInfo_ = (KeyInfo) childStructure;
    } else if (childStructure instanceof XMLObjectImpl) {
      // Objects are added in document order.
      objects_.add(childStructure);
    }
  }

  /**
   * The <code>SignatureValue</code> element.
   */
  public class SignatureValueImpl extends IdentifiedType implements SignatureValue {

    /**
     * The signature value, or <code>null</code> if not calculated yet.
     */
    protected byte[] value_;

    /**
     * Creates a new instance without value.
     *
     * @param id the Id, or <code>null</code>
     */
    protected SignatureValueImpl(String id) {
      super(id);
    }

    /**
     * Creates a new instance from a <code>SignatureValue</code> element.
     *
     * @param context the context
     * @param node the element
     * @throws MarshalException if the element cannot be unmarshalled
     */
    protected SignatureValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
      super(node);
      unmarshal(context);
      // The stored value is the decoded content of the element.
      value_ = getBytesFromElement((Element) node);
    }

    /* implements superclass method */
    public String getLocalName() {
      return "SignatureValue";
    }

    /* implements SignatureValue */
    public byte[] getValue() {
      // A copy is returned, so callers cannot change the stored value.
      return (value_ != null) ? (byte[]) value_.clone() : null;
    }

    /**
     * Sets the value and writes it into the marshalled element.
     */
    protected void setValue(DOMCryptoContext context, byte[] value) {
      value_ = value;
      // The element must already be marshalled, since the bytes go into getNode().
      addBytesToElement((Element) getNode(), value, context);
    }

    /**
     * Validates the value over the canonicalized signed info with the key that the key selector
     * of the context selects.
     */
    public boolean validate(XMLValidateContext validateContext) throws XMLSignatureException {
      if (validateContext == null) {
        throw new NullPointerException("Argument 'validateContext' must not be null.");
      }
      Key key = selectKey(validateContext, KeySelector.Purpose.VERIFY);
      try {
        // value_ is null here if the signature was neither signed nor unmarshalled.
        return signedInfo_.signatureMethod_.validateSignatureValue(validateContext, key, value_,
          signedInfo_.canonicalize(validateContext));
      } catch (IOException ex) {
        throw new XMLSignatureException(ex);
      }
    }
  }
}

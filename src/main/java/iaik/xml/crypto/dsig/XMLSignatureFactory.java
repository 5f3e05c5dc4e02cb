/*
 * Maps the factory calls of the XML signature API onto this library's implementation classes, and
 * turns a DOM Signature element back into a signature object. Several methods cast their arguments
 * to this library's own types: newReference casts the digest method to DigestMethodImpl, and the
 * XMLStructure overloads cast to javax.xml.crypto.dom.DOMStructure. Arguments made by another
 * factory therefore fail with ClassCastException. Both unmarshalXMLSignature variants pass their
 * node to unmarshal, which asks DOMStructure.getInstance for the structure of that node and
 * accepts only an XMLSignature.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.URIDereferencerImpl;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Node;

/**
 * The factory of the DOM mechanism that the provider registers as
 * <code>XMLSignatureFactory.DOM</code>: creates the structures of this library and unmarshals
 * signatures.
 */
public class XMLSignatureFactory extends javax.xml.crypto.dsig.XMLSignatureFactory {

  public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki) {
    // No objects and neither of the two Ids; XMLSignatureImpl then copies a null object list
    // through Utils.copyList.
    return new XMLSignatureImpl(si, ki, null, null, null);
  }

  public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki, List objects, String id,
    String signatureValueId) {
    return new XMLSignatureImpl(si, ki, objects, id, signatureValueId);
  }

  public Reference newReference(String uri, DigestMethod dm) {
    // Null transforms, type and Id; the digest value stays uncalculated until
    // XMLSignatureImpl.sign calls generateReference.
    return newReference(uri, dm, null, null, null);
  }

  public Reference newReference(String uri, DigestMethod dm, List transforms, String type, String id) {
    // The cast throws ClassCastException for a DigestMethod that newDigestMethod of this factory
    // did not create.
    return new ReferenceImpl(uri, (DigestMethodImpl) dm, transforms, type, id);
  }

  public Reference newReference(String uri, DigestMethod dm, List transforms, String type, String id,
    byte[] digestValue) {
    // The digest value is supplied by the caller instead of being calculated later.
    return new ReferenceImpl(uri, (DigestMethodImpl) dm, transforms, type, id, digestValue);
  }

  public Reference newReference(String uri, DigestMethod dm, List appliedTransforms, Data result,
    List transforms, String type, String id) {
    // Carries transforms already applied by the caller and their result Data, besides the
    // transforms that are still to be applied.
    return new ReferenceImpl(uri, (DigestMethodImpl) dm, appliedTransforms, result, transforms, type, id);
  }

  public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List references) {
    return newSignedInfo(cm, sm, references, null);
  }

  public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List references, String id) {
    // XMLSignatureImpl casts its SignedInfo to SignedInfoImpl, so a signature built here needs a
    // signed info from this method.
    return new SignedInfoImpl(cm, sm, references, id);
  }

  public XMLObject newXMLObject(List content, String id, String mimeType, String encoding) {
    return new XMLObjectImpl(content, id, mimeType, encoding);
  }

  public Manifest newManifest(List references) {
    return newManifest(references, null);
  }

  public Manifest newManifest(List references, String id) {
    return new ManifestImpl(references, id);
  }

  public SignatureProperty newSignatureProperty(List content, String target, String id) {
    return new SignaturePropertyImpl(content, target, id);
  }

  public SignatureProperties newSignatureProperties(List properties, String id) {
    return new SignaturePropertiesImpl(properties, id);
  }

  public DigestMethod newDigestMethod(String algorithm, DigestMethodParameterSpec params)
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    return new DigestMethodImpl(algorithm, params);
  }

  public SignatureMethod newSignatureMethod(String algorithm, SignatureMethodParameterSpec params)
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    return new SignatureMethodImpl(algorithm, params);
  }

  public Transform newTransform(String algorithm, TransformParameterSpec params)
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    return new TransformImpl(algorithm, params);
  }

  /* a null params is taken as no TransformParameterSpec */
  public Transform newTransform(String algorithm, XMLStructure params)
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    // The null is cast so that the TransformParameterSpec constructor is chosen. Any other params
    // must be a javax.xml.crypto.dom.DOMStructure, or the cast throws ClassCastException.
    return (params == null) ? new TransformImpl(algorithm, (TransformParameterSpec) null)
      : new TransformImpl(algorithm, (javax.xml.crypto.dom.DOMStructure) params);
  }

  public CanonicalizationMethod newCanonicalizationMethod(String algorithm, C14NMethodParameterSpec params)
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    // The provider of this factory is passed along to the canonicalization method.
    return new CanonicalizationMethodImpl(algorithm, params, getProvider());
  }

  /* a null params is taken as no C14NMethodParameterSpec */
  public CanonicalizationMethod newCanonicalizationMethod(String algorithm, XMLStructure params)
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    // A null params takes the spec constructor with the provider; a non-null params must be a
    // javax.xml.crypto.dom.DOMStructure.
    return (params == null) ? new CanonicalizationMethodImpl(algorithm, null, getProvider())
      : new CanonicalizationMethodImpl(algorithm, (javax.xml.crypto.dom.DOMStructure) params);
  }

  public XMLSignature unmarshalXMLSignature(XMLValidateContext context) throws MarshalException {
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    // The context must be a DOMValidateContext, whose node is expected to be the Signature element
    // itself. The same context is passed on so that unmarshalling can use it.
    return unmarshal((DOMValidateContext) context, ((DOMValidateContext) context).getNode());
  }

  public XMLSignature unmarshalXMLSignature(XMLStructure xmlStructure) throws MarshalException {
    if (xmlStructure == null) {
      throw new NullPointerException("Argument 'xmlStructure' must not be null.");
    }
    // No context is given, so an empty anonymous subclass of the abstract DOMCryptoContext serves
    // as one.
    return unmarshal(new DOMCryptoContext() {}, ((javax.xml.crypto.dom.DOMStructure) xmlStructure).getNode());
  }

  /**
   * Unmarshals the <code>Signature</code> element.
   */
  protected XMLSignature unmarshal(DOMCryptoContext context, Node node) throws MarshalException {
    // For a node with no registered structure, the structure is expected to be null; the
    // instanceof test below then also rejects it.
    DOMStructure structure = DOMStructure.getInstance(node, context);
    if (!(structure instanceof XMLSignature)) {
      throw new MarshalException("Node '" + node.getNodeName() + "' is not a Signature element.");
    }
    return (XMLSignature) structure;
  }

  public boolean isFeatureSupported(String feature) {
    if (feature == null) {
      throw new NullPointerException("Argument 'feature' must not be null.");
    }
    // No optional feature is reported as supported, whatever its name.
    return false;
  }

  public URIDereferencer getURIDereferencer() {
    // Each call creates a new dereferencer, so nothing is shared between callers.
    return new URIDereferencerImpl();
  }
}

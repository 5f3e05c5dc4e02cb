/*
 * Canonicalizes XML data under one of six canonicalization algorithm URIs, choosing between C14N
 * 1.0 and 1.1, inclusive and exclusive, and with or without comments. The algorithm URI is mapped
 * to three flags, either when parameters are set or lazily on the first transform call. Exclusive
 * algorithms may carry an inclusive-namespace prefix list, held both as an ExcC14NParameterSpec
 * and as an ExcC14NParameterImpl built on demand. transform gets a node iterator, either by
 * parsing octet-stream input or from a node-set, and returns a CanonInputStream over a
 * Canonicalizer wrapped as OctetStreamData.
 */
package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dsig.spec.ExcC14NParameterImpl;
import iaik.xml.filter.impl.dsig.CanonInputStream;
import iaik.xml.filter.impl.dsig.Canonicalizer;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;

/**
 * Implementation of TransformService for CanonicalizationMethods. Does the
 * actual canonicalization when transform() is called.
 * 
 */
public class C14NTransformService extends TransformServiceImpl
  implements CanonicalizationMethod {

  /**
   * These flags are set only by configureFromAlgorithm and are handed unchanged to the
   * Canonicalizer.
   */
  private boolean xml11, exclusive, withComments;

  private ExcC14NParameterSpec exclusiveSpec;

  private ExcC14NParameterImpl exclusiveParam;

  /**
   * Set once the flags have been derived, so that transform does not derive them again after a
   * setParameterSpec call already did.
   */
  private boolean configured = false;

  /**
   * Configures the canonicalization flags (C14N 1.1, exclusive, with
   * comments) depending on the algorithm URI.
   */
  private void configureFromAlgorithm(String algorithm) {
    // For "...xml-c14n11#WithComments" the second branch gives xml11=true, exclusive=false,
    // withComments=true; a URI matching no branch leaves all three flags as they were, which is
    // false on a fresh instance.
    if ("http://www.w3.org/2006/12/xml-c14n11".equals(algorithm)) {
      xml11 = true;
      exclusive = false;
      withComments = false;
    } else if ("http://www.w3.org/2006/12/xml-c14n11#WithComments".equals(algorithm)) {
      xml11 = true;
      exclusive = false;
      withComments = true;
    } else if (CanonicalizationMethod.INCLUSIVE.equals(algorithm)) {
      xml11 = false;
      exclusive = false;
      withComments = false;
    } else if (CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS.equals(algorithm)) {
      xml11 = false;
      exclusive = false;
      withComments = true;
    } else if (CanonicalizationMethod.EXCLUSIVE.equals(algorithm)) {
      xml11 = false;
      exclusive = true;
      withComments = false;
    } else if (CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS
      .equals(algorithm)) {
      xml11 = false;
      exclusive = true;
      withComments = true;
    }

    configured = true;
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.xml.crypto.alg.transform.TransformServiceImpl#setParameterSpec(java.security.spec.AlgorithmParameterSpec)
   */
  protected void setParameterSpec(AlgorithmParameterSpec params)
    throws InvalidAlgorithmParameterException {

    // The flags must be known first, because only exclusive algorithms accept a spec.
    configureFromAlgorithm(getAlgorithm());

    // An ExcC14NParameterSpec given to an inclusive algorithm falls through to the exception, and
    // null is accepted by every algorithm.
    if (exclusive && (params instanceof ExcC14NParameterSpec)) {
      exclusiveSpec = (ExcC14NParameterSpec) params;
    } else if (params == null) {
      // ok
    } else {
      throw new InvalidAlgorithmParameterException("AlgorithmParameterSpec '"
        + params.getClass().getName() + "' not supported by "
        + "CanonicalizationMethod " + getAlgorithm() + ".");
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.xml.crypto.alg.transform.TransformServiceImpl#setParameterSpec()
   */
  protected void setParameterSpec(List list) throws InvalidAlgorithmParameterException {

    configureFromAlgorithm(getAlgorithm());

    // The list must hold exactly one ExcC14NParameterImpl for an exclusive algorithm; the object
    // is kept so getAlgorithmParameters returns it unchanged, and its prefix list is copied into a
    // spec for transform.
    if (exclusive && (list.size() == 1) && (list.get(0) instanceof ExcC14NParameterImpl)) {
      exclusiveParam = (ExcC14NParameterImpl) list.get(0);
      exclusiveSpec = new ExcC14NParameterSpec(exclusiveParam.getPrefixList());
    } else if (list.size() == 0) {
      // ok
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
    if (exclusiveSpec != null) {
      List list = new ArrayList(1);
      // When only a spec was set, the parameter object is built from its prefix list once and then
      // reused.
      if (exclusiveParam == null) {
        exclusiveParam = new ExcC14NParameterImpl(exclusiveSpec.getPrefixList());
      }
      list.add(exclusiveParam);
      return list;
    }

    return Collections.EMPTY_LIST;
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.xml.crypto.alg.transform.TransformServiceImpl#getParameterSpec()
   */
  public AlgorithmParameterSpec getParameterSpec() {
    return exclusiveSpec;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.xml.crypto.dsig.Transform#transform(javax.xml.crypto.Data,
   *      javax.xml.crypto.XMLCryptoContext)
   */
  public Data transform(Data data, XMLCryptoContext context)
    throws TransformException {

    // Covers instances that never had parameters set.
    if (!configured) {
      configureFromAlgorithm(getAlgorithm());
    }

    Iterator iterator;
    if (data instanceof OctetStreamData) {
      iterator = parse((OctetStreamData) data, context);
    } else if (data instanceof NodeSetData) {
      iterator = ((NodeSetData) data).iterator();
    } else {
      // An unsupported Data type raises an unchecked ClassCastException, not a TransformException.
      throw new ClassCastException("The data type " + data.getClass().getName()
        + " is not compatible with this " + getClass().getName() + ".");
    }

    // Only exclusive canonicalization uses the prefix list; null means no inclusive prefixes.
    List inclusiveNamespacePrefixList = null;
    if (exclusive && exclusiveSpec != null)
      inclusiveNamespacePrefixList = exclusiveSpec.getPrefixList();

    CanonInputStream canonStream = new CanonInputStream(new Canonicalizer(
      iterator, withComments, exclusive, xml11, inclusiveNamespacePrefixList));
    return new OctetStreamData(canonStream);
  }
}

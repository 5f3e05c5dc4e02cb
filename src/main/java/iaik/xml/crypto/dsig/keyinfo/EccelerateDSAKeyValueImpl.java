/*
 * Reads and writes an elliptic-curve public key as an ECDSAKeyValue XML element, using the IAIK
 * ECC library's curve and field types. marshal first lets the superclass create the parent node.
 * It then appends DomainParameters, holding either a NamedCurve URN or ExplicitParams with field,
 * curve and base point data, and after that a PublicKey element with X and Y. unmarshalStructures
 * walks the same structure back into an ECParameterSpec and ECPublicKey and stores the key in the
 * inherited publicKey_ field. Prime-field numbers are written in decimal and binary-field numbers
 * in hex. Static helpers find descendants by namespace and 1-based index, read their text, and pad
 * or decode hex.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.security.ec.common.ECParameterSpec;
import iaik.security.ec.common.ECPublicKey;
import iaik.security.ec.common.ECStandardizedParameterFactory;
import iaik.security.ec.common.EllipticCurve;
import iaik.security.ec.errorhandling.InvalidCurveException;
import iaik.security.ec.errorhandling.InvalidCurveParameterSpecException;
import iaik.security.ec.math.field.BinaryField;
import iaik.security.ec.math.field.BinaryFieldByIrreducibleFactory;
import iaik.security.ec.math.field.Field;
import iaik.security.ec.math.field.FieldElement;
import iaik.security.ec.math.field.FieldTypes;
import iaik.security.ec.math.field.PrimeField;
import iaik.security.ec.math.field.PrimeFieldByPrimeFactory;
import iaik.utils.Util;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.spec.ECPoint;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds one EC public key, either supplied directly or parsed from a DOM node, and can marshal it
 * back into the same element layout.
 */
public class EccelerateDSAKeyValueImpl extends iaik.xml.crypto.dsig.keyinfo.ECDSAKeyValueTypeImpl
{

  /**
   * Code stored in fieldType while parsing FieldParams when a P child is seen; the binary variants
   * use BINARYFIELD_TYPE for M alone, then 3 for a trinomial and 4 for a pentanomial.
   */
  public final static int PRIMEFIELD_TYPE = 1;

  public final static int BINARYFIELD_TYPE = 2;

  /**
   * Namespace of the xsi:type attributes that tag FieldParams and coordinate elements with their
   * schema type.
   */
  public final static String xsiNS = "http://www.w3.org/2001/XMLSchema-instance";

  /**
   * Constructs the implementation of the ECDSAKeyValueType with the specified
   * DOMCryptoContext and its specified Node (representation of the
   * corresponding EC key).
   * 
   * @param context
   * @param node
   * @throws MarshalException
   */
  public EccelerateDSAKeyValueImpl(DOMCryptoContext context, Node node)
      throws MarshalException
  {
    // Java requires the superclass call first, so the node is handed over before the context is
    // checked.
    super(node);
    if (context == null)
    {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    // Parsing starts only after the null check, so a missing context fails before any key data is
    // read.
    unmarshal(context);
  }

  /**
   * This constructor creates the xml representation (implementation) of an given
   * EC public key.
   * 
   * @param ecdsaPublicKey
   *          the EC public key (must be an instance of class {@link ECPublicKey}
   *          ).
   * @throws IllegalArgumentException
   *           if parameter is not an instance of an {@link ECPublicKey}.
   */
  public EccelerateDSAKeyValueImpl(PublicKey ecdsaPublicKey)
  {
    // The superclass receives the key before the type check below runs; a key of another type
    // still ends in IllegalArgumentException, so no instance escapes.
    super(ecdsaPublicKey);
    if (!(ecdsaPublicKey instanceof ECPublicKey))
    {
      throw new IllegalArgumentException(
          "Argument 'ecdsaPublicKey' must be of type '"
              + ECPublicKey.class.getName() + "'.");
    }
  }

  public String getLocalName()
  {
    return "ECDSAKeyValue";
  }

  public String getNamespace()
  {
    return "http://www.w3.org/2001/04/xmldsig-more#";
  }

  /**
   * Marshals this KeyValueType to an instance of the document of parent. This
   * method is used internally to marshal this KeyValueType.
   * 
   * @param context
   *          object representing the context in which the marshalling is done
   * @param parent
   *          object representing the parent this KeyValueType is to be appended
   *          to.
   * @param nextSibling
   *          object specifying the parent's child (sibling) that directly
   *          follows the to-be-marshalled representation of this KeyValueType.
   * 
   * @exception MarshalException
   *              if the field type is not supported (only prime fields and
   *              {@link BinaryField}s are supported).
   */
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException
  {
    // The superclass builds the ECDSAKeyValue parent; everything below is appended to it in schema
    // order: DomainParameters first, then PublicKey.
    Node eccParentElement = super.marshal(context, parent, nextSibling);
    // The xsi prefix is registered only for this call, so that createNSDeclAttribute can declare
    // it on the elements that carry xsi:type. It is cleared again just before the method returns.
    context.putNamespacePrefix(xsiNS, "xsi");
    Document doc = DOMUtils.getOwnerDocument(parent);
    // The prefix for the xmldsig-more namespace falls back to the context's default prefix when
    // none is mapped.
    String nsPrefix = context.getNamespacePrefix(getNamespace(), context
        .getDefaultNamespacePrefix());
    String ns = getNamespace();
    // The cast holds because both constructors leave an ECPublicKey in publicKey_: one checks the
    // type and the other builds the key in unmarshalStructures.
    ECPublicKey ecPublicKey = (ECPublicKey) this.publicKey_;
    ECParameterSpec domainParams = ecPublicKey.getParams();
    EllipticCurve curve = domainParams.getCurve();
    Field field = curve.getField();
    // The field type chosen here decides the number format for every value written later,
    // including the PublicKey coordinates after the domain-parameter block.
    FieldTypes type = field.getFieldType();
    if (domainParams != null)
    {
      Element domainParamElement = doc.createElementNS(ns, getQualifiedName(
          nsPrefix, "DomainParameters"));
      // When the parameters carry an OID, only a URN of the form urn:oid:<OID> is written and the
      // explicit curve data is left out.
      if (domainParams.getOID() != null)
      {
        // NamedCurve Element
        Element namedCurveElement = doc.createElementNS(ns, getQualifiedName(
            nsPrefix, "NamedCurve"));
        // URN Attribute
        Attr urnAttr = doc.createAttributeNS("", "URN");
        urnAttr.setValue("urn:oid:" + domainParams.getOID());
        namedCurveElement.setAttributeNodeNS(urnAttr);
        // Adding element to tree
        domainParamElement.appendChild(namedCurveElement);
        eccParentElement.appendChild(domainParamElement);
      } else
      {
        // creating <ExplicitParams> Element
        Element explicitParamsElement = doc.createElementNS(ns, getQualifiedName(nsPrefix,"ExplicitParams"));
        // creating <FieldParams> Element
        Element fieldParamElement = doc.createElementNS(ns, getQualifiedName(
            nsPrefix, "FieldParams"));
        // dealing with FieldParams
      	if (type == FieldTypes.PRIME_FIELD)
      	{
      		Element pElem = doc.createElementNS(ns, getQualifiedName(
            nsPrefix, "P"));
      		// For a prime field the cardinality is the prime p, written as element text.
      		DOMUtils.addBigIntegerToElement(pElem, field.getCardinality());
      		fieldParamElement.appendChild(pElem);
      		fieldParamElement.setAttributeNS(xsiNS, "xsi:type", "PrimeFieldParamsType");
      		DOMUtils.createNSDeclAttribute(context, fieldParamElement, xsiNS);
      	}
      	else if (type == FieldTypes.BINARY_FIELD)
      	{
      		BinaryField binaryField = (BinaryField) field;
          int [] kterms = binaryField.getMidTermsOfReductionPolynomial();
          // The mid terms plus the leading and constant term give the term count. One mid term
          // gives 3, a trinomial, written as M and K. Three mid terms give 5, a pentanomial,
          // written as M, K1, K2 and K3.
          switch (kterms.length + 2)
          {
            case 3:
            	// TpB
            	//creating M Element
            	Element mElem = doc.createElementNS(ns, getQualifiedName(
                  nsPrefix, "M"));
            	DOMUtils.addTextToElement(mElem, Integer.toString(binaryField.getM()));
            	fieldParamElement.appendChild(mElem);
            	// creating K Element
                Element kElem = doc.createElementNS(ns, getQualifiedName(
                  nsPrefix, "K"));
                // For x^233 + x^74 + 1 the mid-term array is {74}, so M is 233 and K is 74.
                DOMUtils.addTextToElement(kElem, Integer.toString(kterms[0], 10));
                fieldParamElement.appendChild(kElem);
                fieldParamElement.setAttributeNS(xsiNS, "xsi:type", "TnBFieldParamsType");
                DOMUtils.createNSDeclAttribute(context, fieldParamElement, xsiNS);
              break;
            case 5:
            	//PpB
            	//creating M Element
            	Element mElem2 = doc.createElementNS(ns, getQualifiedName(
                    nsPrefix, "M"));
              	DOMUtils.addTextToElement(mElem2, Integer.toString(binaryField.getM()));
              	fieldParamElement.appendChild(mElem2);
            	// creating K1 Element
              	Element k1Elem = doc.createElementNS(ns, getQualifiedName(
                    nsPrefix, "K1"));
                // For x^163 + x^7 + x^6 + x^3 + 1, K1, K2 and K3 take the three entries of the
                // mid-term array in the order the field returns them.
                DOMUtils.addTextToElement(k1Elem, Integer.toString(kterms[0], 10));
                fieldParamElement.appendChild(k1Elem);
                // creating K2 Element
                Element k2Elem = doc.createElementNS(ns, getQualifiedName(
                    nsPrefix, "K2"));
                DOMUtils.addTextToElement(k2Elem, Integer.toString(kterms[1], 10));
                fieldParamElement.appendChild(k2Elem);
                // creating K3 Element
                Element k3Elem = doc.createElementNS(ns, getQualifiedName(
                    nsPrefix, "K3"));
                DOMUtils.addTextToElement(k3Elem, Integer.toString(kterms[2], 10));
                fieldParamElement.appendChild(k3Elem);
                fieldParamElement.setAttributeNS(xsiNS, "xsi:type", "PnBFieldParamsType");
                DOMUtils.createNSDeclAttribute(context, fieldParamElement, xsiNS);
              break;
      	  }
      	}
      	else 
      	{
      		// Only prime and binary fields can be written; any other field type aborts
      		// marshalling.
      		throw new MarshalException("Field type not supported!");
      	}
      	// adding FieldParams element
      	explicitParamsElement.appendChild(fieldParamElement);
        // creating <CurveParams> Element
        Element curveParamsElement = doc.createElementNS(ns, getQualifiedName(
            nsPrefix, "CurveParams"));
      	// Hex values have to be with leading zeros
        // creating <A> Element
      	Element aElem = doc.createElementNS(ns, getQualifiedName(
              nsPrefix, "A"));
      	// Prime-field coefficients are decimal. Binary-field coefficients are hex, padded to whole
      	// bytes, so a coefficient of 1 becomes "01". Parsing reads them back with radix 16 for
      	// binary fields.
      	aElem.setAttributeNS("", "Value", (type == FieldTypes.PRIME_FIELD ? curve.getA().toString(10) : padHex(curve.getA().toString(16))));
      	curveParamsElement.appendChild(aElem);
      	// creating <B> Element
        Element bElem = doc.createElementNS(ns, getQualifiedName(
            nsPrefix, "B"));
        bElem.setAttributeNS("", "Value", (type == FieldTypes.PRIME_FIELD ? curve.getB().toString(10) : padHex(curve.getB().toString(16))));
        curveParamsElement.appendChild(bElem);
        // Optional creating <Seed> Element
        if (domainParams.getCurve().getSeed() != null)
        {
        	Element seedElem = doc.createElementNS(ns, getQualifiedName(
              nsPrefix, "Seed"));
        	// The seed is written as element text rather than a Value attribute.
        	// unmarshalStructures decodes it with hexToBigEndianBytes.
        	seedElem.appendChild(doc.createTextNode(padHex(Util.toString(domainParams.getCurve().getSeed()))));
        	curveParamsElement.appendChild(seedElem);
        }
        explicitParamsElement.appendChild(curveParamsElement);
        // creating <BasePointParams> Element
        Element basePointParamsElem = doc.createElementNS(ns, getQualifiedName(
            nsPrefix, "BasePointParams"));
        ECPoint basePoint = domainParams.getGenerator();
        // Creating <BasePoint> Element (required for BasePointParam Element)
        Element basePointElem = doc.createElementNS(ns, getQualifiedName(
            nsPrefix, "BasePoint"));
        // BasePoint is always appended, but it stays empty when the generator is the point at
        // infinity, because that point has no affine coordinates.
        basePointParamsElem.appendChild(basePointElem);
        // Infinity point handling
        if (basePoint != ECPoint.POINT_INFINITY)
        {
        	// Creating <X> Element, required for BasePoint
            Element xElem = doc.createElementNS(ns, getQualifiedName(
                nsPrefix, "X"));
            // Creating <Y> Element, required for BasePoint
            Element yElem = doc.createElementNS(ns, getQualifiedName(
                nsPrefix, "Y"));
        	basePointElem.appendChild(xElem);
        	basePointElem.appendChild(yElem);
        	// Adding coordinate values as Value attributes
        	xElem.setAttributeNS("", "Value", (type == FieldTypes.PRIME_FIELD ? basePoint.getAffineX().toString(10) : padHex(domainParams.getGenerator().getAffineX().toString(16))));
        	// Every coordinate carries an xsi:type naming a field-element type under the
        	// document's prefix, with the xsi namespace declared on that same element.
        	xElem.setAttributeNS(xsiNS, "xsi:type", (type == FieldTypes.PRIME_FIELD ? getQualifiedName(nsPrefix,"PrimeFieldElemType") : getQualifiedName(nsPrefix,"CharTwoFieldElemType")));
        	DOMUtils.createNSDeclAttribute(context, xElem, xsiNS);
        	yElem.setAttributeNS("", "Value", (type == FieldTypes.PRIME_FIELD ? basePoint.getAffineY().toString(10) : padHex(domainParams.getGenerator().getAffineY().toString(16))));
        	yElem.setAttributeNS(xsiNS, "xsi:type", (type == FieldTypes.PRIME_FIELD ? getQualifiedName(nsPrefix,"PrimeFieldElemType") : getQualifiedName(nsPrefix,"CharTwoFieldElemType")));
        	DOMUtils.createNSDeclAttribute(context, yElem, xsiNS);
        }
        
        // creating <Order> Element
        Element orderElem = doc.createElementNS(ns, getQualifiedName(
            nsPrefix, "Order"));
        basePointParamsElem.appendChild(orderElem);
        // Order and cofactor are plain decimal text whatever the field type; the int cofactor is
        // widened to BigInteger for the shared helper.
        DOMUtils.addBigIntegerToElement(orderElem, domainParams.getOrder());
        
        // creating <Cofactor> Element
        Element cofactorElem = doc.createElementNS(ns, getQualifiedName(
            nsPrefix, "Cofactor"));
        basePointParamsElem.appendChild(cofactorElem);
        DOMUtils.addBigIntegerToElement(cofactorElem, BigInteger.valueOf(domainParams.getCofactor()));
        
        // Adding BasePointParam Element
        explicitParamsElement.appendChild(basePointParamsElem);
        
        // adding explicit parameters element
        domainParamElement.appendChild(explicitParamsElement);
        // adding domain parameters element
        eccParentElement.appendChild(domainParamElement);
      }
    }
    
    // marshalling public key values
    //creating values for public key
    ECPoint w = ecPublicKey.getW();
    //creating <PublicKey> Element
    Element publicKeyElem = doc.createElementNS(ns, getQualifiedName(
        nsPrefix, "PublicKey"));
    // As with the base point, a public point at infinity produces an empty PublicKey element.
    if (w != ECPoint.POINT_INFINITY)
    {
    	// Creating <X> Element, required for PublicKey
        Element xElem = doc.createElementNS(ns, getQualifiedName(
            nsPrefix, "X"));
        // Creating <Y> Element, required for PublicKey
        Element yElem = doc.createElementNS(ns, getQualifiedName(
            nsPrefix, "Y"));
        // Adding coordinate values as Value attributes
        xElem.setAttributeNS("", "Value", (type == FieldTypes.PRIME_FIELD ? w.getAffineX().toString(10) : padHex(w.getAffineX().toString(16))));
        xElem.setAttributeNS(xsiNS, "xsi:type", (type == FieldTypes.PRIME_FIELD ? getQualifiedName(nsPrefix,"PrimeFieldElemType") : getQualifiedName(nsPrefix,"CharTwoFieldElemType")));
        DOMUtils.createNSDeclAttribute(context, xElem, xsiNS);
        yElem.setAttributeNS("", "Value", (type == FieldTypes.PRIME_FIELD ? w.getAffineY().toString(10) : padHex(w.getAffineY().toString(16))));
        yElem.setAttributeNS(xsiNS, "xsi:type", (type == FieldTypes.PRIME_FIELD ? getQualifiedName(nsPrefix,"PrimeFieldElemType") : getQualifiedName(nsPrefix,"CharTwoFieldElemType")));
        DOMUtils.createNSDeclAttribute(context, yElem, xsiNS);
    	publicKeyElem.appendChild(xElem);
    	publicKeyElem.appendChild(yElem);
    }
    eccParentElement.appendChild(publicKeyElem);
    // Passing null removes the xsi mapping added at the start, so later marshalling in the same
    // context does not inherit it.
    context.putNamespacePrefix(xsiNS, null);
    return eccParentElement;
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element)
      throws MarshalException
  {
    // No attributes are added beyond the superclass's own.
    super.marshalAttributes(context, element);
  }

  protected void unmarshalStructures(NodeList start, DOMCryptoContext context)
      throws MarshalException
  {
    // Apart from this null check, start is not used: all data is read from getNode().
    if (start == null)
    {
      return;
    }
    String dsNS = getNamespace();
    ECParameterSpec ecParmSpec = null;
    BigInteger p = null, a = null, b = null, gX = null, gY = null, order = null;
    int m = -1, k = -1, k1 = -1, k2 = -1, k3 = -1, cofactor = 0, fieldType = 0;
    
    // Looking for parent element: <DomainParameters>
    Element dsParentElement = findElement((Element) getNode(), dsNS,
        "DomainParameters", 1);
    // Only named or explicit domain parameters are accepted; a key whose parameters are implied by
    // the context cannot be rebuilt here.
    if (dsParentElement == null)
    {
    	throw new MarshalException("Domain parameters must not be implicit.");
    }
    
    // Checking if it is an Named-Curve
    Element namedCurveElem = findElement(dsParentElement, dsNS, "NamedCurve", 1);
    if (namedCurveElem != null)
    {
    	try
        {
          // using the OID of the named curve to set the ECParameterSpec
    	  ecParmSpec = ECStandardizedParameterFactory.getParametersByOID((new URI(namedCurveElem.getAttributeNS(null, "URN"))).getPath().substring(4));
        } catch (URIException e)
        {
          throw new MarshalException("Error when producing a URI from OID: ", e);
        }
    }
    else 
    {
    	// it's an explicit curve
    	Element explicitParamsElem = findElement(dsParentElement, dsNS, "ExplicitParams", 1);
    	// creating references to different parts of the tree
    	Element fieldParamsElem = findElement(explicitParamsElem,dsNS, "FieldParams", 1);
    	Element curveParamsElement = findElement(explicitParamsElem, dsNS, "CurveParams", 1);
    	Element basePointParamElem = findElement(explicitParamsElem, dsNS, "BasePointParams", 1);
    	context.getNamespacePrefix(dsNS, null);
    	
    	//checking field type: 1 = prime, 2 = binary (M only), 3 = trinomial, 4 = pentanomial
    	NodeList fieldParams = fieldParamsElem.getChildNodes();
      	fieldType = 0;
      	// The child elements are scanned in document order as a small state machine. P or M may
      	// only appear first. K needs a preceding M. K1 needs M, and K2 and K3 need K1. Any other
      	// order throws. The element text is fetched by name, so the first matching element
      	// supplies the value.
      	for (int i = 0; i < fieldParams.getLength(); i++)
      	{
      		Node currentParam = fieldParams.item(i);
      		if (currentParam.getNodeType() == Node.ELEMENT_NODE)
      		{
      			if (currentParam.getLocalName().equals("P"))
      			{
      				if (fieldType != 0)
      					throw new MarshalException("Illegal FieldParameters supplied");
      				fieldType = PRIMEFIELD_TYPE;
      				p = new BigInteger(getElementText(fieldParamsElem, dsNS, "P", 1), 10);
      			}
      			else if (currentParam.getLocalName().equals("M"))
      			{
      				if (fieldType != 0)
      					throw new MarshalException("Illegal FieldParameters supplied");
      				fieldType = BINARYFIELD_TYPE;
      				m = Integer.parseInt(getElementText(fieldParamsElem, dsNS, "M", 1));
      			}
      			else if (currentParam.getLocalName().equals("K"))
      			{
      				if (fieldType != BINARYFIELD_TYPE)
      					throw new MarshalException("Illegal FieldParameters supplied");
      				fieldType = 3;
      				k = Integer.parseInt(getElementText(fieldParamsElem, dsNS, "K", 1));
      			}
      			else if (currentParam.getLocalName().equals("K1"))
      			{
      				if (fieldType != BINARYFIELD_TYPE)
      					throw new MarshalException("Illegal FieldParameters supplied");
      				fieldType = 4;
      				k1 = Integer.parseInt(getElementText(fieldParamsElem, dsNS, "K1", 1));
      			}
      			else if (currentParam.getLocalName().equals("K2"))
      			{
      				if (fieldType != 4)
      					throw new MarshalException("Illegal FieldParameters supplied");
      				fieldType = 4;
      				k2 = Integer.parseInt(getElementText(fieldParamsElem, dsNS, "K2", 1));
      			}
      			else if (currentParam.getLocalName().equals("K3"))
      			{
      				if (fieldType != 4)
      					throw new MarshalException("Illegal FieldParameters supplied");
      				fieldType = 4;
      				k3 = Integer.parseInt(getElementText(fieldParamsElem, dsNS, "K3", 1));
      			}
      		}
      	}
      	// An empty FieldParams, or one with only unknown children, leaves fieldType at 0 and is
      	// rejected.
      	if (fieldType == 0)
      	{
      		throw new MarshalException("No valid FieldParams found!");
      	}
      	
      	// get curve parameters
      	// get a
      	String aString = findElement(curveParamsElement, dsNS, "A", 1).getAttributeNS(null, "Value");    	
      	// get b
      	String bString = findElement(curveParamsElement, dsNS, "B", 1).getAttributeNS(null, "Value");
      	// get seed
      	String seedString = getElementText(curveParamsElement, dsNS, "Seed", 1);
      	// A missing Seed element yields a null seed, which is passed on unchanged to the curve
      	// factory.
      	byte[] seed = (seedString != null)?hexToBigEndianBytes(seedString):null;
      	
      	// get domain parameters from basePointParams
      	// get base point
      	Element basePointElem = findElement(basePointParamElem, dsNS, "BasePoint", 1);
      	String xString = findElement(basePointElem, dsNS, "X", 1).getAttributeNS(null, "Value");
      	String yString = findElement(basePointElem, dsNS, "Y", 1).getAttributeNS(null, "Value");
      	//get order
      	String orderString = getElementText(basePointParamElem, dsNS, "Order", 1);
      	// Order and cofactor are parsed as decimal to mirror marshal. A missing element gives null
      	// text and ends in an unchecked exception, not a MarshalException.
      	order = new BigInteger(orderString, 10);
      	// get cofactor
      	String cofactString = getElementText(basePointParamElem, dsNS, "Cofactor", 1);
      	cofactor = Integer.parseInt(cofactString, 10);
      	
      	// Binary-field parameters are range-checked before any polynomial is built, so setBit is
      	// never called with a huge or negative index.
      	if (fieldType != PRIMEFIELD_TYPE)
      	{
      		// the group order of a curve over GF(2^m) is at least 2^(m-2) (Hasse bound)
      		int maxM = order.multiply(BigInteger.valueOf(cofactor)).bitLength() + 1;
      		// If order*cofactor has bit length L, the bound allows m up to L + 1. A value of about
      		// 2^163 has L = 164, so m = 166 is rejected.
      		if (m < 1 || m > maxM)
      			throw new MarshalException("Illegal FieldParameters supplied");
      		// Each mid term must lie strictly between 0 and m; for m = 163 that is 1 to 162.
      		if (fieldType == 3 ? !isMidTerm(k, m)
      		    : (fieldType != 4 || !isMidTerm(k1, m) || !isMidTerm(k2, m) || !isMidTerm(k3, m)))
      			throw new MarshalException("Illegal FieldParameters supplied");
      	}
      	
      	// Now do the unmarshaling
      	try { 
	    		// The prime path passes the parsed p straight to the field factory, with all
	    		// coordinates and coefficients in decimal.
	    		if (fieldType == PRIMEFIELD_TYPE)
	    		{
	    			a = new BigInteger(aString, 10);
	    			b = new BigInteger(bString, 10);
	    			gX = new BigInteger(xString, 10);
	    			gY = new BigInteger(yString, 10);
	    			ECPoint basePoint = new ECPoint(gX, gY);
	    			// The parsed order is given to both the curve and the parameter spec; the two
	    			// trailing nulls are passed as they stand.
	    			ecParmSpec = ECParameterSpec.getParameterSpec(EllipticCurve.getCurve(PrimeFieldByPrimeFactory.getField(p), a, b, order, seed), basePoint, order, cofactor, null, null);
	    		} else
	    		{
	    			// work with the reduction polynomial
	    			BigInteger reductionPolynomial = BigInteger.ZERO;
	    			// The reduction polynomial is held as a bit mask with one bit per exponent, so
	    			// m = 163, k1 = 3, k2 = 6 and k3 = 7 set bits 163, 7, 6, 3 and 0.
	    			reductionPolynomial = reductionPolynomial.setBit(m);
	    			reductionPolynomial = reductionPolynomial.setBit(0);
	    			if (fieldType == 3) 
	    			{
	    				// Trinomial: only one mid-term bit is set beside x^m and 1.
	    				reductionPolynomial = reductionPolynomial.setBit(k);
	    			} else
	    			{
	    				reductionPolynomial = reductionPolynomial.setBit(k1);
	    				reductionPolynomial = reductionPolynomial.setBit(k2);
	    				reductionPolynomial = reductionPolynomial.setBit(k3);
	    			}
	    			// binary field values are written hex encoded
	    			a = new BigInteger(aString, 16);
	    			// Hex parsing accepts the padded form written by marshal, since a leading zero
	    			// does not change the value.
	    			b = new BigInteger(bString, 16);
	    			gX = new BigInteger(xString, 16);
	    			gY = new BigInteger(yString, 16);
	    			ECPoint basePoint = new ECPoint(gX, gY);
	    			// The binary field is built from the irreducible polynomial assembled above,
	    			// and the curve parameters are then checked by the library.
	    			ecParmSpec = ECParameterSpec.getParameterSpec(EllipticCurve.getCurve(BinaryFieldByIrreducibleFactory.getField(reductionPolynomial), a, b, order, seed), basePoint, order, cofactor, null, null);
	    		}
	    	} catch (InvalidCurveException e)
	    	{
	    	    // The library's curve and parameter errors are wrapped with their cause, so
	    	    // callers only need to catch MarshalException.
	    	    throw new MarshalException("Invalid curve!", e);
	    	} catch (InvalidCurveParameterSpecException e)
	    	{
	    	    throw new MarshalException("Invalid curve parameters!", e);
	    	}
	    }
	    
        // 2. part: public key values
        Element dsPublicKeyElement = findElement((Element) getNode(), dsNS, "PublicKey", 1);
        
        // Get PublicKey value for X
        String pubXString = findElement(dsPublicKeyElement, dsNS, "X", 1).getAttributeNS(null, "Value");
        // Get PublicKey value for Y
        String pubYString = findElement(dsPublicKeyElement, dsNS, "Y", 1).getAttributeNS(null, "Value");
        
        // Converting strings to valid EC_Point values
        
        try
        {
        	FieldElement xElement, yElement;
        	// The field is taken from ecParmSpec, so this part works for named curves too, where
        	// the field-parameter parsing above never ran.
        	Field field = ecParmSpec.getCurve().getField();
        	//determination of field type
        	fieldType = (field.getFieldType() == FieldTypes.PRIME_FIELD ? PRIMEFIELD_TYPE : BINARYFIELD_TYPE);
        	// fieldType is recomputed here because the named-curve path leaves it at 0.
        	if (fieldType == PRIMEFIELD_TYPE)
        	{
        		// Prime-field coordinates are decimal and are turned into field elements of the
        		// parsed curve's field.
        		xElement = ((PrimeField) field).newElement(new BigInteger(pubXString, 10));
        		yElement = ((PrimeField) field).newElement(new BigInteger(pubYString, 10));
        	} else 
        	{
    	    	// Binary-field coordinates are hex, decoded to big-endian bytes and passed to the
    	    	// field. For "0abc" that gives the bytes 0x0a and 0xbc.
    	    	xElement = field.newElement(hexToBigEndianBytes(pubXString));
        		yElement = field.newElement(hexToBigEndianBytes(pubYString));
        	}
        	// The field elements are converted back to BigIntegers, because
        	// java.security.spec.ECPoint holds plain integers.
        	ECPoint finalPublicKey = new ECPoint(xElement.toBigInteger(), yElement.toBigInteger());
        	this.publicKey_ = new ECPublicKey(ecParmSpec, finalPublicKey);
        } catch (Exception e)
        {
        	// Any failure while rebuilding the point, such as a missing X or Y, bad digits or a
        	// rejected field element, becomes this MarshalException. The underlying cause is not
        	// attached.
        	throw new MarshalException("An error occured during Marshaling the ECDSAKeyValue");
        }
	}
  
  /**
   * Pads the input string (must be hex encoded) with a leading zero if the
   * length of the string is odd.
   */
  private static String padHex(String hexNumString)
  {
    // An odd digit count gets one leading zero so the string splits into whole bytes: "abc"
    // becomes "0abc", and "0abc" is returned as is.
    if (hexNumString.length() % 2 != 0)
    {
      return "0" + hexNumString;
    } else
    {
      return hexNumString;
    }
  }

  /**
   * Checks that the given exponent is a middle term of a reduction polynomial
   * of degree m.
   */
  private static boolean isMidTerm(int term, int m)
  {
    // The exponent must lie strictly between 0 and m, so it can be neither the constant term nor
    // the leading term.
    return term > 0 && term < m;
  }

  private static Element findElement(Element parent, String namespace,
      String localName, int index)
  {
    // getElementsByTagNameNS searches all descendants, not only direct children, in document
    // order.
    NodeList elements = parent.getElementsByTagNameNS(namespace, localName);
    // The index is 1-based. Too few matches give null, and callers that dereference the result
    // then throw NullPointerException.
    if (elements.getLength() < index)
    {
      return null;
    }
    // An index of 1 selects item 0, the first match in document order.
    return (Element) elements.item(index - 1);
  }

  private static String getElementText(Element parent, String namespace,
      String localName, int index)
  {
    Element element = findElement(parent, namespace, localName, index);
    if (element == null)
    {
      return null;
    }
    // Only the first text child is returned. Comments and other non-text children are skipped, and
    // an element with no text child gives null.
    NodeList childNodes = element.getChildNodes();
    for (int i = 0; i < childNodes.getLength(); i++)
    {
      Node current = childNodes.item(i);
      if (current.getNodeType() == Node.TEXT_NODE)
      {
        return current.getNodeValue();
      }
    }
    return null;
  }
  
  /** Converts sequence of hex digits into big endian ordered bytes. 
   */
  private static byte[] hexToBigEndianBytes(String hex)
  {
    // Each output byte takes two hex digits, so "0abc" gives a length of 2. Marshal pads
    // binary-field values to an even length through padHex.
    int len = hex.length() / 2;
    byte[] bytes = new byte[len];
    for (int i = 0; i < len; i++)
    {
      // Pairs are read from the right end. For "0abc", i = 0 takes "bc" into the last byte and i =
      // 1 takes "0a" into the first, giving big-endian order.
      int offset = hex.length() - (i + 1) * 2;
      bytes[len - i - 1] = (byte) Integer.parseInt(hex.substring(offset, offset + 2), 16);
    }
    return bytes;
  }
}

package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.dom.DOMStructure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The <code>InclusiveNamespaces</code> parameter of Exclusive XML
 * Canonicalization with its <code>PrefixList</code> attribute.
 */
public class ExcC14NParameterImpl extends DOMStructure {

  /**
   * Initialized here so both constructors start with an empty list, which unmarshalAttributes then
   * fills.
   */
  private List prefixList_ = new ArrayList();

  /**
   * Creates the parameter from a list of prefixes.
   *
   * @param prefixes the prefixes (Strings, "#default" for the default namespace)
   */
  public ExcC14NParameterImpl(List prefixes) {
    // The prefixes are copied, so later changes to the argument do not change this object; a null
    // list throws NullPointerException.
    prefixList_.addAll(prefixes);
  }

  /**
   * Creates the parameter from an <code>InclusiveNamespaces</code> element.
   *
   * @param context the context
   * @param node the element
   * @throws MarshalException if the element cannot be unmarshalled
   */
  public ExcC14NParameterImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  /**
   * Returns the prefix list.
   *
   * @return the prefixes (Strings)
   */
  public List getPrefixList() {
    // This is the live list; changes to it show up in the next marshalled PrefixList.
    return prefixList_;
  }

  /* implements DOMStructure */
  public String getNamespace() {
    return "http://www.w3.org/2001/10/xml-exc-c14n#";
  }

  /* implements DOMStructure */
  public String getLocalName() {
    return "InclusiveNamespaces";
  }

  /* overrides DOMStructure */
  protected void marshalAttributes(DOMCryptoContext context, Element element)
    throws MarshalException {
    super.marshalAttributes(context, element);
    StringBuffer prefixes = new StringBuffer();
    for (Iterator it = prefixList_.iterator(); it.hasNext();) {
      // Separated by single spaces with none leading: ["#default", "ds"] gives "#default ds". An
      // empty list still writes an empty attribute.
      prefixes.append(prefixes.length() == 0 ? "" : " ").append(it.next());
    }
    element.setAttributeNS(null, "PrefixList", prefixes.toString());
  }

  /* overrides DOMStructure */
  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
    throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    Attr prefixes = (Attr) attributes.getNamedItemNS(null, "PrefixList");
    // Trimming first keeps leading white space from giving an empty first token: "  a  b " gives
    // ["a", "b"]. A missing or blank attribute leaves the list empty, because the check below
    // drops the single empty token.
    String[] tokens = prefixes == null ? new String[0] : prefixes.getValue().trim().split("\\s+");
    for (int i = 0; i < tokens.length; i++) {
      if (tokens[i].length() > 0) {
        prefixList_.add(tokens[i]);
      }
    }
  }
}

package iaik.xml.crypto.utils;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.filter.impl.dsig.SequenceTraverser;
import iaik.xml.filter.impl.dsig.Traverser;
import iaik.xml.filter.impl.dsig.XPathEvaluator;
import iaik.xml.filter.impl.dsig.XPathException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class URIDereferencerImpl implements URIDereferencer {

  public Data dereference (URIReference uriReference, XMLCryptoContext context)
    throws URIReferenceException {
    if (uriReference == null)
      throw new NullPointerException (
        "Argument 'uriReference' can not be null.");
    if (context == null)
      throw new NullPointerException ("Argument 'context' can not be null.");
    // Only DOM references and DOM contexts are handled; the casts below rely on this check.
    if (!(uriReference instanceof DOMURIReference) || !(context instanceof DOMCryptoContext))
      throw new IllegalArgumentException ("This " +
        URIDereferencer.class.getName() + " implementation supports the DOM XML mechanism only.");
    String uriString = uriReference.getURI();
    if (uriString == null)
      throw new URIReferenceException("Cannot resolve a URI of value 'null'.");
    // create a URI according to RFC 2396
    URI uri;
    try {
      uri = new URI(uriString);    
    } catch (URIException ex) {
      throw new URIReferenceException("URI '" + uriReference.getURI() + "' is not RFC 2396 compliant.", ex);
    }
    // Dereferenced data to be returned, derived from the given URI reference .
    Data dereferencedData;
    
    /////////////////////////////////////////////////////////////////////////
    //  External resource retrieval; handle all URI references which are   // 
    //  not XPointer URIs or purely same-document URI references:          //
    /////////////////////////////////////////////////////////////////////////
    if (! uri.isEmpty() && ! uri.isReference()) {
      // A relative URI is resolved against the context base URI, which must itself parse and be
      // absolute; otherwise dereferencing fails.
      if (! uri.isAbsolute()) {
        // Assigned only for the null check; the base is read from the context again below.
        uriString = context.getBaseURI();
        if (uriString == null)
          throw new URIReferenceException("Failed to absolutize URI '" + uri.toString() + "', base URI " +
            "given in context is null.");
        // determine absolute base uri
        URI baseURI;
        try {
          baseURI = new URI(context.getBaseURI());
        } catch (URIException ex) {
          throw new URIReferenceException("Failed to absolutize URI '" + uri.toString() + "', base URI '" +
            context.getBaseURI() + "' given in context is not RFC 2396 compliant.", ex);
        }
        if (! baseURI.isAbsolute())
          throw new URIReferenceException("Failed to absolutize URI '" + uri.toString() + "', base URI '" +
            context.getBaseURI() + "' given in context is not absolute according to RFC 2396.");
        try {
          // absolutize resource URI
          uri = URI.absolutizeURI(baseURI, uri);
        } catch (URIException ex) {
          throw new URIReferenceException("Failed to absolutize URI '" + uri.toString() + 
            "' with base URI '" + context.getBaseURI() + "' given in context.", ex);
        }
      }
      // if we are here, uri contains an absolute URI
      URL url = null;
      try {
        url = new URL(uri.toString());
        URLConnection conn = url.openConnection();
        // The stream is handed on unread. The data keeps the absolute URI string, not the URL, as
        // its URI.
        dereferencedData = new OctetStreamData(conn.getInputStream(), uri.toString(), conn.getContentType());
      } catch (MalformedURLException ex) {
        // url is still null here when the URL constructor itself failed.
        throw new URIReferenceException("URI '" + uri.toString() + "' cannot be resolved. URL: " + url, ex);
      } catch (IOException ex) {
        // url is non-null here, because an IOException can only come after new URL succeeded, so
        // url.toExternalForm cannot hit a null.
        try {
          // retry with a differently built URL
          if (XSecProvider.getSysProperty("java.version").startsWith("1.2.2"))
            // in case of Java 1.2.2 use unescaped URI string when creating URL
            url = new URL(uri.toUnescapedString());
          else
            // otherwise use the external form of the URL when creating URL
            url = new URL(url.toExternalForm());
          URLConnection conn = url.openConnection();
          dereferencedData = new OctetStreamData(conn.getInputStream(), uri.toString(), conn.getContentType());
        } catch (MalformedURLException ex2) {
          throw new URIReferenceException("URI '" + uri.toString() + "' cannot be resolved. URL: " + url, ex2);
        } catch (IOException ex2) {
          throw new URIReferenceException("URI '" + uri.toString() + "' cannot be resolved. URL: " + url, ex2);
        }
      }
    } else {
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    //  Same-document URI-references: the empty URI, shorthand XPointers and full XPointer fragments        //
    //  starting with "xpointer(" or "xmlns(".                                                              //
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
      Document doc;
      // The here node, when present, decides the document; the context is only a fallback.
      Node here = ((DOMURIReference)uriReference).getHere();
      if (here != null) {
        // use owning document of result node if available
        doc = DOMUtils.getOwnerDocument(here);
      } else {
        // take owning document spidered from DOMCryptoContext
        doc = DOMUtils.getDocFromDOMCryptoContext((DOMCryptoContext)context);
      }
      if (doc == null)
        throw new URIReferenceException("URI '" + uriReference.getURI() + "' is reference only, " + 
          "but neither the uriReference nor the context contain a node to get the corresponding document from.");
      if (uri.isEmpty()) { 
        // 1. URI="" : pointer to whole document
        Traverser traverser = new Traverser(doc, false, true);
        dereferencedData = new DOMNodeSetData(traverser);
      } else {
        // now its an uri reference, but not empty, this can be:
        // 2. an xpointer fragment unescaped: xpointer(<xpointer part>) | xmlns(<xmlns part>)+
        // 3. a shorthand xpointer
        String fragment = uri.getReferenceUnescaped();
        if (!isXPointerFragment(fragment)) {
          // No xpointer fragment. The only uri reference possibility left
          // is a shorthand xpointer fragment.
          Element elem = ((DOMCryptoContext)context).getElementById (fragment);
          if (elem == null) {
            // try registered elements for this document
            elem = doc.getElementById(fragment);
            if (elem == null)
              throw new URIReferenceException("Sub-resource error resolving shorthand xpointer, id '" +
                fragment + "' is not registered.");
          }
          // don't spider for further Elements having the given ID
          Traverser traverser = new Traverser(elem, false, true);
          dereferencedData = new DOMNodeSetData(traverser);
        } else { // xpointer fragment
          // a fragment starting with "xpointer(" containing a xpointer() that  
          // contains XPath expressions delimited by parentheses: 
          // "xpointer(id('intro'))" or "xpointer(/child::body/child::h1)"
          // or a fragment "xmlns(xpd=http://www.w3.org/2000/09/xmldsig#)" etc.
          
          Hashtable namespaces = extractNamespaces(fragment);
          // evaluate the XPointers in order until one yields nodes
          Enumeration xpointers = extractXPointers(fragment).elements();
          // XPointers are tried in order, and the first one yielding nodes wins; later ones are
          // never evaluated. A fragment with only xmlns parts leaves this iterator empty, which
          // gives an empty node set rather than an error.
          Iterator retIt = Nodes.EMPTY_ITERATOR; 
          while (!retIt.hasNext() && xpointers.hasMoreElements()) {
            String xpointer = (String) xpointers.nextElement();
            // "/" returns at once with a spidering traverser over the whole document and skips any
            // later XPointers.
            if ("/".equals(xpointer)) {
              // return a spidering traverser
              return new DOMNodeSetData(new Traverser(doc, true, true));
            }
            // An evaluation error aborts the whole dereference instead of moving on to the next
            // XPointer.
            try {
              XPathEvaluator eval = XPathEvaluator.newXPathEvaluator(
                xpointer,
                here,
                namespaces,
                (DOMCryptoContext)context);
              retIt = eval.evaluate(doc);
            } catch (XPathException ie) {
              throw new URIReferenceException("Cannot evaluate URI reference XPointer '" + 
                xpointer + "'." + ie.getMessage(), ie);
            }
          }
          // return a sequence traverser created from iterator
          SequenceTraverser seqTraverser = new SequenceTraverser(
            retIt,
            true, // with comments
            true); // document traversal
          dereferencedData = new DOMNodeSetData(seqTraverser);
        /* ENDOF isXPointerFragment(fragment) */ }
      /* ENDOF uri.isEmpty() */ }
    /* ENDOF uri.isEmpty() || uri.isReference() */ }
    return dereferencedData;
  }
  
  /**
   * Returns the index of the ')' that closes the brace opened just before startPos. Braces escaped
   * by an odd number of carets are skipped. Example: for "xpointer(id('a'))" with startPos 9 it
   * returns 16. Throws if the braces never balance.
   */
  private static int findClosingBrace(String string, int startPos) throws URIReferenceException {
    int curPos = 0;
    // until braces are matching
    int unclosedBraces = 1;         
    char chars[] = string.substring(startPos).toCharArray();
    // loop for matching closing parenthesis
    for (int j = 0; j < chars.length; j++, curPos++) {
      // This check runs one step after the count reaches zero, so curPos ends one past the closing
      // brace; hence the -1 on return.
      if (unclosedBraces <= 0)
        break;  
      switch (chars[j]) {
        case '(':
          // skip escaped opening parentheses
          int preceedingCarets = 0;
          // Counts the carets right before the brace: "^(" is escaped, while "^^(" is a literal
          // caret followed by a real brace. The scan never runs below index 0, because callers
          // pass startPos just after the '(' of a token.
          for (; string.charAt(startPos+j-preceedingCarets-1) == '^'; preceedingCarets++);
          if (preceedingCarets % 2 == 0)
            unclosedBraces++;
          break;
        case ')':
          // skip escaped closing parentheses
          preceedingCarets = 0;
          for (; string.charAt(startPos+j-preceedingCarets-1) == '^'; preceedingCarets++);
          if (preceedingCarets % 2 == 0)
            unclosedBraces--;
          break;
      }
    }
    if (unclosedBraces == 0) 
      return startPos + curPos - 1;
    else
      throw new URIReferenceException("Cannot find closing brace in URI reference XPointer '" +
        string + "'.");
  }
  
  /**
   * Index 0 and index 1 are used directly by the extract and test methods below, so the order must
   * stay.
   */
  private static String[] XPOINTER_TOKENS = {
    new String("xpointer("),
    new String("xmlns(")
  };

  /**
   * Extracts the XPointer parts delimited by parentheses from the given URI reference.
   * @param uriReference the URI reference
   * @return the Vector of String objects containing all XPointers
   */
  private static Vector extractXPointers(String uriReference) throws URIReferenceException {
    // result vector of XPointer expressions
    Vector xpointers = new Vector();
    int startPos = 0;
    int xpointerStart;
    // Collects the text inside every "xpointer(...)" part and resumes the search after each
    // closing brace, so nested braces stay in one expression.
    while ((xpointerStart = uriReference.indexOf(XPOINTER_TOKENS[0], startPos)) >= 0) {
      // xpointer selection beginning after opening brace
      int exprStart = xpointerStart + XPOINTER_TOKENS[0].length();
      // continue after closing brace
      startPos = findClosingBrace(uriReference, exprStart) + 1;
      // add to vector the complete expression 
      xpointers.add(uriReference.substring(exprStart, startPos - 1));
    }
    return xpointers;
  }
  
  /**
   * Maps each "xmlns(prefix=uri)" part to prefix -> uri, split at the first '='. Example:
   * "xmlns(p=urn:a=b)" maps "p" to "urn:a=b". A repeated prefix keeps the last value.
   */
  private static Hashtable extractNamespaces(String uriReference) throws URIReferenceException {
    // hash table of namespace declarations
    Hashtable namespaces = new Hashtable(4);
    int startPos = 0;
    int xmlnsStart;
    while ((xmlnsStart = uriReference.indexOf(XPOINTER_TOKENS[1], startPos)) >= 0) {
      // namespace beginning after opening brace
      int declStart = xmlnsStart + XPOINTER_TOKENS[1].length();
      // continue after closing brace
      startPos = findClosingBrace(uriReference, declStart) + 1;
      // add namespace to table
      String namespaceDecl = uriReference.substring(declStart, startPos - 1);
      int equality = namespaceDecl.indexOf('=');
      if (-1 == equality)
        throw new URIReferenceException("Cannot find equals sign '=' in xmlns XPointer part '" +
          namespaceDecl + "'.");
      namespaces.put(namespaceDecl.substring(0, equality),
        namespaceDecl.substring(equality+1, namespaceDecl.length()));
    }
    return namespaces;
  }
  
  /**
   * Determines if the given URI reference is a full XPointer reference.
   * @param uriReference the URI reference string
   * @return true if the fragment of the given URI reference is a full XPointer fragment, false otherwise.
   * @throws URIReferenceException if the given URI reference is not RFC 2396 compliant
   */
  public static boolean isSameDocumentFullXPointer(String uriReference) throws URIReferenceException {
    // create a URI according to RFC 2396
    URI uri = null;
    try {
      uri = new URI(uriReference);    
    } catch (URIException ex) {
      throw new URIReferenceException("URI '" + uriReference + 
        "' is not RFC 2396 compliant.", ex);
    }
    return isXPointerFragment(uri.getReferenceUnescaped());
  }

  /**
   * Determines if the given fragment is a full XPointer fragment starting
   * with "xmlns(" or "xpointer(", if not, it might be a shorthand XPointer.
   * @param fragment a URI reference fragment part
   * @return true if the given fragment starts with "xpointer(" or "xmlns("; false otherwise.
   */
  private static boolean isXPointerFragment(String fragment) {
    // This is only a prefix test; a fragment that does not match is treated as a shorthand id.
    return fragment.startsWith(XPOINTER_TOKENS[0]) || fragment.startsWith(XPOINTER_TOKENS[1]);
  }
}

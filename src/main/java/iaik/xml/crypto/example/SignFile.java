/*
 * Signs the XML file named by the first argument with a new 2048-bit RSA key, then proves that the
 * signature survives being written out. The whole document is digested with SHA-256 under the
 * enveloped transform, and the signature goes into the root element. The document is serialized
 * and printed, then parsed again from those bytes and validated with the matching public key.
 */
package iaik.xml.crypto.example;

import iaik.xml.crypto.XSecProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;

/**
 * Signs the XML file named on the command line with an enveloped RSA-SHA256 signature, prints
 * the signed document, parses it again and prints the result of validating it.
 */
public class SignFile {

  public static void main(String[] args) throws Exception {
    XSecProvider.addAsProvider(false);
    XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM", XSecProvider.NAME);

    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Namespace awareness lets getElementsByTagNameNS find the Signature element when the output
    // is parsed again.
    dbf.setNamespaceAware(true);
    Document doc = dbf.newDocumentBuilder().parse(new File(args[0]));

    // The key pair exists only for this run, so only this run's public key can validate the
    // output.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keyPair = generator.generateKeyPair();

    // The URI "" selects the whole document, and the enveloped transform drops the Signature
    // element from the digested data, so adding it does not change the digest.
    Reference ref = factory.newReference("", factory.newDigestMethod(DigestMethod.SHA256, null),
        Collections.singletonList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
        null, null);
    SignedInfo signedInfo = factory.newSignedInfo(
        factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
        factory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
        Collections.singletonList(ref));
    // KeyInfo is null, so the output carries no key and validation needs the public key passed in.
    factory.newXMLSignature(signedInfo, null).sign(new DOMSignContext(keyPair.getPrivate(), doc.getDocumentElement()));

    ByteArrayOutputStream signed = new ByteArrayOutputStream();
    DOMImplementationLS ls = (DOMImplementationLS) doc.getImplementation();
    LSOutput output = ls.createLSOutput();
    output.setByteStream(signed);
    ls.createLSSerializer().write(doc, output);
    System.out.println(signed.toString("UTF-8"));

    // Parsing the serialized bytes checks the signature as it was written out, not the in-memory
    // tree.
    Document parsed = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(signed.toByteArray()));
    // item(0) gives the first Signature element in document order.
    Node signature = parsed.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
    XMLSignature unmarshalled = factory.unmarshalXMLSignature(new DOMValidateContext(keyPair.getPublic(), signature));
    System.out.println("valid: " + unmarshalled.validate(new DOMValidateContext(keyPair.getPublic(), signature)));
  }
}

package iaik.xml.crypto.alg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.xml.crypto.XSecProvider;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the proxies add to the standard JCA algorithms, through the JCA. */
class ProxyAlgorithmsTest {

  private static final String MORE = "http://www.w3.org/2001/04/xmldsig-more#";

  private static final byte[] DATA = "what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII);

  @BeforeAll
  static void install() {
    XSecProvider.addAsProvider(false);
  }

  private static KeyPair keyPair(String alg, Object param) throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
    if (param instanceof Integer) {
      g.initialize(((Integer) param).intValue());
    } else {
      g.initialize(new ECGenParameterSpec((String) param));
    }
    return g.generateKeyPair();
  }

  /** r||s values: each half I2OSP'd to the length of q (DSA) or the field (ECDSA), as IEEE P1363. */
  @Test
  void rsValuesMatchP1363InBothDirections() throws Exception {
    Object[][] cases = {
      {"http://www.w3.org/2000/09/xmldsig#dsa-sha1", "SHA1withDSAinP1363Format", "DSA", 1024, 40},
      {MORE + "ecdsa-sha256", "SHA256withECDSAinP1363Format", "EC", "secp256r1", 64},
      // 66 octet halves: the DER SEQUENCE needs a long-form length, r and s often a short top octet
      {MORE + "ecdsa-sha512", "SHA512withECDSAinP1363Format", "EC", "secp521r1", 132},
    };
    for (Object[] c : cases) {
      KeyPair kp = keyPair((String) c[2], c[3]);
      Signature proxy = Signature.getInstance((String) c[0]);
      Signature p1363 = Signature.getInstance((String) c[1]);
      // enough rounds that r or s with the top bit set (a DER leading zero) occurs
      for (int i = 0; i < 16; i++) {
        byte[] data = Arrays.copyOf(DATA, i + 1);
        proxy.initSign(kp.getPrivate());
        proxy.update(data);
        byte[] value = proxy.sign();
        assertEquals(((Integer) c[4]).intValue(), value.length, (String) c[0]);
        p1363.initVerify(kp.getPublic());
        p1363.update(data);
        assertTrue(p1363.verify(value), (String) c[0]);

        p1363.initSign(kp.getPrivate());
        p1363.update(data);
        value = p1363.sign();
        proxy.initVerify(kp.getPublic());
        proxy.update(data);
        assertTrue(proxy.verify(value), (String) c[0]);
      }
      // a value of another length is not r||s for this key
      proxy.initVerify(kp.getPublic());
      proxy.update(DATA);
      final byte[] shorter = new byte[((Integer) c[4]).intValue() - 2];
      assertThrows(SignatureException.class, () -> proxy.verify(shorter));
    }
  }

  /** RFC 4231 test case 2 (key "Jefe"): 100 bits cut to 12 octets; the Mac length stays 32. */
  @Test
  void hmacValueCutToOutputLength() throws Exception {
    byte[] full = new BigInteger("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", 16)
        .toByteArray();
    SecretKeySpec key = new SecretKeySpec("Jefe".getBytes(StandardCharsets.US_ASCII), "HmacSHA256");
    Mac mac = Mac.getInstance(MORE + "hmac-sha256");
    mac.init(key, new HMACParameterSpec(100));
    assertEquals(32, mac.getMacLength());
    assertArrayEquals(Arrays.copyOf(full, 12), mac.doFinal(DATA));
    // the output length outlives the reset of doFinal
    assertArrayEquals(Arrays.copyOf(full, 12), mac.doFinal(DATA));
    mac.init(key);
    assertArrayEquals(full, mac.doFinal(DATA));

    assertThrows(InvalidAlgorithmParameterException.class, () -> mac.init(key, new HMACParameterSpec(264)));
    assertThrows(InvalidAlgorithmParameterException.class, () -> mac.init(key, new IvParameterSpec(new byte[8])));
  }

  /** HMACOutputLength "XML" bytes as canonicalization gives them: whitespace, comments, namespace. */
  @Test
  void hmacOutputLengthParameterFromXml() throws Exception {
    String ns = " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"";
    String[] bad = {"<ds:HMACOutputLength" + ns + ">x</ds:HMACOutputLength>",
        "<HMACOutputLength>128</HMACOutputLength>"};
    for (String b : bad) {
      AlgorithmParameters p = AlgorithmParameters.getInstance(MORE + "hmac-sha512");
      assertThrows(IOException.class, () -> p.init(b.getBytes(StandardCharsets.UTF_8), "XML"), b);
    }
    AlgorithmParameters p = AlgorithmParameters.getInstance(MORE + "hmac-sha512");
    assertThrows(IOException.class, () -> p.init(new byte[] {0x02, 0x01, 0x10}, "ASN.1"));
    p.init(("\n  <!-- c --><ds:HMACOutputLength" + ns + "> 2<!-- x -->56 </ds:HMACOutputLength>\n")
        .getBytes(StandardCharsets.UTF_8), "XML");
    assertEquals(256, p.getParameterSpec(HMACParameterSpec.class).getOutputLength());
  }
}

package iaik.xml.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class XSecProviderTest {

  private static int position(String name) {
    Provider[] providers = Security.getProviders();
    for (int i = 0; i < providers.length; i++) {
      if (providers[i].getName().equals(name)) {
        return i;
      }
    }
    return -1;
  }

  @Test
  void addAsProviderInstallsProviderAndJceStandIn() throws Exception {
    XSecProvider.addAsProvider(false);
    assertTrue(position(XSecProvider.NAME) >= 0);
    assertEquals("IAIK", Security.getProviders()[0].getName());
    assertTrue(position("XMLDSig") > position(XSecProvider.NAME));
    byte[] digest = MessageDigest.getInstance("RIPEMD160").digest("abc".getBytes("US-ASCII"));
    assertEquals("8eb208f7e05d987a9b044a8e98c6b087f15a0bfc", hex(digest));
  }

  @Test
  void delegationProviderByNameProviderAndPurpose() throws Exception {
    String alg = "Signature.http://www.w3.org/2000/09/xmldsig#rsa-sha1";
    Provider sun = Security.getProvider("SUN");
    Provider rsa = Security.getProvider("SunRsaSign");
    try {
      assertEquals(XSecProvider.NAME, XSecProvider.getDelegationProvider(alg));

      XSecProvider.setDelegationProvider(alg, "SUN");
      assertEquals("SUN", XSecProvider.getDelegationProvider(alg));
      XSecProvider.setDelegationProvider(alg, rsa, null);
      assertEquals("SunRsaSign", XSecProvider.getDelegationProvider(alg));

      XSecProvider.setDelegationProvider(alg, null, null);
      XSecProvider.setDelegationProvider(alg, sun, XSecProvider.Purpose.SignaturePurpose.SIGN);
      XSecProvider.setDelegationProvider(alg, rsa, XSecProvider.Purpose.SignaturePurpose.VERIFY);
      assertEquals(sun, XSecProvider.getDelegationProvider(alg, XSecProvider.Purpose.SignaturePurpose.SIGN));
      assertEquals(rsa, XSecProvider.getDelegationProvider(alg, XSecProvider.Purpose.SignaturePurpose.VERIFY));
      // dropping one purpose of a provider set for all purposes keeps the other
      XSecProvider.setDelegationProvider(alg, null, null);
      XSecProvider.setDelegationProvider(alg, rsa, null);
      XSecProvider.setDelegationProvider(alg, null, XSecProvider.Purpose.SignaturePurpose.SIGN);
      assertEquals(null, XSecProvider.getDelegationProvider(alg, XSecProvider.Purpose.SignaturePurpose.SIGN));
      assertEquals(rsa, XSecProvider.getDelegationProvider(alg, XSecProvider.Purpose.SignaturePurpose.VERIFY));

      XSecProvider.setDelegationProvider(alg, "NotInstalled");
      assertThrows(NoSuchAlgorithmException.class, () -> XSecProvider.getDelegationProvider(alg));
    } finally {
      XSecProvider.setDelegationProvider(alg, (String) null);
    }
  }

  @Test
  void purposesFollowTheAlgorithmType() {
    List sig = Arrays.asList(XSecProvider.Purpose.getPurposes("Mac.x"));
    assertTrue(sig.contains(XSecProvider.Purpose.SignaturePurpose.VERIFY));
    assertTrue(Arrays.asList(XSecProvider.Purpose.getPurposes("Cipher.x"))
        .contains(XSecProvider.Purpose.CipherPurpose.DECRYPT));
    assertTrue(Arrays.asList(XSecProvider.Purpose.getPurposes("KeyFactory.x"))
        .contains(XSecProvider.Purpose.KeyFactoryPurpose.PRIVATE));
  }

  static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      sb.append(String.format("%02x", b & 0xff));
    }
    return sb.toString();
  }
}

// Stand-in for the named curve factory of the ECC library; hands on to the JDK's EC parameters.
package iaik.security.ec.common;

import iaik.security.ec.math.field.BinaryFieldByIrreducibleFactory;
import iaik.security.ec.math.field.Field;
import iaik.security.ec.math.field.PrimeFieldByPrimeFactory;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;

/**
 * Gives the domain parameters of named curves, as the installed providers know them.
 */
public class ECStandardizedParameterFactory {

  /**
   * Returns the parameters of the curve with the given OID.
   *
   * @param oid the OID in dotted form
   * @return the parameters, or <code>null</code> if the curve is not known
   */
  public static ECParameterSpec getParametersByOID(String oid) {
    return getParameters(oid);
  }

  /**
   * Returns the parameters of the curve with the given name.
   *
   * @param name the name, e.g. "secp256r1"
   * @return the parameters, or <code>null</code> if the curve is not known
   */
  public static ECParameterSpec getParametersByName(String name) {
    return getParameters(name);
  }

  private static ECParameterSpec getParameters(String nameOrOid) {
    try {
      AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
      params.init(new ECGenParameterSpec(nameOrOid));
      java.security.spec.ECParameterSpec spec =
          params.getParameterSpec(java.security.spec.ECParameterSpec.class);
      java.security.spec.EllipticCurve curve = spec.getCurve();
      Field field = curve.getField() instanceof ECFieldFp
          ? PrimeFieldByPrimeFactory.getField(((ECFieldFp) curve.getField()).getP())
          : BinaryFieldByIrreducibleFactory.getField(
              ((ECFieldF2m) curve.getField()).getReductionPolynomial());
      return ECParameterSpec.getParameterSpec(
          EllipticCurve.getCurve(field, curve.getA(), curve.getB(), spec.getOrder(), curve.getSeed()),
          spec.getGenerator(), spec.getOrder(), spec.getCofactor(), decodeOID(params.getEncoded()),
          nameOrOid);
    } catch (GeneralSecurityException ex) {
      return null;
    } catch (IOException ex) {
      return null;
    }
  }

  /**
   * Decodes the DER encoded OBJECT IDENTIFIER (tag, one length octet, content).
   */
  private static String decodeOID(byte[] der) {
    StringBuffer buf = new StringBuffer();
    long arc = 0;
    for (int i = 2; i < der.length; i++) {
      arc = (arc << 7) | (der[i] & 0x7f);
      if ((der[i] & 0x80) == 0) {
        if (buf.length() == 0) {
          int first = (int) Math.min(arc / 40, 2);
          buf.append(first).append('.').append(arc - 40 * first);
        } else {
          buf.append('.').append(arc);
        }
        arc = 0;
      }
    }
    return buf.toString();
  }
}

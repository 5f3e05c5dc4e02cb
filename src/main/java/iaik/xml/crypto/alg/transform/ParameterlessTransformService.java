/*
 * Base for transforms without parameters: a null spec or an empty parameter list is accepted,
 * anything else is refused, and the getters report no parameters.
 */
package iaik.xml.crypto.alg.transform;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.List;

/**
 * Base of the transform services that take no parameters.
 */
abstract class ParameterlessTransformService extends TransformServiceImpl {

  protected void setParameterSpec(AlgorithmParameterSpec params)
    throws InvalidAlgorithmParameterException {
    // Null stands for no parameters and is accepted.
    if (params != null)
      throw noParameters();
  }

  protected void setParameterSpec(List params) throws InvalidAlgorithmParameterException {
    if (!params.isEmpty())
      throw noParameters();
  }

  private InvalidAlgorithmParameterException noParameters() {
    return new InvalidAlgorithmParameterException("Transform " + getAlgorithm()
      + " takes no parameters.");
  }

  public List getAlgorithmParameters() {
    // The shared immutable empty list, so callers cannot add parameters.
    return Collections.EMPTY_LIST;
  }

  public AlgorithmParameterSpec getParameterSpec() {
    // Null matches the only spec that setParameterSpec accepts.
    return null;
  }
}

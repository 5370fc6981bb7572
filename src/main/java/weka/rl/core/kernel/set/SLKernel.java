/*
 * Scores two sets by the highest pairwise similarity between their elements. SetKernel fills the
 * matrix of rConvKernel values and calls compute, which scans every cell. The override always
 * passes norm as false, so SetKernel's normalization switch is skipped.
 */
package weka.rl.core.kernel.set;

import weka.core.Attribute;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;
import weka.rl.core.kernel.IndefiniteKernel;

public class SLKernel extends SetKernel implements IndefiniteKernel {

  /** Evaluates the maximal. */
  public double compute(EMatrix m) throws RelException {

    // compute is only reached when both sets are non-empty, so at least one cell replaces this
    // start value.
    double max = -Double.MAX_VALUE;

    int set1Size = m.numRows();
    int set2Size = m.numColumns();

    double ker = 0;
    for (int i = 0; i < set1Size; i++) {
      for (int j = 0; j < set2Size; j++) {
        ker = m.getElement(i, j);
        // Utils.gr compares with a tolerance, so a value only marginally above the current maximum
        // does not replace it.
        if (Utils.gr(ker, max))
          max = ker;
      }
    }

    return max;
  }

  /**
   * Computes the set kernel k(val1, val2).
   * 
   * The unnormalized version is always used, whatever norm is set to.
   */
  public double computeSetKernel(
    double val1,
    double val2,
    Attribute attrTo1,
    Attribute attrTo2,
    Relation rel1,
    Relation rel2,
    boolean norm,
    boolean sameRel)
    throws RelException {

    return super.computeSetKernel(
      val1,
      val2,
      attrTo1,
      attrTo2,
      rel1,
      rel2,
      false,
      sameRel);
  }
}

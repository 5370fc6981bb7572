package weka.rl.core.kernel.set;

import weka.core.Attribute;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;
import weka.rl.core.kernel.IndefiniteKernel;

public class RIBLKernel extends SetKernel implements IndefiniteKernel {

  /** Averages the RIBL measure of the matrix and of its transpose. */
  public double compute(EMatrix m) throws RelException {

    // Averaging with the transpose makes the result the same whichever set is passed first.
    return (computeRIBL(m) + computeRIBL(m.transpose())) / 2.0;
  }

  /**
   * Sums the maxima for each element of the smaller set and divides by the
   * max set size.
   */
  public double computeRIBL(EMatrix m) throws RelException {

    // Starting at -Double.MAX_VALUE lets any element, even a negative one, become the first
    // maximum.
    double max = -Double.MAX_VALUE;

    int set1Size = m.numRows();
    int set2Size = m.numColumns();

    double ker = 0.0;
    double kernel = 0.0;

    // Maxima are taken over the smaller dimension. When the sizes are equal, the rows are used.
    if (set1Size <= set2Size) {
      // summing up the rows
      for (int i = 0; i < set1Size; i++) {
        max = -Double.MAX_VALUE;
        for (int j = 0; j < set2Size; j++) {
          ker = m.getElement(i, j);
          if (Utils.gr(ker, max)) {
            max = ker;
          }
        }
        kernel += max;
      }
    } else {
      // summing up the columns
      for (int i = 0; i < set2Size; i++) {
        max = -Double.MAX_VALUE;
        for (int j = 0; j < set1Size; j++) {
          ker = m.getElement(j, i);
          if (Utils.gr(ker, max)) {
            max = ker;
          }
        }
        kernel += max;
      }
    }

    // For example, a 2x3 matrix with row maxima 0.9 and 0.5 gives 1.4 / 3 ≈ 0.467. The superclass
    // calls this only with both sizes positive, so the divisor is never zero.
    return kernel / (Math.max(set1Size, set2Size));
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

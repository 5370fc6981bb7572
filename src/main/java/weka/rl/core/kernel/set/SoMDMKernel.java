package weka.rl.core.kernel.set;

import weka.core.Attribute;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.kernel.IndefiniteKernel;

public class SoMDMKernel extends SetKernel implements IndefiniteKernel {

  /**
   * Computes the Sets of Mutual Distances Matching (SoMDM) measure for the set
   * kernels.
   * 
   * The kernel is computed by summing up the maximal values on the rows and
   * following maximal values on the columns.
   */
  public double compute(EMatrix m) throws RelException {

    int set1Size = m.numRows();
    int set2Size = m.numColumns();

    double ker = 0.0;

    for (int i = 0; i < set1Size; i++) {
      ker += RelUtils.max(m.getRow(i));
    }

    for (int j = 0; j < set2Size; j++) {
      ker += RelUtils.max(m.getColumn(j));
    }

    // Type 2 averages over all set1Size + set2Size maxima, type 3 halves the sum, and any other
    // type returns the raw sum. For example, row maxima 0.9 and 0.5 plus column maxima 0.9, 0.5
    // and 0.4 sum to 3.2, and type 2 gives 0.64.
    switch (normType) {
      case 2 :
        ker /= (set1Size + set2Size);
        break;
      case 3 :
        ker /= 2.0;
        break;
    }

    return ker;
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

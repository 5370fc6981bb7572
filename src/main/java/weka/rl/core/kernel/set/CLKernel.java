/*
 * Scores two sets by the smallest entry of their element kernel matrix; set-level requests go to
 * the parent kernel with normalization always switched off.
 */
package weka.rl.core.kernel.set;

import weka.core.Attribute;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;
import weka.rl.core.kernel.IndefiniteKernel;

/**
 * Complement-less kernel on sets (complete bipartite graphs) - k(s1, s2) = min(s1_i, s2_j), 
 * for all i, j.
 * 
 */
public class CLKernel extends SetKernel implements IndefiniteKernel {

  @Override
  public double compute(EMatrix m) throws RelException {

    // Starting from Double.MAX_VALUE means an empty matrix returns that value; entries 0.4, 0.2,
    // 0.9 give 0.2.
    double min = Double.MAX_VALUE;
    int set1Size = m.numRows();
    int set2Size = m.numColumns();

    double ker = 0;
    for (int i = 0; i < set1Size; i++) {
      for (int j = 0; j < set2Size; j++) {
        ker = m.getElement(i, j);
        // Utils.sm ignores differences within Weka's small tolerance, so near-equal entries keep
        // the earlier minimum.
        if (Utils.sm(ker, min)) {
          min = ker;
        }
      }
    }
    
    return min;
  }
  
  @Override
  public double computeSetKernel(double val1, double val2, Attribute attrTo1, 
      Attribute attrTo2, Relation rel1, Relation rel2, boolean norm, boolean sameRel) 
      throws RelException {
    
    return super.computeSetKernel(val1, val2, attrTo1, attrTo2, rel1, rel2, false, sameRel);
  }
}

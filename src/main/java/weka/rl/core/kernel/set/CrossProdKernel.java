/*
 * Sums all entries of the element kernel matrix between two sets; norm type 2 divides by the entry
 * count.
 */
package weka.rl.core.kernel.set;

import weka.rl.core.EMatrix;
import weka.rl.core.RelException;

/**
 * Cross product kernel on sets (complete graphs) - k(s1, s2) = sum_{i,j}(s1_i * s2_j).
 * 
 */
public class CrossProdKernel extends SetKernel {
  
  @Override
  public double compute(EMatrix m) throws RelException {

    int set1Size = m.numRows();
    int set2Size = m.numColumns();

    double k = 0;
    for (int i = 0; i < set1Size; i++) {
      for (int j = 0; j < set2Size; j++) {
        k += m.getElement(i, j);
      }
    }
    
    switch (normType) {
      case 2:
        // For example, a 2x2 matrix with entries 1, 2, 3, 6 gives 12 / 4 = 3.
        k /= set1Size * set2Size;
        break;
      default:
        break;
    }
    
    return k;
  }
}

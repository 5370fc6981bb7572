package weka.rl.core.kernel.set;

import weka.rl.core.EMatrix;
import weka.rl.core.RelException;

/**
 * Kernel on sets - sum of all elements of the kernel matrix between the two sets.
 * 
 */
public class ALKernel extends SetKernel {
  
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
    
    // normType 2 turns the sum into the mean entry (sum 6 over 2 x 3 gives 1); other values keep
    // the raw sum.
    switch (normType) {
      case 2:
        k /= set1Size * set2Size;
        break;
      default:
        break;
    }
    
    return k;
  }
}

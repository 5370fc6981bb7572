package weka.rl.core.kernel.list;

import weka.rl.core.EMatrix;
import weka.rl.core.RelException;

/**
 * Kernel on lists by Gaertner et al.
 *
 */
public class GaertnersListKernel extends ListKernel {

  @Override
  public double compute(EMatrix m) throws RelException {

    // n adds 1 only when both lists have the same length; two empty lists score exactly 1.
    int n = (m.numRows() == m.numColumns() ? 1 : 0);
    if (n == 1 && m.numRows() == 0) {
      return 1;
    }

    double k;
    int l = Math.min(m.numRows(), m.numColumns()); // length of the shorter list
    k = 0;
    for (int i = 0; i < l; i++) {
      k += m.getElement(i, i);
    }
    // Example: lengths 2 and 3 with diagonal entries 1 and 0 give 2 + 1 + 0 = 3.
    k = l + k + n;

    return k;
  }
}

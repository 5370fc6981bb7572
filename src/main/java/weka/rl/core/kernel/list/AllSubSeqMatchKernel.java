package weka.rl.core.kernel.list;

import weka.rl.core.EMatrix;
import weka.rl.core.RelException;

/**
 * Kernel on lists that sums, over all start positions, the weighted matches
 * of the subsequences starting there (weights decay with lambda).
 */
public class AllSubSeqMatchKernel extends ListKernel {

  /**
   * Decay weight; the geometric weight below divides by 1 - lambda, so lambda must not be 1.
   */
  protected double lambda = .5;

  
  
  /**
   * @param m matrix of kernel values between the elements of the two lists
   * @return the kernel value
   * @throws RelException
   */
  @Override
  public double compute(EMatrix m) throws RelException {

    // Both lists need at least one element, because the edge setup writes to the last row and last
    // column.
    int list1Size = m.numRows();
    int list2Size = m.numColumns();
    
    double k = 0;

    // L[i][j] is the diagonal run length from (i, j) to the edge, min(list1Size - i, list2Size -
    // j); in a 3 x 5 matrix L[0][0] is 3.
    double[][] L = new double[list1Size + 1][list2Size + 1];

    // start	
    L[list1Size][list2Size] = 0;
    for (int i=0; i<list1Size; i++) {  // last column
      L[i][list2Size - 1] = 1;
    }
    for (int i=0; i<list2Size; i++) {  // last row
      L[list1Size - 1][i] = 1;
    }

    // middle
    for (int i=list1Size - 2; i>=0; i--) {
      for (int j=list2Size - 2; j>=0; j--) {
        L[i][j] = L[i+1][j+1] + 1;
      }
    }

    // Filled backwards so C[i+1][j+1] is ready when C[i][j] needs it.
    double[][] C = new double[list1Size + 1][list2Size + 1];

    // first line
    C[list1Size][list2Size] = 0;
    for (int i=0; i<list1Size; i++) {
      C[i][list2Size - 1] = m.getElement(i, list2Size - 1);
    }
    for (int i=0; i<list2Size; i++) {
      C[list1Size - 1][i] = m.getElement(list1Size - 1, i);
    }

    // middle
    for (int i=list1Size - 2; i>=0; i--) {
      for (int j=list2Size - 2; j>=0; j--) {
        // Geometric sum lambda + ... + lambda^L; with lambda .5 and L = 2 this is .5 * .75 / .5 =
        // .75.
        double l = lambda * (1 - Math.pow(lambda, L[i][j])) / (1 - lambda);
        C[i][j] = l * m.getElement(i, j) + lambda * C[i+1][j+1];
      }
    }

    // sum of all elements
    for (int i=0; i<list1Size; i++) {
      for (int j=0; j<list2Size; j++) {
        k += C[i][j];
      }
    }

    return k;
  }
}

package weka.rl.core.kernel.set;

import weka.core.Attribute;
import weka.core.matrix.EigenvalueDecomposition;
import weka.core.matrix.Matrix;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;

/**
 * Bhattacharyya kernel between two multivariate Gaussians. This kernel should
 * approximate Bhattacharyya kernel values between two sets using all their
 * feature values.
 * 
 * 
 */
public class BhattaKernel extends SetKernel {
  
  /** The value of the eta parameter of the kernel. */
  public static double ETA = 0.001;

  /** The value of the regularization parameter of the kernel. */
  public static double REG = 0.00001;

  /** The type of regularization. */
  public static int REG_TYPE = 1;

  /**
   * Main part of an approximate Bhattacharyya kernel using similarities among
   * set elements.
   * 
   * @param val1: index of the bag of interest in the first relation
   * @param val2: index of the bag of interest in the second relation
   * @param attrTo1: nominal attribute pointing from the first relation to the
   *          relation at hand
   * @param attrTo2: nominal attribute pointing from the second relation to the
   *          relation at hand 
   * @param rel1: first data relation
   * @param rel2: second data relation 
   * @param sameRel: flag of belonging of the two bags to the same
   *          relation 
   * @return kernel value between the two set
   * @throws RelException
   */
  @Override
  public double computeSetKernel(double val1, double val2, Attribute attrTo1,
          Attribute attrTo2, Relation rel1, Relation rel2, boolean norm,
          boolean sameRel) throws RelException {

    int[] indx1 = rel1.getIndices(attrTo1, val1);
    int[] indx2 = rel2.getIndices(attrTo2, val2);
    int n1 = indx1.length; // size of valence set 1
    int n2 = indx2.length; // size of valence set 2
    
    double kernel;
   
    
    // K is the joint Gram matrix over both bags: indices below n1 are elements of bag 1, the rest
    // belong to bag 2.
    if (n1 > 0 && n2 > 0) {
      int n = n1 + n2;
      int[] indx = new int[indx1.length + indx2.length];
      System.arraycopy(indx1, 0, indx, 0, indx1.length);
      System.arraycopy(indx2, 0, indx, indx1.length, indx2.length);

      Matrix K = new Matrix(n, n);
      kernel = 0;
      for (int i = 0; i < n; i++) {
        // Only j >= i is computed, and each value is mirrored so K stays symmetric.
        for (int j = i; j < n; j++) {
          if (i < n1 && j < n1) {
            kernel = rConvKernel.relKernel(indx1[i], indx1[j], rel1.instance(indx1[i]),
                  rel1);
          } else if (i >= n1 && j >= n1) {
            kernel = rConvKernel.relKernel(indx2[i - n1], indx2[j - n1],
                  rel2.instance(indx2[i - n1]), rel2);
          } else {
            // Cross-bag entries pass -1 as the first index, with an instance from rel1 and rel2 as
            // the relation.
            kernel = rConvKernel.relKernel(-1, indx2[j - n1], rel1.instance(indx1[i]),
                  rel2);
          }
          K.set(i, j, kernel);
          K.set(j, i, kernel);
        }
      }

      // compute some blocks of Gram matrix and the identity matrices
      Matrix eyen = new Matrix(EMatrix.eye(n).getAllElements());
      Matrix eyen1 = new Matrix(EMatrix.eye(n1).getAllElements());
      Matrix eyen2 = new Matrix(EMatrix.eye(n2).getAllElements());
      Matrix onesn1 = new Matrix(EMatrix.ones(n1, n1).getAllElements());
      Matrix onesn2 = new Matrix(EMatrix.ones(n2, n2).getAllElements());
      Matrix onesn11 = new Matrix(EMatrix.ones(n1, 1).getAllElements());
      Matrix onesn21 = new Matrix(EMatrix.ones(n2, 1).getAllElements());
      
      Matrix V, tmp;

      // REG_TYPE, REG and ETA are static, so changing them affects every instance.
      switch (REG_TYPE) {
        case 0:

          // regularization by ridge
          K = K.plus(eyen.times(REG));
          // Ridge case: REG on the diagonal keeps K invertible, and V is K times the eigenvectors
          // of K^-1 K K.
          EigenvalueDecomposition eig = K.inverse().times(K.times(K)).eig();
          Matrix M = eig.getV();
          V = K.times(M);
          break;

        case 1:

          // regularization by centering using Gram-Schmidt vectors
          M = new Matrix(EMatrix.eye(n).getAllElements());
          double multiply;
          Matrix subM;
          // Row i of M starts as the unit vector e_i with -K(i, j) for every j < i, then is scaled
          // by 1/sqrt(row K row^T + REG); REG keeps the root positive when that norm is zero.
          for (int i = 0; i < n; i++) {
            for (int j = 0; j < i; j++) {
              M.set(i, j, -K.get(i, j));
            }
            subM = M.getMatrix(i, i, 0, n - 1);
            multiply = subM.times(K.times(subM.transpose())).get(0, 0);
            multiply = 1.0 / Math.sqrt(multiply + REG);
            M.setMatrix(i, i, 0, n - 1, subM.times(multiply));

          }
          // Row r of V holds the coordinates of element r; rows below n1 belong to bag 1.
          V = K.times(M.transpose());
          break;
          
        default:
          throw new RelException("Unknown regularization method.");
      }

      // compute the parts
      Matrix V1 = V.getMatrix(0, n1 - 1, 0, n - 1);
      Matrix V2 = V.getMatrix(n1, n - 1, 0, n - 1);

      // m1 and m2 are the mean rows of V1 and V2, stored as n x 1 columns.
      Matrix m1 = V1.transpose().times(((onesn11).times(1.0 / n1)));
      Matrix m2 = V2.transpose().times(((onesn21).times(1.0 / n2)));
      // (I/n1 - 11^T/n1^2) makes S1 = V1^T V1/n1 - m1 m1^T + ETA I; that covariance has rank at
      // most n1 < n, so ETA is what makes S1 invertible.
      tmp = (eyen1).times(1.0 / n1);
      tmp = tmp.minus((onesn1).times(1.0 / (n1 * n1)));
      tmp = tmp.times(V1);
      Matrix S1 = V1.transpose().times(tmp).plus(eyen.times(ETA));
      tmp = (eyen2).times(1.0 / n2);
      tmp = tmp.minus((onesn2).times(1.0 / (n2 * n2)));
      tmp = tmp.times(V2);
      Matrix S2 = V2.transpose().times(tmp).plus(eyen.times(ETA));

      Matrix S1inv = S1.inverse();
      Matrix S2inv = S2.inverse();

      tmp = (S1inv.times(m1));
      tmp = (tmp.plus(S2inv.times(m2)));
      // mdag = (S1^-1 m1 + S2^-1 m2)/2 and Sdag = 2 (S1^-1 + S2^-1)^-1.
      Matrix mdag = (tmp.times(0.5));

      Matrix Sdag = (S1inv.plus(S2inv)).inverse().times(2.0);

      double a = (m1.transpose().times(-1.0)).times(S1inv).times(m1).times(0.25).get(
              0, 0);
      double b = (m2.transpose().times(-1.0)).times(S2inv).times(m2).times(0.25).get(
              0, 0);
      double c = mdag.transpose().times(Sdag).times(mdag).times(0.5).get(0, 0);

      // The result is |S1|^-1/4 |S2|^-1/4 |Sdag|^1/2 exp(a + b + c), with a = -m1^T S1^-1 m1/4, b
      // the same for bag 2, and c = mdag^T Sdag mdag/2.
      kernel = Math.pow(S1.det(), -0.25) * Math.pow(S2.det(), -0.25)
              * Math.pow(Sdag.det(), 0.5);
      kernel *= Math.exp(a + b + c);

      return kernel;
    } else {
      // empty bag handling
      if (n1 == 0 && n2 == 0) {
        return 1.0;
      } else {
        return 0.0;
      }
    }
  }
  
  @Override
  public double compute(EMatrix m) throws RelException {
    
    // Only computeSetKernel produces values for this kernel.
    throw new RelException("This method should not be used.");
  }

  @Override
  public String toString() {
    
    return "";
  }
}

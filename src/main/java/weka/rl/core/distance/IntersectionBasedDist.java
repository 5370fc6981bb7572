package weka.rl.core.distance;

import java.util.ArrayList;
import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;

/**
 * Abstract class for the set distances computed from the elements the two
 * sets share: two elements count as the same one when their distance is
 * below the error value.
 */
public abstract class IntersectionBasedDist extends RelFromMatrixComputable {

  /** The default error */
  public static final double DEFAULT_ERROR = 0.01;

  /** The error value */
  protected double error = DEFAULT_ERROR;

  public IntersectionBasedDist() throws RelException {
    super();
  }

  /**
   * Finds the shared elements of two sets: a greedy one-to-one matching
   * of the pairs whose distance is below the error, smallest first.
   * @param m the matrix of distances between the elements of both sets
   * @param error the error value
   * @return the matched pairs as arrays {row, column, distance}
   */
  public ArrayList matrixMin(EMatrix m, double error) {
    ArrayList ar = new ArrayList();
    for (int i = 0; i < m.numRows(); i++)
      for (int j = 0; j < m.numColumns(); j++) {
        double dxy = m.getElement(i, j);
        if (dxy < error) {
          // keep ar in ascending order of distance, ties in matrix order
          int k = 0;
          while (k < ar.size() && ((double[])ar.get(k))[2] <= dxy)
            k++;
          ar.add(k, new double[] {i, j, dxy});
        }
      }
    // each kept pair removes the later pairs sharing its row or column
    for (int i = 0; i < ar.size(); i++) {
      double[] d = (double[])ar.get(i);
      for (int j = i + 1; j < ar.size(); j++) {
        double[] e = (double[])ar.get(j);
        if ((int)d[0] == (int)e[0] || (int)d[1] == (int)e[1])
          ar.remove(j--);
      }
    }
    return ar;
  }

  public void setOptions(String[] options) throws Exception {
    String errorString = Utils.getOption('e', options);
    if (errorString.length() != 0)
      error = Double.parseDouble(errorString);
    super.setOptions(options);
  }

  public String[] getOptions() {
    String[] options = super.getOptions();
    String[] optionsNew = new String[options.length + 2];
    System.arraycopy(options, 0, optionsNew, 0, options.length);
    optionsNew[options.length] = "-e";
    optionsNew[options.length + 1] = "" + error;
    return optionsNew;
  }

  public Enumeration listOptions() {
    FastVector fv = new FastVector();
    Enumeration e = super.listOptions();
    while (e.hasMoreElements())
      fv.addElement(e.nextElement());
    fv.addElement(new Option("\tThe error value.\n", "e", 1, "-e <num>"));
    return fv.elements();
  }

}

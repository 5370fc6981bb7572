package weka.rl.core.kernel.set;

import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;

/**
 * Cross product kernel with a weighting option; compute returns the plain sum of all entries and
 * does not apply normType.
 */
public class CrossProdWeightKernel extends SetKernel {
  
  /** Type of weighting */
  protected int weighting = 0;
  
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
    
    return k;
  }

  /**
   * Parses a given list of options. 
   */
  @Override
  public void setOptions(String[] options) throws Exception {

    // A missing -W resets weighting to 0, values other than 0 or 1 are rejected, and non-integers
    // throw NumberFormatException.
    String weightName = Utils.getOption('W', options);
    if (weightName.length() != 0) {
      weighting = Integer.parseInt(weightName);
      if (weighting != 0 && weighting != 1) {
        throw new Exception("Wrong type of weighting (-W <0|1>)");
      }
    } else {
      weighting = 0;
    }
    super.setOptions(options);
  }

  /**
   * Gets the current settings of the RelationalObject
   *
   * @return an array of strings suitable for passing to setOptions
   */
  @Override
  public String[] getOptions() {

    String[] options = super.getOptions();
    String[] newOptions = new String[options.length + 2];
    System.arraycopy(options, 0, newOptions, 0, options.length);
    int current = options.length;

    newOptions[current++] = "-W";
    newOptions[current++] = "" + weighting;

    return newOptions;
  }
  /**
   * Returns an enumeration describing the available options.
   *
   * @return an enumeration of all the available options.
   */
  public Enumeration listOptions() {

    FastVector fv = new FastVector(1);
    Option o;

    // Parent options come first, followed by -W.
    Enumeration e = super.listOptions();
    while (e.hasMoreElements()) {
      o = (Option) (e.nextElement());
      fv.addElement(o);
    }

    fv.addElement(new Option("\tWeighting type: 0-Gaussian kernel, 1-inverse of squared distance n"
            + "\"(default 0-Gaussian kernel)",
            "W", 1, "-W <0|1>"));

    return fv.elements();
  }
}

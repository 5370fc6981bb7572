package weka.rl.core.kernel.list;

import java.io.Serializable;
import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Summarizable;
import weka.core.Utils;
import weka.rl.core.ComputableFromMatrix;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;

/**
 * An abstract class list kernel classes. Extending this class provides the core
 * functionalities for all list kernel implementations.
 * 
 */
public abstract class ListKernel implements Serializable, OptionHandler,
                                            Summarizable, ComputableFromMatrix {
  
  /** The default normalization type */
  public static final int NORM_TYPE_DEFAULT = 1;

  /** The normalization type of the kernel */
  protected int normType = NORM_TYPE_DEFAULT;

  /**
   * @return the normalization type for the kernel
   */
  public int getNorm() {
    return normType;
  }
  
  /**
   * Sets the normalization type for the list kernel
   * 
   * @param normType_ new normalization type
   */
  public void setNorm(int normType_) {
    normType = normType_;
  }
  
  
  
  /**
   * Method that computes the kernel with normalization/standardization
   * options.
   * 
   * Normalization procedure : k(x, y)/sqrt(k(x, x)*k(y, y)).
   * 
   * @param m1: matrix of string lists of interest
   * @param m2: the first matrix for normalization
   * @param m3: the second matrix for normalization
   * @return the normalized value of the provided string list kernel
   * @throws RelException
   */
  public double computeNormalized(EMatrix m1, EMatrix m2, EMatrix m3)
       throws RelException {

    double k = compute(m1);
    double div = Math.sqrt(compute(m2) * compute(m3));
    // When the product of the self-kernels is zero within Utils.eq tolerance, the raw value is
    // returned rather than divided by zero.
    if (!Utils.eq(div, 0)) {
      k /= div;
    }

    return k;
  }
  
  /**
   * Method that computes the normalized string list kernel for
   * two strings of characters of finite alphabet.
   * 
   * @param s1
   * @param s2
   * @return the normalized value of the provided string list kernel 
   * @throws RelException
   */
  public double computeFromSequencesOfChars(String s1, String s2) throws RelException {    
    
    // Characters are compared with ==, so each element kernel is 1 for identical characters and 0
    // otherwise; "ab" against "ba" gives the cross matrix [[0,1],[1,0]].
    int s1L = s1.length();
    int s2L = s2.length();
    
    // Empty strings never reach the matrices: two empty strings score 1.0 and one empty string
    // scores 0.0.
    if (s1L > 0 && s2L > 0) {
    
    EMatrix kMatrix = new EMatrix(s1L, s2L);
    EMatrix m1 = new EMatrix(s1L, s1L);
    EMatrix m2 = new EMatrix(s2L, s2L);
    
    for (int i = 0; i < s1.length(); i++) {
      for (int j = 0; j < s2.length(); j++) {
        double k = (s1.charAt(i) == s2.charAt(j) ? 1 : 0);
        kMatrix.setElement(i, j, k);
      }
    }
    for (int i = 0; i < s1.length(); i++) {
      for (int j = 0; j < s1.length(); j++) {
        double k = (s1.charAt(i) == s1.charAt(j) ? 1 : 0);
        m1.setElement(i, j, k);
      }
    }
    for (int i = 0; i < s2.length(); i++) {
      for (int j = 0; j < s2.length(); j++) {
        double k = (s2.charAt(i) == s2.charAt(j) ? 1 : 0);
        m2.setElement(i, j, k);
      }
    }
    
    return computeNormalized(kMatrix, m1, m2);
    } else if (s1L == 0 && s2L == 0) {
      return 1.0;
    } else {
      return 0.0;
    }
  }
  
  /**
   * Parses a given list of options. 
   */
  @Override
  public void setOptions(String[] options) throws Exception {

    // A missing -n leaves normType unchanged; a non-numeric value throws NumberFormatException.
    String normString = Utils.getOption('n', options);
    if (normString.length() != 0) {
      normType = Integer.parseInt(normString);
    }
  }
  
  /**
   * Gets the current settings of the RelationalObject.
   *
   * @return an array of strings suitable for passing to setOptions
   */
  public String[] getOptions() {

    // Always exactly two entries; subclasses copy this array and append their own options.
    String[] options = new String[2];
    int current = 0;

    options[current++] = "-n";
    options[current++] = "" + normType;

    return options;
  }
  
  /**
   * Returns an enumeration describing the available options.
   *
   * @return an enumeration of all the available options.
   */
  public Enumeration listOptions() {

    FastVector fv = new FastVector(1);

    fv.addElement(new Option("\tSet normalization of the list kernel (default 1).", "n",
        1, "-n <num>"));

    return fv.elements();
  }
  
  
  /**
   * Returns a summary of the object
   */
  public String toSummaryString() {

    StringBuffer text = new StringBuffer();

    // Null or blank entries are skipped, so subclasses can pad unused option slots with "".
    text.append(this.getClass().getName());
    String[] ss = getOptions();
    for (int i = 0; i < ss.length; i++) {
      if (ss[i] == null || ss[i].trim().length() == 0) {
        continue;
      }
      text.append(" ");
      text.append(ss[i]);
    }

    return text.toString();
  }
  
  /**
   * Returns the information/details about the object
   * 
   * @return details of the kernel object
   */
  public String toString() {
    
    String s = "List kernel: " + getClass().getName() + "\n";
    s += "Normalization type: " + normType + "\n";
       
    return s;
  }
}

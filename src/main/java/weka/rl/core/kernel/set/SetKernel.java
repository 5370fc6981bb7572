package weka.rl.core.kernel.set;

import java.io.Serializable;
import java.util.Enumeration;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Summarizable;
import weka.core.Utils;
import weka.rl.core.ComputableFromMatrix;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;
import weka.rl.core.kernel.RConvKernel;

/**
 * Subclasses turn a matrix of pairwise instance kernels into one value through compute. This class
 * builds that matrix and handles empty sets and normalisation type 1.
 */
public abstract class SetKernel
  implements Serializable, OptionHandler, Summarizable, ComputableFromMatrix {

  /** Default normalization for the set kernel. */
  public final static int NORM_TYPE_DEFAULT = 2;

  /** Normalization used by the moment. */
  protected int normType = NORM_TYPE_DEFAULT;

  /** Kernel for relational instances. */
  protected RConvKernel rConvKernel;

  /** Empty method. Should be overridden. */
  public void setRelSchema(RelSchema relSchema) throws RelException {
    // empty
  }

  public RelSchema getRelSchema() {
    // Needs setRConvKernel to have been called first.
    return rConvKernel.getRelSchema();
  }

  /** @return normalization type */
  public int getNorm() {
    return normType;
  }

  /** Sets the normalization for the set kernel. */
  public void setNorm(int type) {
    normType = type;
  }

  /**
   * Computes the value of the set kernel for the given values of the two set
   * attributes.
   * 
   * @param val1 value of the 1st set attribute
   * @param val2 value of the 2nd set attribute
   * @param attrTo1 1st set attribute
   * @param attrTo2 2nd set attribute
   * @param rel1 1st rel
   * @param rel2 2nd rel
   * @param norm .norm the kernel produced by this method
   * @param sameRel this set method is applied to elements from the same rel.
   * @return value of the set kernel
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

    // get indices of the actual values
    int[] indx1 = rel1.getIndices(attrTo1, val1);
    int[] indx2 = rel2.getIndices(attrTo2, val2);

    int set1Size = indx1.length;
    int set2Size = indx2.length;

    // init. the matrix
    EMatrix m = new EMatrix(set1Size, set2Size);

    // initialize matrix
    for (int i = 0; i < set1Size; i++) {
      for (int j = 0; j < set2Size; j++) {
        // The first instance's index is passed only when both sets come from the same rel;
        // otherwise -1 is passed.
        int id1 = (sameRel) ? indx1[i] : -1;
        m.setElement(i, j, rConvKernel.relKernel(id1,indx2[j],rel1.instance(indx1[i]), rel2));
      }
    }

    // check for empty set
    if (set1Size > 0 && set2Size > 0) {
      // compute is reached only with both sets non-empty, so subclasses need not handle empty
      // matrices.
      double k = compute(m);
      if (!norm)
        return k;

      // Only type 1 changes the result here. Other types, including the default 2, are left to
      // compute.
      switch (getNorm()) {
        case 1 :
          // For example, k 0.4 with self-kernels 0.8 and 0.5 gives div = sqrt(0.4) ≈ 0.632 and k ≈
          // 0.632. A div equal to zero leaves k unchanged.
          double div = Math.sqrt(
            computeSetKernel(val1, attrTo1, rel1, true)
              * computeSetKernel(val2, attrTo2, rel2, true)); 
          if (!Utils.eq(div, 0)) {
            k /= div;
          }
          break;
        default:
          break;
      }
      return k;
    }
    // Two empty sets count as identical (1.0); exactly one empty set gives 0.
    if (set1Size == 0 && set2Size == 0)
      return 1.0;
    
    return 0;

  }

  /**
   * Computes the set kernel of a value with itself, i.e. k(val, val) on the
   * same rel, unnormalized.
   */
  protected double computeSetKernel(double val, Attribute attrTo, Relation rel, boolean sameRel)
    throws RelException {
    // Always calls with norm false, which keeps the normalisation step above from recursing
    // further.
    return computeSetKernel(val, val, attrTo, attrTo, rel, rel, false, sameRel);
  }

  /**
   * Sets the relational kernel for computing similarity between instances.
   * 
   * @param rConvKernel relational convolution kernel
   */
  public void setRConvKernel(RConvKernel rConvKernel) throws RelException {
    this.rConvKernel = rConvKernel;
  }

  /**
   * @return relational convolution kernel.
   */
  public RConvKernel getRConvKernel() {
    return rConvKernel;
  }

  /**
   * Sets the OptionHandler's options using the given list.
   * 
   * @param options the list of options as an array of strings
   * @exception Exception if an option value can not be parsed
   */
  public void setOptions(String[] options) throws Exception {

    String normString = Utils.getOption('n', options);
    // A missing -n keeps the current normType. A non-integer value throws NumberFormatException.
    if (normString.length() != 0) {
      normType = Integer.parseInt(normString);
    }
  }

  /**
   * Gets the current settings of the kernel
   * 
   * @return an array of strings suitable for passing to setOptions()
   */
  public String[] getOptions() {

    String[] options = new String[2];
    int current = 0;

    options[current++] = "-n";
    options[current++] = "" + normType;
    return options;
  }

  /**
   * Returns an enumeration describing the available options
   * 
   * @return an enumeration of all the available options
   */
  public Enumeration listOptions() {
    FastVector fv = new FastVector(1);

    fv.addElement(
      new Option(
        "\tSet normalization of the set kernel (default " + NORM_TYPE_DEFAULT + ").",
        "n",
        1,
        "-n <num>"));

    return fv.elements();
  }

  /**
   * @return a string summarising the kernel.
   */
  public String toSummaryString() {
    StringBuffer text = new StringBuffer();

    text.append(this.getClass().getName());
    String[] ss = getOptions();
    for (int i = 0; i < ss.length; i++) {
      if (ss[i] != null)
        if (ss[i].trim().length() != 0) {
          text.append(" ");
          text.append(ss[i]);
        }
    }

    return text.toString();
  }

  public String toString() {
    String s = "Set kernel: ";

    s += this.getClass().getName() + "\n";
    s += "Normalization type: " + normType + "\n";

    return s;
  }
}

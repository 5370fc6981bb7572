package weka.rl.core;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;

import weka.core.Instance;
import weka.core.Utils;

/**
 * <p>This class performs normalization of attribute values for the relations of a schema,
 * based on the ranges of each attribute.</p>
 */

public class Norm implements Serializable {
  /** Minimum value */
  static final int R_MIN = 0;
  /** Maximum value */
  static final int R_MAX = 1;
  /** Width */
  static final int R_WIDTH = 2;
  /** Default value */
  public final static boolean NORMALIZATION_DEFAULT = true;
  /** Normalization flag*/
  protected boolean ifNorm = NORMALIZATION_DEFAULT;
  /** ranges generated within ranges table (using HashMap for string indexing), this table
   * will be used in the norm function.*/
  protected HashMap ranges = new HashMap();
  
  public Norm() {}
    public Norm(RelSchema relSchema) {
    setRelSchema(relSchema);
    }

  /** setter for update schema of RelSchema, re-create the ranges table */
  public void setRelSchema(RelSchema relSchema){
    ranges.clear();
    Enumeration e = relSchema.relations.elements();
    while (e.hasMoreElements()) {
      Relation rel = (Relation)e.nextElement();
      this.makeRanges(rel);
    } 
  }

  /**
   * For a relation, initialize ranges using all instances of the relation; calls initializeRanges(rel, instList). 
   *
   * @param rel <code> Relation </code> the relation
   *
   */
  protected void makeRanges(Relation rel) {
    // instList
    int numInst = rel.numInstances();
    // Lists every instance index so the subgroup version of initializeRanges covers the whole
    // relation. Ranges are stored under the relation name, so a relation with the same name
    // replaces the earlier entry.
    int[] allInstList = new int[numInst];
    for(int i=0; i<numInst;i++)
      allInstList[i] = i;
    // cache ranges
    ranges.put(rel.relationName(), initializeRanges(rel, allInstList));
  }

  /**
   * Initialize ranges, using a list of instances (sub-group of instances of the relation)
   *
   * @param rel <code> Relation </code>
   * @param instList <code> int[] </code> list of instances
   * @return <code> double[][] </code> ranges
   *
   */
  public double[][] initializeRanges(Relation rel, int[] instList) {
    // Each row holds the min, max and width of one attribute, indexed by R_MIN, R_MAX and R_WIDTH.
    // Whenever rel has instances, instList must hold at least one index, since its first entry
    // seeds the ranges.
    int numAtt = rel.numAttributes();
    double[][] ranges = new double[numAtt][3];
    
    //Elaborates the ranges, in respect to each subgroup
    if (rel.numInstances() <= 0) {
      initializeRangesEmpty(numAtt, ranges);
    } else {
      updateRangesFirst(rel.instance(instList[0]), numAtt, ranges);
      for (int i = 1; i < instList.length; i++) {
        updateRanges(rel.instance(instList[i]), numAtt, ranges);
      }
    }

    return ranges;
  }
  
  /**
   * Initialize ranges, using all instances of the relation
   *
   * @param rel <code> Relation </code>
   * @return double[][]
   *
   */
  public double[][] initializeRanges(Relation rel) {
    int numAtt = rel.numAttributes();
    double[][] ranges = new double[numAtt][3];
    
    // Elaborates the ranges
    if (rel.numInstances() <= 0) {
      initializeRangesEmpty(numAtt, ranges);
    } else {
      updateRangesFirst(rel.instance(0), numAtt, ranges);
      for (int i = 1; i < rel.numInstances(); i++) {
        updateRanges(rel.instance(i), numAtt, ranges);
      }
    }

    return ranges;
  }
  
  
  /**
   * Initialize ranges on an empty set of instances.
   *
   * @param numAtts <code> int </code>
   * @param ranges <code> double[][] </code>
   *
   */
  public void initializeRangesEmpty(int numAtts, double[][] ranges) {

    for (int j = 0; j < numAtts; j++) {
      ranges[j][R_MIN] = Double.MAX_VALUE;
      ranges[j][R_MAX] = Double.MIN_VALUE;
      ranges[j][R_WIDTH] = Double.MIN_VALUE;
    }
  }
  
  /**
   * Insert first instance into ranges.
   *
   * @param instance <code> Instance </code>
   * @param numAtts <code> int </code>
   * @param ranges <code> double[][] </code>
   */
  public void updateRangesFirst(Instance instance, int numAtts, double[][] ranges) {

    for (int j = 0; j < numAtts; j++) {
      if (!instance.isMissing(j)) {
        // A present value starts the range at width 0; later instances widen it.
        ranges[j][R_MIN] = instance.value(j);
        ranges[j][R_MAX] = instance.value(j);
        ranges[j][R_WIDTH] = 0;
      } else { // if value is missing, the range stays empty until a value comes
        ranges[j][R_MIN] = Double.MAX_VALUE;
        ranges[j][R_MAX] = -Double.MAX_VALUE;
        ranges[j][R_WIDTH] = 0;
      }
    }
  }

  /**
   * Update ranges with a given instance.
   *
   * @param instance
   * @param  numAtts
   * @param  ranges
   */
  private void updateRanges(Instance instance, int numAtts, double[][] ranges) {

    for (int j = 0; j < numAtts; j++) {
      double value = instance.value(j);
      // Missing values leave the range unchanged. The width is recomputed whenever a bound
      // moves; both move for the first value after missing ones. Example: min 2, max 10 and a
      // new value 1 give min 1 and width 9.
      if (!instance.isMissing(j)) {
        if (value < ranges[j][R_MIN]) {
          ranges[j][R_MIN] = value;
          ranges[j][R_WIDTH] = ranges[j][R_MAX] - ranges[j][R_MIN];
        }
        if (instance.value(j) > ranges[j][R_MAX]) {
          ranges[j][R_MAX] = value;
          ranges[j][R_WIDTH] = ranges[j][R_MAX] - ranges[j][R_MIN];
        }
      }
    }
  }
   
  /**
   * Min-max normalizes a double matrix in place, using its minimum and maximum values.
   */
  public double[][] norm(double[][] vals) {
    // Starts max at the most negative double, so any value replaces it. Example: {2, 6, 10} become
    // {0, 0.5, 1}. Row lengths are taken from row 0, so every row must be at least that long.
    double min = Double.MAX_VALUE;
    double max = -Double.MAX_VALUE;
    for (int i = 0; i < vals.length; i++) {
      for (int j = 0; j < vals[0].length; j++) {
        if (vals[i][j] < min) min = vals[i][j];
        if (vals[i][j] > max) max = vals[i][j];}}
    for (int i = 0; i < vals.length; i++) {
      for (int j = 0; j < vals[0].length; j++)
        vals[i][j] = Math.abs((vals[i][j] - min) / (max - min));}
    return vals;}
  
  /**
   * Return the normalized values of x, for the rel and the relevant attribute
   *
   * @param rel Relation (we need it to save ranges for each relation)
   * @param x double
   * @param i <code> int </code>
   * @return value normalized.
   */
  public double norm(Relation rel, double x, int i) {
    // Ranges are looked up by relation name and are only read when normalization is on.
    double[][] relRanges = (double[][])ranges.get(rel.relationName());
    // if not normalization selected. return original x.
    if (!ifNorm) {
      return x;
    } else {// if normalization selected
      // Constant attributes, where max equals min within Utils.eq tolerance, map to 0.
      if (Double.isNaN(relRanges[i][R_MIN]) || Utils.eq(relRanges[i][R_MAX],relRanges[i][R_MIN])) {
        return 0;
      } else {
    // Example: min 2, max 10, width 8 and x = 6 give 0.5.
    return (x - relRanges[i][R_MIN]) / relRanges[i][ R_WIDTH];
      }
    }
  }
  
  /** setter
   * @param ifNorm <code>boolean</code> 
   */
  public void setNorm(boolean ifNorm){ this.ifNorm=ifNorm;}
  
  /** getter */
  public boolean getNorm(){ return ifNorm; }
}

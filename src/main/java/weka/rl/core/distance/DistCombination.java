package weka.rl.core.distance;

import java.util.Enumeration;
import java.util.HashMap;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.Pointer;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;

/**
 * Abstract class for the distances that combine the differences of the
 * attributes and the distances of the linked sets of a relation into a
 * single, possibly weighted, Minkowski distance.
 */
public abstract class DistCombination extends RelDistance {

  /** Whether the combined value is divided by the sum of the weights used */
  protected boolean normVector = false;

  /** The order of the Minkowski combination */
  protected double minkowski = 2;

  /** The weighting method: 1 - one weight per value, 2 - a full matrix W */
  protected int method = 1;

  /** The learned weights, by relation name (see setWeights) */
  protected HashMap learnedWeights = new HashMap();

  public DistCombination() throws RelException {
    super();
  }

  public DistCombination(RelSchema relSchema) throws RelException {
    super(relSchema);
  }

  public DistCombination(RelSchema relSchema, boolean normalize) throws RelException {
    super(relSchema, normalize);
  }

  /**
   * Sets the weighting method (1 - diagonal weights, 2 - full matrix)
   * and whether the vector of values is normalized.
   */
  public void setMethod(int method, boolean normVector) {
    this.method = method;
    this.normVector = normVector;
  }

  /**
   * Sets the learned weights of the given relation: a column with one
   * weight per attribute and child link, key and class left out (method
   * 1), or a square matrix over the same values (method 2).
   */
  public void setWeights(Relation rel, EMatrix weights) {
    learnedWeights.put(rel.relationName(), weights);
  }

  /**
   * Position of an attribute or child link in the learned weights, which
   * leave out the key and the class.
   */
  protected static int learnedIndex(Relation rel, int pos) {
    int t = pos;
    if (rel.getKeyIndex() > -1 && rel.getKeyIndex() < pos) t--;
    if (rel.classIndex() > -1 && rel.classIndex() < pos) t--;
    return t;
  }

  /**
   * Combines the values filled by distance: one per compared attribute
   * (not key, class or foreign key) in attribute order, then one per
   * link, children first; any slots after these are unused. The value of
   * attribute p takes weight p and link i weight numAttributes + i.
   */
  public double combineValues(double[] vals, Relation rel) throws RelException {
    int numAttrs = rel.numAttributes();
    int numLinks = rel.links().size();
    int numChildren = rel.numberOfChildren();
    double[] v = new double[numAttrs + numLinks];
    boolean[] used = new boolean[v.length];
    int k = 0;
    for (int p = 0; p < numAttrs; p++) {
      Attribute attr = rel.attribute(p);
      if (rel.isForeignKey(attr) || p == rel.classIndex() || rel.isKey(attr))
        continue;
      used[p] = true;
      v[p] = vals[k++];
    }
    for (int i = 0; i < numLinks; i++) {
      used[numAttrs + i] = true;
      v[numAttrs + i] = vals[k++];
    }

    EMatrix learned = (EMatrix)learnedWeights.get(rel.relationName());
    double[] w = rel.getWeights();
    if (learned != null && method == 2) {
      // d = sqrt(v' W v) over the learned positions (attributes and children)
      int dim = learned.numRows();
      EMatrix x = new EMatrix(dim, 1);
      for (int p = 0; p < numAttrs + numChildren; p++)
        if (used[p])
          x.setElement(learnedIndex(rel, p), 0, v[p]);
      return Math.sqrt(x.transpose().multiply(learned).multiply(x).getElement(0, 0));
    }
    if (learned != null) {
      w = new double[v.length];
      for (int p = 0; p < numAttrs + numChildren; p++)
        if (used[p])
          w[p] = learned.getElement(learnedIndex(rel, p), 0);
    }

    double sum = 0, weightSum = 0;
    for (int p = 0; p < v.length; p++) {
      if (!used[p]) continue;
      double weight = (w == null) ? 1 : w[p];
      sum += weight * Math.pow(Math.abs(v[p]), minkowski);
      weightSum += weight;
    }
    if (normVector && weightSum != 0)
      sum /= weightSum;
    return Math.pow(sum, 1.0 / minkowski);
  }

  /**
   * Index numAttributes + i stands for link i (children first): its value
   * is the distance between the two sets of related records.
   */
  public double difference(Relation rel, int index,
                           Instance inst1, Instance inst2) throws RelException {
    if (index < rel.numAttributes())
      return super.difference(rel, index, inst1, inst2);

    Relation rel1 = (Relation)inst1.dataset();
    Pointer pt1 = (Pointer)rel1.links().elementAt(index - rel1.numAttributes());
    Pointer pt2 = (Pointer)rel.links().elementAt(index - rel.numAttributes());
    Relation toRel1 = pt1.getToRel();
    Relation toRel2 = pt2.getToRel();
    Attribute attrFrom1 = pt1.getFromRel().attribute(pt1.getFromAttrIndex());
    Attribute attrTo1 = toRel1.attribute(pt1.getToAttrIndex());
    Attribute attrFrom2 = pt2.getFromRel().attribute(pt2.getFromAttrIndex());
    Attribute attrTo2 = toRel2.attribute(pt2.getToAttrIndex());
    double d1 = convertValue(attrFrom1, attrTo1, inst1.value(attrFrom1));
    double d2 = convertValue(attrFrom2, attrTo2, inst2.value(attrFrom2));

    RelSchema relSchema = mainRel.getRelSchema();
    relSchema.pushTrack(pt2);
    double diff = relSchema.getDist(toRel2).distanceSet(toRel1, toRel2, attrTo1, attrTo2, d1, d2);
    relSchema.popTrack();
    return diff;
  }

  /**
   * Parses the options: -G normalizes the vector of values by the sum of
   * the weights, -E sets the order of the Minkowski combination; the rest
   * go to RelDistance.
   */
  public void setOptions(String[] options) throws Exception {
    normVector = Utils.getFlag('G', options);
    String minkowskiString = Utils.getOption('E', options);
    minkowski = (minkowskiString.length() != 0) ? Double.parseDouble(minkowskiString) : 2;
    super.setOptions(options);
  }

  public String[] getOptions() {
    String[] options = super.getOptions();
    String[] optionsNew = new String[options.length + 3];
    System.arraycopy(options, 0, optionsNew, 0, options.length);
    optionsNew[options.length] = normVector ? "-G" : "";
    optionsNew[options.length + 1] = (minkowski != 2) ? "-E" : "";
    optionsNew[options.length + 2] = (minkowski != 2) ? "" + minkowski : "";
    return optionsNew;
  }

  public Enumeration listOptions() {
    FastVector fv = new FastVector();
    Enumeration e = super.listOptions();
    while (e.hasMoreElements())
      fv.addElement(e.nextElement());
    fv.addElement(new Option("\tNormalize the vector of values by the sum of the weights.",
                             "G", 0, "-G"));
    fv.addElement(new Option("\tThe order of the Minkowski combination (default 2).",
                             "E", 1, "-E <num>"));
    return fv.elements();
  }

}

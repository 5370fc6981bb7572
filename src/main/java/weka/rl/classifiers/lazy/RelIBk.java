package weka.rl.classifiers.lazy;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import weka.classifiers.lazy.IBk;
import weka.core.Attribute;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.classifiers.RelClassifier;
import weka.rl.classifiers.RelEvaluation;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.distance.AL;
import weka.rl.core.distance.RelDistance;

/**
 * <!-- globalinfo-start --> Class for relational IBk <p>
 * The k nearest training instances are found with a relational distance and
 * vote as in Weka's IBk (options -K, -I, -F, -X, -E). <p>
 * A relation is treated as a concatenation of its instances.<p>
 * <p/>
 * <!-- globalinfo-end -->
 */
public class RelIBk extends IBk implements RelClassifier {

  /** The training relation */
  protected Relation rel;

  /** The relational distance */
  protected RelDistance relDist;

  /**
   * Constructor with the default distance (average linkage).
   *
   * @throws RelException
   */
  public RelIBk() throws RelException {

    this(new AL());
  }

  /**
   * Constructor with the specified distance.
   *
   * @throws RelException
   */
  public RelIBk(RelDistance relDist) throws RelException {

    this.relDist = relDist;
  }

  /**
   * Generates a classifier. Relations with a missing class are removed from
   * the given data; the distance is bound to its schema.
   *
   * @param instances set of instances serving as training data
   * @exception Exception if the classifier has not been generated successfully
   */
  public void buildClassifier(Instances instances) throws Exception {

    if (!(instances instanceof Relation))
      throw new Exception("Argument to \"buildClassifier\" method " +
      "is not of \"Relation\" type");

    if (instances.classIndex() < 0)
      throw new Exception("No class attribute assigned to instances");

    m_NumClasses = instances.numClasses();
    m_ClassType = instances.classAttribute().type();

    rel = (Relation) instances;
    rel.deleteWithMissingClass();

    RelSchema relSchema = rel.getRelSchema();
    relDist.setRelSchema(relSchema);
    // Set the relDist above to be used if needed
    relSchema.setMissingDist(relDist);

    m_kNNValid = false;
  }

  /**
   * Calculates the class membership probabilities for the given instance
   * from its k nearest training instances.
   *
   * @param instance the instance to be classified
   * @return predicted class probability distribution
   * @exception Exception if a distance could not be computed
   */
  public double[] distributionForInstance(Instance instance) throws Exception {

    if (!m_kNNValid && m_CrossValidate && m_kNNUpper >= 1)
      crossValidate();

    double[] d = distances(instance, -1);
    int[] order = Utils.stableSort(d);
    return vote(d, order, numNeighbours(d, order, m_kNN, d.length));
  }

  /**
   * Distances from the instance to each training instance; the one at
   * index skip (-1 for none) is given an infinite distance.
   */
  protected double[] distances(Instance instance, int skip) throws Exception {

    double[] d = new double[rel.numInstances()];
    for (int i = 0; i < d.length; i++)
      d[i] = (i == skip) ? Double.POSITIVE_INFINITY
        : relDist.distance(instance, rel.instance(i));
    return d;
  }

  /**
   * The number of neighbours that vote: the k nearest of the first n in
   * order, and those as near as the k-th (IBk keeps such ties too).
   */
  protected int numNeighbours(double[] d, int[] order, int k, int n) {

    int m = Math.min(k, n);
    while (m > 0 && m < n && d[order[m]] == d[order[m - 1]])
      m++;
    return m;
  }

  /**
   * The class distribution given by the first m training instances in
   * order, weighted as in IBk: none, 1/(d+0.001) (-I) or 1-d (-F); IBk's d
   * lie in [0,1], so for -F d is divided by the largest finite distance
   * to a training instance when that exceeds 1.
   */
  protected double[] vote(double[] d, int[] order, int m) {

    double[] distribution = new double[m_NumClasses];
    double total = 0, max = 1;
    for (int i = 0; i < d.length; i++)
      if (d[i] > max && d[i] != Double.POSITIVE_INFINITY)
        max = d[i];

    // Set up a correction to the estimator
    if (m_ClassType == Attribute.NOMINAL) {
      for (int i = 0; i < m_NumClasses; i++)
        distribution[i] = 1.0 / Math.max(1, rel.numInstances());
      total = (double) m_NumClasses / Math.max(1, rel.numInstances());
    }

    for (int i = 0; i < m; i++) {
      Instance current = rel.instance(order[i]);
      double weight = 1.0;
      if (m_DistanceWeighting == WEIGHT_INVERSE)
        weight = 1.0 / (d[order[i]] + 0.001);
      else if (m_DistanceWeighting == WEIGHT_SIMILARITY)
        weight = 1.0 - d[order[i]] / max;
      weight *= current.weight();

      if (m_ClassType == Attribute.NOMINAL)
        distribution[(int) current.classValue()] += weight;
      else
        distribution[0] += current.classValue() * weight;
      total += weight;
    }

    if (total > 0)
      Utils.normalize(distribution, total);
    return distribution;
  }

  /**
   * Selects the number of neighbours (1 to -K) that gives the least
   * leave-one-out error on the training instances (-X); the mean squared
   * error with -E, else the mean absolute error, for a numeric class.
   */
  protected void crossValidate() {

    try {
      double[] error = new double[m_kNNUpper];
      for (int i = 0; i < rel.numInstances(); i++) {
        Instance instance = rel.instance(i);
        double[] d = distances(instance, i);
        int[] order = Utils.stableSort(d);

        for (int k = 1; k <= m_kNNUpper; k++) {
          double[] distribution = vote(d, order, numNeighbours(d, order, k, d.length - 1));
          if (m_ClassType == Attribute.NOMINAL) {
            if (Utils.maxIndex(distribution) != (int) instance.classValue())
              error[k - 1] += instance.weight();
          } else {
            double err = distribution[0] - instance.classValue();
            error[k - 1] += m_MeanSquared ? err * err : Math.abs(err);
          }
        }
      }
      // The smallest k wins a tie
      m_kNN = Utils.minIndex(error) + 1;
      m_kNNValid = true;
    } catch (Exception ex) {
      throw new Error("Couldn't optimize by cross-validation: " + ex.getMessage());
    }
  }

  /**
   * Parses a given list of options: -M "distance and options" (the distance
   * is kept when absent) and IBk's options.
   *
   * @param options the list of options as an array of strings
   * @throws Exception if an option is not supported
   */
  public void setOptions(String[] options) throws Exception {

    String distString = Utils.getOption('M', options);
    if (distString.length() != 0) {
      distString = Utils.unbackQuoteChars(RelUtils.removeQuotes(distString));
      HashMap hm = RelUtils.nameOptions(distString);
      relDist = (RelDistance) RelUtils.forName(RelDistance.class,
        (String) hm.get("name"), (String[]) hm.get("options"));
    }

    super.setOptions(options);
  }

  /**
   * Gets the current settings of the classifier; unused entries are "".
   *
   * @return an array of strings suitable for passing to setOptions
   */
  public String[] getOptions() {

    String[] options = new String[8];
    int current = 0;

    options[current++] = "-K"; options[current++] = "" + m_kNNUpper;
    if (m_CrossValidate)
      options[current++] = "-X";
    if (m_MeanSquared)
      options[current++] = "-E";
    if (m_DistanceWeighting == WEIGHT_INVERSE)
      options[current++] = "-I";
    else if (m_DistanceWeighting == WEIGHT_SIMILARITY)
      options[current++] = "-F";
    options[current++] = "-M";
    options[current++] = "\"" + Utils.backQuoteChars(relDist.toSummaryString()) + "\"";

    while (current < options.length)
      options[current++] = "";
    return options;
  }

  /**
   * Returns an enumeration describing the available options: IBk's, but
   * its window (-W) and search method (-A), and -M.
   *
   * @return an enumeration of all the available options
   */
  public Enumeration listOptions() {

    Vector newVector = new Vector();
    for (Enumeration e = super.listOptions(); e.hasMoreElements();) {
      Option o = (Option) e.nextElement();
      if (!o.name().equals("W") && !o.name().equals("A"))
        newVector.addElement(o);
    }
    newVector.addElement(new Option(
      "\tThe full class name of the relational distance\n"
      + "\tfollowed by its options.\n"
      + "\t(default: weka.rl.core.distance.AL)", "M", 1,
      "-M \"<distance class and options>\""));
    return newVector.elements();
  }

  /**
   * Returns the class name of the classifier followed by its options.
   */
  public String toSummaryString() {

    StringBuffer text = new StringBuffer(getClass().getName());
    String[] ss = getOptions();
    for (int i = 0; i < ss.length; i++)
      if (ss[i] != null && ss[i].trim().length() != 0)
        text.append(" " + ss[i]);
    return text.toString();
  }

  /**
   * Returns a description of the classifier.
   *
   * @return a description of the classifier as a string
   */
  public String toString() {

    if (rel == null)
      return "RelIBk: No model built yet.";
    if (!m_kNNValid && m_CrossValidate)
      crossValidate();

    String result = "Relational IB1 instance-based classifier\n" + "using " + m_kNN;
    if (m_DistanceWeighting == WEIGHT_INVERSE)
      result += " inverse-distance-weighted";
    else if (m_DistanceWeighting == WEIGHT_SIMILARITY)
      result += " similarity-weighted";
    result += " nearest neighbour(s) for classification\n";
    result += "Relational distance: " + relDist.toSummaryString() + "\n";
    return result;
  }

  public static void main(String[] args) {

    try {
      System.out.println(RelEvaluation.evaluateModel(new RelIBk(), args));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}

/*
 * Turns each instance of a training relation into a row of numeric distances to a set of
 * representative instances, then trains the wrapped propositional classifier on those rows.
 * setOptions fills the distance list, the optional metric learner, the percentage and the seed,
 * all of which buildClassifier reads. buildClassifier picks the representatives, builds one
 * attribute per distance per representative plus the class, fills one row per training instance,
 * and trains. distributionForInstance rebuilds that column layout for a single instance and
 * depends on rel and relRep having been set by buildClassifier.
 */
package weka.rl.classifiers.meta;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

import weka.classifiers.Classifier;
import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.classifiers.RelEvaluation;
import weka.rl.classifiers.SingleRelClassifierEnhancer;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.distance.RelDistance;
import weka.rl.metrics.AbstractMetricLearning;

/**
 * Classifies relational instances by their distances to a set of
 * representative instances, using a propositional base classifier.
 */

public class RelProximityClass extends SingleRelClassifierEnhancer {

  /** Relational distances */
  protected ArrayList distances = new ArrayList();

  /** Training relation */
  Relation rel;

  /** Representative instances the distances are measured to */
  Relation relRep;

  /** Percentage of instances in relation to select */
  protected int percentage = 100;

  /** Seed */
  protected int seed = 1;

  /** The metric to learn */
  protected AbstractMetricLearning metric;

  /*
   * (non-Javadoc)
   * 
   * @see weka.rl.classifiers.SingleRelClassifierEnhancer#buildClassifier(weka.core.Instances)
   */
  public void buildClassifier(Instances instances) throws Exception {

    if (!(instances instanceof Relation))
      throw new Exception("Argument to \"buildClassifier\" method is not of " + "\"Relation\" type");

    rel = (Relation) instances;

    if (percentage == 100) {
      // At 100 percent every training instance becomes a representative, so no random sampling is
      // done.
      relRep = new Relation(rel, 0, rel.numInstances(), true);
    } else {

      Random random = new Random(seed);
      // Integer arithmetic truncates: 150 instances at 30 percent give 45 representatives, while 7
      // instances at 10 percent give 0.
      int newSize = rel.numInstances() * percentage / 100;
      relRep = rel.sample(false, newSize, random);
    }

    // Each distance is pointed at the representatives' schema before any distance is measured.
    for (int i = 0; i < distances.size(); i++)
      ((RelDistance) distances.get(i)).setRelSchema(relRep.getRelSchema());

    // One column per distance per representative plus the class: 2 distances and 45
    // representatives give 91 attributes.
    FastVector attributes = new FastVector(relRep.numInstances() * distances.size() + 1);
    for (int i = 0; i < distances.size(); i++) {
      String distName = distances.get(i).getClass().getName();
      // Keeps only the text after the last dot, so a class named a.b.Euclid yields columns
      // Euclid_0, Euclid_1 and so on.
      distName = distName.replaceAll(".*\\.([^\\.]+)$", "$1");
      for (int j = 0; j < relRep.numInstances(); j++) {
        attributes.addElement(new Attribute(distName + "_" + j));
      }
    }
    // The class attribute is copied with the same nominal labels, or as numeric, and is added last
    // so that the index set below points at it.
    if (!rel.classAttribute().isNumeric()) {
      FastVector values = new FastVector(rel.classAttribute().numValues());
      Enumeration e = rel.classAttribute().enumerateValues();
      while (e.hasMoreElements())
        values.addElement((String) e.nextElement());
      attributes.addElement(new Attribute(rel.classAttribute().name(), values));
    } else
      attributes.addElement(new Attribute(rel.classAttribute().name()));

    Instances data = new Instances(rel.relationName() + "_proximity", attributes, rel.numInstances());
    data.setClassIndex(data.numAttributes() - 1);

    if (metric != null && distances.size() > 1)
      throw new Exception("Metric is set and there is more than one distances.");

    // The metric learner is trained on the representatives after the single distance is registered
    // with their schema, and before any distances are measured.
    if (metric != null) { // only one relational distance is allowed to use
      RelDistance relD = ((RelDistance) distances.get(0));
      RelSchema relSchema = relRep.getRelSchema();
      relD.setRelSchema(relSchema);
      relSchema.setMissingDist(relD);
      metric.learn(relRep);

      for (int k = 0; k < rel.numInstances(); k++) {
        // This row has one column per representative plus the class, so column j holds the
        // distance to representative j.
        Instance inst = new Instance(relRep.numInstances() + 1);
        for (int j = 0; j < relRep.numInstances(); j++) {
          double dist = relD.distance(rel.instance(k), relRep.instance(j));
          inst.setValue(j, dist);
        }
        // The dataset must be attached before setClassValue, because the class position comes from
        // the dataset.
        inst.setDataset(data);
        inst.setClassValue(rel.instance(k).classValue());
        data.add(inst);
      }
    } else {
      for (int k = 0; k < rel.numInstances(); k++) {
        // Distance i to representative j goes to column i * numReps + j: with 45 representatives,
        // distance 1 to representative 3 lands in column 48.
        Instance inst = new Instance(relRep.numInstances() * distances.size() + 1);
        for (int i = 0; i < distances.size(); i++) {
          RelDistance relD = ((RelDistance) distances.get(i));
          RelSchema relSchema = relRep.getRelSchema();
          relD.setRelSchema(relSchema);
          for (Enumeration e = relSchema.relations(); e.hasMoreElements();) {
            // This local name hides the field only inside the loop, so rel on the distance line
            // below is the training relation again.
            Relation rel = (Relation) e.nextElement();
            // Every relation in the schema is measured with distance i while that distance's
            // columns are filled.
            relSchema.setDist(rel, relD);
          }
          for (int j = 0; j < relRep.numInstances(); j++) {
            double dist = relD.distance(rel.instance(k), relRep.instance(j));
            inst.setValue(i * relRep.numInstances() + j, dist);
          }
        }
        inst.setDataset(data);
        inst.setClassValue(rel.instance(k).classValue());
        data.add(inst);
      }
    }
    // The wrapped classifier only ever sees the distance rows, never the relational data.
    classifier.buildClassifier(data);
  }

  /*
   * (non-Javadoc)
   * 
   * @see weka.rl.classifiers.SingleRelClassifierEnhancer#distributionForInstance(weka.core.Instance)
   */
  public double[] distributionForInstance(Instance instance) throws Exception {

    // Uses rel and relRep from buildClassifier, so calling this method before training fails on
    // null fields.
    FastVector attributes = new FastVector(relRep.numInstances() * distances.size() + 1);
    for (int i = 0; i < distances.size(); i++) {
      String distName = distances.get(i).getClass().getName();
      distName = distName.replaceAll("weka\\.rl\\.core\\.distance\\.", "");
      for (int j = 0; j < relRep.numInstances(); j++) {
        attributes.addElement(new Attribute(distName + "_" + j));
      }
    }
    if (!rel.classAttribute().isNumeric()) {
      FastVector values = new FastVector(rel.classAttribute().numValues());
      Enumeration e = rel.classAttribute().enumerateValues();
      while (e.hasMoreElements())
        values.addElement((String) e.nextElement());
      attributes.addElement(new Attribute(rel.classAttribute().name(), values));
    } else
      attributes.addElement(new Attribute(rel.classAttribute().name()));

    Instances data = new Instances(rel.relationName() + "_proximity", attributes, 1);
    data.setClassIndex(data.numAttributes() - 1);

    // Uses the same column order as the multi-distance training branch, so the trained classifier
    // reads matching positions.
    Instance inst = new Instance(relRep.numInstances() * distances.size() + 1);
    for (int i = 0; i < distances.size(); i++) {
      // As in training, all relations of the schema measure with distance i.
      RelSchema relSchema = relRep.getRelSchema();
      for (Enumeration e = relSchema.relations(); e.hasMoreElements();)
        relSchema.setDist((Relation) e.nextElement(), (RelDistance) distances.get(i));
      for (int j = 0; j < relRep.numInstances(); j++) {
        double dist = ((RelDistance) distances.get(i)).distance(instance, relRep.instance(j));
        inst.setValue(i * relRep.numInstances() + j, dist);
      }
    }
    inst.setDataset(data);
    // The class value is copied from the incoming instance; it is missing when the instance is
    // unlabeled.
    inst.setClassValue(instance.classValue());
    data.add(inst);

    return classifier.distributionForInstance(inst);
  }

  /*
   * (non-Javadoc)
   * 
   * @see weka.rl.classifiers.SingleRelClassifierEnhancer#setOptions(java.lang.String[])
   */
  public void setOptions(String[] options) throws Exception {

    // The superclass parses its own options first; Utils.getOption blanks each option it consumes,
    // so later lookups see only what is left.
    super.setOptions(options);

    // Clearing the list keeps repeated calls from piling up distances.
    distances.clear();

    String distanceName = "";
    // Each pass takes the next remaining -M because the previous one was blanked, and the loop
    // stops at the first empty result.
    do {
      distanceName = Utils.getOption('M', options);

      if (distanceName.length() != 0) {
        distanceName = RelUtils.removeQuotes(distanceName);
        distanceName = Utils.unbackQuoteChars(distanceName);

        // The map supplies the class name under "name" and its argument array under "options".
        HashMap hm = RelUtils.nameOptions(distanceName);

        RelDistance relD = (RelDistance) RelUtils.forName(RelDistance.class, (String) hm.get("name"), (String[]) hm.get("options"));

        distances.add(relD);
      }
    } while (distanceName.length() != 0);

    String metricMethod = Utils.getOption("metric", options);
    metricMethod = Utils.unbackQuoteChars(metricMethod);
    metricMethod = RelUtils.removeQuotes(metricMethod);
    // Without -metric, any metric set earlier is kept.
    if (metricMethod.length() != 0) {
      HashMap hm = RelUtils.nameOptions(metricMethod);
      metric = (AbstractMetricLearning) RelUtils.forName(AbstractMetricLearning.class, (String) hm.get("name"), (String[]) hm.get("options"));
    }

    String percent = Utils.getOption('P', options);
    if (percent.length() != 0) {
      percentage = Integer.parseInt(percent);
      if (percentage <= 0 || percentage > 100)
        throw new Exception("The precentage parameter is not in (0,100]");
    }

    String seedString = Utils.getOption('S', options);
    if (seedString.length() != 0) {
      seed = Integer.parseInt(seedString);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see weka.classifiers.Classifier#getOptions()
   */
  public String[] getOptions() {

    String[] s = super.getOptions();

    distances.trimToSize();
    Object[] rd = distances.toArray();

    // Room for the superclass options, two slots per distance and six for the -metric, -P and -S
    // pairs; slots left unused, for example when no metric is set, are filled with empty strings
    // below.
    String[] options = new String[s.length + 2 * rd.length + 6];

    int current = s.length;
    System.arraycopy(s, 0, options, 0, s.length);

    if (metric != null) {
      options[current++] = "-metric";
      // The summary is back-quoted and wrapped in quotes so that setOptions can strip them with
      // removeQuotes and unbackQuoteChars.
      options[current++] = "\"" + Utils.backQuoteChars(metric.toSummaryString()) + "\"";
    }
    for (int i = 0; i < rd.length; i++) {
      options[current++] = "-M";
      options[current++] = "\"" + Utils.backQuoteChars(((RelDistance) rd[i]).toSummaryString()) + "\"";
    }
    options[current++] = "-P";
    options[current++] = "" + percentage;
    options[current++] = "-S";
    options[current++] = "" + seed;
    while (current < options.length) {
      options[current++] = "";
    }

    return options;
  }

  /*
   * (non-Javadoc)
   * 
   * @see weka.classifiers.Classifier#listOptions()
   */
  public Enumeration listOptions() {

    Vector newVector = new Vector(3);

    Enumeration enu = super.listOptions();
    while (enu.hasMoreElements()) {
      newVector.addElement(enu.nextElement());
    }

    newVector.addElement(new Option("\tSpecify the full relational distance.\t" + "This parameter may be supplied more than\n\tonce.", "M", 1,
      "-M \"classname\""));
    newVector.addElement(new Option("\tSpecifies percentage of instances in the original realtion " + "to select. (default 100 - do not select instances)"
      + "\n", "P", 1, "-P <percentage>"));
    newVector.addElement(new Option("\tSpecifies the seed parameter. (default 1)" + "\n", "S", 1, "-S <seed>"));
    newVector.addElement(new Option("\tLearning method. (default weka.rl.metrics.Xing)" + "\n", "-metric", 1, "-metric \"class name\""));
    return newVector.elements();
  }

  /*
   * (non-Javadoc)
   * 
   * @see weka.rl.classifiers.SingleRelClassifierEnhancer#setClassifier(weka.classifiers.Classifier)
   */
  public void setClassifier(Classifier newClassifier) throws RelException {

    // Any propositional classifier is accepted here, since it is trained on plain numeric distance
    // rows.
    classifier = newClassifier;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  public String toString() {

    // Adds the distances, the metric, the percentage and the seed to the superclass description.
    String s = super.toString();
    s += "Relational distances: " + "\n";
    Object[] rd = distances.toArray();
    for (int i = 0; i < rd.length; i++) {
      s += ((RelDistance) rd[i]).toSummaryString();
      // Puts a newline between distance entries but not after the last one.
      if (i != rd.length - 1)
        s += "\n";
    }
    if (metric != null)
      s += "Metric learning method: \"" + metric.getClass().getName() + "\"\n";
    s += "\nPercentage of instances to select: " + percentage + "\n";
    s += "Seed: " + seed + "\n";
    return s;
  }

  /**
   * Main method for testing this class.
   * 
   * @param argv should contain arguments to the classifier: use -help for help
   */
  public static void main(String[] argv) {

    try {
      System.out.println(RelEvaluation.evaluateModel(new RelProximityClass(), argv));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}

package weka.rl.classifiers;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.Random;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;

/**
 * Evaluation of relational classifiers: the relations of a training and
 * of a test schema (.mtarff), or a cross-validation on the training one.
 * The statistics are Weka's.
 */
public class RelEvaluation extends Evaluation {

  /** The last evaluation done by evaluateModel (null while one runs or after it failed) */
  public static RelEvaluation eval = null;

  /**
   * Initializes the evaluation; the class priors come from the given
   * training relation.
   *
   * @param data the training relation
   * @throws Exception if the class is not set
   */
  public RelEvaluation(Relation data) throws Exception {

    super(data);
  }

  /**
   * Returns the number of classes (1 for a numeric class).
   */
  public int getNumClasses() {

    return m_NumClasses;
  }

  /**
   * Performs a (stratified if the class is nominal) cross-validation of the
   * classifier on a relation: each fold is built on a copy of the
   * classifier and tested on the fold's rows; the folds come from
   * Relation.trainCV and testCV, so each sits in a schema of its own.
   *
   * @param classifier the classifier, not built
   * @param data the relation
   * @param numFolds the number of folds
   * @param random the random number generator for randomizing the rows
   * @param verbose whether to print the error rate after each fold on stderr
   * @throws Exception if a fold could not be built or evaluated
   */
  public void crossValidateModel(Classifier classifier, Relation data, int numFolds,
      Random random, boolean verbose) throws Exception {

    // A copy that can be reordered; it shares the schema of the data
    data = new Relation(data);
    data.randomize(random);
    if (data.classAttribute().isNominal())
      data.stratify(numFolds);

    for (int i = 0; i < numFolds; i++) {
      Relation train = (Relation) data.trainCV(numFolds, i, random);
      setPriors(train);
      Classifier copiedClassifier = Classifier.makeCopy(classifier);
      copiedClassifier.buildClassifier(train);
      evaluateModel(copiedClassifier, data.testCV(numFolds, i));
      if (verbose)
        System.err.println("Fold " + (i + 1) + ": error rate of the folds so far "
            + Utils.doubleToString(errorRate(), 4));
    }
    m_NumFolds = numFolds;
  }

  /**
   * Evaluates a relational classifier with the given options:
   * -t train.mtarff (required), -T test.mtarff (else a cross-validation on
   * the training schema with -x folds, default 10, and -s seed, default 1),
   * then the classifier's own options.
   *
   * @param classifier the classifier
   * @param options the options
   * @return the model, the summary, the details by class and the confusion matrix
   * @throws Exception if an option is wrong or the evaluation fails
   */
  public static String evaluateModel(Classifier classifier, String[] options)
    throws Exception {

    eval = null;

    // The general options are taken out before the classifier sees its own
    String trainFile = Utils.getOption('t', options);
    String testFile = Utils.getOption('T', options);
    String foldsString = Utils.getOption('x', options);
    String seedString = Utils.getOption('s', options);

    if (trainFile.length() == 0)
      throw new Exception("No training file given." + makeOptionString(classifier));
    int folds = (foldsString.length() != 0) ? Integer.parseInt(foldsString) : 10;
    int seed = (seedString.length() != 0) ? Integer.parseInt(seedString) : 1;

    classifier.setOptions(options);
    Utils.checkForRemainingOptions(options);

    Relation train = readSchema(trainFile).getRootRel();
    Relation test = null;
    if (testFile.length() != 0) {
      test = readSchema(testFile).getRootRel();
      if (!test.getRelSchema().equalStructure(train.getRelSchema()))
        throw new Exception("Train and test schemas not compatible!");
    }

    // The cross-validation starts from a copy of the classifier not yet built
    Classifier template = Classifier.makeCopy(classifier);
    classifier.buildClassifier(train);

    StringBuffer text = new StringBuffer();
    text.append("\n=== Classifier model (full training set) ===\n\n");
    text.append(classifier.toString() + "\n");

    RelEvaluation evaluation = new RelEvaluation(train);
    String title;
    if (test != null) {
      evaluation.evaluateModel(classifier, test);
      title = "=== Error on test data ===\n";
    } else {
      evaluation.crossValidateModel(template, train, folds, new Random(seed), false);
      title = train.classAttribute().isNominal()
        ? "=== Stratified cross-validation ===\n" : "=== Cross-validation ===\n";
    }
    text.append("\n" + evaluation.toSummaryString(title, false));
    if (train.classAttribute().isNominal())
      text.append("\n" + evaluation.toClassDetailsString()
        + "\n" + evaluation.toMatrixString());

    eval = evaluation;
    return text.toString();
  }

  /**
   * Reads a relational schema (.mtarff) file.
   */
  protected static RelSchema readSchema(String fileName) throws Exception {

    BufferedReader reader = new BufferedReader(new FileReader(fileName));
    try {
      return new RelSchema(reader);
    } finally {
      reader.close();
    }
  }

  /**
   * Outputs the description of the general options and of the classifier's.
   */
  protected static String makeOptionString(Classifier classifier) {

    StringBuffer text = new StringBuffer("\n\nGeneral options:\n\n");
    text.append("-t <name of training file>\n\tSets training MTARFF file. (required)\n");
    text.append("-T <name of test file>\n\tSets test MTARFF file. If missing, a "
      + "cross-validation\n\tis performed on the training data.\n");
    text.append("-x <number of folds>\n\tSets number of folds for cross-validation "
      + "(default: 10).\n");
    text.append("-s <random number seed>\n\tSets random number seed for "
      + "cross-validation (default: 1).\n");
    text.append("\nOptions specific to " + classifier.getClass().getName() + ":\n\n");
    for (Enumeration e = classifier.listOptions(); e.hasMoreElements();) {
      Option o = (Option) e.nextElement();
      text.append(o.synopsis() + "\n" + o.description() + "\n");
    }
    return text.toString();
  }
}

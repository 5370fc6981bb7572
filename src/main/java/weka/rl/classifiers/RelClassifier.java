package weka.rl.classifiers;

/**
 * Interface of the relational classifiers: classifiers that are built on a
 * Relation and classify its instances with the help of the whole relational
 * schema (evaluated by {@link RelEvaluation}).
 */
public interface RelClassifier {

  /**
   * Returns the class name of the classifier followed by its options.
   *
   * @return the summary string of the classifier
   */
  String toSummaryString();
}

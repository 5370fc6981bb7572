package weka.rl.classifiers.meta;

import java.util.Enumeration;
import java.util.Vector;

import weka.core.Instance;
import weka.core.Instances;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Utils;
import weka.rl.classifiers.RelEvaluation;
import weka.rl.classifiers.SingleRelClassifierEnhancer;
import weka.rl.classifiers.rules.RelZeroR;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;
import weka.rl.filters.RelFilter;
import weka.rl.filters.unsupervised.instance.RelRemoveRandomPercentage;

/**
 * Runs a base classifier on relational data that has been passed through a
 * relational filter.
 */
public class FilteredRelClassifier extends SingleRelClassifierEnhancer {

  /** The relational filter applied to the training data. */
  protected RelFilter relFilter = null;

  /** The relSchema used for training. */
  protected RelSchema filteredRelSchema = null;

  /**
   * Constructor
   */
  public FilteredRelClassifier() {

    // A new instance defaults to RelZeroR as the base classifier.
    classifier = new RelZeroR();
    // A new instance defaults to RelRemoveRandomPercentage as the filter.
    relFilter = new RelRemoveRandomPercentage();
  }

  /**
   * Returns an enumeration describing the available options.
   * <p>
   * 
   * @return an enumeration of all the available options.
   */
  public Enumeration listOptions() {

    Vector newVector = new Vector(2);
    newVector.addElement(new Option("\tFull class name of filter to use, followed\n"
      + "\tby filter options.\n"
      + "\teg: \"weka.rl.filters.unsupervised.instance.RelRemoveRandomPercentage"
      + " -V -P 20 -R rel1\"", "F", 1, "-F <filter specification>"));

    Enumeration enu = super.listOptions();
    while (enu.hasMoreElements()) {
      newVector.addElement(enu.nextElement());
    }

    return newVector.elements();
  }

  /**
   * Parses a given list of options.
   * <p/>
   * 
   * <pre>
   * -F &lt;filter specification&gt;
   * 	Full class name of filter to use, followed
   * 	by filter options.
   * 	eg: "weka.rl.filters.unsupervised.instance.RelRemoveRandomPercentage -V -P 20 -R rel1"
   * </pre>
   * 
   * @param options the list of options as an array of strings
   * @exception Exception if an option is not supported
   */
  public void setOptions(String[] options) throws Exception {

    String filterString = Utils.getOption('F', options);
    // If -F is absent or empty, the filter is reset to a fresh RelRemoveRandomPercentage and any
    // filter set earlier is dropped.
    if (filterString.length() > 0) {
      String[] filterSpec = Utils.splitOptions(filterString);
      if (filterSpec.length == 0) {
        throw new IllegalArgumentException("Invalid filter specification string");
      }
      String filterName = filterSpec[0];
      // The class name is blanked so that only the filter's own options reach the new filter
      // instance.
      filterSpec[0] = "";
      setRelFilter((RelFilter) Utils.forName(RelFilter.class, filterName, filterSpec));
    } else {
      setRelFilter(new RelRemoveRandomPercentage());
    }

    // -F is read first because Utils.getOption blanks each option it consumes, so the superclass
    // never sees it.
    super.setOptions(options);
  }

  /**
   * Gets the current settings of the classifier.
   * 
   * @return an array of strings suitable for passing to setOptions
   */
  public String[] getOptions() {

    String[] superOptions = super.getOptions();
    // The two extra slots hold "-F" and the filter specification, which come before the superclass
    // options.
    String[] options = new String[superOptions.length + 2];

    int current = 0;
    options[current++] = "-F";
    options[current++] = "" + getRelFilterSpec();

    System.arraycopy(superOptions, 0, options, current, superOptions.length);

    return options;
  }

  /**
   * Set the relational filter to use
   * 
   * @param filter the filter to use
   */
  public void setRelFilter(RelFilter filter) {

    relFilter = filter;
  }

  /**
   * Get the filter used by this classifier
   * 
   * @return the filter used by this classifier
   */
  public RelFilter getRelFilter() {

    return relFilter;
  }

  /**
   * Gets the filter specification string, which contains the class name of the
   * filter and any options to the filter
   * 
   * @return the filter string.
   */
  protected String getRelFilterSpec() {

    RelFilter c = getRelFilter();
    if (c instanceof OptionHandler) {
      // An OptionHandler filter is written as its class name followed by its joined options, the
      // same form setOptions parses for -F.
      return c.getClass().getName() + " " + Utils.joinOptions(((OptionHandler) c).getOptions());
    }
    return c.getClass().getName();
  }

  /**
   * Build the classifier on the filtered data.
   * 
   * @param data the relation of the training instances
   * @throws Exception if the classifier could not be built successfully
   */
  public void buildClassifier(Instances data) throws Exception {

    if (!(data instanceof Relation))
      throw new Exception("Argument to \"buildClassifier\" method is not of " + "\"Relation\" type");

    if (classifier == null) {
      throw new Exception("No base classifiers have been set!");
    }

    // The filter runs on the whole relational schema, but the base classifier is trained only on
    // the root relation of the filtered schema.
    filteredRelSchema = RelFilter.useFilter(((Relation) data).getRelSchema(), relFilter);

    // build the classifier
    classifier.buildClassifier(filteredRelSchema.getRootRel());
  }

  /**
   * Classifies a given instance, looked up by its key in its own relation.
   * 
   * @param instance the instance to be classified
   * @return the class distribution for the given instance
   * @throws Exception if instance could not be classified successfully
   */
  public double[] distributionForInstance(Instance instance) throws Exception {

    // The instance's dataset must be a Relation with a key defined, or the cast or the check below
    // fails.
    Relation rel = (Relation) instance.dataset();
    if (!rel.isKeyDefined())
      throw new Exception("There is no key defiend!");

    double keyVal = instance.value(rel.getKeyIndex());
    // The row is looked up by the value of its key attribute, and the stored row, not the
    // argument, is what gets classified.
    int[] indx = rel.getIndices(instance.attribute(rel.getKeyIndex()), keyVal);
    // Both a missing key and a duplicated key fail here, since exactly one match is required.
    if (indx.length != 1)
      throw new Exception("Error!");

    return classifier.distributionForInstance(rel.instance(indx[0]));
  }

  /**
   * Output a representation of this classifier
   * 
   * @return a representation of this classifier
   */
  public String toString() {

    // filteredRelSchema is set only by buildClassifier, so null means no model has been built.
    if (filteredRelSchema == null) {
      return "FilteredClassifier: No model built yet.";
    }

    String result = "FilteredRelClassifier using " + getClassifierSpec() + " on data" + " filtered through " + getRelFilterSpec() + "\n\n" + "Classifier Model\n"
      + classifier.toString();

    return result;
  }

  /**
   * Returns a string describing classifier
   * 
   * @return a description suitable for displaying in the explorer/experimenter
   *         gui
   */
  public String toSummaryString() {

    StringBuffer text = new StringBuffer();

    text.append(getClass().getName());
    String[] ss = getOptions();
    for (int i = 0; i < ss.length; i++) {
      // getOptions may return null or blank entries, and these are left out of the summary.
      if (ss[i] != null && ss[i].trim().length() != 0) {
        text.append(" ");
        text.append(ss[i]);
      }
    }

    return text.toString();
  }

  /**
   * Main method for testing this class.
   * 
   * @param argv should contain arguments to the classifier: use -help for help
   */
  public static void main(String[] argv) {

    try {
      System.out.println(RelEvaluation.evaluateModel(new FilteredRelClassifier(), argv));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}

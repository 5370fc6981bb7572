package weka.rl.classifiers;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import weka.classifiers.Classifier;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.classifiers.rules.RelZeroR;
import weka.rl.core.RelException;
import weka.rl.core.RelUtils;

/**
 * Class for use with relational classifiers that use a single relational classifier 
 * as the base learning algorithm.
 */
public abstract class SingleRelClassifierEnhancer	
  extends Classifier 
  implements RelClassifier {

  /** The base classifier to be used. */
  protected Classifier classifier = new RelZeroR();

  /**
   * String describing default classifier.
   * 
   * @return the default classifier classname
   */
  protected String defaultClassifierString() {

    // Must name the same class as the field's initial value, because the option listing and the
    // fallback in setOptions both use this string.
    return "weka.rl.classifiers.rules.RelZeroR";
  }

  /**
   * Returns an enumeration describing the available options.
   *
   * @return 		an enumeration of all the available options.
   */
  public Enumeration listOptions() {
    
    Vector	newVector;
    Enumeration	enu;
    
    // The capacity of 3 is only a starting size; the vector grows as the superclass and base
    // classifier options are added.
    newVector = new Vector(3); 
    
    enu = super.listOptions();
    while (enu.hasMoreElements())
      newVector.addElement(enu.nextElement());
    
    newVector.addElement(
	new Option(
	    "\tFull name of base relational classifier.\n"
	    + "\t(default: " + defaultClassifierString() + ")",
	    "W", 1, "-W \"classname options\""));
    
    // An Option with an empty name and no arguments only prints a heading line that separates the
    // base classifier's own options.
    newVector.addElement(
	new Option(
	    "",
	    "", 0, "\nOptions specific to classifier "
	    + classifier.getClass().getName() + ":"));
    
    enu = classifier.listOptions();
    while (enu.hasMoreElements())
      newVector.addElement(enu.nextElement());
    
    return newVector.elements();
  }

  /**
   * Parses a given list of options. Valid options are:<p>
   *
   * -W "classname options" <br>
   * Specify the full class name of the classifier (and its options) as the 
   * basis for the relational classifier.<p>
   *
   * @param options 	the list of options as an array of strings
   * @exception Exception if an option is not supported
   */
  public void setOptions(String[] options) 
    throws Exception {
    String classifierName = Utils.getOption('W', options);
    
    // remove quotes if there are any
    classifierName = RelUtils.removeQuotes(classifierName);	    
    // unbackquote the quotes inside strings
    classifierName = Utils.unbackQuoteChars(classifierName);	    
    // Class or class + options?
    if (classifierName.length() > 0) {
      HashMap hm = RelUtils.nameOptions(classifierName);
      // setClassifier rejects anything that is not a RelClassifier, so an unsuitable -W value
      // throws before super.setOptions is reached.
      setClassifier(Classifier.forName(
	  (String) hm.get("name"), (String[]) hm.get("options")));
    } else setClassifier(Classifier.forName(defaultClassifierString(), new String[0]));
    
    // getOption has already removed -W and its value, so the superclass only sees the remaining
    // options.
    super.setOptions(options);
  }

  /**
   * Gets the current settings of the relational classifier.
   *
   * @return 		an array of strings suitable for passing to setOptions
   */
  public String[] getOptions() {
    
    String [] superOptions = super.getOptions();
  
    String [] classifierOptions = classifier.getOptions();

    // Two extra slots: "-W" and one quoted string holding the class name and all base options,
    // e.g. class X with {"-K","3"} becomes "\"X -K 3\"".
    String [] options = new String [superOptions.length + 2];  
    System.arraycopy(superOptions, 0, options, 0, superOptions.length);
    int current = superOptions.length;
   
    options[current++] = "-W";    
    options[current] = classifier.getClass().getName() + " ";
    for (int j = 0; j < classifierOptions.length; j++) {
      // Empty entries, such as padding from subclass getOptions, are not appended.
      if (classifierOptions[j].length() != 0) {
        options[current] += classifierOptions[j];
        if (j != classifierOptions.length - 1)
          options[current] += " ";
      }	        
    }	    
    // Backquoting escapes inner quotes so setOptions can undo it with unbackQuoteChars after
    // stripping the outer quotes.
    options[current] = "\"" + Utils.backQuoteChars(options[current]) +"\"";
    
    return options;
  }

  /**
   * Sets the classifier.
   *
   * @param newClassifier 	the new classifier algorithm
   */
  public void setClassifier(Classifier newClassifier) 
    throws RelException {
    
    // On rejection the field keeps its previous classifier.
    if (!(newClassifier instanceof RelClassifier))
      throw new RelException("The new classifer is not a RelClassifier");

    classifier = newClassifier;
  }

  /**
   * Gets the classifier.
   *
   * @return 		the classifier
   */
  public Classifier getClassifier() {
    
    return classifier;
  }
  
  /**
   * Returns the classifier specification (name and options)
   * 
   * @return the name and options of the classifier
   */
  protected String getClassifierSpec() {
    
    Classifier c = getClassifier();
    return c.getClass().getName() + " " 
      + Utils.joinOptions(c.getOptions());
  }
  
  /**
   * Returns the summary string of the classifier model.
   * 
   * @return summary string of the classifier model
   */
  public String toSummaryString() {
    
    StringBuffer text = new StringBuffer();
    
    text.append(this.getClass().getName());
    String[] ss = this.getOptions();
    for (int i = 0; i < ss.length; i++) {
      // Subclasses pad their option arrays with empty strings; these and nulls are skipped so the
      // summary has no stray spaces.
      if (ss[i] == null || ss[i].trim().length() == 0)
        continue;
      text.append(" " + ss[i]);
    } 
    
    return text.toString();
  }

  /**
   * Returns string describing classifier.
   *
   * @return 		a description suitable for
   * 			displaying in the explorer/experimenter gui
   */
  public String toString() {
    
    return 
      "Meta relational classifiers that use a single base learner.\n" +
      getClassifier().getClass().getName() + "\n";
  }
}

package weka.rl.classifiers.lazy;

import java.util.Enumeration;
import java.util.Random;

import weka.core.FastVector;
import weka.core.Instances;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.classifiers.RelEvaluation;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;

/**
 * <!-- globalinfo-start --> Class for randomized relational IBk. Contains the option to 
 *  sample training instances at random. <p>
 * When the percentage parameter is 100, no sampling is performed, i.e. the 
 * relation remains unchanged and the "RelIBk" functionality is preserved. <p> 
 * Otherwise, the given percentage of the training instances is sampled.<p>
 * Use Weka's option to get the knns. <p>
 * A relation is treated as a concatenation of its instances.<p>
 * <p/>
 * <!-- globalinfo-end -->
* 
 */
public class RelIBkRandomized extends RelIBk{   
  
  /** The precentage parameter */  
  protected int percentage = 100;
  
  /** The prng seed parameter */
  protected int seed = 1;
  
  /**
   * Constructor.
   *
   * @throws RelException
   */
  public RelIBkRandomized() throws RelException {
    
    super();
  }       
  
  /**
   * Generates a classifier. Must initialize all fields of the classifier
   * that are not being set via options (ie. multiple calls of buildClassifier
   * must always lead to the same result). Relations with a missing class
   * are removed from the given data.
   *
   * @param instances set of instances serving as training data 
   * @exception Exception if the classifier has not been generated successfully
   */
  public void buildClassifier(Instances instances) 
    throws Exception {
    
    if (!(instances instanceof Relation))
      throw new Exception("Argument to \"buildClassifier\" method " +
      "is not of \"Relation\" type");
        
    if (instances.classIndex() < 0) 
      throw new Exception("No class attribute assigned to instances");	    
    
    try {
      m_NumClasses = instances.numClasses();
      m_ClassType = instances.classAttribute().type();
    } catch (Exception e) {
      throw new Error("This should never be reached");
    }
    
    rel = (Relation) instances;
    
    // In case when the class is missing or not known, the relation is discarded                      
    rel.deleteWithMissingClass();
    
    // Sample if not 100%
    if(percentage != 100) {
      // A percentage of 100 skips sampling entirely. A new generator with the same seed on each
      // build means repeated builds on the same data draw the same sample.
      Random random = new Random(seed);
      // Multiplying before dividing keeps small percentages from truncating to zero. The result is
      // still floored, e.g. 25 instances at 30% gives 750 / 100 = 7.
      int newSize = rel.numInstances() * percentage / 100;
      // From here on, rel refers to the sampled relation, so the schema and distance below come
      // from it.
      rel = rel.sample(false, newSize, random);
    }
    
    // Set relDist    
    RelSchema relSchema = rel.getRelSchema();
    // The distance is bound to the schema of the relation actually used for training.
    relDist.setRelSchema(relSchema);
    // Set the relDist above to be used if needed
    relSchema.setMissingDist(relDist);    
    
    // Marks neighbour data as stale so it is rebuilt from the current training relation.
    m_kNNValid = false;
  }      
  
  /**
   * Parses a given list of options.
   * <p/>
   * 
   * <!-- options-start --> Valid options are:
   * <p/>
   * 
   * <pre> 
   * -P percentage
   * 	Specifies percentage of instances in the original realtion
   *  to keep. (default 100 - do not sample instances)
   * -S
   * Specifies the seed parameter. 
   * (default 1)   
   * </pre>
   * 
   * <!-- options-end -->
   *
   * @param options the list of options as an array of strings
   * @throws Exception if an option is not supported
   */
  public void setOptions(String[] options)
    throws Exception {   
           
    String percent = Utils.getOption('P', options);
    if (percent.length() != 0) {
      this.percentage = Integer.parseInt(percent);
      // Valid values are 1..100, where 100 disables sampling.
      if (this.percentage <= 0 || this.percentage > 100) throw 
      	new Exception("The precentage parameter is not in (0,100]");
    } 
    
    String seedString = Utils.getOption('S', options);
    if (seedString.length() != 0) {
      this.seed = Integer.parseInt(seedString);
    }
    
    // -P and -S are consumed before the superclass parses its own options.
    super.setOptions(options);    
  }
  
  /**
   * Get the current settings of the Classifier.
   *
   * @return an array of strings suitable for passing to setOptions
   */
  public String[] getOptions() {
    
    String[] s = super.getOptions();
    
    // Four extra slots: -P and -S are always written, even at their defaults.
    String[] options = new String[s.length + 4];            
    System.arraycopy(s, 0, options, 0, s.length);    
    
    int current = s.length;    
    options[current++] = "-P"; options[current++] = "" + percentage;
    options[current++] = "-S"; options[current++] = "" + seed;
    
    
    return options;
  }
  
  /**
   * Returns an enumeration describing the available options
   * 
   * @return an enumeration of all the available options
   */
  public Enumeration listOptions() {
    
    FastVector fv = new FastVector();
    Enumeration e = super.listOptions();
    
    // The superclass options come first, then the two options below.
    while (e.hasMoreElements()) {
      fv.addElement(e.nextElement());     
    }
    
    fv.addElement(new Option(
	"	Specifies percentage of instances in the original realtion to select. " +
	"(default 100 - do not select instances)\n",
	"P", 1, "-P <percentage>"));	
    
    fv.addElement(new Option(
	"	Specifies the seed parameter. (default 1)\n",
	"S", 1, "-S <seed>"));	
    
    return fv.elements();
  }  
  
  /**
   * Get the description of the Classifier.
   *
   * @return the description of the Classifier.
   */
  public String toString() {
    
    String s = "RelIBk with the feature of random sampling of training instances: \n";
    s += "Percentage: " + percentage + "\n";    
    s += "Seed: " + seed + "\n";
    s += super.toString();
    return s;    
  }  
  
  public static void main(String[] args) {
    try {
      System.out.println(RelEvaluation.evaluateModel(
  	      new RelIBkRandomized(), args));  	    
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}

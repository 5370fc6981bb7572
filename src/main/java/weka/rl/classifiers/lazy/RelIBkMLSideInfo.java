package weka.rl.classifiers.lazy;

import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.Instances;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.classifiers.RelEvaluation;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.SideInfoManager;
import weka.rl.metrics.AbstractMetricLearningSSL;

/**
 * <!-- globalinfo-start --> Class for relational IBk with metric learning via side-information<p>
 * Use Weka's option to get the knns. <p>
 * A relation is treated as a concatenation of its instances.<p>
 * <p/>
 * <!-- globalinfo-end -->
* 
 */
public class RelIBkMLSideInfo extends RelIBkML {   
  
  /** The precentage parameter */  
  protected int percentage = 50;
  
  /** Generate only positive constraints */
  protected boolean onlypos = false;  
  
  /** Flag that indicates whether to generate side information from all labels of the classes. */
  protected boolean useAllLabelInfo = false;
  
  /** The prng seed parameter */
  protected int seed = 1;
  
  /**
   * Constructor.
   *
   * @throws Exception
   */
  public RelIBkMLSideInfo() throws Exception {
    
    super();
  }     
  
  
  /**
   * Generates a classifier. Must initialize all fields of the classifier
   * that are not being set via options (ie. multiple calls of buildClassifier
   * must always lead to the same result). Relations with a missing class
   * are removed from the given data.
   * 
   * The side-information is generated either from all label information or 
   * from the given percentage of instances.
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
      // The class index was checked above, so a failure here is treated as impossible and raised
      // as an Error.
      m_NumClasses = instances.numClasses();
      m_ClassType = instances.classAttribute().type();
    } catch (Exception e) {
      throw new Error("This should never be reached");
    }
    
    rel = (Relation) instances;
    
    // In case when the class is missing or not known, the relation is discarded                      
    rel.deleteWithMissingClass();
          
    RelSchema relSchema = rel.getRelSchema();
    relDist.setRelSchema(relSchema);

    // Set the relDist to be used if the metric cannot be learned
    relSchema.setMissingDist(relDist);

    // Generate the side info manager
    String[] options = new String[onlypos ? 3 : 2];      
    // Options for SideInfoManager: "-R" with "all" or the percentage, plus "-onlypos" when set.
    // The array is sized 3 or 2 to match, e.g. percentage 30 without onlypos gives {"-R","30"}.
    options[0] = "-R";
    if(this.useAllLabelInfo) {      
      options[1] = "all";
    } else {
      options[1] = this.percentage + "";
    }
    if(onlypos) options[2] = "-onlypos";
    
    // The metric given by -metric must be an AbstractMetricLearningSSL, or the cast in the next
    // call fails.
    SideInfoManager sim = new SideInfoManager(null, rel, options);             
    
    // Learn the metric with side information, then take the resulting relDist
    ((AbstractMetricLearningSSL) metric).learn(rel, sim);    
    // The learned distance is read back from the schema, so the neighbour search below uses it
    // rather than the fallback.
    relDist = rel.getRelSchema().getDist(rel);    
    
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
   * -R percentage | "all"
   * Specifies percentage of instances in the original realtion 
   * to be involved in side-info.
   * (default 50)
   * 
   * -S
   * Specifies the seed parameter. 
   * (default 1)
   * 
   * -onlypos
   * Generate only positive constraints.   
   * 
   * </pre>
   * 
   * <!-- options-end -->
   *
   * @param options the list of options as an array of strings
   * @throws Exception if an option is not supported
   */
  public void setOptions(String[] options)
    throws Exception {   
           
    String percent = Utils.getOption('R', options);    
    if (percent.length() != 0) {
      // "all" sets the flag and leaves percentage as it is. A number must be in 1..100.
      if(percent.equals("all")) {
        this.useAllLabelInfo = true;
      }
      else {
        this.percentage = Integer.parseInt(percent);
        if (this.percentage <= 0 || this.percentage > 100) throw 
        	new Exception("The precentage parameter is not in (0,100]");
      }      
    } 
    String seedString = Utils.getOption('S', options);
    if (seedString.length() != 0) {
      this.seed = Integer.parseInt(seedString);
    }
    // The global seed is set on every call, using the previous or default seed when -S is absent.
    RelUtils.setSeed(this.seed);
    // Unlike percentage and seed, onlypos becomes false whenever the flag is absent.
    this.onlypos = Utils.getFlag("onlypos", options);
    // -R, -S and -onlypos are consumed before the superclass parses -metric and -select.
    super.setOptions(options);    
  }
  
  /**
   * Get the current settings of the Classifier.
   *
   * @return an array of strings suitable for passing to setOptions
   */
  public String[] getOptions() {
    
    String[] s = super.getOptions();
    
    // Five extra slots: the -R pair, the -S pair and an optional -onlypos. Without it, the last
    // slot is filled with "".
    String[] options = new String[s.length + 5];            
    System.arraycopy(s, 0, options, 0, s.length);    
    
    int current = s.length;
    if(useAllLabelInfo) {
      options[current++] = "-R"; options[current++] = "all";      
    } else {
      options[current++] = "-R"; options[current++] = "" + percentage;
    }    
    options[current++] = "-S"; options[current++] = "" + this.seed;
    if (onlypos) {
      options[current++] = "-onlypos";
    }
    
    while(current < options.length) {
      options[current++] = "";
    }
    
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
    
    // The superclass options come first, then the three options below.
    while (e.hasMoreElements()) {
      fv.addElement(e.nextElement());     
    }
    
    fv.addElement(new Option(
	"	Specifies percentage of instances in the original realtion " +
	"to be involved in side-info. (default 100 - do not select instances)\n",
	"R", 1, "-R <percentage | \"all\">"));	
    
    fv.addElement(new Option(
	"	Specifies the seed parameter. (default 1)\n",
	"S", 1, "-S <seed>"));	
    
    fv.addElement(new Option(
	"	Generate only positive constraints.\n",
	"onlypos", 0, "-onlypos"));	
        
    return fv.elements();
  }  
  
  /**
   * Get the description of the Classifier.
   *
   * @return the description of the Classifier.
   */
  public String toString() {
    
    String s = "RelIBk with metric learning with side information: \n";
    // The percentage is printed even when "all" label information overrides it.
    s += "Percentage: " + percentage + "\n";
    s += "Only positive constraints: " + onlypos + "\n";
    s += "Use all lable info: " + useAllLabelInfo + "\n";
    s += "Seed: " + seed + "\n";
    s += super.toString();
    return s;    
  }  
  
  public static void main(String[] args) {
    try {
      System.out.println(RelEvaluation.evaluateModel(
  	      new RelIBkMLSideInfo(), args));  	    
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}

package weka.rl.classifiers.lazy;

import java.util.Enumeration;
import java.util.HashMap;

import weka.core.FastVector;
import weka.core.Instances;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.classifiers.RelEvaluation;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.metrics.AbstractMetricLearning;
import weka.rl.metrics.ILearnable;
import weka.rl.metrics.Xing;

/**
 * <!-- globalinfo-start --> Class for relational IBk <p>
 * Use Weka's option to get the knns. <p>
 * A relation is treated as a concatenation of its instances.<p>
 * <p/>
 * <!-- globalinfo-end -->
* 
 */
public class RelIBkML extends RelIBk implements ILearnable {   
  
  /** Bln indicating whether the attribute selection should be performed */
  protected boolean doSelection = false;
  
  /** An integer variable how many attributes to select */
  protected int select;
  
  /** The Metric learning method */
  protected AbstractMetricLearning metric = new Xing();
  
  /**
   * Constructor.
   *
   * @throws RelException
   */
  public RelIBkML() throws RelException {
    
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
    // The class information is read before relations with a missing class are deleted.
    m_NumClasses = instances.numClasses();
    m_ClassType = instances.classAttribute().type();
    
    rel = (Relation) instances;
    
    // In case when the class is missing or not known, the relation is discarded from train                      
    rel.deleteWithMissingClass();
          
    RelSchema relSchema = rel.getRelSchema();
    // relDist needs the schema before it is registered as the fallback distance.
    relDist.setRelSchema(relSchema);

    // Set the relDist to be used if the metric cannot be learned
    relSchema.setMissingDist(relDist);    
    
    // Learn the metric
    metric.learn(rel);
       
    // If attribute selection is requested, reduce the learned weights
    // to the selected number of attributes and apply them.
    if(this.doSelection) {
      // Only the first column of the learned weights is passed, with select as the number of
      // attributes to keep.
      EMatrix em = new EMatrix(RelUtils.setZero(metric.getWeights().getColumn(0), select));
      metric.setWeightsToRel(em);
    }
    // The learned distance is read back from the schema, which under cross-validation holds a
    // copy of relDist, so that the neighbour search below uses the learned weights.
    relDist = relSchema.getDist(rel);
    // Marks neighbour data as stale so the next prediction works against the new training
    // relation.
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
   * -metric <classname and parameters>
   *  The learning method to be applied.
   * -select <num>
   *  How many attributes to select. 
   *  (default keep all attributes)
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
    
    String metricMethod = Utils.getOption("metric", options);   
    // Backquotes are undone before the outer quotes are removed, which is the reverse of the order
    // in SingleRelClassifierEnhancer.
    metricMethod = Utils.unbackQuoteChars(metricMethod);
    metricMethod = RelUtils.removeQuotes(metricMethod);
    if (metricMethod.length() != 0) {
        HashMap hm = RelUtils.nameOptions(metricMethod);
        metric = (AbstractMetricLearning) RelUtils.forName(
            AbstractMetricLearning.class, (String) hm.get("name"),
            (String []) hm.get("options"));
    }
    String selectString = Utils.getOption("select", options); 
    // "all", or no value, leaves doSelection as it is, so every attribute is kept by default.
    if (selectString.length() != 0 && !selectString.equals("all")) {
      select = Integer.parseInt(selectString);
      doSelection = true;
    }
    super.setOptions(options);
  }
  
  /**
   * Get the current settings of the Classifier.
   *
   * @return an array of strings suitable for passing to setOptions
   */
  public String[] getOptions() {
    
    String[] s = super.getOptions();
    
    // Four extra slots: the -metric pair and the optional -select pair come first, then the
    // superclass options, and any unused slots at the end are filled with "".
    String[] options = new String[s.length + 4];        
    int current = 0;

    options[current++] = "-metric";
    // The summary is backquoted and quoted so setOptions can split the name and options after
    // reversing both steps.
    options[current++] = "\"" + Utils.backQuoteChars(metric.toSummaryString()) + "\"";
    
    if (doSelection) {
      options[current++] = "-select"; options[current++] = "" + select;
    }        
    
    System.arraycopy(s, 0, options, current, s.length);
    current += s.length;
    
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
    
    // The superclass options come first, then the two options below.
    while (e.hasMoreElements()) {
      fv.addElement(e.nextElement());     
    }
    
    fv.addElement(new Option(
	"	Learning method. (default weka.rl.metrics.Xing)\n",
	"-metric", 1, "-metric \"class name\""));	
    
    fv.addElement(new Option(
	"	How many attributes to select. (default keep all attributes)\n",
	"-select", 1, "-select <number>"));
        
    return fv.elements();
  }
  
  
  /**
   * Get the description of the Classifier.
   *
   * @return the description of the Classifier.
   */
  public String toString() {
    
    String s = "RelIBk with metric learning: \n";
    s += "Metric learning method: " + "\"" + 
    	metric.getClass().getName() + "\"\n";
    s += "Perform attribute selection: " + doSelection + "\n";
    if(doSelection)
      s += "Attributes to select: " + "\"" + 
      	select + "\"\n";
    s += super.toString();
    return s;    
  }   
  
  public static void main(String[] args) {
        
    try {
      System.out.println(RelEvaluation.evaluateModel(
  	      new RelIBkML(), args));  	    
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}

package weka.rl.classifiers.meta;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

import weka.attributeSelection.ASEvaluation;
import weka.attributeSelection.ASSearch;
import weka.attributeSelection.AttributeSelection;
import weka.classifiers.Classifier;
import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Utils;
import weka.rl.classifiers.RelEvaluation;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.distance.RelDistance;

/**
 * Proximity-based classifier with attribute selection over the proximity attributes.
 *
 */
public class RelProximityClassAS extends RelProximityClass {
	
  protected AttributeSelection attributeSelection = new AttributeSelection();
  
  protected ASEvaluation evaluator = null;
  
  protected ASSearch search = null;
  
  public void buildClassifier(Instances instances)
    throws Exception {
    
    // Only a Relation carries the schema the relational distances need, so plain Instances are
    // rejected before anything else is touched.
    if (!(instances instanceof Relation)) throw new Exception("Argument to \"buildClassifier\" method is not of \"Relation\" type");

    rel = (Relation) instances;
    // At 100 every training instance is a representative and no sampling is done.
    if (percentage == 100) {
		relRep = new Relation(rel, 0, rel.numInstances(), true);
	    
	} else {
	    Random random;
		  // A fixed seed makes java.util.Random draw the same sample for the same data.
		  random = new Random(seed);
	    // Integer arithmetic truncates: 250 instances at 30 give 75 representatives, and 7 at 10
	    // give 0.
	    int newSize = rel.numInstances()*percentage/100;
	    relRep = rel.sample(false, newSize, random);
	}
    
	// Every distance gets the representative set's schema before any distance is computed.
	for (int i = 0; i < distances.size(); i++) {
		((RelDistance)distances.get(i)).setRelSchema(relRep.getRelSchema());
	}	

    // Set up new class schema for the proximity representation
	FastVector attributes = new FastVector(relRep.numInstances()*distances.size() + 1);
	
	for (int i = 0; i < distances.size(); i++) {
		String distName = distances.get(i).getClass().getName();
        // Keeps only the simple class name, so "pkg.sub.Name" becomes "Name" and the columns are
        // Name_0, Name_1, and so on.
        distName = distName.replaceAll(".*\\.([^\\.]+)$", "$1");
		for (int j = 0; j < relRep.numInstances(); j++) {
			attributes.addElement(new Attribute(distName+"_"+j));
		}
	}

    // Nominal labels are copied in their original order, so the class index stored in rel means
    // the same label in the proximity data.
    if (!rel.classAttribute().isNumeric()) {
		FastVector values = new FastVector (rel.classAttribute().numValues());
		Enumeration e = rel.classAttribute().enumerateValues();
	
		while (e.hasMoreElements()){
	    	values.addElement((String)e.nextElement());
		}
		
		attributes.addElement(new Attribute(rel.classAttribute().name(), values));
    }
    else {
    	attributes.addElement(new Attribute(rel.classAttribute().name()));
    }
    
	// Construct new class data
	Instances data = new Instances(rel.relationName()+"_proximity", attributes, rel.numInstances());
	// The class sits after all proximity columns.
	data.setClassIndex(data.numAttributes()-1);
	

    
	// A learned metric is supported for a single distance only.
	if (metric != null && distances.size() > 1)
		throw new Exception("Metric is set and there is more than one distances.");
	
	if (metric != null) {
		
		RelDistance relD = (RelDistance) distances.get(0);
			RelSchema relSchema = relRep.getRelSchema();
		   relD.setRelSchema(relSchema);
		   relSchema.setMissingDist(relD);  
		
		// Train the metric on the representative set
		metric.learn(relRep);
		
		
	    for (int k = 0; k < rel.numInstances(); k++) {
		// Distances fill columns 0 to n-1, and the class fills column n.
		Instance inst = new Instance(relRep.numInstances()+1);
		
		for (int j = 0; j < relRep.numInstances(); j++) {
		    double dist = relD.distance(rel.instance(k), relRep.instance(j));
		    inst.setValue(j, dist);
		}
	    
		inst.setDataset(data);
		inst.setClassValue(rel.instance(k).classValue());
	
		data.add(inst);
	    }
	
	} else {
	    for (int k = 0; k < rel.numInstances(); k++) {
		// Distance i to representative j goes to column i*n+j; with n=50, i=1 and j=3 that is
		// column 53.
		Instance inst = new Instance(relRep.numInstances()*distances.size() + 1);
		
		for (int i = 0; i < distances.size(); i++) {
			
			RelDistance relD = (RelDistance) distances.get(i);
			RelSchema relSchema = relRep.getRelSchema();
		    relD.setRelSchema(relSchema);
		 
		    //make sure that all nested relations (if any) will use the same distance
			Enumeration e = relSchema.relations();
			while (e.hasMoreElements()) {
				// This local shadows the field rel only inside the while loop; after it,
				// rel.instance(k) refers to the field again.
				Relation rel = (Relation)e.nextElement();
				relSchema.setDist(rel, relD);
			}
			
		    
		    for (int j = 0; j < relRep.numInstances(); j++) {
					double dist = relD.distance(rel.instance(k), relRep.instance(j));
					inst.setValue(i*relRep.numInstances()+j, dist);
			}
		}
	    
		inst.setDataset(data);
		inst.setClassValue(rel.instance(k).classValue());
	
		data.add(inst);
	    }
	}
    
	// Only labelled rows take part in attribute selection and training.
	Instances newData = new Instances(data);
    newData.deleteWithMissingClass();
	
    attributeSelection.SelectAttributes(newData);
    // The classifier is trained on the reduced layout, so predictions must build instances with
    // the same selected columns.
    newData = attributeSelection.reduceDimensionality(newData);
    
    System.err.println("Number of selected attributes: "+attributeSelection.numberAttributesSelected());
    // Build the classification model
    classifier.buildClassifier (newData);

  }

    
  /**
   * Calculates the class membership probabilities for the given test instance.
   *
   * @param instance the instance to be classified
   * @return predicted class probability distribution
   * @exception Exception if instance could not be classified
   * successfully
   */
  public double[] distributionForInstance(Instance instance)
      throws Exception {

      // Weka appends the class index as the last entry, so the loops below stop one short of the
      // length.
      int selectedAttributes[] = attributeSelection.selectedAttributes();
      
      // Selected column c is the distance c/R to representative c%R (R representatives).
      int numRep = relRep.numInstances();
      FastVector attributes = new FastVector(selectedAttributes.length);
      
      for (int j = 0; j < selectedAttributes.length-1; j++) {
    	  String distName = distances.get(selectedAttributes[j] / numRep).getClass().getName();
          distName = distName.replaceAll("weka\\.rl\\.core\\.distance\\.", "");
          attributes.addElement(new Attribute(distName+"_"+(selectedAttributes[j] % numRep)));
      }

      if (!rel.classAttribute().isNumeric()) {
  		FastVector values = new FastVector (rel.classAttribute().numValues());
  		Enumeration e = rel.classAttribute().enumerateValues();
  	
  		while (e.hasMoreElements()){
  	    	values.addElement((String)e.nextElement());
  		}
  		
  		attributes.addElement(new Attribute(rel.classAttribute().name(), values));
      }
      else {
      	attributes.addElement(new Attribute(rel.classAttribute().name()));
      }
      
  	// Construct new class data
  	Instances data = new Instances(rel.relationName()+"_proximity", attributes, 1);
  	data.setClassIndex(data.numAttributes()-1);
  	
      
	// The width is the number of selected columns plus the class, which is
	// selectedAttributes.length, so the class lands in the last slot.
	Instance inst = new Instance(selectedAttributes.length);
        for (int j = 0; j < selectedAttributes.length-1; j++) {
    		// As in training, all relations of the schema measure with the column's distance.
    		RelDistance relD = (RelDistance)distances.get(selectedAttributes[j] / numRep);
    		RelSchema relSchema = relRep.getRelSchema();
    		for (Enumeration e = relSchema.relations(); e.hasMoreElements();)
    			relSchema.setDist((Relation)e.nextElement(), relD);
    		double dist = relD.distance(instance, relRep.instance(selectedAttributes[j] % numRep));
    		inst.setValue(j, dist);
        }
		
	inst.setDataset(data);
	inst.setClassValue(instance.classValue());
	// Adding the instance to data gives it the header the classifier expects.
	data.add(inst);

	return classifier.distributionForInstance(inst);
  }

    /**
     * Parses a given list of options controlling the behaviour of this Relational
     * Classifier. <p/>
     *
     * @param options the list of options as an array of strings
     * @exception Exception if an option is not supported
     */
    public void setOptions(String[] options) throws Exception {
        // Options inherited from the parent class are consumed first.
        super.setOptions(options);
 
        //Attribute Evaluation Function
        String evaluatorString = Utils.getOption("evaluator", options);
        // An empty string means the option was absent, and the previous evaluator is kept.
        if (evaluatorString.length() != 0) {
    	    evaluatorString = RelUtils.removeQuotes(evaluatorString);
    	    evaluatorString = Utils.unbackQuoteChars(evaluatorString);
    	    HashMap hm = RelUtils.nameOptions(evaluatorString);
    	    evaluator = (ASEvaluation)ASEvaluation.forName((String)(hm.get("name")), (String[])hm.get("options"));
        }
        attributeSelection.setEvaluator(evaluator);
      
        //SearchOption
        String searchString = Utils.getOption("search", options);
        if (searchString.length() != 0) {
        	searchString = RelUtils.removeQuotes(searchString);
 	    	searchString = Utils.unbackQuoteChars(searchString);
 	    	HashMap hm = RelUtils.nameOptions(searchString);
 	    	search = (ASSearch)ASSearch.forName((String)(hm.get("name")), (String[])hm.get("options"));
        }
        
      	attributeSelection.setSearch(search);
      	
        // Either option missing is rejected; by then both have already been passed to
        // attributeSelection.
        if (search == null || evaluator == null) {
        	throw new Exception("Both options must be specified at the same time");
        }
    } 

    /**
     * Gets the current settings of the Classifier.
     *
     * @return an array of strings suitable for passing to setOptions
     */
    public String[] getOptions() {
    	
	  String[] s = super.getOptions();
	  // Four extra slots hold the -search and -evaluator flags with their values; a method not
	  // set yet leaves its two slots blank.
	  String[] options = new String[s.length+4];	
	  
		int current = s.length;

		System.arraycopy(s, 0, options, 0, s.length);
	    	
        // Search Options
		if (search != null) {
			options[current++] = "-search";
			// Quoting and backquoting keep the spec and its own options together as one token, which
			// setOptions undoes with removeQuotes and unbackQuoteChars.
			options[current++] = "\"" + Utils.backQuoteChars(getSearchSpec()) + "\"";
		}
		
        // Attribute Evaluation Options
		if (evaluator != null) {
			options[current++] = "-evaluator";
			options[current++] = "\"" + Utils.backQuoteChars(getEvaluatorSpec()) + "\"";
		}
		
		while (current < options.length) {
			options[current++] = "";
		}
      
        return options;

    }

    /**
     * Returns an enumeration describing the available options.
     *
     * @return an enumeration of all the available options
     */
    public Enumeration listOptions() {

	    Vector newVector = new Vector(3);
	    
	    Enumeration enu = super.listOptions();
	    while (enu.hasMoreElements()){
	       newVector.addElement(enu.nextElement());
	    }
	    
	    newVector.addElement(new Option( "\tFull class name of attribute evaluator, followed\n" +
	    								 "\tby its options. \n" +
	    								 "\teg: \"weka.attributeSelection.CfsSubsetEval -L\"",
	    								 "evaluator", 1, "-evaluator <attribute evaluator specification>"));
	    
	    newVector.addElement(new Option( "\tFull class name of search method, followed\n" +
										"\tby its options. \n" +
										"\teg: \"weka.attributeSelection.BestFirst -D 1\"",
										"search", 1, "-search <search method specification>"));
      
	    return newVector.elements();
    }
    
  /**
   * Return the Attribute Evaluator spec.
   *
   * @return the evaluator spec string, which will be the
   * evaluator classname, followed by the options
   */
  protected String getEvaluatorSpec() {
    
    ASEvaluation e = evaluator;
    // Options are appended only for evaluators that handle options, giving for example "Name -L".
    if (e instanceof OptionHandler) {
        return e.getClass().getName() + ' ' +
	    Utils.joinOptions(((OptionHandler)e).getOptions());
    }
    return e.getClass().getName();
  }

  /**
   * Returns the Search spec.
   * @return the spec string, which will be the
   * search classname, followed by the options
   */
  protected String getSearchSpec() {
    
    ASSearch s = search;
    // Options are appended only for searches that handle options.
    if (s instanceof OptionHandler) {
    	return s.getClass().getName()+' '+Utils.joinOptions(((OptionHandler)s).getOptions());
    }
    return s.getClass().getName();
  }

	public void setClassifier(Classifier newClassifier) throws RelException {
		classifier = newClassifier;
		
	}
	
	 /**
     * Returns a textual representation of this classifier
     */
    public String toString(){
	    String s = super.toString();
	    
	    // Adds the selection results after the parent's description.
	    s +=  "Attribute selector: "+attributeSelection.toResultsString()+"\n";
	
	    return s;
    }

	public static void main(String[] argv) {
		try {
		    System.out.println(RelEvaluation.evaluateModel(new RelProximityClassAS(), argv));
		} catch (Exception e) {
		    e.printStackTrace();
		}
    }
    
}

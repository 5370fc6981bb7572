package weka.rl.metrics;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Random;

import weka.core.FastVector;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.distance.DistCombination;

/**
 * A class for metric learning. Abstract class that is extended by classes implementing a specific metric learning algorithm.
 */
public abstract class AbstractMetricLearning implements Serializable, OptionHandler{
		
	/** learning method: 1 - diagonal only, 2 - full matrix */
	protected int method = 1;

	/** initial value for weights */
	protected final double INIT_WEIGHT_VALUE = 1.0;
	
	/** Fudge factor */
	protected final double FUDGE = 1e-06;  

	/** weights on the attributes and child relations */
	protected EMatrix weights;

	/** the relation that we are considering */
	protected Relation rel;

	/** reference to the Combination distance used with the relation */
	protected DistCombination relDist;

	/** index of the class attribute, -1 if none */
	protected int classIndex;
	
	/** index of the key attribute, -1 if none */
	protected int keyIndex;
	
	/** number of instances in the relation */
	protected int numInst;
	
	/** debug mode */
	protected boolean debug = false;
	

	
	/**
	 * initialises the learner on a relation
	 * @throws Exception 
	 */
	protected void init(Relation _rel) throws Exception{

		// rel
		rel = _rel;
		numInst = rel.numInstances();

		// indexes of special attributes
		keyIndex = rel.getKeyIndex();
		classIndex = rel.classIndex();
		
		// weighted distance		
		relDist = (DistCombination)rel.getRelSchema().getDist(rel);
		// Weights must be allocated before the distance is switched to the method and before
		// setWeightsToRel, and initWeights relies on keyIndex and classIndex being set first.
		initWeights(false);
		relDist.setMethod(method, false);
		
		// initialising rel
		setWeightsToRel(weights);
	}
	
	/**
	 * initialise the weight matrix
	 * @throws Exception
	 */
	protected void initWeights(boolean randomize) throws Exception{
		// dimension
		int min=0;
		// Key and class attributes get no weight, so they are left out of the dimension.
		if (classIndex>-1) ++min;
		if (keyIndex>-1) ++min;
		// For example, 5 attributes and 2 child relations with both a key and a class give dim = 7
		// - 2 = 5.
		int dim = rel.numAttributes()+rel.numberOfChildren()-min;
		int attrIndexConv1, attrIndexConv2;
		
		// A fixed common seed makes the randomized start repeat from run to run.
		Random r = new Random(RelUtils.getCommonSeed());
		
		switch (method){
		case 1: 
			// Weights must be allocated here because getAttributeOffset reads weights.numRows().
			weights = new EMatrix(dim, 1);
			for (int i=0;i<weights.numRows();i++){
				if (randomize)
					weights.setElement(i,0,r.nextDouble());
				else {
					attrIndexConv1 = getAttributeOffset(i);
					// An attribute whose variance is zero cannot separate instances, so it starts
					// at weight zero.
					if (rel.relVariance(attrIndexConv1)==0) weights.setElement(i, 0, 0);
					else
						weights.setElement(i,0,INIT_WEIGHT_VALUE);
				}	
			}
			
			// If every attribute has zero variance, all weights are reset to 1 so the distance
			// does not vanish.
			if (weights.isZeros())
				weights = weights.addScalar(1.0);
			break;
		
		case 2: 
			weights = new EMatrix(dim, dim);
			for (int i=0;i<dim;i++){
				for (int j=0;j<dim;j++){					
					if (randomize)
						weights.setElement(i,j,r.nextDouble());
					else {
						weights.setElement(i,j,INIT_WEIGHT_VALUE);
						attrIndexConv1 = getAttributeOffset(i);
						attrIndexConv2 = getAttributeOffset(j);
						
						// In the full matrix, the whole row and column of a zero-variance
						// attribute are zeroed.
						if ((rel.relVariance(attrIndexConv1)==0) ||
							(rel.relVariance(attrIndexConv2)==0)){
							weights.setElement(i,j,0);
						}	
						else weights.setElement(i,j,INIT_WEIGHT_VALUE);	
					}
				}
			}
			if (weights.isZeros())
				weights = weights.addScalar(1.0);
			break;
		default: throw new RelException("Method not implemented.");
		}
	}
	
	/**
	 * Pads the trimmed weights with rows for the key and class attributes
	 * @param trimmedWeights weights without the key and class rows
	 * @return the padded weights, or null if the size does not match
	 */
	protected EMatrix updateWeightsPad(EMatrix trimmedWeights){
		int cut=0;
		if (keyIndex>-1) ++cut;
		if (classIndex>-1) ++cut;
		// A matrix that already has a row for every attribute and child is returned as the same
		// object, without a copy.
		if (trimmedWeights.numRows()==rel.numAttributes()+rel.numberOfChildren())return trimmedWeights;
		if (trimmedWeights.numRows()==rel.numAttributes()+rel.numberOfChildren()-cut) 
		{
			EMatrix out = null;
			
			try {
				out = (EMatrix)trimmedWeights.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			
			// Rows are inserted at the lower index first, so the later insert lands at its final
			// index. With class 2 and key 5, row 2 is inserted, then row 5.
			if ((classIndex>-1) && (keyIndex>classIndex)){
				out.addRow(classIndex);
				out.addRow(keyIndex);
				return out;
			}
			else if ((classIndex>keyIndex) &&(keyIndex>-1)){
				out.addRow(keyIndex);
				out.addRow(classIndex);
				return out;
			}
			else if ((classIndex>-1) &&(keyIndex<0)){
				out.addRow(classIndex);
				return out;
			}
			else if ((classIndex<0) &&(keyIndex>-1)){
				out.addRow(keyIndex);
			}
			return out;
		}
		// Any other row count yields null.
		return null;
	}
	
	/**
	 * returns the current estimate of weights
	 * @return weights
	 */
	public EMatrix getWeights(){
		return weights;
	}
	
	/**
	 * returns the learning method
	 * @return method
	 */
	public int getMethod(){
		return method;
	}
	
	/**
	 * Computes an offset of a particular attribute, taking into account class and id attribute
	 * That is, we need to know which actual attribute we consider, given the current weights matrix index.
	 * @param pos -- position in the weights matrtix
	 */
	protected int getAttributeOffset(int pos){
		int offset=0;
		int cut =0;
		// indexes of special attributes
		if (keyIndex>-1) ++cut;
		if (classIndex>-1) ++cut;
		// weights must already be sized, because the scan bound is its row count plus the skipped
		// attributes.
		for (int i=0;i<weights.numRows()+cut;i++){
			if (i==keyIndex) ++offset;
			if (i==classIndex) ++offset;
			if (i==pos+offset)
				return pos+offset;	
			}	
		return pos+offset;
	}


	
	/**
	 * Sets the (new) weights to the Relation and to the weighted distance function.
	 * @param _weights the new weights to set
	 * @throws Exception if there's a problem...
	 */
	public void setWeightsToRel(EMatrix _weights) throws Exception{
		weights = _weights;	
		// Only the diagonal weights are padded and copied into the relation. A full matrix goes
		// only to the distance.
		if (method==1){
			rel.setWeights(updateWeightsPad(weights).getColumn(0));
		}
		relDist.setWeights(rel, weights);	
		// The updated distance is stored back in the schema so later getDist calls see the new
		// weights.
		rel.getRelSchema().setDist(rel, relDist);	
	}

	/**
	 * sets debug mode
	 * @param _debug
	 */
	public void setDebug(boolean _debug){
		debug = _debug;
	}

	/**
	 * train the metric on a relation
	 * @param _rel
	 * @throws Exception 
	 */
	public abstract void learn(Relation _rel) throws Exception;
	
	

	//////////////////////////////////////////////////////	
	/// OptionHandler methods
	/////////////////////////////////////////////////////

	/**
     * Returns an enumeration describing the available options.
     *
     * @return an enumeration of all the available options.
     */
	public Enumeration listOptions() {
		
		FastVector fv = new FastVector(1);
		
		fv.addElement(new Option("\tDebug mode",
				"D",0,"-D"));
		fv.addElement(new Option("\tFull matrix",
				"full",0,"-full"));
		
		return fv.elements();
	}
	
	/**
     * Parses given options.
     *
     * @param options the list of options as an array of strings
     * @exception Exception if an option is not supported
     */
	public void setOptions(String[] options) throws Exception {
		
		// Flags can only turn options on. An absent flag leaves the current value unchanged.
		if(Utils.getFlag('D',options)){
			debug = true;
		}
		
		boolean full = Utils.getFlag("full",options);
		if (full) method =2;
		
	} 
	
	/**
     * Gets the current option settings for the OptionHandler.
     *
     * @return the list of current option settings as an array of strings
     */
	public String[] getOptions() {

		String[] options = new String[2];
		int current = 0;
		if (debug) {
			options[current++] = "-D";
		}
		if (method ==2)
			options[current++] = "-full";

		// Unused slots are filled with empty strings, which toSummaryString skips.
		while (current < options.length) {
			options[current++] = "";
		}

		return options;
	}
	
	/**
	 * returns a string describing classifier
	 * @return a description suitable for
	 * displaying in the explorer/experimenter gui
	 *
	 */
	public String toSummaryString() {

		StringBuffer text = new StringBuffer();

		text.append(this.getClass().getName());
		String [] ss = this.getOptions();
		for (int i=0;i<ss.length;i++){
			if (ss[i]!=null) if (ss[i].trim().length()!=0){
				text.append(" ");
				text.append(ss[i]);				
			}
		}
		
		return text.toString();
	}

	/**
	 * Returns a string describing this object in detail
	 * @return a description suitable for
	 * displaying in the explorer gui
	 */

	public String toString(){

		String out = "Class: "+this.getClass().getName()+"\n";
		out+="Method: "+method+"\n";
		out+="Weights: "+weights+"\n";

		return out;
	}

}

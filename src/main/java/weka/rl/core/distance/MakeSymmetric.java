package weka.rl.core.distance;

import java.util.Enumeration;
import java.util.HashMap;

import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;

/** 
 * The class which knows to compute the distance between
 * two given objects using the given set distance method and
 * makes the result symmetric.
 */

public class MakeSymmetric extends RelFromMatrixComputable 
                           implements Symmetrizable { 
 
    /** The set distance measure used to compute the distance
     * between two objects.     */
    RelFromMatrixComputable setDistance = null;

    /**
     * Creates the distance; the set distance is given through the options.  
     * 
     * @throws RelException          if the construction of the super-class fails
     */
    public MakeSymmetric() throws RelException {  
    }

    /**
     * Sets the relational schema.
     * @param relSchema    The set relational schema.
     * @throws RelException    if the relational schema has not been set
     */
    public void setRelSchema(RelSchema relSchema) throws RelException { 
	super.setRelSchema(relSchema);
	// setDistance exists only after setOptions has read -D. The schema is forwarded so the wrapped
	// distance uses the same relations.
	setDistance.setRelSchema(relSchema);
    }
    
    /** Computes the distance between two objects.
     * @param first 		The first object.
     * @param second		The second object.
     * @return 		The computed distance. 
     * @throws RelException 	If something goes wrong during the 
     * distance computation. 
     */
    public double distance(Instance first, Instance second) 
    throws RelException {
	 
	// Averaging both argument orders makes the result independent of order. For example, d(a,b) =
	// 2 and d(b,a) = 4 give 3 for both calls.
	return (setDistance.distance(first, second) +
	       setDistance.distance(second, first)) / 2;
    }
    
    /** 
     * Offers the exterior distance matrix to 
     * the delegated DistMatrixComputable.
     * @param distM      The exterior distance matrix.
     * @param matrixFile The name of the exterior distance
     *                   matrix file.
     */ 
    public void setDistMatrix(EMatrix distM, String matrixFile) {
	setDistance.setDistMatrix(distM, matrixFile);
    }
    
    /** The method which computes the distances between a set of 2 sets.
     * @param m				The matrix containing the 
     * distances between the instances in the sets.
     * @return			The computed distance.
     * @throws RelException	If something happens during 
     * the computation. 
     */
    public double compute(EMatrix m) throws RelException {
        double dist = 0;
        
        dist = setDistance.compute(m);
        // Transposing swaps which set gives the rows, so a 2x3 matrix is also evaluated as 3x2.
        // Averaging the two results makes the set distance symmetric.
        dist += setDistance.compute(m.transpose());
        dist /= 2;
        
        return dist;
    }
    
    /**
     * Returns the set distance measure used to
     * compute the distance between the two objects.
     * @return The set distance used to compute the distances.
     */
    public RelFromMatrixComputable getDistance() {

	return setDistance;
    }
    
	/**
	 * Sets the objects options.
	 * 
	 * @param options		The options to set.
	 * @exception Exception	If an option is not supported or the 
	 * given distance is already symmetric.
	 */
	public void setOptions(String[] options) throws Exception {
	
	String setDistName = Utils.getOption('D', options);
	setDistName = RelUtils.removeQuotes(setDistName);
	setDistName = Utils.unbackQuoteChars(setDistName);
	
	HashMap hm;
	
	if (setDistName.length() != 0) {
	    hm = RelUtils.nameOptions(setDistName);
	    setDistance = 
		(RelFromMatrixComputable)RelUtils.forName(RelFromMatrixComputable.class, 
			(String)hm.get("name"), (String [])hm.get("options"));
	    // Only non-Symmetrizable set distances are accepted, so an already symmetric distance is
	    // rejected here.
	    if (setDistance instanceof Symmetrizable) {
		throw new Exception("The given set distance is already " +
			"symmetric.");
	    }
	}
	else {
	    throw new Exception("No set distance given!");
	}
	
	super.setOptions(options);
	}
	
	/**
	 * Gets the set of options of the distance.
	 * 
	 * @return	The options of the distance.
	 */
	public String [] getOptions() {

	String[] options = super.getOptions();
	
	// -D is appended directly after every option the superclass returns.
	int current = options.length;
	String[] newOptions = new String[options.length + 2];
	
	System.arraycopy(options, 0, newOptions, 0, options.length);
	
	if (setDistance != null) {
	    newOptions[current++] = "-D";
	    newOptions[current] = "\"" 
		+ Utils.backQuoteChars(setDistance.toSummaryString()) 
		+ "\"";
	}
	
	return newOptions;
	}
	
	/** 
	 * Lists the general options of the distance and the options 
	 * of the ones specific to the distance measure.
	 * @return  	The list of options.
	 */
	public Enumeration listOptions() {
	
	FastVector fv = new FastVector(1);
	Enumeration e;
	Option o;
	
	e = super.listOptions();
	while (e.hasMoreElements()) {
	    o = (Option) e.nextElement();
	    fv.addElement(o);
	}
	fv.addElement(new Option("The full class name of the set distance " +
		"followed by distance options (if any)",
		"D", 1, "-D \"<distance_set>\""));
	return fv.elements();
    }
    
	/**
	 * Returns a textual description of the distance.
	 */
	public String toString() {
	
	String text = super.toString();
	// setDistance must have been set through -D before the description can be built.
	text += setDistance.toString();
	return text;
    }
}

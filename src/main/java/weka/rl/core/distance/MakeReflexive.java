package weka.rl.core.distance;

import java.util.Enumeration;
import java.util.HashMap;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;

/**
 * The class which knows to compute the distance between
 * two given objects using the given set distance method.
 */

public class MakeReflexive extends RelFromMatrixComputable 
                           implements Reflexible { 
 
    /** The set distance measure used to compute the distance
     * between two objects.     */
    RelFromMatrixComputable setDistance = null;

    /**
     * Creates the distance; the set distance is given through the options.  
     * 
     * @throws RelException          if the construction of the super-class fails
     */
    public MakeReflexive() throws RelException{  
    }

    /**
     * Sets the relational schema.
     * @param relSchema    The set relational schema.
     * @throws RelException    if the relational schema has not been set
     */
    public void setRelSchema(RelSchema relSchema) throws RelException { 
	super.setRelSchema(relSchema);
	// setDistance exists only after setOptions has read -D. The schema is forwarded so the wrapped
	// distance works on the same relations.
	setDistance.setRelSchema(relSchema);
    }
    
    /** 
     * Computes the distance between two objects.
     * @param first 		The first object.
     * @param second		The second object.
     * @return 		The computed distance. 
     * @throws RelException 	If something goes wrong during the 
     * distance computation. 
     */
    public double distance(Instance first, Instance second) 
    throws RelException {
	 
	// d(a,b) - (d(a,a) + d(b,b)) / 2 forces d(a,a) = 0. For example, d(a,b) = 3, d(a,a) = 1 and
	// d(b,b) = 2 give 1.5. The result can be negative when d(a,b) is smaller than the average
	// self-distance.
	double dist = setDistance.distance(first, second) -
	    (setDistance.distance(first, first) + 
	       setDistance.distance(second, second)) / 2;
	 
	return dist;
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
    
    /**
     * Computes the distance between two sets of instances. 
     * It computes one matrix of distances between the instances
     * in the two given sets and two matrices of distances between
     * the instances in the same sets. It uses then the embedded 
     * set distance method.
     * @param rel1             The containing relation 
     *                         of the first set of instances.
     * @param rel2             The containing relation 
     *                         of the second set of instances.
     * @param attrTo1          The attribute of rel1 which links 
     *                         the instances from the test set
     *                         and the first set of instances.
     * @param attrTo2          The attribute of rel2 which links 
     *                         the instances from the training set
     *                         and the second set of instances.
     * @param val1             The value of attrTo1 which links 
     *                         the first set of instances and 
     *                         the instances from the test set.
     * @param val2             The value of attrTo2 which links 
     *                         the second set of instances and 
     *                         the instances from the training set.
     * @return distance        The computed distance.
     * @throws RelException    If something happens during 
     *                         the computation. 
     */
    public double distanceSet(Relation rel1, Relation rel2, 
	    Attribute attrTo1, Attribute attrTo2, 
	    double val1, double val2) throws RelException {

	// Positions of the instances whose linking attribute equals the given value. An empty array
	// means the set is empty.
	int [] indx1 = rel1.getIndices(attrTo1, val1); 
	int [] indx2 = rel2.getIndices(attrTo2, val2);
	
	int set1Size = indx1.length;
	int set2Size = indx2.length;

	EMatrix m1 = new EMatrix(set1Size, set2Size);
	EMatrix m2 = new EMatrix(set1Size, set1Size);
	EMatrix m3 = new EMatrix(set2Size, set2Size);
		
	double dst = 0, dist = 0;
	
	for (int i = 0; i < set1Size; i++) {
	    for (int j = 0; j < set2Size; j++) {
		// Uses this class's corrected distance rather than setDistance directly, so the diagonals
		// of m2 and m3 are zero.
		m1.setElement(i, j, 
			distance(rel1.instance(indx1[i]), 
				rel2.instance(indx2[j])));
	    }
	}
	
	for (int i = 0; i < set1Size; i++) {
	    for (int j = 0; j < set1Size; j++) {
		m2.setElement(i, j, 
			distance(rel1.instance(indx1[i]), 
				rel1.instance(indx1[j])));
	    }
	}
	
	for (int i = 0; i < set2Size; i++) {
	    for (int j = 0; j < set2Size; j++) {
		m3.setElement(i, j, 
			distance(rel2.instance(indx2[i]), 
				rel2.instance(indx2[j])));
	    }
	}
	// The same correction is applied at set level: compute(m1) - (compute(m2) + compute(m3)) / 2.
	// Two empty sets give 0, and exactly one empty set gives the fixed value 1, so compute never
	// receives a matrix with zero rows or columns.
	if (set1Size > 0 && set2Size > 0)
	    dst = compute(m1) - (compute(m2) + compute(m3)) / 2;
	else if (set1Size == 0 && set2Size == 0)
	    dst = 0;
	else
	    dst = 1;
	    
	return dst;
    }

    /** 
     * The method which computes the distances between a set of 2 sets.
     *  
     * @param m				The matrix containing the 
     * distances between the instances in the sets.
     * @return			The computed distance.
     * @throws RelException	If something happens during 
     * the computation. 
     */
    public double compute(EMatrix m) throws RelException {

        return setDistance.compute(m);
    }
    
    /**
     * Returns the set distance measure used to
     * compute the distance between the two objects.
     */
    public RelFromMatrixComputable getDistance() {

	return setDistance;
    }
    
	/**
	 * Sets the objects options.
	 * 
	 * @param options		The options to set.
	 * @exception Exception	If an option is not supported 
	 * or a set distance is already reflexive.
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
	    // Only non-Reflexible set distances are accepted, so an already reflexive distance is
	    // rejected here.
	    if (setDistance instanceof Reflexible) {
		throw new Exception("The given set distance is already " +
			"reflexive.");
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

	// -D is appended directly after every option the superclass returns.
	int current = super.getOptions().length;
	
	String[] options = super.getOptions();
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
	 * 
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
	text += "\nThe set distance to make reflexive:\n";
	// setDistance must have been set through -D before the description can be built.
	text += setDistance.toString();
	text += "==============\n";
	return text;
    }
}

package weka.rl.core.distance;

import java.util.Enumeration;
import java.util.HashMap;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.kernel.RelKernel;

/**
 * This class knows how to compute a feature space based key-kind distance function
 * given a joint kernel. It is reflexive and does not need to be made symmetric.
 * 
 */

public class KernelizedRelDistance extends RelDistance implements Reflexible, Symmetrizable{ 

    /** The complex kernel. */
    protected RelKernel relKernel = null;

    /** 
     * The constructor only calls the constructor of the super-class.
     */
    public KernelizedRelDistance() throws RelException {
	
    }

    /** 
     * The constructor which uses the given relational schema. 
     * 
     * @param relSchema 		The given relational schema. 
     * @throws RelException 		if something goes wrong.
     */
    public KernelizedRelDistance(RelSchema relSchema) throws RelException {

	super(relSchema);
    }
    
    /** 
     * The constructor which uses the given relational schema and the normalization flag. 
     * 
     * @param relSchema 		The given relational schema. 
     * @param normalize			If the distance should be normalized.
     * @throws RelException 		if something goes wrong.
     */
    public KernelizedRelDistance(RelSchema relSchema, boolean normalize) throws RelException {

    super(relSchema, normalize);

    }

    /**
     * Initializes the instance of the distance. It does specific inialization steps
     * regarding the kernel to be used. They concern the relational schema to be used.
     * 
     * @param relSchema		The received relational schema.
     * @throws RelException		if something goes wrong.
     */
    
    protected void init(RelSchema relSchema) throws RelException {
	
	super.init(relSchema);
	// relKernel is only created by setOptions from the -K option, so the options must be set
	// before init runs or this call dereferences null.
	relKernel.setRelSchema(relSchema);
    }

    /**
     * Set distances are not supported by this class.
     * 
     * @param rel1		The containing relation of the first set of instances.
     * @param rel2		The containing relation of the second set of instances.
     * @param attrTo1		The attribute of rel1 which links the instances from the test set
     * and the first set of instances.
     * @param attrTo2		The attribute of rel2 which links the instances from the training set
     * and the second set of instances.
     * @param val1 		The value of attrTo1 which links the first set of instances and the instances 
     * from the test set.
     * @param val2 		The value of attrTo2 which links the second set of instances and the instances 
     * from the training set.
     * @return distance		Never returns normally.
     * @throws RelException 	    Always.  
     */
    public double distanceSet(Relation rel1, Relation rel2, Attribute attrTo1, Attribute attrTo2, 
	    double val1, double val2) throws RelException { throw new RelException("You can not invoke the " +
	           "\"distanceSet\" method from the \"KernelizedRelDistance\" class!"); 
	    }

    /**
     * Not supported by this class.
     */
    public double combineValues(double[] values, Relation rel2) 
    throws RelException { throw new RelException("Not implemented!"); }
        
    /**
     * Computes the distance between two complex objects given the kernel.
     * 
     * @param kab				The kernel value between the two points.
     * @param kaa				The kernel value of the first point.
     * @param kbb				The kernel value of the second point.
     */
    
    public static double distanceFromKernel(double kab, double kaa, double kbb) {
	
	// Euclidean distance in the kernel's feature space, ||a - b|| = sqrt(k(a,a) - 2k(a,b) +
	// k(b,b)). For example, kaa = 4, kbb = 9 and kab = 5 give sqrt(4 - 10 + 9) = sqrt(3), about
	// 1.732. The value under the root must be non-negative, since Math.sqrt returns NaN otherwise.
	// Equal points give sqrt(0) = 0, which is why the distance is reflexive.
	return Math.sqrt(kaa - 2*kab + kbb);
    }

    /** 
     * Computes the distance between the given instances.
     * 
     * @param testInst 		The first relational instance
     *                          to compute the distance from.
     * @param trainInst 	The second relational instance
     *                          to compute the distance to.
     * @return 			The computed distance between the given instances.
     * @throws RelException     If something goes wrong
     * 				during the kernel computation.
     */
    public double distance(Instance testInst, Instance trainInst) 
    throws RelException {

	double kab = 0, kaa = 0, kbb = 0;
	
	Relation testRel = (Relation)testInst.dataset();
	Relation trainRel = (Relation)trainInst.dataset();
	
	// The two terms that involve the test instance go through compute, while the training
	// self-kernel goes through relKernelSameRel. All three terms must come from the same kernel so
	// that the expression under the root stays a squared norm.
	kab = relKernel.compute(testInst, trainInst);
	kbb = relKernel.relKernelSameRel(trainInst, trainInst);
	kaa = relKernel.compute(testInst, testInst);
		
	return distanceFromKernel(kab, kaa, kbb);
    }
    
    /** 
     * Computes the kernel value between the two given instances from the same relation.
     * 
     * @param firstInst			The first instance to be included in the kernel computation.
     * @param secondInst		The second instance to be included in the kernel computation.
     * @return		The computed kernel value.
     * @exception RelException		If something goes wrong 
     * during the kernel computation.
     */
    
    public double relKernelSameRel(Instance firstInst, Instance secondInst) throws RelException {
    	
    	return relKernel.relKernelSameRel(firstInst, secondInst);
    }
    
	/**
	 * Sets the objects options.
	 * 
	 * @param options The options to set
	 * @exception Exception if an option is not supported or no kernel is given
	 */
	public void setOptions(String[] options) throws Exception {
	 
	// The -K value arrives quoted and back-quoted by getOptions. The quotes are removed first and
	// the back-quoting undone second, reversing the order in which getOptions applied them.
	String kernelName = Utils.getOption('K', options);
	kernelName = RelUtils.removeQuotes(kernelName);
	kernelName = Utils.unbackQuoteChars(kernelName);
	
	// Splits the text into the kernel class under "name" and its own option array under "options".
	HashMap hm = RelUtils.nameOptions(kernelName);
	
	// A kernel is mandatory. An absent or empty -K fails here instead of leaving relKernel null
	// for init and distance.
	if (kernelName.length() != 0) {
	    relKernel = 
		(RelKernel)RelUtils.forName(RelKernel.class, 
			(String)hm.get("name"), (String [])hm.get("options"), false);
	}
	else {
	    throw new Exception("No cpmplex kernel given!");
	}
	
	// Utils.getOption has already removed -K from the array, so the superclass never sees the
	// kernel option.
	super.setOptions(options);
	}
	
	/**
	 * Gets the set of options of the distance.
	 * @return	The options of the distance.
	 */
	public String [] getOptions() {

	String[] options = super.getOptions();
	int current = options.length;
	String [] newOptions = new String[options.length + 2];
	
	System.arraycopy(options, 0, newOptions, 0, options.length);
	
	if (relKernel != null) {
	    newOptions[current++] = "-K";
	    newOptions[current++] = "\"" 
		+ Utils.backQuoteChars(relKernel.toSummaryString()) 
		+ "\"";
	}
	// Any slot left unused when no kernel is set becomes an empty string, so the returned array
	// never holds null entries.
	while (current < newOptions.length) {
	    newOptions[current++] = "";
	}
	return newOptions;
}
	
	/**
	 * Lists the general options of the distance and the options 
	 * of the ones specific to the distance measure.
	 * @return  	The list of options.
	 */
	public Enumeration listOptions() {

	FastVector fv = new FastVector();
	Option o;
	Enumeration e;
	
	e = super.listOptions();
	
	while (e.hasMoreElements()) {
	    o = (Option) e.nextElement();
	    // Inherited options with these seven names are left out of the list, and every other
	    // inherited option is kept.
	    if (!o.name().equals("N") && !o.name().equals("E") && !o.name().equals("G") && !o.name().equals("F") &&
	        !o.name().equals("O") && !o.name().equals("R") && !o.name().equals("A")) {
	      fv.addElement(o);
	    }
	}
	fv.addElement(new Option("\tName of complex kernel.",
		"K", 1, "-K \"complex_kernel_name options\""));
	

	// The kernel's own options can only be listed once -K has created it.
	if (relKernel != null) {
	    e = relKernel.listOptions();
	    while (e.hasMoreElements()) {
		o = (Option) e.nextElement();
		fv.addElement(o);
	    }
	}

	return fv.elements();
	
	}
	
	/**
	 * Returns a textual description of the distance.
	 */
	public String toString() {
	
	String s = super.toString();
	
	if (relKernel != null) {
	    s += relKernel;
	}
	return s;
    }
}

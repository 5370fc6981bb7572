package weka.rl.core.distance;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.Pointer;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;

/** 
 * Adaptive Setting of Weights for the distance between two sets of
 * equal cardinality, computed from the pairwise distances between
 * the elements of both sets.
 *        
 * In the first method, the weight vector is a EMatrix with one only column.
 * And in the second method, the weights is a square EMatrix. Both have one
 * row per pair of elements (the square of the cardinality of the
 * child-relation of the given dataset), as compute flattens the pairs.
 *
 */
public class SetAdaptive extends RelFromMatrixComputable {
    
    /**
     * Selects the weight shape. Method 1 uses a setC^2 by 1 column, and method 2 uses a setC^2 by
     * setC^2 matrix.
     */
    protected int method = 1; 		// 1: Using independent component in quadratic form.
    								// 2: Using InvSigma in quadratic form.
    	
	protected final double INIT_WEIGHT_VALUE = 1;
	
    /**
     * Common size of every child set, fixed by init and used to size the weights.
     */
    protected int setC;
    
	/** The weights used to compute the distances */
    protected EMatrix weights;
    
    protected int classIndex;
    protected int keyIndex;
    protected int numInst;
    
    /**
     * These control learn: it stops when the relative change is at most TOLERANCE or after
     * MAX_COUNT iterations, and every line-search step divides lambda by REDUCTION.
     */
    protected static final double TOLERANCE = 1.0e-4;
    protected static final double REDUCTION = 2.0;
    protected static final int MAX_COUNT = 50;
    
    protected int numIter;
    protected double error=Double.MAX_VALUE;
    
    public SetAdaptive() throws RelException {
        super();
    }
    
    /**
     * Requires exactly one link from the main relation, and every main instance's child set must
     * have the same size before the weights are allocated.
     */
    protected void init(RelSchema relSchema) throws RelException {
    	super.init(relSchema);
        // caching values of the main relation
        numInst = this.mainRel.numInstances();
        keyIndex = this.mainRel.getKeyIndex();
        classIndex = this.mainRel.classIndex();
        //
        if (this.mainRel.links().size() != 1) {
            throw new RelException("Wrong number of relations " +
                                "(It has to be one child relation)");
        }
        double[] setCard = new double[this.mainRel.numInstances()];
        Pointer pt = (Pointer)(this.mainRel.links()).elementAt(0);
        Relation toRel = pt.getToRel();
        Attribute attrFrom = this.mainRel.attribute(pt.getFromAttrIndex());
        Attribute attrTo = toRel.attribute(pt.getToAttrIndex());
        for (int j = 0; j < this.mainRel.numInstances(); j++) {
            Instance inst = this.mainRel.instance(j);
            double val = RelDistance.convertValue(attrFrom, attrTo, inst.value(attrFrom));
            int[] indx = toRel.getIndices(attrTo, val);
            setCard[j] = indx.length;
        }
        // Zero variance means every set has the same size, e.g. sizes 3,3,3 pass and 3,3,4 throw.
        if (Utils.variance(setCard) != 0) {
            throw new RelException("All the sets must be of equal cardinalities.");
        }
        this.setC = (int)setCard[0];
        this.initWeights();
    }
    
    /**
     * Every weight starts at INIT_WEIGHT_VALUE. An unknown method throws before anything is
     * allocated.
     */
    protected void initWeights()  throws RelException {
        switch (this.method) {
            case 1: // {Wp}
                    this.weights = new EMatrix(this.setC * this.setC, 1);
                    break;
            case 2: // W
                    this.weights = new EMatrix(this.setC * this.setC, this.setC * this.setC);
                    break;
            default: throw new RelException("Method not implemented.");
        }
        //filling the EMatrix with the INITIAL WEIGHT value
        for (int i = 0; i < this.weights.numRows(); i++) {
            for (int j = 0; j < this.weights.numColumns(); j++) {
                this.weights.setElement(i, j, this.INIT_WEIGHT_VALUE);
            }
        }
    }


    /** Runs a conjugate gradient optimization over the weights. */
    public void learn() throws Exception {
        double obj = 0;
        double obj_previous=0;
        EMatrix Wprevious=null;
        
    	// Initialize w_0=W: existing initial point. Initialize iteration step t=0
    	FastVector steps = new FastVector(); //Store the steps
        // The search works on a clone, so the weight matrix is not written while iterating.
        EMatrix w = (EMatrix) weights.clone();
    	function(w);
        error=Double.MAX_VALUE;
   
        numIter=0;
        while(Utils.gr(error,TOLERANCE)&& numIter<MAX_COUNT ) {
        
        	double obj_initial=function(w);
	        
	        // Compute (with the original function) gradient g_t=∇f(W_t) at w_t
	    	EMatrix step = step().multiplyByScalar(-1);
	    	steps.addElement(step);   

	    	// If t>0, then compute: b_t=((s_t-s_(t-1))'*s_t)/(s_(t-1)'*s_(t-1));
            //                      s_t=s_t+b_t*s_(t-1).
	    	if (numIter>0){
	    		EMatrix prevStep = (EMatrix) steps.elementAt(numIter-1); // s_(t-1)
	    		double b=(step.transpose().substract(prevStep.transpose()).multiply(step)).getElement(0,0)/
	    		prevStep.transpose().multiply(prevStep).getElement(0,0);
	    		// A negative beta is clamped to 0, which restarts the search from the plain step.
	    		b=Math.max(0,b); // Beta-Powell 
	    		step = step.add(prevStep.multiplyByScalar(b)); //s_t=s_t+b_t*s_(t-1).
	    	}
	    	
	    	// Find the better value of alpha=lambda
        	double lambda=10.0;
        	EMatrix Wtemp=w.add(step.multiplyByScalar(lambda));
        	// Projection back onto the feasible set: method 1 clips negative weights to 0, and
        	// method 2 projects onto the positive semidefinite cone.
        	Wtemp=(method==1?Wtemp.max(0.0):Wtemp.PSDcone());
    		while(Wtemp.isZeros()){
    			lambda=lambda/REDUCTION;
    			Wtemp=w.add(step.multiplyByScalar(lambda));
    			Wtemp=(method==1?Wtemp.max(0.0):Wtemp.PSDcone());
		    }
    		obj=function(Wtemp);
	    	while(Double.isNaN(obj)||Double.isInfinite(obj)){
	    		lambda=lambda/REDUCTION;
	    		Wtemp=w.add(step.multiplyByScalar(lambda));
	    		Wtemp=(method==1?Wtemp.max(0.0):Wtemp.PSDcone());
	    		obj=function(Wtemp);
	    	}
	    	// Starts above obj so that the decreasing loop runs at least once and Wprevious gets
	    	// set.
	    	obj_previous=obj+1.1;
	    	while(obj<obj_previous){
	    		obj_previous=obj;
	    		Wprevious=(EMatrix)Wtemp.clone();
	    		lambda=lambda/REDUCTION;
	    		Wtemp=w.add(step.multiplyByScalar(lambda));
		    	Wtemp=(method==1?Wtemp.max(0.0):Wtemp.PSDcone());
	    		obj=function(Wtemp);
	    	}
	    	
	    	// Keeps the last point whose objective improved along the line.
	    	if (Wprevious!=null) w=(EMatrix)Wprevious.clone();
			else w=(EMatrix)Wtemp.clone();
	    	
	    	// Relative change between the start of the iteration and the accepted point, e.g. 1.0
	    	// down to 0.9 gives |−0.1 / 0.9| ≈ 0.111.
	    	error=Math.abs((obj_previous-obj_initial)/obj_previous);
	    	numIter++;
	    		        	
        }
        
        this.weights=w;
    }    

    /** The objective function for the given weights. */
    protected double function(EMatrix weights) throws Exception {
        return 0;
    }

    protected EMatrix step() throws Exception {
        return new EMatrix(1,1);
    }

    @Override
    public double compute(EMatrix m) throws RelException {
        int set1Size = m.numRows();
        int set2Size = m.numColumns();
        int it = 0;
        // The matrix is flattened row by row. Sizing by set2Size squared equals set1Size ×
        // set2Size only because init requires equal cardinalities.
        EMatrix hist = new EMatrix(set2Size * set2Size, 1);
        for (int i = 0; i < set1Size; i++) {
            for (int j = 0; j < set2Size; j++) {
                hist.setElement(it++, 0, m.getElement(i, j));
            }
        }
        double distance = 0.0D;
        switch (method) {
        	
            // Weighted sum of the flattened distances followed by a 1/minkowski root. When
            // normVector is set, the sum is first divided by the weight total.
            case 1: distance = weights.transpose().multiply(hist).getElement(0, 0);
         	        if (normVector){
         	            return Math.pow((distance / weights.sum()),1.0/minkowski);
         	        } else {
         	            return Math.pow(distance,1.0/minkowski);
         	        }
            case 2: 
                    // Quadratic form hist' W hist, whose square root is the distance.
                    distance = (hist.transpose().multiply(weights.multiply(hist))).getElement(0, 0);
                    return Math.sqrt(distance);
            default: throw new RelException("Method not implemented.");
        }
        
    }
    
    public String toString(){
    	return "";
    }
}

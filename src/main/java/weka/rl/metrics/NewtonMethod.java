package weka.rl.metrics;

import weka.rl.core.EMatrix;
import weka.rl.core.Relation;

/**
 * <p>Abstract class NewtonMethod, from which all Newton-based metric-learning 
 * methods extend.</p>
 */
public abstract class NewtonMethod 
extends GradientMethod {
	
	
	/** The hessian matrix. */
	protected EMatrix H;
	
	
	/**
     * Method called before running the metric learning method, that 
     * can be used to initialize parameters, matrices, etc.
     * 
     * @param rel the training relation.
     * @throws Exception in case of wrong parameters.
     */
	protected void init(Relation rel) 
	throws Exception {
    	
		super.init(rel);
		
		// Square in the number of weight rows, whatever the number of weight columns.
		H = new EMatrix(weights.numRows(), weights.numRows());
    	
    }
	
	
	/**
	 * Performs a step of the Newton method.
	 * 
	 * @return an EMatrix with the update term for the weights matrix.
	 * @throws Exception if the update fails.
	 */
	protected EMatrix step()
	throws Exception {
	
        // The gradient field is set before hessian() is called. The returned step is H inverse
        // times that gradient, and the caller applies it to the weights.
        gradient = gradient();
        
        H = hessian();
        
        return H.getInverse().multiply(gradient);
        
    }
    
    
	/**
	 * Calculates the hessian of the function.
     * 
     * @return an EMatrix with the hessian values.
     * @throws Exception if the calculation fails.
	 */
	protected abstract EMatrix hessian() 
	throws Exception;


	/**
	 * Returns a string describing the object.
	 * 
	 * @return a string with a description of the learner.
	 */
	public String toString() {
		
		return super.toString();
		
	}
	
	
}

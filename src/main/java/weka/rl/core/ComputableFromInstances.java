package weka.rl.core;

import weka.core.Instance;

/**
 * Interface for all elements (distances, ...) that can be computed from two instances
 * in a relational way
 */
public interface ComputableFromInstances {
	
	/**
	 * Compute something from the main relation
	 * @param inst1 first instance to be used
	 * @param inst2 second instance to be used
	 * @return the value
	 * @throws RelException 
	 */
	public double compute (Instance inst1, Instance inst2) throws RelException;
	
}

package weka.rl.core;

/**
 * Interface for all elements (distances, evaluations metrics, kernels) that can be computed
 * from a relation given as a Matrix-Relation constructed from features.
 */

public interface ComputableFromMatrix{
	
	/**
	 * 
	 * @param emat The matrix relation of the relation
	 * @return the value of the computation done on the matrix-relation
	 * @throws RelException 
	 */
	public double compute (EMatrix emat) throws RelException;

}

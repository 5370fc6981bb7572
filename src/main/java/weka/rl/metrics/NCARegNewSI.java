package weka.rl.metrics;

import weka.core.Instance;
import weka.rl.core.EMatrix;
import weka.rl.core.Relation;
import weka.rl.core.distance.Symmetrizable;

/**
* Regularized NCA variant on side information that uses a single
* normalizing factor over all instance pairs.
*/

public class NCARegNewSI 
extends NCAReg {
	
	
	/** The normalizing factor. */
	protected double Z;

	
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
    	
        boolean[][] S = sim.getSMatrix();
        
        // One row and column per instance in the side-information matrix S. p, p0 and Zi are
        // per-instance tables this variant leaves unset, since it keeps the single normalizer Z.
        d2 = new double[S.length][S.length];
        p = null;
        p0 = null;
        Zi = null;
    	
    }
    
    
    /**
	 * Calculate a set of values to be used before computing the 
	 * function value and gradient. 
	 * 
     * @throws Exception if the computation fails.
	 */
	protected void preCompute()
	throws Exception {
    	
    	boolean[][] S = sim.getSMatrix();
    	Instance ii = null;
    	Instance ij = null;
    	
    	// For a symmetric distance only j >= i is computed and mirrored, roughly halving the
    	// distance calls. Otherwise every ordered pair is computed, because distance(a, b) may
    	// differ from distance(b, a).
    	if (relDist instanceof Symmetrizable) {
    		    		
    		double dist = 0;
    		for (int i=0; i<S.length; i++) {
    			
    			// Row i of S maps to an instance of rel through its primary key.
    			ii = rel.getInstance(sim.getSLinkPKByIndex(i));
            	
            	for (int j=i; j<S.length; j++) {
            		
    				ij = rel.getInstance(sim.getSLinkPKByIndex(j));
                	
    				dist = Math.pow(relDist.distance(ii, ij),2);
    				d2[i][j] = dist;
    				d2[j][i] = dist;
            		
            	}
	        	
            }
    		
    	} else {

    		for (int i=0; i<S.length; i++) {
    			
    			ii = rel.getInstance(sim.getSLinkPKByIndex(i));
            	
            	for (int j=0; j<S.length; j++) {
            		
    				ij = rel.getInstance(sim.getSLinkPKByIndex(j));
                	
    				d2[i][j] = Math.pow(relDist.distance(ii, ij),2);
            		
            	}
	        	
            }
    	}
    		
		// Must run after d2 is filled, since Z() reads it.
		Z = Z();
    	
    }
    
    
    /**
	 * Computes the value of the function for the given weights.
     * 
     * @param weights the weight values to be plugged in.
     * @return a double representing the function value.
     * @throws Exception if the calculation fails.
	 */
	protected double function(EMatrix weights) throws Exception {
    	    	
    	// Weights go into the relation before preCompute, so that d2 and Z reflect these weights.
    	setWeightsToRel(weights, true);
    	preCompute();
    	
    	double sum = 0;
    	
        boolean[][] S = sim.getSMatrix();
        
        for (int i=0; i<S.length; i++) {
            
            for (int j=i+1; j<S.length; j++) {
            	
            	if (S[i][j]) {
            		
	            	// Only similar pairs with i < j contribute. pij is exp(-d2) / Z; e.g. d2 = 0
	            	// and Z = 4 give 0.25.
	            	double pij = Math.exp(- d2[i][j]) / Z;
	            	// exp(-d2) underflows to 0 for large d2, and log(0) would drive the sum to
	            	// -infinity, so such pairs are skipped.
	            	if (pij != 0) sum += Math.log(pij);
	            	
            	}
            	
            }
            
        }
        
        double f = -sum;
        
        // Same lambda penalty as in NCAReg.
        f += lam * weights.fnorm();
		
		return f;
    
	}
    
    
    /**
	 * Computes the normalizing factor.
	 * 
	 * @return a double with the normalizing factor.
	 * @throws Exception if the calculation fails.
	 */
	protected double Z() 
	throws Exception {
		
		boolean[][] S = sim.getSMatrix();

        double sum = 0;
        
        // Each unordered pair is summed once (i < j) with the diagonal excluded, so only the upper
        // triangle of d2 is read. With fewer than two instances Z is 0.
        for (int i = 0; i < S.length; i++) {

        	for (int j = i+1; j < S.length; j++) {
        		
        		sum += Math.exp(- d2[i][j]);
        		
        	}
        }
        
        return sum;
        
	}
	
	
	/**
	 * Computes the gradient of the normalizing 
	 * factor with respect to the weights (for the full 
	 * matrix A, twice that with respect to AᵀA). 
	 * 
	 * @return an EMatrix with the gradient values.
	 * @throws Exception if the calculation fails.
	 */
	protected EMatrix derivativeZ() 
	throws Exception {
		
		boolean[][] S = sim.getSMatrix();
		int N = gradient.numRows();

        Instance ii = null;
    	Instance ij = null;
        
        EMatrix tempGradient = null;
        int attrIndexConv = 0;
        
        // Method 1 holds one weight per attribute (N x 1); method 2 holds a full N x N matrix.
        if (method == 1) {
        	
        	tempGradient = new EMatrix(gradient.numRows(), 1);
        	
        	for (int attrIndex = 0; attrIndex < N; attrIndex++) {
            	
        		// Maps the weight index to the attribute index expected by relDist.difference.
        		attrIndexConv = getAttributeOffset(attrIndex);
        		
                for (int i = 0; i < S.length; i++) {
                    
        			for (int j = i+1; j < S.length; j++) {
        				
        				ii = rel.getInstance(sim.getSLinkPKByIndex(i));
				    	ij = rel.getInstance(sim.getSLinkPKByIndex(j));
				    				
				        double diff = Math.pow(relDist.difference(rel, attrIndexConv, ii, ij), 2);
				    	
				    	// Every pair adds -2 * w * diff * exp(-d2); e.g. w = 0.5, diff = 4 and d2
				    	// = 0 give -4.
				    	tempGradient.addElement(attrIndex, 0, -2 * weigthsNonSquared.getElement(attrIndex, 0) * diff * Math.exp(- d2[i][j]));
				        
				    }
        		}
        	}

            return tempGradient;

        } else if (method == 2) {
        	
        	tempGradient = new EMatrix(gradient.numRows(), gradient.numRows());
        	
        	for (int attrIndex1 = 0; attrIndex1 < N; attrIndex1++) {
            	
        		int attrIndexConv1 = getAttributeOffset(attrIndex1);
            	
            	for (int attrIndex2 = 0; attrIndex2 < N; attrIndex2++) {
                	
            		int attrIndexConv2 = getAttributeOffset(attrIndex2);
                	
	            	for (int i = 0; i < S.length; i++) {
	                    
	        			for (int j = i+1; j < S.length; j++) {
	        				
	        				ii = rel.getInstance(sim.getSLinkPKByIndex(i));
					    	ij = rel.getInstance(sim.getSLinkPKByIndex(j));
					    				
					        double diff = relDist.difference(rel, attrIndexConv1, ii, ij) * relDist.difference(rel, attrIndexConv2, ii, ij);
					    	
					    	tempGradient.addElement(attrIndex1, attrIndex2, -2 * diff * Math.exp(- d2[i][j]));
					        
					    }
	                	
	                }
	            }
        	}

            return tempGradient;            
        }
        
        // Reached only for a method other than 1 or 2, in which case tempGradient is still null.
        return tempGradient;
        	
    }
	
	
    /**
	 * Calculates the gradient of the function.
     * 
     * @return an EMatrix with the gradient values.
     * @throws Exception if the calculation fails.
	 */
	public EMatrix gradient() 
    throws Exception {
        	    	
        boolean[][] S = sim.getSMatrix();
        int N = gradient.numRows();
        
        Instance ii = null;
    	Instance ij = null;
        
        EMatrix tempGradient = null;
        
        // derZ does not depend on the pair, so it is computed once before the loops.
        EMatrix derZ = derivativeZ();
        
        int attrIndexConv = 0;
        
        if (method == 1) {
        	
        	tempGradient = new EMatrix(gradient.numRows(), 1);
        	
        	for (int attrIndex = 0; attrIndex < N; attrIndex++) {
            	
            	attrIndexConv = getAttributeOffset(attrIndex);
            	
                for (int i = 0; i < S.length; i++) {
                    
        	        for (int j = i+1; j < S.length; j++) {
        	        	
                        if (S[i][j]) {
                        	
	                        ii = rel.getInstance(sim.getSLinkPKByIndex(i));
					    	ij = rel.getInstance(sim.getSLinkPKByIndex(j));
					    				
					        double diff = Math.pow(relDist.difference(rel, attrIndexConv, ii, ij), 2);    	
					        
     		        		// Each similar pair adds 2 * diff * w plus derZ / Z for this weight
     		        		// entry.
     		        		tempGradient.addElement(attrIndex, 0, 2 * diff * weigthsNonSquared.getElement(attrIndex, 0) + derZ.getElement(attrIndex, 0) / Z);
					        
                        }
        	        }
        	    }
        	}
        	
        } else if (method == 2) {
        	
        	tempGradient = new EMatrix(gradient.numRows(), gradient.numRows());
        	
        	for (int attrIndex1 = 0; attrIndex1 < N; attrIndex1++) {
        		
            	int attrIndexConv1 = getAttributeOffset(attrIndex1);
            	
            	for (int attrIndex2 = 0; attrIndex2 < N; attrIndex2++) {
            		
                	int attrIndexConv2 = getAttributeOffset(attrIndex2);
                    	
	            	for (int i = 0; i < S.length; i++) {
	                    
	        	        for (int j = i+1; j < S.length; j++) {
	        	        	
	                        if (S[i][j]) {
	                        	
					    		ii = rel.getInstance(sim.getSLinkPKByIndex(i));
						    	ij = rel.getInstance(sim.getSLinkPKByIndex(j));
						    				
						        double diff = relDist.difference(rel, attrIndexConv1, ii, ij) * relDist.difference(rel, attrIndexConv2, ii, ij);
						        
	     		        		tempGradient.addElement(attrIndex1, attrIndex2, 2 * diff + derZ.getElement(attrIndex1, attrIndex2) / Z);
						        
	        	        	}
	        	    	}
	                }
	            }
        	}
        	
        	// The sums above are twice the derivative by AᵀA; d f(AᵀA)/dA = 2A f'(AᵀA).
        	tempGradient = weigthsNonSquared.multiply(tempGradient);
        }
        
        // Take into account the vector 
        // regularization term
        
        for (int i = 0; i < tempGradient.numRows(); i++) {
        	for (int j = 0; j < tempGradient.numColumns(); j++) {
        		
        		// The regularizer is added to every entry after the pair sums, matching the lam
        		// term in function.
        		tempGradient.addElement(i, j, lam * 2 * weigthsNonSquared.getElement(i, j));
        	}
        }
        
        // Also stored in the field, so later reads of gradient see this result.
        gradient = tempGradient;
        
        return gradient;
        
    }

}

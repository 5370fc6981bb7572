package weka.rl.metrics;

import weka.core.Instance;
import weka.rl.core.EMatrix;
import weka.rl.core.Relation;
import weka.rl.core.distance.Symmetrizable;

/**
* Regularized NCA variant on side information that uses a
* normalizing factor per instance.
*/

public class NCARegSI 
extends NCAReg {		
    
	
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
        
        // Unlike the single-Z variant, this one keeps the p table and one normalizer per instance
        // in Zi; p0 is left unset.
        d2 = new double[S.length][S.length];
        p = new double[S.length][S.length];
        p0 = null;
        Zi = new double[S.length];
    	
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
    	
    	// Symmetric distances are computed for j >= i and mirrored; otherwise every ordered pair
    	// is computed.
    	if (relDist instanceof Symmetrizable) {
    		    		
    		double dist = 0;
    		for (int i=0; i<S.length; i++) {
    			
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
    	
    	// All Zi are filled before any p(i, j) below is evaluated.
    	for (int i=0; i<S.length; i++) {
    		
    		Zi[i] = Z(i);
    		// Zi is 0 when there is only one instance or when every exp(-d2) underflows; the floor
    		// keeps it nonzero.
    		if (Zi[i] == 0) Zi[i] = FUDGE;
    		
    	}
        
	    for (int i=0; i<S.length; i++) {
    		for (int j=0; j<S.length; j++) {
    			
    			p[i][j] = p(i,j);
    			
    		}
    	}
    	
    }
    
    
    /**
	 * Computes the value of the function for the given weights.
     * 
     * @param weights the weight values to be plugged in.
     * @return a double representing the function value.
     * @throws Exception if the calculation fails.
	 */
	protected double function(EMatrix weights) throws Exception {
    		
    	// Weights are applied before preCompute so that d2, Zi and p match these weights.
    	setWeightsToRel(weights, true);
    	preCompute();
    	
    	double sum = 0;
    	
        boolean[][] S = sim.getSMatrix();
        
        for (int i=0; i<S.length; i++) {
            
        	double sumTmp = 0;
        	
        	// Every similar j enters, as in p(i).
        	for (int j = 0; j < S.length; j++) {

	          	if (S[i][j]) {
	            	            	
	            	sumTmp += p[i][j];
	            	
	            }
	        }
        	
        	// Instances with no similar partner, or whose p values are all 0, are skipped to keep
        	// log finite.
        	if (sumTmp != 0) sum += Math.log(sumTmp);
            
        }
        
        double f = -sum;
        
        f += lam * weights.fnorm();
		
		return f;
    
	}
	
	
	/** 
     * Computes the sum of pij over all instances j similar to instance i.
     * 
     *  @param i the index of the instance.
     *  @return a double with the summed pij values.
     *  @throws Exception if computation fails.
     */
	protected double p(int i)
	throws Exception {
    	
    	boolean[][] S = sim.getSMatrix();
    	
    	double sum = 0;
    	
        // Includes j < i, and j == i whenever S marks it similar.
        for (int j = 0; j < S.length; j++) {

          	if (S[i][j]) {
            	            	
            	sum += p[i][j];
            	
            }
        }
    	
        return sum;
		
    }
	
	
	/**
     * Computes the normalizing factor for instance i.
     * 
     *  @param i the index of the instance.
     *  @return a double representing the normalizing factor.
     *  @throws Exception if computation fails.
     */
    protected double Z(int i) 
	throws Exception {
		
		boolean[][] S = sim.getSMatrix();

        double sum = 0;
        
        for (int k = 0; k < S.length; k++) {
        	
        	if (k != i) {
        		
        		sum += Math.exp(- d2[i][k]); 	
        	}

        }
        
        return sum;
        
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
        int attrIndexConv = 0;
        
        if (method == 1) {
        	
        	tempGradient = new EMatrix(gradient.numRows(), 1);
        	
        	for (int attrIndex = 0; attrIndex < N; attrIndex++) {
        		
        		attrIndexConv = getAttributeOffset(attrIndex);
            	
                for (int i = 0; i < S.length; i++) {
                	
                	// pVal depends only on i, so it is computed once per row rather than once per
                	// pair.
                	double pVal = p(i);
                	
                	double pk1 = sim.getSLinkPKByIndex(i);
	        		ii = rel.getInstance(pk1);
                    
        	        for (int j = 0; j < S.length; j++) {
        	        	
        	        	double pk2 = sim.getSLinkPKByIndex(j);
	        			ij = rel.getInstance(pk2);
				    	
                        double diff = Math.pow(relDist.difference(rel, attrIndexConv, ii, ij), 2);
                        
                        // Every pair adds diff * p; similar pairs also subtract diff * p / pVal.
                        tempGradient.addElement(attrIndex, 0, diff * p[i][j]);
                        
                        if (S[i][j] && pVal != 0) tempGradient.addElement(attrIndex, 0, - diff * p[i][j] / pVal);
				    		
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
	                    
	        	        double pVal = p(i);
	                	
	                	double pk1 = sim.getSLinkPKByIndex(i);
		        		ii = rel.getInstance(pk1);
	                    
	        	        for (int j = 0; j < S.length; j++) {
	        	        	
	        	        	double pk2 = sim.getSLinkPKByIndex(j);
		        			ij = rel.getInstance(pk2);
					    				
					        double diff = relDist.difference(rel, attrIndexConv1, ii, ij) * relDist.difference(rel, attrIndexConv2, ii, ij);
                        
	                        tempGradient.addElement(attrIndex1, attrIndex2, diff * p[i][j]);
	                        
	                        if (S[i][j] && pVal != 0) tempGradient.addElement(attrIndex1, attrIndex2, - diff * p[i][j] / pVal);
					    }
	                }
	            }
        	}
        }
        
        if (method == 2) {
        	
        	// The accumulated sum is multiplied by -2A (d f(AᵀA)/dA = 2A f'(AᵀA)), then the
        	// penalty 2 * lam * A is added.
        	tempGradient = weigthsNonSquared.multiply(tempGradient).multiplyByScalar(-2).add(weigthsNonSquared.multiplyByScalar(2 * lam));
        	
        } else {
	        for (int i = 0; i < tempGradient.numRows(); i++) {
	        	for (int j = 0; j < tempGradient.numColumns(); j++) {
	        		
	        		// The accumulated sum is scaled by -2w, then the penalty 2 * lam * w is added;
	        		// e.g. sum 3, w = 0.5 and lam = 0.1 give -3 + 0.1 = -2.9.
	        		tempGradient.setElement(i, j, - tempGradient.getElement(i, j) * weigthsNonSquared.getElement(i, j) * 2);
	        		
	        		tempGradient.addElement(i, j, lam * 2 * weigthsNonSquared.getElement(i, j));
	        	}
	        }
        }
        
        // Also stored in the field, so later reads of gradient see this result.
        gradient = tempGradient;
        
        return gradient;
        
    }

}

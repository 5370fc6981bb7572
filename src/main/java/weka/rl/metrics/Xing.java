package weka.rl.metrics;

import weka.core.Instance;
import weka.rl.core.EMatrix;
import weka.rl.core.Relation;
import weka.rl.core.distance.Symmetrizable;

/**
 * <p>Gradient-based metric learning with side information: minimizes the 
 * squared distances between instances of the same class while keeping the 
 * distances between instances of different classes large.</p>
 */
public class Xing 
extends GradientMethod {
	
	
	/** The pre-computed table with the distances. */
	protected double[][] d2;
	
	
	/** The pre-computed table with similarities. */
	protected double[][] p0;
	
	
	/** The sum of distances for similar instances. */
	protected double dS;
	
	
	/** The sum of distances for dissimilar instances. */
	protected double dD;
	
	
	/**
     * Method called before running the metric learning method, that 
     * can be used to initialize parameters, matrices, etc.
     * 
     * @param trainRel the training relation.
     * @throws Exception in case of wrong parameters.
     */
    protected void init(Relation trainRel) 
    throws Exception {
    	    	
    	super.init(trainRel);
        
        // Both tables are indexed by instance position in rel and sized numInst x numInst.
        d2 = new double[numInst][numInst];       
        p0 = new double[numInst][numInst];
    	
    }
    
    
    /**
	 * Pre-computes the distances and similarities between
	 * instances.
	 * 
	 * @throws Exception if computation fails.
	 */
    protected void preCompute()
    throws Exception {
    	    	
    	// Symmetric distances are computed for j >= i and mirrored; otherwise every ordered pair
    	// is computed.
    	if (relDist instanceof Symmetrizable) {
    		    		
    		double dist = 0;
    		for (int i = 0; i < numInst; i++) {
            	
            	for (int j = i; j < numInst; j++) {
	                	
    				dist = Math.pow(relDist.distance(rel.instance(i), rel.instance(j)),2);
    				d2[i][j] = dist;
    				d2[j][i] = dist;
            		
            	}
            }
    		
    	} else {

    		for (int i = 0; i < numInst; i++) {
            	
            	for (int j = 0; j < numInst; j++) {
            		
                	d2[i][j] = Math.pow(relDist.distance(rel.instance(i), rel.instance(j)),2);
                	
            	}
            }
    	}
    	
    	// p0 marks same-class pairs with 1, including i == j. Class values do not depend on the
    	// weights, so the marks are the same on every call.
    	for (int i = 0; i < numInst; i++) {
        	
        	for (int j = i; j < numInst; j++) {
                	
        		if (rel.instance(i).value(classIndex) == rel.instance(j).value(classIndex)) {
        			
        			p0[i][j] = 1;
        			p0[j][i] = 1;
        			
        		}
        		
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
	protected double function(EMatrix weights) 
	throws Exception {
		
    	// Distances must reflect the new weights before the sums below.
    	setWeightsToRel(weights);
    	preCompute();
    	    	
    	dS = 0;
    	dD = 0;
        	
        // Loops run over ordered pairs, so each unordered similar pair counts twice in dS and the
        // diagonal adds d2[i][i].
        for (int i=0; i < numInst; i++) {
            
            for (int j=0; j < numInst; j++) {
            	
            	if (p0[i][j] == 1) {
            		
            		dS += d2[i][j];

            	} else {
            		
            		// Dissimilar pairs add the unsquared distance, while similar pairs add the
            		// squared one.
            		dD += Math.sqrt(d2[i][j]);
            		
            	}
            }
        }
        
        // The floor keeps log(dD) finite and the 2 * dD divisor in gradient nonzero when there is
        // no dissimilar pair or all such pairs are at distance 0.
        if (dD == 0) dD = FUDGE;
        
        // e.g. dS = 2 and dD = e give 2 - 1 = 1.
        return dS - Math.log(dD);
        
	}
	
	
	/**
	 * Calculates the gradient of the function.
     * 
     * @return an EMatrix with the gradient values.
     * @throws Exception if the calculation fails.
	 */
    public EMatrix gradient() 
	throws Exception {
        	    	
        // This reads dD and p0 as left by the last function call, so function must run first for
        // the same weights.
        int N = gradient.numRows();
                    
        if (method == 1) {
        	
        	for (int i = 0; i < N; i++) {
	                    
        		// Method 1 uses only the diagonal terms, one weight per attribute.
        		double temp = sumAttrS(i, i) - funct1(i, i) / (2 * dD);
                gradient.setElement(i, 0, temp);
	                
			}
		    	
		} else if (method == 2) {
            
			for (int i = 0; i < N; i++) {
	                    
				for (int j = 0; j < N; j++) {
	                		
					double temp = sumAttrS(i, j) - funct1(i, j) / (2 * dD);
                    gradient.setElement(i, j, temp);
                    // Writing both (i, j) and (j, i) keeps the result symmetric, though each pair
                    // is computed twice.
                    gradient.setElement(j, i, temp);

				}
			}
            	        	
		} else {
				
			throw new Exception("Method not implemented.");
			
		}
        
        return gradient;
        
    }
         
    
    /** 
     * Calculates the sum, for all similar instance pairs, of the 
     * product of the differences for two given attributes.
     * 
     * @param attrIndex1 the index of the first attribute.
     * @param attrIndex2 the index of the second attribute.        
     * @return a double with the result.
     * @throws Exception if the calculation fails.
     */
    public double sumAttrS(int attrIndex1, int attrIndex2)
	throws Exception {
    	
		int attrIndexConv1 = getAttributeOffset(attrIndex1);
		int attrIndexConv2 = getAttributeOffset(attrIndex2);
    	
    	// Class and key attributes carry no learnable weight.
    	if (attrIndexConv1 == classIndex || attrIndexConv1 == keyIndex) throw new Exception("First attribute is either class or PK.");
    	if (attrIndexConv2 == classIndex || attrIndexConv2 == keyIndex) throw new Exception("Second attribute is either class or PK.");
    	
    	double dist = 0;
    	double diff1 = 0;
    	double diff2 = 0;
		
		for (int i = 0; i < numInst; i++) {
			
			for (int j = 0; j < numInst; j++) {
				
            	if (p0[i][j] == 1) {
					
					Instance i1 = rel.instance(i);
					Instance i2 = rel.instance(j);
					
					// An offset at or past numAttributes is a child link; difference hands it on to
					// the link's set distance, as distance does.
					diff1 = relDist.difference(rel, attrIndexConv1, i1, i2);
					
					// Same attribute: the second difference equals the first, so it is squared
					// rather than recomputed.
					if (attrIndexConv1 == attrIndexConv2) {
						
						dist += diff1 * diff1;
						
					} else {
						
						diff2 = relDist.difference(rel, attrIndexConv2, i1, i2);
						
						dist += diff1 * diff2;
						
					}
					
				}
				
			}
			
		}
		
		return dist;
		
	}
    
    
    /** 
     * Calculates the sum, for all dissimilar instance pairs, of the 
     * product of the differences for two given attributes 
     * divided by the distance between the pair.
     * 
     * @param attrIndex1 the index of the first attribute.
     * @param attrIndex2 the index of the second attribute.
     * @return a double with the result.
     * @throws Exception if the calculation fails.
     */
    protected double funct1(int attrIndex1, int attrIndex2)
	throws Exception {
    	
    	int attrIndexConv1 = getAttributeOffset(attrIndex1);
		int attrIndexConv2 = getAttributeOffset(attrIndex2);
        	
    	if (attrIndexConv1 == classIndex || attrIndexConv1 == keyIndex) throw new Exception("Attribute is either class or PK.");
    	if (attrIndexConv2 == classIndex || attrIndexConv2 == keyIndex) throw new Exception("Attribute is either class or PK.");
    	
    	double dist = 0;
    	double DW = 0;
    	Instance inst1 = null;
		Instance inst2 = null;
    	double delta1 = 0;
    	double delta2 = 0;
		
		for (int i = 0; i < numInst; i++) {
			
			for (int j = 0; j < numInst; j++) {
				
            	// Dissimilar pairs only. i == j is always marked similar, so it never enters here.
            	if (p0[i][j] == 0) {
					
            		inst1 = rel.instance(i);
					inst2 = rel.instance(j);
					
					
					// Unsquared distance, matching the square-root terms summed into dD.
					DW = relDist.distance(inst1, inst2);
					
					delta1 = relDist.difference(rel, attrIndexConv1, inst1, inst2);
					
					if (attrIndexConv1 == attrIndexConv2) {
						
						// Pairs at distance 0 are skipped to avoid division by zero.
						if (DW != 0) dist += delta1 * delta1 / DW;
						
					} else {
						
						delta2 = relDist.difference(rel, attrIndexConv2, inst1, inst2);
						
						if (DW != 0) dist += delta1 * delta2 / DW;
						
					}
					
				}
				
			}
			
		}
		
		return dist;
		
	}

}

/*
 * Combines per-depth distance matrices into one matrix per distance measure. For each measure
 * name, main loads that measure's file from every depthN/matrix directory, scales it according to
 * the -W or -I flag, and adds it to a running sum. Each sum is then written to the working
 * directory. Any failure stops the run and prints its stack trace.
 */
package weka.rl.various;

import java.io.FileReader;
import java.io.FileWriter;

import weka.core.Utils;
import weka.rl.core.EMatrix;

public class sumOfMatrixes {
	
	public static final double GAMMA = 0.5;

	  public String toString() {

	    return "";
	  }
	
	 public static void main(String[] args) {
		    
		    try{
		    	    boolean weight =  (Utils.getFlag('W',args));
		    	    boolean inverse =  (Utils.getFlag('I',args));
		    	    // The two flags choose opposite weightings, so they cannot both be set.
		    	    if (weight && inverse)
		    	    	throw new Exception("Both weighting and inverse set.");

		    	    // An unrecognised option left in args throws here, before any file is read.
		    	    Utils.checkForRemainingOptions(args);
		    		int NUM_DIRS = 11;
		    	    String[] dists ={"SL","AL","CL","SMD","Hausdorff","RIBL","Tanimoto",
		    	    				"SymmetricDiff","Linkings", "Surjections", "FairSurjections", "Matchings"};
		    	    EMatrix[] em = new EMatrix[dists.length];
		    	    // Sum the matrices of every depth directory, weighted by GAMMA^depth (-W),
		    	    // by GAMMA^(NUM_DIRS+1-depth) (-I), or averaged otherwise
		    	    for (int i = 0; i < dists.length; i++){
		    	    	for (int j = 1; j <=NUM_DIRS; j++){
		    			String file = "depth"+j+"/matrix/"+dists[i]+".dist.matrix";
		    			System.err.println(file);
		    			FileReader fileReader = new FileReader(file);
		    			EMatrix matrix = new EMatrix(fileReader);
		    			fileReader.close();
		    			// Example: with -W, depth 1 gets weight 0.5 and depth 11 gets 0.5^11,
		    			// about 0.00049; -I reverses this.
		    			if (weight)
		    				matrix = matrix.multiplyByScalar(Math.pow(GAMMA, j));
		    			else if (inverse)
		    				matrix = matrix.multiplyByScalar(Math.pow(GAMMA, NUM_DIRS+1-j));
		    			else
		    				matrix = matrix.divide(NUM_DIRS);
		    			// The first matrix read for a measure starts its sum.
		    			if (em[i] == null)
		    				em[i] = matrix;
		    			else
		    				em[i] = em[i].add(matrix);
		    	    	}
		    	    }
		    	    for (int i = 0; i < dists.length; i++){
			    			FileWriter fileWriter;
		
							fileWriter = new FileWriter(dists[i]+".dist.matrix");
		
				    	    em[i].write(fileWriter);
				    	    fileWriter.close();
		    	    	}
			} catch (Exception e) {
		      e.printStackTrace();
		      System.err.println(e.getMessage());
		    }
	 }

}

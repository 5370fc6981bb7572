package weka.rl.core.distance;

import java.util.ArrayList;

import weka.rl.core.EMatrix;
import weka.rl.core.RelException;

/**
 * Symmetric difference distance between sets.
 */

public class SymmetricDiff extends IntersectionBasedDist implements Reflexible, Symmetrizable {

	/**
	 * Constructor for use as a class. Not to be used for listing options.
	 */
	public SymmetricDiff() throws RelException {
	}

	/**
	 * Computes the distance between the sets represented as lines of the given matrix.
	 */
	public double compute(EMatrix m) throws RelException {
    int set1Size = m.numRows();
    int set2Size = m.numColumns();

	  // The size of the list from matrixMin is taken as the number of shared elements.
	  ArrayList ar = matrixMin(m, error);
	    
	  // (a + b - 2c) / (a + b); e.g. sizes 3 and 4 sharing 2 elements give 3/7, and identical sets
	  // give 0.
	  return (double)(set1Size + set2Size-(2 * ar.size()))/(double)(set1Size + set2Size);
	}	

}

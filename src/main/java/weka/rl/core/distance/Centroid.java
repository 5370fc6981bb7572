package weka.rl.core.distance;

import weka.rl.core.EMatrix;

/** 
 * Finds the central element (medoid) of a set from the matrix of the
 * pairwise distances between its elements.
 */
public class Centroid {

    /**
     * Returns the index of the row whose distances to all the elements
     * sum to the least; the first one on ties.
     */
    public int compute(EMatrix m) {
        int best = 0;
        double min = Double.MAX_VALUE;
        for (int i = 0; i < m.numRows(); i++) {
            double sum = 0;
            for (int j = 0; j < m.numColumns(); j++)
                sum += m.getElement(i, j);
            if (sum < min) {
                min = sum;
                best = i;
            }
        }
        return best;
    }

}

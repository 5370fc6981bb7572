package weka.rl.core.distance;

import weka.rl.core.EMatrix;
import weka.rl.core.RelException;

/** 
 * The average linkage distance between two relations (sets): the mean
 * of the distances between any object of the first set and any object
 * of the second set.
 */
public class AL extends RelFromMatrixComputable
                implements Symmetrizable {

    public AL() throws RelException {
        super();
    }

    /**
     * Returns the mean of all the entries of the matrix.
     */
    public double compute(EMatrix m) throws RelException {
        return m.sum() / (m.numRows() * m.numColumns());
    }

}

package weka.rl.core.distance;

import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;

/** 
 * The single link distance between two relations (sets), AKA minimum
 * distance: the minimum of the distances between any object of the
 * first set and any other object of the second set.
 */
public class SL extends RelFromMatrixComputable
                           implements Reflexible, 
                           Symmetrizable {
    
    public SL() throws RelException {
        super();
    }
    
    public SL(RelSchema relSchema) throws RelException {
        super(relSchema);
    }
    
    public SL(RelSchema relSchema, boolean normalize) throws RelException {
        super(relSchema, normalize);
    }
    
    /**
     * Returns the smallest entry of the whole matrix; Utils.sm's tolerance keeps the first of
     * near-equal values. An empty matrix would return Double.MAX_VALUE, but distanceSet does not
     * pass one.
     */
    public double compute(EMatrix m) throws RelException {
        double min = Double.MAX_VALUE;
        int set1Size = m.numRows();
        int set2Size = m.numColumns();
        double dst = 0;
     
        for (int i = 0; i < set1Size; i++) {
            for (int j = 0; j < set2Size; j++) {
                dst = m.getElement(i, j);
                if (Utils.sm(dst, min)) {
                    min = dst;
                }
            }
        }
        return min;
    }

}

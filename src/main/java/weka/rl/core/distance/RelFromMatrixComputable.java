package weka.rl.core.distance;

import weka.core.Attribute;
import weka.rl.core.ComputableFromMatrix;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;

/** 
 * It computes a distance between two relations (sets) taking as
 * input a matrix with the pairwise distances between the elements 
 * of such sets.
 */
public abstract class RelFromMatrixComputable extends DistCombination
                                 implements ComputableFromMatrix {

    public RelFromMatrixComputable() throws RelException {
        super();
    }
                                
    public RelFromMatrixComputable(RelSchema relSchema) throws RelException {
        super(relSchema);
    }
                                
    public RelFromMatrixComputable(RelSchema relSchema, boolean normalize) throws RelException {
        super(relSchema, normalize);
    }
            
    /** 
     * Builds the matrix of pairwise distances between both sets and
     * computes the set distance from it (0 if both sets are empty,
     * 1 if only one of them is).
     */
    public double distanceSet(Relation rel1, Relation rel2,
                              Attribute attrTo1, Attribute attrTo2,
                              double val1, double val2) throws RelException {
        int[] indx1 = rel1.getIndices(attrTo1, val1);
        int[] indx2 = rel2.getIndices(attrTo2, val2);
        int set1Size = indx1.length;
        int set2Size = indx2.length;
        // Rows follow the elements of rel1 and columns follow the elements of rel2, which is the
        // orientation subclasses read in compute.
        EMatrix m = new EMatrix(set1Size, set2Size);
        double dst = 0;
        double dist = 0;
        
        /* Setting the distances between the elements of both sets */
        for (int i = 0; i < set1Size; i++) {
            for (int j = 0; j < set2Size; j++) {
                m.setElement(i, j, distance(rel1.instance(indx1[i]), rel2.instance(indx2[j])));
            }
        }
        // compute is reached only with at least one row and one column; the empty cases return
        // fixed values whatever the subclass normalization is.
        if (set1Size > 0 && set2Size > 0)
            return this.compute(m);
        else
            if (set1Size == 0 && set2Size == 0)
                return 0;
            else 
                return 1.0;
    }


}

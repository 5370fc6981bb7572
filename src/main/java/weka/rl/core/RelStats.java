/*
 * Reports, for each link leaving the schema's root relation, how many rows of the linked relation
 * match each root instance. getStats walks the root's links in order, builds one count per root
 * instance by looking up the converted link value in the target relation, then appends summary
 * figures per target relation. main loads a schema from a file or standard input, prints these
 * figures and, with -v, the schema itself.
 */
package weka.rl.core;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;

import weka.core.Attribute;
import weka.core.Instance;
import weka.core.Utils;
import weka.rl.core.distance.RelDistance;

public class RelStats {

    RelSchema relSchema = null;
    
    /**
     * Bounds the per-cardinality counts in getStats to values 0 through MAX_CARD - 1, so with 1
     * only root instances with no matching rows are counted.
     */
    public static final int MAX_CARD = 1;

    /**
     * Constructor
     */
    public RelStats(RelSchema relSchema) {
        this.relSchema = relSchema;
    }

    /**
     * Returns the statistics.
     */
    public String getStats()
            throws RelException {
        
        // A null schema can only come from the constructor argument, so this is checked before any
        // root relation is read.
        if (relSchema == null)
            throw new RelException("Rel schema not initialized yet.");
        
        String s = "";
        
        Relation rootRel = relSchema.getRootRel();
        
        for (int i = 0; i < rootRel.links().size(); i++) {
            
            // Loop for set cardinality statistics.
            double[] setCard = new double[rootRel.numInstances()];
            // Each link is a Pointer from a root attribute to an attribute of another relation,
            // and each link gets its own block in the output.
            Pointer pt = (Pointer)rootRel.links().elementAt(i);
            Relation toRel = pt.getToRel();
            
            Attribute attrFrom = rootRel.attribute(pt.getFromAttrIndex());
            Attribute attrTo = toRel.attribute(pt.getToAttrIndex());
            for (int j = 0; j < rootRel.numInstances(); j++) {
                Instance inst = rootRel.instance(j);
                // The root value is converted into the target attribute's terms before the lookup,
                // so the index search compares like with like.
                double val = RelDistance.convertValue(attrFrom, attrTo, 
                        inst.value(attrFrom));
                int[] indx = toRel.getIndices(attrTo, val);
                setCard[j] = indx.length;
            }
            
            // Append the relation name.
            s += "Relation: " + toRel.relationName() + "\n" + 
                 "-------------" + "\n";
            
            // Append statistics.
            s += "\tMean of first level set cardinality: " + 
                    Utils.doubleToString(Utils.mean(setCard), 2) + "\n";
            // For 5 root instances the second argument is (5 + 1) / 2 = 3, the middle value.
            s += "\tMedian of first level set cardinality: " + 
                    (int)Utils.kthSmallestValue(
                            setCard, (setCard.length + 1)/2) + "\n";
            s += "\tMin / Max of first level set cardinality: " + 
                    (int)RelUtils.min(setCard) + " / " + 
                    (int)RelUtils.max(setCard) + "\n";
            for (int j = 0; j < MAX_CARD; j++)
                s += "\tNo of elements with " + j + " card: " + 
                    RelUtils.numOfElem(setCard, j) + "\n";
            
            s += "\n";
        }

        return s;
    }

    /**
     * Main method for testing this class.
     */    
    public static void main(String[] args) {
        
        try {
            // An absent -I option yields an empty string, which selects standard input below.
            String mtarffFile = Utils.getOption('I', args);
            boolean verbose = Utils.getFlag('v', args);
            Reader r = null;

            // Read an input file.
            if (mtarffFile.length() > 0) 
                r = new BufferedReader(new FileReader(mtarffFile));
            else
                r = new BufferedReader(new InputStreamReader(System.in));
            
            // Load the relational schema.
            RelSchema relSchema = new RelSchema(r);
            // The reader is closed only after RelSchema has loaded from it, which the statistics
            // then rely on.
            r.close();
            
            // Print the statistics.
            RelStats relStats = new RelStats(relSchema);
            System.out.println(relStats.getStats());
            
            if (verbose) {
                System.out.println("--------------------------------------");
                System.out.println(relSchema);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            System.err.println(e.getMessage());
        }
    }
}

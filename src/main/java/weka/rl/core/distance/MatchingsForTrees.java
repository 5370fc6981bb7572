/*
 * Computes a distance between two sets of related instances by passing a scaled matrix of their
 * pairwise distances to a native min-cost max-flow routine. distanceSet collects the indices of
 * both sets and handles empty sets directly. It builds the matrix with the larger set as rows,
 * scales it by multiplier, and calls the native method with M as the cost of an unmatched
 * instance. It then undoes the scaling and averages over both set sizes. setOptions requires the
 * inherited normalized-vector flag to be set.
 */
package weka.rl.core.distance;

import java.util.Enumeration;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.RelException;
import weka.rl.core.Relation;

public class MatchingsForTrees extends DistCombination implements Reflexible,
                                                           Symmetrizable {
    /** Default value 1 (if the distances and their matchings are normalized). */
    public static final double DEFAULT_M = 1.0;

    static{
        // Runs once when the class is initialized, so the native routine is bound before any
        // instance exists; the library path can be overridden through the system property, and a
        // failed load makes class initialization fail.
        System.load(System.getProperty("weka.rl.core.distance.MatchingsForTrees.library",
                "/net/warehouse/soft/weka/rel_weka/MatchingsFairSurjections-Distances/interfaceMaxFlow.so"));
    }

    //Creating function native
    public native double interfaceMINCOSTMAXFLOWNativeCall(double dMaxFlow,
                                                          int iRows,
                                                          int iColumns,
                                                          double dM,
                                                          double[][] pdPWMatrix);

    /**
     * Cost of an unmatched instance: returned as-is when exactly one set is empty, and passed to
     * the native routine multiplied by multiplier.
     */
    protected double M;
    /**
     * Distances and M are multiplied by this before the native call, and the flow cost is divided
     * by it afterwards, so the scaling cancels out in the result.
     */
    protected static int multiplier = 1000;

    public MatchingsForTrees() throws RelException {
        super();
        this.M = DEFAULT_M;
    }

    public double distanceSet(Relation rel1, Relation rel2,
                              Attribute attrTo1, Attribute attrTo2,
                              double val1, double val2) throws RelException {
        double flowCost = -1;

        int[] indx1 = rel1.getIndices(attrTo1, val1);
        int[] indx2 = rel2.getIndices(attrTo2, val2);
        int i,j;

        //Initializations of SizeSets, Distance matrix, distance, and unit of cardinality
        int set1Size = indx1.length;
        int set2Size = indx2.length;
        double dst=0;
        // The flow bound comes from the maximum cardinality of the first relation's attribute
        // only.
        int maxCardinality=rel1.getMaxCard(attrTo1);

        // Both sets empty give 0 and exactly one empty gives M, so the native routine never
        // receives an empty matrix.
        if(set1Size==0 && set2Size ==0) return 0.0;
        else if((set1Size==0 && set2Size!=0)||(set1Size!=0 && set2Size ==0)) return M;


        //Initialization of sizes for Maxflow
        int n = (set1Size < set2Size)?set2Size:set1Size;
        int m= (set1Size < set2Size)?set1Size:set2Size;

        //Distance matrix
        double[][] MatrisDistance;

        // The larger set always becomes the rows; on equal sizes the second set is used for rows,
        // and the row and column counts passed below follow the same order.
        if (set1Size > set2Size){
            MatrisDistance = new double[set1Size][set2Size];
            for (i=0;i<set1Size;i++) {
                for (j=0;j<set2Size;j++) {
                    dst=distance(rel1.instance(indx1[i]),rel2.instance(indx2[j]));
                    MatrisDistance[i][j] = dst*multiplier;
                }
            }
        }else{
            MatrisDistance = new double[set2Size][set1Size];
            for (i=0;i<set2Size;i++) {
                for (j=0;j<set1Size;j++) {
                    dst=distance(rel1.instance(indx1[j]),rel2.instance(indx2[i]));
                    MatrisDistance[i][j] = dst*multiplier;
                }
            }
        }

        double Q_X_W = maxCardinality;
        int SizeW_A = set1Size;  //witness set
        int SizeW_B = set2Size;  //witness set
        if(set1Size > set2Size){
            flowCost = interfaceMINCOSTMAXFLOWNativeCall(Q_X_W, SizeW_A, SizeW_B, M*multiplier, MatrisDistance);
        }
        else{
            flowCost = interfaceMINCOSTMAXFLOWNativeCall(Q_X_W, SizeW_B, SizeW_A, M*multiplier, MatrisDistance);
        }
        // Example: sizes 3 and 2 and a native cost of 450 give 450 / 1000 = 0.45, then 0.45 / 5 =
        // 0.09.
        return (flowCost/multiplier)/(set1Size+set2Size);
    }

    public void setOptions(String[] options) throws Exception {
        
        
        // -M is read before the superclass parses its options; if it is absent, M keeps its
        // current value.
        String MString = Utils.getOption('M', options);
        if (MString.length() != 0) {
            M = Double.parseDouble(MString);
        }
        super.setOptions(options);
        // Checked after the superclass has handled its options, so a missing -G rejects the whole
        // option set even though M may already have changed.
        if (! normVector)
            throw new Exception("Vector of distances has to be normalized (-G).");
    }
    
    public String[] getOptions() {
        String[] options = super.getOptions();
        // Copies the superclass options and appends "-M" and its value, matching what setOptions
        // reads.
        String[] optionsNew = new String[options.length + 2];
        System.arraycopy(options, 0, optionsNew, 0, options.length);

        optionsNew[options.length + 0] = "-M";
        optionsNew[options.length + 1] = "" + this.M;

        return optionsNew;
    }

    public Enumeration listOptions() {
        FastVector fv = new FastVector();

        /* Call first the listOption of superclasses and the add the specific */
        Enumeration e = super.listOptions();
        while (e.hasMoreElements()) {
            Option o = (Option)e.nextElement();
            fv.addElement(o);
        }

        // Added after all superclass options, so it is listed last.
        fv.addElement(new Option("\t Cost of unmatched instances " +
                                 "(Should be 1.0 if normalized matchings are used).\n",
                                 "M", 1, "-M <num>"));

        return fv.elements();
    }

    public String toString() {
        
        // Appends the unmatched-instance cost to the superclass description.
        StringBuffer text = new StringBuffer(super.toString());
        
        text.append("Cost of unmatched instances: " + this.M + "\n");
        text.append("==============\n");
        return text.toString();
        
    }


}

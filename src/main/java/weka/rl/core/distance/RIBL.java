/*
 * Provides a set distance computed from a pairwise distance matrix. Each element of the smaller
 * set takes its nearest distance to the larger set, and these minima are summed. By default the
 * sum is divided by the larger set size. The -n option selects the normalization, and any value
 * other than 0 leaves the plain sum.
 */
package weka.rl.core.distance;

import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;

/** 
 * The minimum single link distance (see {@link SL}) without
 * the last step as proposed in RIBL algorithm (Emde,Wettschereck, 96).
 * This leads to a normalized similarity in [0,1] (it doesn't apply to
 * distances according to the penalty for empty sets).
 */
public class RIBL extends RelFromMatrixComputable
                  implements Reflexible {

    /** The normalization type. */
    protected int normalizationType;
    /** Default 0: Divide by the max set cardinality. */
    public static final int NORMALIZATION_TYPE_DEFAULT = 0;
    
    public RIBL() throws RelException {
        this.normalizationType = NORMALIZATION_TYPE_DEFAULT;
    }
    
    /**
     * Example: rows [0.2,0.5,0.1] and [0.4,0.3,0.9] give minima 0.1 and 0.3, a sum of 0.4, and 0.4
     * / 3 ≈ 0.133 with the default normalization.
     */
    public double compute(EMatrix m) throws RelException {
        double min = Double.MAX_VALUE;
        int set1Size = m.numRows();
        int set2Size = m.numColumns();
        double dst = 0;
        double dist = 0;

        // With equal sizes the rows are the side being summed; otherwise the loops switch so the
        // smaller set is always summed.
        if (set1Size <= set2Size){
            for (int i = 0; i < set1Size; i++) {
                min = Double.MAX_VALUE;
                for (int j = 0; j < set2Size; j++) {
                    dst = m.getElement(i, j);
                    // Weka's tolerance-based comparison, so a value only marginally below the
                    // current minimum does not replace it.
                    if (Utils.sm(dst, min)) {
                        min = dst;
                    }
                }
                dist += min;
            }
        } else {
            for (int i = 0; i < set2Size; i++) {
                min = Double.MAX_VALUE;
                for (int j = 0; j < set1Size; j++) {
                    dst = m.getElement(j, i);
                    if (Utils.sm(dst, min)) {
                        min = dst;
                    }
                }
                dist += min;
            }
        }
        // Only case 0 is handled; any other type returns the unnormalized sum of minima.
        switch (this.normalizationType) {
            case 0: dist /= Math.max(set1Size, set2Size); break;
        }
        return dist;
    }

    public void setOptions(String[] options) throws Exception {
        // Sets the normalization type from -n before the superclass parses the remaining options;
        // a non-integer value throws NumberFormatException.
        String normalizeString = Utils.getOption('n', options);
        if (normalizeString.length() != 0) {
            normalizationType = Integer.parseInt(normalizeString);
        }
        super.setOptions(options);
    }
    
    public String[] getOptions() {
        String[] options = super.getOptions();
        // Appends "-n" and the current type after the superclass options, so the array round-trips
        // through setOptions.
        String[] optionsNew = new String[options.length + 2];
        System.arraycopy(options, 0, optionsNew, 0, options.length);
        optionsNew[options.length] = "-n";
        optionsNew[options.length + 1] = "" + normalizationType;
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
        fv.addElement(new Option("\tNormalization type.\n",
                                 "n", 1, "-n <num>"));

        return fv.elements();
    }

    public String toString() {

        String s;
        
        s = super.toString();
        s += "Normalization type: " + this.normalizationType + "\n";
        s += "==============\n";

        return s;
        
    }

}

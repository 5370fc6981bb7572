package weka.rl.core.distance;

import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelUtils;

/** 
 * The symmetric Minimum Distance defined por Kohonen (96).
 * The distance between two sets A and B is defined as the sum
 * involving, for each element of A (resp B), the minimum distance
 * with any element of B (resp A).
 */
public class SMD extends RelFromMatrixComputable
                           implements Reflexible, 
                           Symmetrizable {

    /** Default 0. */
    public static final int NORMALIZATION_TYPE_DEFAULT = 0;
    
    /** Normalization type
     * 0: Normalizes diving by the sum of the sizes of the sets.
     * 1: Does not change the original definition (divides by 2).
     * Any other value leaves the sum unchanged.
     */
    protected int normalizationType;

    public SMD() throws RelException {
        super();
        this.normalizationType = NORMALIZATION_TYPE_DEFAULT;
    }

    /**
     * Adds the row minima (each element of the first set to its nearest in the second) and the
     * column minima (the reverse). E.g. 2 rows and 3 columns with a total of 1.0 gives 0.2 under
     * type 0 and 0.5 under type 1.
     */
    public double compute(EMatrix m) throws RelException {
        int set1Size = m.numRows();
        int set2Size = m.numColumns();
        double dst = 0;
     
        for (int i = 0; i < set1Size; i++) {
            dst += RelUtils.min(m.getRow(i));
        }
        for (int j = 0; j < set2Size; j++) {
            dst += RelUtils.min(m.getColumn(j));
        }
        switch (this.normalizationType) {
            case 0: dst /= set1Size + set2Size; break;
            case 1: dst /= 2; break;
        }
        return dst;
    }

    /**
     * -n is read before the superclass parses the remaining options.
     */
    public void setOptions(String[] options) throws Exception {
        String normalizeString = Utils.getOption('n', options);
        if (normalizeString.length() != 0) {
            normalizationType = Integer.parseInt(normalizeString);
        }
        super.setOptions(options);
    }

    public String[] getOptions() {
        String[] options = super.getOptions();
        String[] optionsNew = new String[options.length + 2];
        System.arraycopy(options, 0, optionsNew, 0, options.length);
        // -n is appended after the superclass options so that setOptions can read it back.
        optionsNew[options.length ] = "-n";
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

package weka.rl.core;

import java.util.HashMap;

import weka.core.OptionHandler;
import weka.core.Utils;

/**
 * Class implementing some utility routines for relational classes.
 * 
 */
public class RelUtils {
    
    /** Some constants */
    public static double ln10 = Math.log(10);

    /**
     * One process-wide seed shared by all callers through these static methods, with no
     * synchronization.
     */
    private static int commonSeed = 1;
    
    public static int getCommonSeed() {
        
        return commonSeed;
    }
    
    public static int nextSeed() {
        
        // Pre-increment: right after resetSeed, the first nextSeed returns 2, not 1.
        return ++commonSeed;
    }
    
    public static void resetSeed() {
        
        commonSeed = 1;
    }
    
    public static void setSeed(int value) {
        
        commonSeed = value;
    }
    
    /** 
     * Splits a string into a class name and its options.
     */
    public static HashMap nameOptions(String s)
            throws Exception {

        String className = "";
        String[] searchOptions = null;
        HashMap hm = new HashMap();
	
        // An empty string yields name "" and null options. For example, "a.B -K 3" gives name
        // "a.B" and options {"-K", "3"}.
        if (s.length() != 0) {
            
            s = s.trim();
            // Only the first space separates the name; a tab after the name is not treated as a
            // separator.
            int breakLoc = s.indexOf(' ');
            className = s;
            
            if (breakLoc != -1) {
                className = s.substring(0, breakLoc);
                searchOptions = weka.core.Utils.
                        splitOptions(s.substring(breakLoc).trim());
            }
        }
	
        hm.put("name", className);
        hm.put("options", searchOptions);
	
        return hm;
    }    

    /**
     * Computes the maximum of each value in an array and a given value.
     * 
     * @param doubles the array
     * @param threshold a value 
     * @return the maximums
    */
    public static double[] max(double[] doubles, double threshold) {
        
        double[] max = new double[doubles.length];
        
        for (int i = 0; i < doubles.length; i++)
            max[i] = Math.max(doubles[i], threshold);
        
        return max;
    }

    /**
     * Returns a copy of the array in which all but the n largest
     * elements are set to zero.
     * 
     * @param doubles the array
     * @param n number of largest elements to keep
     * @return the resulting array
     */
    public static double[] setZero(double[] doubles, int n) {
        
        double[] max = new double[doubles.length];
        System.arraycopy(doubles, 0, max, 0, doubles.length);
        
        // These are the indices of the original values in ascending order; the first length - n of
        // them are zeroed in the copy. For {3, 1, 2} with n = 1 the result is {3, 0, 0}. When n >=
        // length nothing is zeroed.
        int[] index = weka.core.Utils.sort(doubles);
        
        for (int i = 0; i < max.length - n; i++)
            max[index[i]] = 0;
        
        return max;
    }    
    
    /**
     * Computes the maximum of the values in an array. (If there are no
     * elements in the array, return 0.)
     * 
     * @param doubles the array
     * @return the maximum
     */
    public static double max(double[] doubles) {
        
        double maximum = 0;
        
        for (int i = 0; i < doubles.length; i++) {
            // Seeding from the first element keeps all-negative arrays correct; only an empty
            // array gives 0.
            if ((i == 0) || (doubles[i] > maximum))
                maximum = doubles[i];
        }
        return maximum;
    }

    /**
     * Computes the minimum of the values in an array. (If there are no
     * elements in the array, return 0.)
     * 
     * @param doubles the array
     * @return the minimum
     */
    public static double min(double[] doubles) {

        double minimum = 0;
        
        for (int i = 0; i < doubles.length; i++) {
            if ((i == 0) || (doubles[i] < minimum))
                minimum = doubles[i];
        }
        return minimum;
    }
    
    /**
     * Returns the vale of elements with the minus sign.
     */    
    public static double[] minus(double[] doubles) {
        
        double[] d;
        
        d = new double[doubles.length];
        
        for (int i = 0; i < doubles.length; i++) {
                d[i] = -doubles[i];
        }
        
        return d;       
    }
    
    /**
     * Adds a value to all of the elements.
     */
    public static double[] add(double[] doubles, double val) {
        
        double[] d;
        
        d = new double[doubles.length];
        
        for (int i = 0; i < doubles.length; i++) {
            d[i] = doubles[i] + val;
        }
        
        return d;
    }
    
    /**
     * Sums all the elements of the array.
     */
    public static double sumOfArray(double[] d) {
        
        double sum = 0;
        for (int i = 0; i < d.length; i++)
            sum += d[i];
        
        return sum;
    }
    
    /**
     * Returns a trimmed array.
     */
    public static double[] trimArray(double[] d, int size) {
        
        double[] dTmp = new double[size];
        
        // size must lie between 0 and d.length, otherwise array creation or arraycopy throws.
        System.arraycopy(d, 0, dTmp, 0, size);
        
        return dTmp;
    }
    
    /** Checks whether a value exists among the first limit elements of an array */
    public static boolean existsInArray(int[] ints, int limit, int val) {
        
        // The limit is clamped to the array length; a zero or negative limit returns false.
        if (limit > ints.length)
            limit = ints.length;
        
        for (int i = 0; i < limit; i++) {
            if (ints[i] == val) 
                return true;
        }        
        
        return false;
    }
    
    /**
     * Counts the number of elements of value val in an array.
     */
    public static int numOfElem(int[] ints, int val) {
        
        int counter = 0;
        
        for (int i = 0; i < ints.length; i++)
            if (ints[i] == val)
                counter++;
        
        return counter;
    }
    
    /**
     * Counts the number of elements of value val in an array.
     */
    public static int numOfElem(double[] doubles, double val) {
        
        int counter = 0;
        
        for (int i = 0; i < doubles.length; i++)
            if (weka.core.Utils.eq(doubles[i], val))
                counter++;
        
        return counter;
    }    
    
    /** Prints out a matrix. */
    public static void printMatrix(EMatrix em) {
        
        for (int i = 0; i < em.numRows(); i++) {
            for (int j = 0; j < em.numColumns(); j++)
                System.err.print(em.getElement(i, j) + " ");
            System.err.println();
        }
    }
    
    /** Returns a matrix as a String. */
    public static String matrixToString(EMatrix em) {
        
        String s = "";
        
        for (int i = 0; i < em.numRows(); i++) {
            for (int j = 0; j < em.numColumns(); j++)
                s += em.getElement(i, j) + " ";
            s += "\n";
        }
        
        return s;
    }
    
    /**
     * Appends a given number of spaces. Each new line starts with a given 
     * number of spaces.
     */
    public static String appendSpaces(String s, int numSpaces) {
        
        String spaces = "";
        for (int i = 0; i < numSpaces; i++)
            spaces += " ";
        
        // Example: ("a\nb\n", 2) becomes "  a\nb\n", then "  a\n  b\n  ", and the last step strips
        // the spaces after the final newline, giving "  a\n  b\n".
        String withSpaces = spaces.concat(s);
        
        // Append spaces to other lines starting except newline at the end.
        withSpaces = withSpaces.replaceAll("\n", "\n" + spaces);
        withSpaces = withSpaces.replaceAll("\n" + spaces + "$", "\n");
        
        
        return withSpaces;
    }

    /**
     * Removes the quotes from the beginning and end of a string.
     */
    public static String removeQuotes(String s) {
        
        String s1 = s.trim();

        // Requires more than two characters, so a string of just two quotes stays as is; the
        // result is always trimmed.
        if (s1.length() > 2 && s1.charAt(0) == '"' && 
                s1.charAt(s1.length() - 1) == '"') {
            s1 = s1.substring(1, s1.length() - 1);
        }
        
        return s1;
    }    
    
    /**
     * Creates an instance of the given class name, checks that it is of
     * the given type and sets its options.
     */
    public static Object forName(Class classType, 
            String className, 
            String[] options)
            throws Exception {
        
        // The short form always rejects unused options.
        return forName(classType, className, options, true);
    }
    
    public static Object forName(Class classType, String className, 
            String[] options, boolean checkForRemainingOptions)
            throws Exception {
        
        Class c = null;

        try {
            c = Class.forName(className);
        } 
        catch (Exception ex) {
            // Any lookup failure is rethrown with only the class name; the original cause is
            // dropped.
            throw new Exception("Can't find class called: " + className);
        }
        // The type is checked before instantiation, so no constructor of a wrong class runs.
        if (!classType.isAssignableFrom(c)) {
            throw new Exception(classType.getName() + " is not assignable from " +
                    className);
        }
        // Needs an accessible no-argument constructor.
        Object o = c.newInstance();
        // Options are applied only to OptionHandler classes; other classes ignore them.
        if (o instanceof OptionHandler) {
            if (options == null) {
                // Set options to empty string so no default options are set
                options = new String [1];
                options[0] = "";
            }
            ((OptionHandler)o).setOptions(options);
            // setOptions consumes the options it recognizes by blanking them;
            // checkForRemainingOptions then throws if anything non-empty is left.
            if (checkForRemainingOptions) {
                Utils.checkForRemainingOptions(options);
            }
        }
        return o;
    }    
}

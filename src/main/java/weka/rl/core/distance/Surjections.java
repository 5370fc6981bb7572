/*
 * Computes a distance between two sets from their pairwise distance matrix. It builds a complete
 * bipartite graph, padded to the larger set's size, and passes it to a native perfect-matching
 * routine. compute fills the node-pair and integer weight arrays, calls the native method, then
 * rescales the returned total weight and optionally divides it by an edge count. The -n option
 * sets the normalization type, which getOptions and toString report back.
 */
package weka.rl.core.distance;

import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelUtils;

public class Surjections extends RelFromMatrixComputable implements Reflexible, Symmetrizable {

	static {
	   // A failed load throws while the class initializes, so no instance can be created without
	   // the library.
	   System.load(System.getProperty("weka.rl.core.distance.Surjections.library",
	           "/user/u4/jdoe/blossom_iv/MATCH/interfacelib.so"));
	 }
	
	/**
	 * Takes the edges as consecutive node-id pairs in edgesNodes, with one weight per edge in
	 * edgesLength. compute treats the returned long as the total weight and reads finalNumEdges[0]
	 * afterwards.
	 */
	public native long interfacePerfectMatchNativeCall(int numNodes, int numEdges, int[] edgesNodes, int[] edgesLength,  long seed, int[] finalNumEdges, int[] finalEdges, int[] finalEdgesLength);
	
	
	public static final int              NORMALIZATION_TYPE_DEFAULT = 1;
	protected int 									   normalizationType = NORMALIZATION_TYPE_DEFAULT;
	/**
	 * Distances are multiplied by this and truncated to int, so 0.1234 becomes 123 and precision
	 * is one thousandth.
	 */
	protected int 									   multiplier = 1000;
	protected long 									   seed = 1;
	

	/**
	 * Constructor for use as a class. Not to be used for listing options.
	 */
	public Surjections() throws RelException {
      
	}

	public double compute(EMatrix distMatrix) throws RelException {
    int set1Size = distMatrix.numRows();
    int set2Size = distMatrix.numColumns();
    double dst = 0;
    // Both sides are padded to n, the larger size. This gives n left nodes (ids 0..n-1) and n
    // right nodes (ids n..2n-1), joined by all n*n edges; for a 3x2 matrix, n is 3, numNodes 6 and
    // numEdges 9.
    int n = (set1Size < set2Size) ? set2Size: set1Size;
    int m = (set1Size < set2Size) ? set1Size: set2Size;
    int numNodes = 2 * n;
    int numEdges = n * n;
    int[] edgesLength = new int[numEdges];
    int[] edgesNodes = new int[2*numEdges];
    int[] numFinalEdges = new int[1];
    numFinalEdges[0] = numEdges;
    int[] finalEdges = new int[2*numEdges];
    int[] finalEdgesLength = new int[numEdges];
    long sumOfWeights = -1;
		
    if (set1Size > set2Size) {
      int z = 0;
      int v = 0;
    	for (int i = 0; i < set1Size; i++) {
    		for (int j = 0; j < set2Size; j++) {
          edgesNodes[z++] = i;
          edgesNodes[z++] = set1Size + j;
          edgesLength[v++] = (int) (multiplier*distMatrix.getElement(i,j));   
    		}
    		// pad the missing columns with edges weighted by the row minimum
    		dst = RelUtils.min(distMatrix.getRow(i));
    		// Each padded right node gets an edge weighted by this row's minimum distance, keeping
    		// the graph complete and square.
    		for (int j = set2Size; j < set1Size; j++) {
          edgesNodes[z++] = i;
          edgesNodes[z++] = set1Size + j;
          edgesLength[v++] = (int) (multiplier*dst);    			
    		}
    	}
    } else if (set1Size < set2Size) {
      int z = 0;
      int v = 0;
      // Transposing makes the rows the larger set, so the padding below mirrors the branch above.
      distMatrix = distMatrix.transpose();
      for (int i = 0; i < set2Size; i++) {
    		for (int j = 0; j < set1Size; j++) {
          edgesNodes[z++] = i;
          edgesNodes[z++] = set2Size + j;
          edgesLength[v++] = (int) (multiplier*distMatrix.getElement(i,j));   
    		}
    	  dst = RelUtils.min(distMatrix.getRow(i));
        for (int j = set1Size; j < set2Size; j++) {
          edgesNodes[z++] = i;
          edgesNodes[z++] = set2Size + j;
          edgesLength[v++] = (int) (multiplier*dst);          
        }
    	}

    	  	
    } else {
    	int z = 0;
    	int v = 0;
    	for (int i = 0; i < set1Size; i++) {
    		for (int j = 0; j < set2Size; j++) {
    			edgesNodes[z++] = i;
    			edgesNodes[z++] = set1Size + j;
    			dst = distMatrix.getElement(i, j);
    			edgesLength[v++] = (int) (multiplier * dst);
    		}
    	}
    }
   
   sumOfWeights = interfacePerfectMatchNativeCall(numNodes, numEdges, edgesNodes, edgesLength, seed, numFinalEdges, finalEdges, finalEdgesLength); 

   dst = (double)sumOfWeights / multiplier;
    // Type 0 returns the rescaled total; any other value divides it by numFinalEdges[0], which
    // holds n*n before the native call.
    if (normalizationType == 0)
    	return dst;
    else
  	  return dst / numFinalEdges[0];


	}

	public void setOptions(String[] options) throws Exception {
		String normalizeString;

		normalizeString = Utils.getOption('n', options);
		// An empty value keeps the current type; a non-numeric one throws NumberFormatException.
		if (normalizeString.length() != 0) {
			normalizationType = Integer.parseInt(normalizeString);
		}
		
		super.setOptions(options);
	}

	public String[] getOptions() {
		String[] options = super.getOptions();
		String[] optionsNew = new String[options.length + 2];

		System.arraycopy(options, 0, optionsNew, 0, options.length);

		optionsNew[options.length] = "-n";
		optionsNew[options.length + 1] = ""+normalizationType;
		
		return optionsNew;
	}

	/**
	 * Returns an enumeration describing the available options.
	 * 
	 * @return an enumeration of all the available options.
	 */
	public Enumeration listOptions() {
		FastVector fv = new FastVector();
		Enumeration e;

		// get all options from the parent classes
		e = super.listOptions();
		while (e.hasMoreElements()) {
			Option o = (Option) e.nextElement();
			fv.addElement(o);
		}
		fv.addElement(new Option("\tNormalization type.\n", "n", 1, "-n <num>"));

		return fv.elements();
	}

	/**
	 * Returns a string describing this distance.
	 * 
	 * @return a description of this distance
	 */
	public String toString() {
		return super.toString() + "Normalization type: " + normalizationType + "\n" + "==============\n" ;
	}
}

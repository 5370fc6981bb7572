package weka.rl.core.distance;

import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelUtils;

/**
 * This class knows how to compute a linking distance function
 * given an EMatrix of distances, computing a perfect
 * matching between small and large sets.
 * 
 */

public class Linkings extends RelFromMatrixComputable implements Reflexible, Symmetrizable{ 

	// loads the native matching library
	static{System.load(System.getProperty("weka.rl.core.distance.Linkings.library",
			"/user/u4/jdoe/blossom_iv/MATCH/interfacelib.so"));}
	
	/** 
	 * Creates a linking distance with the default settings.  
	 * 
	 * @throws RelException	    If the construction of the super-class fails.  
	 */
    public Linkings() throws RelException {	
    }
   
  /** 
   * Builds a graph with two nodes ai and ai' for each row i of the
   * distance matrix and two nodes bj and bj' for each column j.
   * For each pair (i, j) it adds the edges (ai, bj), weighted by the
   * scaled distance, and (ai', bj'), weighted by 0. For each row it adds
   * the edge (ai, ai') and for each column the edge (bj, bj'), weighted
   * by the scaled minimum of that row or column.
   * The graph is then given to the Blossom algorithm interface, which
   * computes a perfect matching.
   * @param distMatrix		
   * 			The matrix of distances between the instances of
   * 			the two sets.   
   * @return			The sum of the weights of the matched edges,
   * 			divided by the number of returned edges unless
   * 			the normalization type is 0.
   * @throws RelException	If something goes wrong during the computation.
   */
  public double compute(EMatrix distMatrix) throws RelException {

	    int set1Size = distMatrix.numRows();
	    int set2Size = distMatrix.numColumns();
		double dst = 0;
	    // Node ids are laid out in four consecutive blocks: a, a', b, b'. With 2 rows and 3
	    // columns, a is 0-1, a' is 2-3, b is 4-6 and b' is 7-9. That gives numNodes = 10 and
	    // numEdges = 2*2*3 + 2 + 3 = 17.
	    int aLowLimit = 0;
	    int aUpLimit = set1Size - 1;
	    int a1LowLimit = aUpLimit + 1;
	    int a1UpLimit = a1LowLimit + set1Size -1;
	    int bLowLimit = a1UpLimit + 1;
	    int bUpLimit = bLowLimit + set2Size -1;
	    int b1LowLimit = bUpLimit + 1;
	    int b1UpLimit = b1LowLimit + set2Size -1;
	    int numNodes = 2*(set1Size + set2Size);
	    int numEdges = 2*set1Size*set2Size + set1Size + set2Size;

	    int[] edgesLength = new int[numEdges];
	    // Edge e joins nodes edgesNodes[2e] and edgesNodes[2e+1] and has weight edgesLength[e]. k
	    // and l must advance together for this pairing to hold.
	    int[] edgesNodes = new int[2*numEdges];
	    
	    // One-element array used as an out-parameter. The native call replaces the initial
	    // numEdges with the number of matched edges.
	    int[] numFinalEdges = new int[1];
	    numFinalEdges[0] = numEdges;
	    int[] finalEdgesLength= new int[numEdges];
	    int[] finalEdges = new int[2*numEdges];

	    long sumOfWeights = -1;
	    
	    int k = 0;
	    int l = 0;
	    // creates the main graph
	    for (int i = 0;i < set1Size; i++)
	    	for (int j = 0;j < set2Size; j++){
	    		edgesNodes[k++] = aLowLimit + i;
	    		edgesNodes[k++] = bLowLimit + j;
	    		//multiplies distance with 1000 to be precise until 3 decimal point
	    		edgesLength[l++] = (int)(multiplier * distMatrix.getElement(i,j));
	    		edgesNodes[k++] = a1LowLimit + i;
	    		edgesNodes[k++] = b1LowLimit + j;
	    		// The primed copies are joined at zero cost, so pairing a' with b' adds nothing to
	    		// the sum.
	    		edgesLength[l++] = 0;
	    	}
	    
	    // creates auxiliary vertices and edges
	    for (int i = 0;i < set1Size; i++){
    		edgesNodes[k++] = aLowLimit + i;
    		edgesNodes[k++] = a1LowLimit + i;
    		//multiplies distance with 1000 to be precise until 3 decimal point
    		edgesLength[l++] = (int) (multiplier * RelUtils.min(distMatrix.getRow(i)));
    	}	    
	    for (int i = 0;i < set2Size; i++){
    		edgesNodes[k++] = bLowLimit + i;
    		edgesNodes[k++] = b1LowLimit + i;
    		//multiplies distance with 1000 to be precise until 3 decimal point
    		edgesLength[l++] = (int) (multiplier * RelUtils.min(distMatrix.getColumn(i)));
    	}	    

    // The edge arrays must be filled in the same order as the node pairs. The native call fills
    // finalEdges, finalEdgesLength and numFinalEdges[0].
    sumOfWeights = interfacePerfectMatchNativeCall(numNodes, numEdges, edgesNodes, edgesLength, 
    		seed, numFinalEdges, finalEdges, finalEdgesLength);
    
	    //the last multiplier is there because we initially multiplied by 1000 to be preciser until
	    //the 3 digit(123.4)
    dst = 1.0 * sumOfWeights / multiplier;
	    // Type 0 returns the raw weight sum. Any other type averages it over the matched edges,
	    // and a zero edge count would give NaN or infinity.
	    if (normalizationType == 0)
			return dst;
		else
			return dst/numFinalEdges[0];
  }
  
  
  /**
   * This method makes the connection with the Blossom IV. It first sends the graph and then
   * it retrieves the set of obtained edges, the number of these edges and their lengths.
   * @param numNodes	The number of nodes of the computed graph.
   * @param numEdges	The number of edges of the given graph.
   * @param edgesNodes	The pairs of nodes linked by constructed edges.
   * @param edgesLength	The edge lengths.
   * @param seed		A process variable passed on to the matching library.
   * @param resultNumFinalEdges		The number of the returned edges from those which
   * are already given.
   * @param finalEdges		The set of node pairs of the returned edges.
   * @param finalEdgesLength	The lengths of the returned edges.
   * @return	The sum of lengths of the obtained edges, i.e. the distance between
   * the compared small set and large set ones.
   */
  public native long interfacePerfectMatchNativeCall(int numNodes, int numEdges, int[] edgesNodes, 
      int[] edgesLength, long seed, int [] resultNumFinalEdges, int[] finalEdges, int [] finalEdgesLength);

	/**
	 * Sets the objects options.
	 * 
	 * @param options The options to set
	 * @exception Exception if an option is not supported
	 */
	public void setOptions(String[] options) throws Exception {

	// -n is optional and keeps the default of 1 when absent. A non-integer value throws
	// NumberFormatException.
	String normalizeString = Utils.getOption('n', options);
	if (normalizeString.length() != 0)
	    normalizationType = Integer.parseInt(normalizeString);
	
	super.setOptions(options);
	}
    
	/**
	 * Gets the set of options of the distance.
	 * 
	 * @return	The options of the distance.
	 */
	public String [] getOptions() {
	
	String[] options = super.getOptions();
	String[] optionsNew;
		
	optionsNew = new String[options.length + 2];
	System.arraycopy(options, 0, optionsNew, 0, options.length);
	
	// -n is always written out, even at its default, so the options round-trip through setOptions.
	optionsNew[options.length] = "-n";
	optionsNew[options.length+1] = "" + normalizationType;

	return optionsNew;
	}
	
	/**
	 * Lists the general options of the distance and the options 
	 * of the ones specific to the distance measure.
	 * 
	 * @return  	The list of options.
	 */
	public Enumeration listOptions() {
	
	FastVector fv = new FastVector();
	Enumeration e;
	Option o;
	
	e = super.listOptions();
	while (e.hasMoreElements()) {
	    o = (Option) e.nextElement();
	    fv.addElement(o);
	}
	fv.addElement(new Option("\tNormalization type.\n",
		"n", 1, "-n <num>"));
	return fv.elements();
    }
    
	/**
	 * Returns a textual description of the distance.
	 */
	public String toString() {
	
	return super.toString() +
	"Normalization type: " + normalizationType + "\n" +
	"==============\n";
    }
    
   public static final int NORMALIZATION_TYPE_DEFAULT = 1;
   protected int normalizationType = NORMALIZATION_TYPE_DEFAULT;
    
   /**
    * Both values are static and shared by every instance. Changing multiplier changes the
    * precision and the scale of every Linkings distance.
    */
   protected static int seed = 1;
   protected static int multiplier = 1000;
}

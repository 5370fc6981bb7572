package weka.rl.core.kernel.set;

import weka.core.Attribute;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.kernel.IndefiniteKernel;

/**
 * Class for the kernel of relational instances
 * defined at Linkings set kernel table. It is an indefinite kernel. 
 * 
 * Valid Options:
 * plus all the options in the superclass SetKernel.
 * 
 * @see SetKernel
 * 
 */
public class LinkingsKernel extends SetKernel implements IndefiniteKernel
{	
	/* ---------------------------------------------------------------- *
	 *   Constants
	 * ---------------------------------------------------------------- */
	
	/** Seed passed to the native matching routine */
	protected static int seed = 1;
	
	/** Multiplier applied to the entries */
	protected static int multiplier = 1000;
		
	/* ----------------------------------------------------------------*
	 *   Native methods
	 * ---------------------------------------------------------------- */
	public native long interfacePerfectMatchNativeCall(
		 int numNodes, int numEdges,
		 int[] edgesNodes, int[] edgesLength,
		 long seed,
		 int[] numFinalEdges, 
		    int[] finalEdges, int[] finalEdgesLength) ;
	   
	// Load the library needed by the native methods
	static {
	        // The native library is loaded when the class is initialized, so a load failure
	        // surfaces before any kernel is computed.
	        System.load(System.getProperty("weka.rl.core.kernel.set.LinkingsKernel.library",
	                "/net/warehouse/soft/weka/rel_weka/blossom_iv/MATCH/interfacelib.so"));
	}

	/* ---------------------------------------------------------------- *
	 *   Methods
	 * ---------------------------------------------------------------- */	
	
	/**
	 * Computes the kernel value of two sets represented as a cartesian matrix.
	 * @param matrix The cartesian matrix to be compared.
	 * @return The kernel value of the sets represented by the matrix.
	 * @throws RelException if something goes wrong
	 */
	public double compute(EMatrix matrix) throws RelException
	{	
		// The graph has four consecutive node blocks: a (rows), a1 (row copies), b (columns) and
		// b1 (column copies). With sizes 2 and 3: a is 0-1, a1 is 2-3, b is 4-6 and b1 is 7-9,
		// giving 10 nodes.
		int set1Size = matrix.numRows();
		int set2Size = matrix.numColumns();
	       
		double kernel = 0;
		
		int aLowLimit = 0; //lowest  value of aNodes index
		int aUpLimit = set1Size - 1; //highest indice value for aNodes's nodes 
		int a1LowLimit = aUpLimit + 1; //lower possible value for a1's indices
		int a1UpLimit = a1LowLimit + set1Size - 1; //upper value for a1's indices   
		int bLowLimit = a1UpLimit + 1; //lower possible value for b's indices
		int bUpLimit = bLowLimit + set2Size - 1; //upper value for b's indices     
		int b1LowLimit = bUpLimit + 1; //lower possible value for b1's indices
		int b1UpLimit = b1LowLimit + set2Size - 1; //upper value for b1's indices
		// Computing the number of nodes (2(m+n)), edges (2mn+m+n) and nodes per edge (2).   
		int numNodes = 2 * (set1Size + set2Size); 
		// Each pair (i, j) yields one a-b edge and one a1-b1 edge, plus one a-a1 edge per row and
		// one b-b1 edge per column. For sizes 2 and 3 that is 2 * 6 + 2 + 3 = 17 edges. edgesNodes
		// holds both endpoints of each edge in sequence.
		int numEdges = 2 * (set1Size * set2Size) + set1Size + set2Size;
		int[] edgesLength = new int[numEdges];
		int[] edgesNodes = new int[(2 * numEdges)];
		// numFinalEdges[0] is passed in as numEdges and read back after the call when normType is
		// 2.
		int[] numFinalEdges = new int[1]; numFinalEdges[0] = numEdges;
		int[] finalEdgesLength = new int[numEdges]; 
		int[] finalEdges = new int[2 * numEdges];
		long sumOfWeights = -1;
		  
		//This loop creates the edges and their respective weights for links a->b, and a1->b1.
		int k = 0, l = 0;
		// k indexes endpoint slots and advances by two per edge, while l indexes weights and
		// advances by one. An a-b weight is (1 - k) scaled by multiplier and truncated to int, so
		// 0.75 gives 250. An a1-b1 edge costs 0.
		for (int i = 0; i < set1Size; i++) 
			for (int j = 0; j < set2Size; j++) {
				edgesNodes[k++] = aLowLimit + i;	
				edgesNodes[k++] = bLowLimit + j;
				edgesLength[l++] = (int)(multiplier * (1-matrix.getElement(i,j))); //loop inserts (1-(Kxy)) values for links a->b
				edgesNodes[k++] = a1LowLimit + i;	
				edgesNodes[k++] = b1LowLimit + j;
				edgesLength[l++] = 0; //loop inserts 0 values for links a1->b1
			}
		//This section of code creates the edges and their weights for links a->a1, and b->b1 (dummy edges)
		for (int i = 0; i < set1Size; i++) {
			edgesNodes[k++] = aLowLimit + i;	
			edgesNodes[k++] = a1LowLimit + i;
			double[] d = RelUtils.add(RelUtils.minus(matrix.getRow(i)),1);
			edgesLength[l++] = (int)(multiplier * RelUtils.min(d)); //loop inserts minimum 1-(Kxy) values for links a to a1
		}
		for (int i = 0; i < set2Size; i++) {
			edgesNodes[k++] = bLowLimit + i;	
			edgesNodes[k++] = b1LowLimit + i;
			double[] d = RelUtils.add(RelUtils.minus(matrix.getColumn(i)),1);
			edgesLength[l++] = (int)(multiplier * RelUtils.min(d)); //loop inserts minimum 1-(Kxy) values for links b to b1
		} 
		sumOfWeights = interfacePerfectMatchNativeCall(numNodes, numEdges, edgesNodes, edgesLength, seed, numFinalEdges, finalEdges, finalEdgesLength);
		// The native sum is divided by multiplier to return to the original scale. normType 2
		// additionally averages it over numFinalEdges[0].
		kernel = sumOfWeights / ((double)(multiplier));
			switch (normType) {
				
				case 2: kernel /= numFinalEdges[0];
				break;
				default: break;
				}
		return kernel;
	} // compute
	
	/**
	 * Computes the kernel value of two relational values, which are sets
	 * of tuples, from the associated relations. 
	 * @param val1 The index of the first relational instance
	 * @param val2 The index of the second relational instance
	 * @param attrTo1 The set nominal attribute of the first relation.
	 * @param attrTo2 The set nominal attribute of the second relation.
	 * @param rel1 The first relation.
	 * @param rel2 The second relation.
	 * @param norm If it is a normalized kernel.	
	 * @param sameRel True when val1 and val2 (and therefore rel1 and rel2)
	 * 				  belong to the same relation
	 * @return The kernel computed value at the provided relational value.
	 * @see weka.rl.core.kernel.set.SetKernel#computeSetKernel(double, double, weka.core.Attribute, weka.core.Attribute, Relation, Relation, boolean, boolean) 
	 */
	public double computeSetKernel(double val1, double val2, 
							 	   Attribute attrTo1, Attribute attrTo2,
							 	   Relation rel1, Relation rel2, 
							 	   boolean norm, boolean sameRel) throws RelException
	{
		// Normalization is always disabled for this kernel, whatever norm says.
		return super.computeSetKernel(val1, val2, attrTo1, attrTo2, rel1, rel2, false, sameRel);
	} // computedSetKernel

}

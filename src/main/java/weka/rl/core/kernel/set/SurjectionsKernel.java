/*
 * Builds a complete bipartite graph of the two sets with integer edge costs and passes it to a
 * native perfect-matching routine, loaded when the class loads. The smaller side is padded with
 * dummy nodes so both sides have n nodes. The kernel is the matching's total weight divided by
 * multiplier, and under normType 2 it is also divided by the final edge count.
 */
package weka.rl.core.kernel.set;

import weka.core.Attribute;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.kernel.IndefiniteKernel;

public class SurjectionsKernel extends SetKernel implements IndefiniteKernel {

	/** Seed passed to the native matching routine. */
	protected long seed = 1;

	protected int multiplier = 1000;

	public native long interfacePerfectMatchNativeCall(
			int numNodes, int numEdges,
			int[] edgesNodes, int[] edgesLength,
			long seed,
			int[] numFinalEdges_toOutput, 
			int[] finalEdges_add,
			int[] finalEdgesLength_add
	);

	static {
		System.load(System.getProperty("weka.rl.core.kernel.set.SurjectionsKernel.library",
				"/net/warehouse/soft/weka/rel_weka/blossom_iv/MATCH/interfacelib.so"));
	}

	/**
	 * Computes the kernel from the total weight of a perfect matching found by
	 * the native routine on the complete bipartite graph of the two sets.
	 */
	public double compute(EMatrix matrix) throws RelException {

		int set1Size = matrix.numRows();
		int set2Size = matrix.numColumns();
		double kernel = 0.0;

		int n = (set1Size < set2Size) ? set2Size : set1Size;
		int m = (set1Size < set2Size) ? set1Size : set2Size;		

		// The first n nodes are the larger set. The next n nodes are the smaller set followed by
		// its padding nodes.
		int numNodes = 2 * n;
		// For example, sizes 3 and 2 give n = 3, which means 6 nodes and 9 edges: 6 real edges and
		// 3 padding edges. edgesNodes stores each edge as a consecutive pair of node ids.
		int numEdges = n * n;

		int[] edgesLength = new int[numEdges];
		int[] edgesNodes = new int[2 * numEdges];

		int[] numFinalEdges = new int[1];
		// This value is passed into the native call and read back later as the divisor for
		// normType 2.
		numFinalEdges[0] = numEdges;

		int[] finalEdges = new int[2 * numEdges];
		int[] finalEdgesLength = new int[numEdges];

		long sumOfWeights = -1;
		if (set1Size > set2Size) {
			int z = 0, v = 0;
			for (int i = 0; i < set1Size; i++) {
				for (int j = 0; j < set2Size; j++){
					edgesNodes[z++] = i;
					edgesNodes[z++] = set1Size + j;
					// The cast truncates, so a similarity of 0.75 gives the length 250.
					edgesLength[v++] = (int) (multiplier * (1.0 - matrix.getElement(i, j)));
				}	
				// edges to the padding nodes of the smaller set
				double[] d = RelUtils.add(RelUtils.minus(matrix.getRow(i)), 1.0);
				// A padding edge costs the row's smallest dissimilarity. For example, row
				// similarities 0.5 and 0.75 give d = {0.5, 0.25}, so each padding edge has length
				// 250.
				kernel = RelUtils.min(d);
				for (int j = set2Size; j < set1Size; j++){
					edgesNodes[z++] = i;
					edgesNodes[z++] = set1Size + j;
					edgesLength[v++] = (int) (multiplier * kernel);
				}
			}			
		}
		else if(set1Size < set2Size) {
			int z = 0, v = 0;
			// After the transpose, rows hold the larger second set, which keeps that set on the
			// first node side.
			matrix = matrix.transpose();
			for (int i = 0; i < set2Size; i++) {
				for (int j = 0; j < set1Size; j++){
					edgesNodes[z++] = i;
					edgesNodes[z++] = set2Size + j;
					edgesLength[v++] = (int) (multiplier * (1.0 - matrix.getElement(i, j)));
				}	
				// edges to the padding nodes of the smaller set
				double[] d = RelUtils.add(RelUtils.minus(matrix.getRow(i)), 1.0);
				kernel = RelUtils.min(d);
				for (int j = set1Size; j < set2Size; j++){
					edgesNodes[z++] = i;
					edgesNodes[z++] = set2Size + j;
					edgesLength[v++] = (int) (multiplier * kernel);
				}
			}			
		}
		else {
			// With equal sizes no padding is needed, so the n*n edges are all real.
			int z = 0, v = 0;
			for (int i = 0; i < set1Size; i++) {
				for (int j = 0; j < set2Size; j++){
					edgesNodes[z++] = i;
					edgesNodes[z++] = set1Size + j;												
					kernel = matrix.getElement(i, j); 
					edgesLength[v++] = (int) (multiplier * (1.0 - kernel));
				}
			}			
		}


		sumOfWeights = interfacePerfectMatchNativeCall(
				numNodes, numEdges, 
				edgesNodes, edgesLength, 
				seed, numFinalEdges, finalEdges, finalEdgesLength);

		kernel = (double) sumOfWeights / multiplier;

		// Other normalization types return the unaveraged total.
		switch (normType) {
		case 2:
			kernel /= numFinalEdges[0];
			break;
		default:
			break;
		}

		return kernel;
	}

	/**
	 * Computes the set kernel k(val1, val2).
	 * 
	 * The unnormalized version is always used, whatever norm is set to.
	 */
	public double computeSetKernel(
			double val1,
			double val2,
			Attribute attrTo1,
			Attribute attrTo2,
			Relation rel1,
			Relation rel2,
			boolean norm,
			boolean sameRel)
	throws RelException {

		return super.computeSetKernel(
				val1,
				val2,
				attrTo1,
				attrTo2,
				rel1,
				rel2,
				false,
				sameRel);
	}

}

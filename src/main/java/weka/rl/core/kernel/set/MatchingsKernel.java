/*
 * Computes a set kernel by matching two sets with a native min-cost max-flow routine, loaded from
 * a library path that a system property can override when the class loads. computeSetKernel builds
 * a dissimilarity matrix from rConvKernel similarities, calls the native routine with the larger
 * set first, and turns the returned flow cost into a similarity. compute(EMatrix) is not
 * supported, so only computeSetKernel gives a result.
 */
package weka.rl.core.kernel.set;

import weka.core.Attribute;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;
import weka.rl.core.kernel.IndefiniteKernel;

public class MatchingsKernel extends SetKernel implements IndefiniteKernel {
	
	static {
		System.load(System.getProperty("weka.rl.core.kernel.set.MatchingsKernel.library",
				"/net/warehouse/soft/weka/rel_weka/MatchingsFairSurjections/interfaceMaxFlow.so"));
	}

	public static final double DEFAULT_M = 0.0;
	
	protected static int multiplier = 1000;

	protected double M = DEFAULT_M;
	
	public native double interfaceMINCOSTMAXFLOWNativeCall(
			double maxCardinality, 
			int sizeA, 
			int sizeB, 
			double mCost,
			int []counter,
			double [][]dissimMatrix
		);

	public double compute(EMatrix m) throws RelException {
		
		throw new RelException("This method can not be used from MatchingsKernel class");
	}

	public double computeSetKernel(
			double val1, 
			double val2, 
			Attribute attrTo1,
			Attribute attrTo2, 
			Relation rel1, 
			Relation rel2, 
			boolean norm, 
			boolean sameRel) throws RelException {

		// get indices of the actual values
		int[] indx1 = rel1.getIndices(attrTo1, val1);
		int[] indx2 = rel2.getIndices(attrTo2, val2);
		int set1Size = indx1.length;
		int set2Size = indx2.length;
	   	double flowCost = -1.0;
	   	
		double kernel = 0.0;
		// The cardinality bound comes from rel1 and attrTo1 only and is passed as the flow limit.
		int maxCardinality = rel1.getMaxCard(attrTo1);

		if (set1Size  > 0 && set2Size > 0) {

			// initialize matrix between instances of the 1st and 2nd rel value
			int n = (set1Size < set2Size) ? set2Size : set1Size;
			int m = (set1Size < set2Size) ? set1Size : set2Size;
			double[][] dissimMatrix;
			// Rows always belong to the larger set. When the sizes are equal, the else branch runs
			// and rows index the second set.
			if (set1Size > set2Size) {
				dissimMatrix = new double[set1Size][set2Size];
				for (int i = 0; i < set1Size; i++) {
					for (int j = 0; j < set2Size; j++) {
						// -1 is passed when the sets come from different relations.
						int id1 = (sameRel) ? indx1[i] : -1;
						kernel = rConvKernel.relKernel(id1, indx2[j],rel1.instance(indx1[i]), rel2);
						// For example, a similarity of 0.75 becomes the cost 250.
						dissimMatrix[i][j] = (1.0 - kernel) * multiplier;
					}
				}

			}
			else {
				dissimMatrix = new double[set2Size][set1Size];
				for (int i = 0; i < set2Size; i++) {
					for (int j = 0; j < set1Size; j++) {
						int id1 = (sameRel) ? indx1[j] : -1;
						kernel = rConvKernel.relKernel(id1, indx2[i],rel1.instance(indx1[j]), rel2);
						dissimMatrix[i][j] = (1.0 - kernel) * multiplier;
					}
				}
			}

			double Q_X_W = maxCardinality;
			int SizeW_A = set1Size;
			int SizeW_B = set2Size;
			int[] counter = new int[1];

			// the larger set is always passed first
			if(set1Size > set2Size) {
				// The size arguments must follow the matrix orientation: row count first, column
				// count second.
				flowCost = interfaceMINCOSTMAXFLOWNativeCall(
						Q_X_W, 
						SizeW_A, 
						SizeW_B, 
						M * multiplier, 
						counter, 
						dissimMatrix);
			}
			else {
				flowCost = interfaceMINCOSTMAXFLOWNativeCall(
						Q_X_W, 
						SizeW_B, 
						SizeW_A, 
						M * multiplier, 
						counter, 
						dissimMatrix);
			}

			kernel = flowCost / multiplier;
			
			// For example, sizes 3 and 2 and flowCost 500 give 0.5, so the kernel is
			// 2 * 0.5 / (0.5 + 2.5) = 0.333.
			kernel = (2.0 * kernel) / (kernel + ((set1Size + set2Size) / 2.0));
			
			if (!norm)
				return kernel;

			// Only type 1 normalizes, dividing by sqrt(k(val1,val1) * k(val2,val2)); these
			// self-kernels are computed unnormalized through this same override. Any other type
			// returns the value unchanged.
			switch (getNorm()) {
			case 1:
				double div = Math.sqrt(
								  computeSetKernel(val1, attrTo1, rel1, true) 
								*   computeSetKernel(val2, attrTo2, rel2, true)
						); 
				if (!Utils.eq(div, 0)) {
					kernel /= div;
				}
				break;

			default:
				break;
			}
			return kernel;
		}

		// Two empty sets count as identical, and a single empty set gives 0.
		if (set1Size == 0 && set2Size == 0)
			return 1.0;
		return 0;
	}

}

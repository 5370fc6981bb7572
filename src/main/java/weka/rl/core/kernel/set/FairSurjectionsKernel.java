package weka.rl.core.kernel.set;

import weka.core.Attribute;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;
import weka.rl.core.kernel.IndefiniteKernel;

/**
 * Class for the kernel of relational instances
 * defined at FairSurjections set kernel table. It is an indefinite kernel. 
 * 
 * Valid Options:
 * plus all the options in the superclass SetKernel.
 * 
 * @see SetKernel
 * 
 */
public class FairSurjectionsKernel extends SetKernel implements IndefiniteKernel
{	
	/* ---------------------------------------------------------------- *
	 *   Constants
	 * ---------------------------------------------------------------- */
	
	protected static int scaler = 1000;
	
	/* ---------------------------------------------------------------- *
	 *   Methods
	 * ---------------------------------------------------------------- */
	
	static {
		// The native library is loaded when the class is initialized, so a load failure surfaces
		// before any kernel is computed.
		System.load(System.getProperty("weka.rl.core.kernel.set.FairSurjectionsKernel.library",
				"/net/warehouse/soft/weka/rel_weka/MatchingsFairSurjections/interfaceMaxFlow.so"));
	}

	/* ----------------------------------------------------------------*
	 *   Native methods
	 * ---------------------------------------------------------------- */

	public native double interfaceMINCOSTMAXFLOWNativeCall(double homega,
			double maxCost, int sizeA, int sizeB, int[] counter,
			double[][] DissimMatrix);
	
	/**
	 * Computes the kernel value of two sets represented as a cartesian matrix.
	 * @param matrix The cartesian matrix to be compared.
	 * @return The kernel value of the sets represented by the matrix.
	 * @throws RelException if something goes wrong
	 */
	public double compute(EMatrix matrix) throws RelException
	{	
		// Matrix entries are treated as similarities and turned into dissimilarities 1 - k. The
		// matrix handed to native code never has fewer rows than columns: it is transposed unless
		// the first set is strictly larger.
		int set1Size = matrix.numRows();
		int set2Size = matrix.numColumns();
		double homega = 0;
		// Double.MIN_VALUE is the smallest positive double, so max starts just above zero, not at
		// the most negative value.
		double max = Double.MIN_VALUE;
		double flowCost = -1;
		double kernel = 0;
		int n = (set1Size < set2Size) ? set2Size : set1Size;
		int m = (set1Size < set2Size) ? set1Size : set2Size;
		
		double[][] dissimMatrix;		
		
		
		if(set1Size > set2Size){
			dissimMatrix = new double[set1Size][set2Size];
			for(int i = 0; i < set1Size;i++)
				for (int j = 0; j < set2Size;j++){
					kernel = 1 - matrix.getElement(i,j);
					homega += kernel;
					dissimMatrix[i][j] = kernel;
					if(kernel>max)
						max = kernel;
				}
		}
		else{
			dissimMatrix = new double[set2Size][set1Size];
			for(int i = 0; i < set2Size;i++)
				for (int j = 0; j < set1Size;j++){
					kernel = 1 - matrix.getElement(j,i);
					homega += kernel;
					dissimMatrix[i][j] = kernel;
					if (kernel > max)
						max = kernel;
				}
		}
			
		int multiplier;
			// Dissimilarities are scaled so that the largest one lands near scaler. With max 0.5
			// the multiplier is ceil(1000 / 0.5) = 2000. When max is at most Utils.SMALL, dividing
			// by max + 0.5 keeps the multiplier near 2000.
			if(max > Utils.SMALL){ //avoids division by 0 and short integer overflow 
				multiplier = (int)Math.ceil(scaler/max); 
			}
			else{ //avoids division by 0 and short integer overflow 
				multiplier = (int)Math.ceil(scaler/(max+0.5)); 
			}

		if(set1Size > set2Size){
			for(int i = 0; i < set1Size; i++)
				for(int j = 0; j < set2Size; j++){
					dissimMatrix[i][j] *= multiplier;
				}
		}
		else{
			for(int i = 0; i < set2Size; i++)
				for(int j = 0; j < set1Size; j++){
					dissimMatrix[i][j] *= multiplier;
				}
		}

		// homega is the sum of all dissimilarities plus 0.5, on the same scale as the matrix
		// entries.
		homega = (homega+0.5) * multiplier;
		
		int SizeW_A = set1Size;
		int SizeW_B = set2Size;
		
		int[] counter = new int[1];
		
		// The sizes are passed larger first, matching the row count of dissimMatrix.
		if(set1Size > set2Size)
			flowCost = interfaceMINCOSTMAXFLOWNativeCall(homega, 800000, SizeW_A, SizeW_B, counter, dissimMatrix);
		else 
			flowCost = interfaceMINCOSTMAXFLOWNativeCall(homega, 800000, SizeW_B, SizeW_A, counter, dissimMatrix);
		
		// A result of -1 from the native call gives kernel 0, as does a zero counter[0].
		// counter[0] is filled in by the native call.
		if(flowCost == -1) 
			return 0;
		if(counter[0] != 0) {
			// The cost is brought back to the original scale; normType 2 averages it over
			// counter[0].
			kernel = flowCost / multiplier;
			switch (normType) {
				
			case 2: kernel /= counter[0];
			break;
			default: break;
			}
		return kernel;
		}
		else
			return 0;
		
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

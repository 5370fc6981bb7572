package weka.rl.core.kernel.set;

import weka.core.Attribute;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;

/**
 * Class for the kernel of relational instances
 * defined at KernelOfIntraKernels set kernel table.
 * 
 * Valid Options:
 * plus all the options in the superclass SetKernel.
 * 
 * @see SetKernel
 * 
 */
public class KernelOfIntraKernels extends SetKernel
{	
	/* ---------------------------------------------------------------- *
	 *   Methods
	 * ---------------------------------------------------------------- */
	
	/**
	 * Computes the kernel value of two sets represented as a cartesian matrix.
	 * @param m The cartesian matrix to be compared.
	 * @return The kernel value of the sets represented by the matrix.
	 * @throws RelException if something goes wrong
	 */
	public double compute(EMatrix m) throws RelException
	{	
		// This kernel works directly from the relations in computeSetKernel, so the matrix form
		// always throws.
		throw new RelException("This method can not be used from KernelOfIntraKernels class");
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
		int[] indx1 = rel1.getIndices(attrTo1, val1);
		int[] indx2 = rel2.getIndices(attrTo2, val2);
		int set1Size = indx1.length;
		int set2Size = indx2.length;
		double k1 = 0, k2 = 0;
		double dist;
		
		// Both sets must hold exactly two tuples. norm and sameRel play no part in the result.
		if ((set1Size != 2) || (set2Size != 2))
			throw new RelException("This set kernel can be only applied for sets of cardinality two");
		
		// rConvKernel.relKernel is applied to the two tuples of each set, giving one inner value
		// per set.
		k1 = rConvKernel.relKernel(indx1[0], indx1[1], 
								rel1.instance(indx1[0]), rel1);
		k2 = rConvKernel.relKernel(indx2[0], indx2[1], 
								rel2.instance(indx2[0]), rel2);
		// The two inner values are compared with a unit-width Gaussian. For k1 = 0.9 and k2 = 0.4,
		// exp(-0.25) is about 0.779; equal values give 1.
		dist = Math.abs(k1 - k2);
		return Math.exp(-dist * dist);
	} // computedSetKernel
} // KernelOfIntraKernels

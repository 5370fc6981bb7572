package weka.rl.core.kernel.set;

import weka.core.Attribute;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.kernel.IndefiniteKernel;

/**
 * Class for the kernel of relational instances
 * defined at Hausdorff set kernel table. It is an indefinite kernel. 
 * 
 * Valid Options:
 * plus all the options in the superclass SetKernel.
 * 
 * @see SetKernel
 * 
 */
public class HausdorffKernel extends SetKernel implements IndefiniteKernel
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
		// Each row maximum is a tuple's best match in the other set; min1 is the worst of these,
		// and min2 does the same over columns. For [[0.8, 0.6], [0.1, 0.2]]: row maxima 0.8 and
		// 0.2 give 0.2, column maxima 0.8 and 0.6 give 0.6, so the result is 0.2. An empty matrix
		// returns Double.MAX_VALUE.
		int set1Size = m.numRows();
		int set2Size = m.numColumns();
		double ker = 0;
		double min1 = Double.MAX_VALUE;
		
		for (int i = 0; i < set1Size; i++)
		{
			ker = RelUtils.max(m.getRow(i));
			if (Utils.sm(ker, min1))
				min1 = ker;
		} // for
		
		double min2 = Double.MAX_VALUE;
		for (int j = 0; j < set2Size; j++)
		{
			ker = RelUtils.max(m.getColumn(j));
			if (Utils.sm(ker, min2))
				min2 = ker;
		} // for
		return Math.min(min1, min2);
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
	} //computedSetKernel
} // HausdorffKernel

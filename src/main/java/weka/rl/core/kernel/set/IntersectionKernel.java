package weka.rl.core.kernel.set;

import java.util.ArrayList;
import java.util.Enumeration;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;
import weka.rl.core.kernel.IndefiniteKernel;

/**
 * Class for the kernel of relational instances
 * defined at Intersection set kernel table. It is an indefinite kernel. 
 * 
 * Valid Options:
 * plus all the options in the superclass SetKernel.
 * 
 * @see SetKernel
 * 
 */
public class IntersectionKernel extends SetKernel implements IndefiniteKernel
{	
	/* ---------------------------------------------------------------- *
	 *   Constants
	 * ---------------------------------------------------------------- */
	
	/** The default error */
	public static final double DEFAULT_ERROR = 0.01;
	
	/* ---------------------------------------------------------------- *
	 *   Data members
	 * ---------------------------------------------------------------- */
		
	/** The error value */
	protected double error = DEFAULT_ERROR;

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
		// The number of selected pairs is divided by the total tuple count of both sets. A 2x3
		// matrix with two selected pairs gives 2 / 5 = 0.4. Because no two pairs share a row or
		// column, the result never exceeds 0.5.
		return (double) matrixMin(m, error).size() / (m.numColumns() + m.numRows());
	} // compute
	
	/**
	 * Finds the local minimun found in an arrayList
	 * @param m The matrix to be determine if the local minimum
	 * @param error The error value to be used to check if the pair 
	 * 				is part of the local minimum or not.
	 * @return An ArrayList with the local minumum in m
	 */
	public static ArrayList matrixMin(EMatrix m, double error)
	{
		int numCols = m.numColumns();
		int numRows = m.numRows();
		double[] e = new double[3];  							// auxiliary array
		double kxy, d[] = new double[3];						// array to store the pairs greater than 1-error^2/2
		ArrayList ar = new ArrayList(); 						// holds the pairs greater than 1-error^2/2
		int arSize = 0;

		//This loop goes through every element of each row
		for (int i = 0; i < numRows; i++)
			for (int j = 0; j < numCols; j++)
			{	
				kxy = m.getElement(i, j);
				
				// handling of kxy>1-err^2/2
				if (kxy > (1 - (error * error) / 2)) 
				{	

					d = new double[3];
					d[0] = i; d[1] = j; d[2] = kxy;
					arSize = ar.size();
					
					if (arSize == 0) // first check?, the actual elememnt is stored in ar
						ar.add(d);
					else
					{
						// ar is kept in ascending order of value. A new pair goes before the first
						// stored pair whose value is smaller-than by Utils.sm, which uses a
						// tolerance; otherwise it goes at the end, so ties follow earlier entries.
						for (int k = 0; k < arSize; k++)
						{
							e = (double[]) ar.get(k);
							if (Utils.sm(kxy, e[2])) 	// searches place to insert actual element
							{
								ar.add(k, d);			// inserts element
								break;
							}
							else
								if (k == (arSize - 1)) 	// larger than all the stored ones
								{
									ar.add(d);
									break;
								}	
						} // for
					}
				}
			} // for  
		//Removing the later pairs that share a row or a column with an earlier pair
		ar.trimToSize();
		// This greedy pass runs from the front. Each kept pair removes every later pair sharing
		// its row or column, so at most one pair remains per row and per column, and lower values
		// win conflicts. The j-- revisits the slot a removal shifted into.
		for (int i = 0; i < ar.size(); i++)
		{
			d = (double[]) ar.get(i);
			for (int j = i + 1; j < ar.size(); j++)
			{
				e = (double[]) ar.get(j);
				if ((((int) d[0] == (int) e[0]) || ((int) d[1] == (int) e[1]))) 	
				{
					ar.remove(j);
					j--;
				}
			}
		} 
		ar.trimToSize();
		return ar;
	} // matrixMin
	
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
							             Attribute attrTo1, Attribute attrTo2, Relation rel1, 
							             Relation rel2, boolean norm, boolean sameRel) throws RelException
	{
		// Normalization is always disabled for this kernel, whatever norm says.
		return super.computeSetKernel(val1, val2, attrTo1, attrTo2, rel1, rel2, false, sameRel);
	} // computedSetKernel

	/**
	 * Parses the provided kernel options.
	 * 
	 * @param options The options to be parsed.
	 * @throws Exception if something goes wrong.
	 */
	public void setOptions(String[] options) throws Exception
	{
		String errorString;
		
		// -e overrides error only when given, and its value is not range-checked.
		errorString = Utils.getOption('e', options);
		if (errorString.length() != 0)
			error = Double.parseDouble(errorString);		
		super.setOptions(options);
	} // setOptions
	
	/**
	 * Gets the values of the options when this relational kernel has been set as a
	 * weka class option.
	 * 
	 * @return The list of options.
	 */
	public String[] getOptions() 
	{
		String[] options = super.getOptions();	
		String[] optionsNew;

		optionsNew = new String[options.length + 2];
		System.arraycopy(options, 0, optionsNew, 0, options.length);
		
		// -e is always written, so the error value survives a round trip through setOptions.
		optionsNew[options.length] = "-e"; optionsNew[options.length + 1] = "" + error;
		return optionsNew;	
	} // getOptions
	
	/**
	 *  Gets an enumeration describing the available options. This kernel distance.
	 *  
	 *  @return An enumeration with the information of the options.
	 */
	public Enumeration listOptions()
	{
		FastVector       fv = new FastVector();
		Enumeration      e;
		Option 			 o;
		
		e = super.listOptions();
		while (e.hasMoreElements()) {
			o = (Option) e.nextElement();
			fv.addElement(o);
		}
		
		fv.addElement(new Option("\tThe error value.\n", "e", 1, "-e <num>"));
		return fv.elements();			
	} // listOptions.

	/**
	 * Gets the properties of this kernel as a string.
	 * @return	The string with the kernel values.
	 */
	public String toString()
	{
		return super.toString() + "\nError value: " + error + "\n";
	} // toString	
		
} // IntersectionKernel

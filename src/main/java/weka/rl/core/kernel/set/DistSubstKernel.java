package weka.rl.core.kernel.set;

import java.util.Enumeration;
import java.util.HashMap;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.distance.DistCombination;
import weka.rl.core.distance.MakeReflexive;
import weka.rl.core.distance.MakeSymmetric;
import weka.rl.core.distance.Reflexible;
import weka.rl.core.distance.RelDistance;
import weka.rl.core.distance.RelFromMatrixComputable;
import weka.rl.core.distance.Symmetrizable;
import weka.rl.core.kernel.IndefiniteKernel;

/**
 * Class for the kernel of relational instances
 * based on a substitution kernel for nominal values, when the nominal values
 * are the sets. This kernel does the kernelization of an arbitrary reflexible and
 * symmetrizable distance via a Gaussian, negative distance or distance embedding
 * substitution kernels.
 * If the provided distance is not symmetrizable it is wrapped in "MakeSymmetric",
 * and if it is not reflexible it is wrapped in "MakeReflexive".
 *     
 * Valid Options:
 * <p>
 * -G <br>
 * Gamma for the Gaussian distance substitution kernel (default 0.1)
 * <p>
 * 
 * -B <br>
 * Beta for the negative distance substitution kernel (default 1)
 * <p>
 * 
 * -K <int>
 * Type of distance substitution kernel. 0 for Gaussian, 1 -- negative distance and 2 -- distance embedding (default 0)
 * <p>
 * 
 * -D <Set-distance> <br>
 * The full class name of the set distance followed by distance options (if any)
 * <p>
 * 
 * plus all the options in the superclass SetKernel.
 * 
 * @see SetKernel
 * 
 */
public class DistSubstKernel extends SetKernel implements IndefiniteKernel
{	
	/* ---------------------------------------------------------------- *
	 *   Data members
	 * ---------------------------------------------------------------- */
		
	/** Gamma parameter for SVM kernel */
	protected double gamma = 0.1;
	
	/** Beta parameter for SVM kernel, \beta \in [0,2] */
	protected double beta = 1;
	
	/** The set distance to be kernelized */
	protected RelDistance setDistance = null;
	
	/** The type of substitution kernel this kernel represents:
	 * 0-Gaussian (default), 1-negative distance and 2-distance embedding */
	protected int typeDistSubstKernel = 0;
	
	/* ---------------------------------------------------------------- *
	 *   Methods
	 * ---------------------------------------------------------------- */
	 
	/**
	 * Sets the relational schema. Used to look for the proper kernel parameters.
	 * @param relSchema The relational schema of the dataset
	 * @throws RelException if something goes wrong
	 */
	public void setRelSchema(RelSchema relSchema) throws RelException
	{  
		// The distance is configured with the schema first and then handed to the schema as its
		// missing-value distance. setDistance must already have been set by setOptions, or this
		// throws a NullPointerException.
		setDistance.setRelSchema(relSchema);
		relSchema.setMissingDist(setDistance);
	} // setRelSchema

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
		// These are the indices of the tuples in each relation that belong to the set chosen by
		// val1 and val2. Their lengths are the set sizes.
		int[] indx1 = rel1.getIndices(attrTo1, val1);
		int[] indx2 = rel2.getIndices(attrTo2, val2);
		int set1Size = indx1.length;
		int set2Size = indx2.length;
		int id1;
		double dist;
		
		//Checking preconditions
		if (!(setDistance instanceof Reflexible))
			throw new RelException("The distance measure is not reflexive.");
		
		// Only two non-empty sets are kernelized. Two empty sets count as identical (1), one empty
		// and one non-empty set as unrelated (0), and neither case is normalized.
		if ((set1Size > 0) && (set2Size > 0))
		{
			// Matrix-computable distances get the full cross-set matrix of tuple distances. Entry
			// (i, j) compares tuple i of the first set with tuple j of the second, so sets of 2
			// and 3 tuples give a 2x3 matrix.
			if (setDistance instanceof RelFromMatrixComputable)
			{		
				EMatrix m = new EMatrix(set1Size, set2Size);
				for (int i = 0; i < set1Size; i++)
					for (int j = 0; j < set2Size; j++)
					{
						id1 = (sameRel) ? indx1[i] : -1;
						m.setElement(i, j, 
							setDistance.distance(	rel1.instance(indx1[i]),
									rel2.instance(indx2[j])));
					} // for
				dist = compute(m);
			} // if
			else
			{
				// Other distances compute the set distance directly from the relations, and only
				// symmetrizable ones are accepted here.
				if (setDistance instanceof Symmetrizable)
				{
					dist = setDistance.distanceSet(rel1, rel2, attrTo1, attrTo2, val1, val2);
					dist = compute(dist);
				} // if
				else
					throw new RelException("The distance measure is not symmetric.");
			} // else
			// Normalization computes k(a,b) / sqrt(k(a,a) * k(b,b)). When the divisor is zero, the
			// unnormalized value is returned instead.
			if (norm)
			{
				double div = Math.sqrt(
					computeSetKernel(val1, attrTo1, rel1, true) * 
					computeSetKernel(val2, attrTo2, rel2, true)
				);
				if (div == 0)
					return dist;
				else
					return dist / div;
			}	
			else	
				return dist;
		}
		else 
			if ((set1Size == 0) && (set2Size == 0))
				return 1;
			else
				return 0;
	} // computedSetKernel

	/**
	 * Computes the kernel value of two sets represented as a cartesian matrix.
	 * @param m The cartesian matrix to be compared.
	 * @return The kernel value of the sets represented by the matrix.
	 * @throws RelException if something goes wrong
	 */
	public double compute(EMatrix m) throws RelException
	{	
		// This only works when setDistance is a RelFromMatrixComputable; otherwise the cast throws
		// ClassCastException.
		double dist = ((RelFromMatrixComputable) setDistance).compute(m);
		return compute(dist);
	} // compute
	
	/**
	 * Computes the kernel value from the provided distance value.
	 * 
	 * @param dist The distance to be kernelized.
	 * @return The kernel value of the provided distance.
	 * @throws RelException if something goes wrong.
	 */
	public double compute(double dist) throws RelException
	{
		// Maps a distance d to a kernel value, with any type other than 1 or 2 falling back to
		// Gaussian. For d = 2: Gaussian with gamma 0.1 gives exp(-0.4), about 0.670; negative
		// distance with beta 1 gives -2; distance embedding gives 1 - 0.5 * 4 = -1.
		switch (typeDistSubstKernel)
		{
			case 1:
				return -Math.pow(dist, beta);
			case 2:
				return 1 - 0.5 * (dist * dist);
			default:
				return Math.exp(-gamma * dist * dist);
		}		
	} // compute
	
	/**
	 * Parses the provided kernel options.
	 * 
	 * @param options The options to be parsed.
	 * @throws Exception if something goes wrong.
	 */
	public void setOptions(String[] options) throws Exception
	{
		String	setDistName;
		String	kernelTypeString, gammaString, betaString;
		HashMap	hm;
		RelDistance setDistanceTmp;
		
		// Set distance
		setDistName = Utils.getOption('D', options);
		// The quotes and back-quoting added by getOptions are stripped so that the name and its
		// options can be split.
		setDistName = RelUtils.removeQuotes(setDistName);
		setDistName = Utils.unbackQuoteChars(setDistName);
		if (setDistName.length() != 0) 
		{
			// The string is split into a class name and its option array. The created instance
			// must be a DistCombination, or the cast fails.
			hm = RelUtils.nameOptions(setDistName);
			setDistance = (DistCombination) RelUtils.forName(
				DistCombination.class, (String) hm.get("name"), (String[]) hm.get("options"));
		
			// Ensure that the set distance is reflexible and symmetrizable...
			setDistanceTmp = setDistance;
			// Wrappers are built from the distance's summary string and chained. If both checks
			// fail, MakeReflexive wraps MakeSymmetric, which wraps the given distance. Both checks
			// test the given distance, not the wrapped one.
			if (!(setDistance instanceof Symmetrizable)) {
				System.err.println("Symmetrizable");
				String[] d = {"-D", setDistanceTmp.toSummaryString()};
				setDistanceTmp = (DistCombination) RelUtils.forName(DistCombination.class, 
 					"weka.rl.core.distance.MakeSymmetric", d);
			} // if
			if (!(setDistance instanceof Reflexible)) {
				System.err.println("Reflexible");
				String[] d = {"-D", setDistanceTmp.toSummaryString()};
				setDistanceTmp = (DistCombination) RelUtils.forName(DistCombination.class, 
					"weka.rl.core.distance.MakeReflexive", d);
			} // if
			setDistance = setDistanceTmp;
			// Kernel type
			kernelTypeString = Utils.getOption('K', options);
			if (kernelTypeString.length() != 0)
			{
				typeDistSubstKernel = Integer.parseInt(kernelTypeString);		
			} // if

			// Gamma
			gammaString = Utils.getOption('G', options);
			if (gammaString.length() != 0)
			{
				if (typeDistSubstKernel != 0)
					throw new Exception("The gamma parameter can be only defined for the Gaussian substitution kernel (K = 0)");
				gamma = Double.parseDouble(gammaString);		
			} // if
			// Bounds are checked even when the option is absent, using the current value (default
			// gamma 0.1, beta 1).
			if (gamma <= 0)
				throw new Exception("Wrong value of gamma parameter (\\gamma \\in (0, \\inf))");
		
			// Beta
			betaString = Utils.getOption('B', options);
			if (betaString.length() != 0)
			{
				if (typeDistSubstKernel != 1)
					throw new Exception("The beta parameter can be only defined for the negative distance substitution kernel (K = 1)");
				beta = Double.parseDouble(betaString);		
			} // if
			if ((beta < 0) || (beta > 2))
				throw new Exception("Wrong value of beta parameter (\\beta \\in [0,2])");
		
			// The superclass parses the remaining options only after this class has consumed its
			// own. Without -D nothing is parsed and an exception is thrown.
			super.setOptions(options);
		} 
		else
			throw new Exception("No set distance given!");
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
		RelDistance setDistanceTmp;
		int current = options.length;
		String[] newOptions;
		
		// Six extra slots hold -K, one of -G or -B, and -D, each with its value. Any unused slots
		// are filled with empty strings at the end.
		newOptions = new String[options.length + 6];
		System.arraycopy(options, 0, newOptions, 0, options.length);

		newOptions[current++] = "-K"; newOptions[current++] = "" + typeDistSubstKernel;
		if (typeDistSubstKernel == 0)
		{
			newOptions[current++] = "-G"; newOptions[current++] = "" + gamma;
		} // if
		else 
			if (typeDistSubstKernel == 1)
			{
				newOptions[current++] = "-B"; newOptions[current++] = "" + beta;
			} // if
		
		// When setDistance is a MakeSymmetric or MakeReflexive, -D receives the distance it wraps
		// rather than the wrapper itself.
		setDistanceTmp = setDistance;
		if (setDistanceTmp instanceof MakeReflexive)
			setDistanceTmp = ((MakeReflexive) setDistanceTmp).getDistance();
		if (setDistanceTmp instanceof MakeSymmetric)
			setDistanceTmp = ((MakeSymmetric) setDistanceTmp).getDistance();
		if (setDistance != null) 
		{
			newOptions[current++] = "-D";
			// The summary is quoted and back-quoted so that setOptions reads it back as a single
			// option value.
			newOptions[current++] = "\"" + Utils.backQuoteChars(setDistanceTmp.toSummaryString()) + "\"";
		} // if

		while (current < newOptions.length)
			newOptions[current++] = "";
		return newOptions;	
	} // getOptions
	
	/**
	 *  Gets an enumeration describing the available options. This kernel distance.
	 *  
	 *  @return An enumeration with the information of the options.
	 */
	public Enumeration listOptions()
	{
		FastVector       fv = new FastVector();
		Option 			 o;
		Enumeration      e;
		
		e = super.listOptions();
		while (e.hasMoreElements()) {
			o = (Option) e.nextElement();
			fv.addElement(o);
		}
		fv.addElement(new Option(
				"Type of distance substitution kernel: 0-Gaussian, 1-negative distance,2-distance embedding (default 0)", 
				"K", 1, "-K <0|1|2>"));
		fv.addElement(new Option(
				"The full class name of the set distance followed by distance options (if any)", 
				"D", 1, "-D \"<distance_set>\""));
		fv.addElement(new Option(
				"\tGamma for the Gaussian distance substitution kernel. (default 0.1)",
				"G", 1, "-G <double>"));
		fv.addElement(new Option(
				"\tBeta for the negative distance substitution kernel. (default 1)",
				"B", 1, "-B <int>"));
		return fv.elements();			
	} // listOptions.

	/**
	 * Gets the properties of this kernel as a string.
	 * @return	The string with the kernel values.
	 */
	public String toString()
	{
		String s = super.toString();
		
		// Beta and gamma are both printed whatever the kernel type.
		s += "Kernel type: " + typeDistSubstKernel + "\n";
		s += "Beta parameter: " + beta + "\n";
		s += "Gamma parameter: " + gamma + "\n";
		s += "--\n" + setDistance + "--\n";
		return s;
	} // toString	
} // DistSubstKernel

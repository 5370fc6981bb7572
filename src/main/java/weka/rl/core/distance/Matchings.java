package weka.rl.core.distance;

import java.util.Enumeration;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.RelException;
import weka.rl.core.Relation;

/**
 * This class knows how to compute a matching distance between two sets of
 * instances by solving a minimum cost maximum flow problem in a native
 * library. The distances between the instances are scaled by a multiplier
 * before being passed on.
 */

public class Matchings extends DistCombination implements Reflexible,
		Symmetrizable {

	// loads the native flow library
	static {
		System.load(System.getProperty("weka.rl.core.distance.Matchings.library",
				"/net/warehouse/soft/weka/rel_weka/MatchingsFairSurjections-Distances/interfaceMaxFlow.so"));
	}

	public native double interfaceMINCOSTMAXFLOWNativeCall(double maxCardinality, int iA,
			int iB, double costNonA, double[][] DistMatrix);

	public Matchings() throws RelException {

	}

	/**
	 * Returns the cost of the flow computed by the native solver. Given two
	 * sets, if both of them are empty, the distance is 0. If only one of them
	 * is empty, the cost of unmatched instances M is returned. Otherwise the
	 * larger set gives the rows and the smaller set the columns of the scaled
	 * distance matrix, which is passed on together with the maximum
	 * cardinality of attrTo1 and the scaled cost of unmatched instances.
	 * 
	 * @param rel1
	 *            The containing relation of the first set of instances.
	 * @param rel2
	 *            The containing relation of the second set of instances.
	 * @param attrTo1
	 *            The attribute of rel1 which links the first set of instances.
	 * @param attrTo2
	 *            The attribute of rel2 which links the second set of instances.
	 * @param val1
	 *            The value of attrTo1 which selects the first set of instances.
	 * @param val2
	 *            The value of attrTo2 which selects the second set of instances.
	 * 
	 * @return The computed distance.
	 * @throws RelException
	 *             If something goes wrong during the computation.
	 */
	public double distanceSet(Relation rel1, Relation rel2, Attribute attrTo1, Attribute attrTo2, double val1, double val2)
			throws RelException {
		
		double flowCost= -1;
		int [] indx1=rel1.getIndices(attrTo1, val1);
		int [] indx2=rel2.getIndices(attrTo2, val2);
				
		
		int set1Size = indx1.length;
		int set2Size = indx2.length;
		
		
		double dst = 0;
		// The cardinality bound comes from attrTo1 in rel1 only.
		int maxCardinality = rel1.getMaxCard(attrTo1);
		
		// Two empty sets give 0. Exactly one empty set returns M unscaled, whatever the
		// normalization type.
		if (set1Size == 0 && set2Size == 0)
			return 0;

		if (set1Size == 0 && set2Size != 0 || set1Size != 0 &&  set2Size == 0)
			return M;

		int n = (set1Size < set2Size) ? set2Size : set1Size;
		int m = (set1Size < set2Size) ? set1Size : set2Size;
		double[][] MatrisDistance;
		// The larger set always gives the rows. When the sizes are equal the else branch runs, so
		// set2 gives the rows.
		if (set1Size > set2Size) {
			MatrisDistance = new double[set1Size][set2Size];
			for (int i = 0; i < set1Size; i++) {
				for (int j = 0; j < set2Size; j++) {
					dst = distance(rel1.instance(indx1[i]), rel2
							.instance(indx2[j]));
					// multiplies distance with 'multiplier' to be precise
					// until the decimal point
					MatrisDistance[i][j] = dst * multiplier;
				}
			}
		}
		else {
			MatrisDistance = new double[set2Size][set1Size];
			for (int i = 0; i < set2Size; i++) {
				for (int j = 0; j < set1Size; j++) {
					// The row index runs over set2 and the column index over set1, but the rel1
					// instance is still passed first.
					dst = distance(rel1.instance(indx1[j]), rel2
							.instance(indx2[i]));
					// multiplies distance with 'multiplier' to be precise
					// until the decimal point
					MatrisDistance[i][j] = dst * multiplier;
				}
			}

		}
		
		double Q_X_W = maxCardinality;
		int SizeW_A = set1Size;
		int SizeW_B = set2Size;
		// The first size argument is always the row count of MatrisDistance, so the larger size is
		// passed first.
		if (set1Size > set2Size)
		flowCost = interfaceMINCOSTMAXFLOWNativeCall(Q_X_W, SizeW_A, SizeW_B,M*multiplier,MatrisDistance);
		else
		flowCost = interfaceMINCOSTMAXFLOWNativeCall(Q_X_W, SizeW_B, SizeW_A,M*multiplier,MatrisDistance);

		//the last multiplier is there because we initially multiplied 
		//by 'multiplier'(123.4xxx => 123400).
		if (normalizationType == 0)
			return flowCost / multiplier;
		else
			return 2*(flowCost / multiplier)/ (( (flowCost / multiplier) + (set1Size + set2Size) / 2.0 ));

	}

	/**
	 * Sets the objects options.
	 * 
	 * @param options
	 *            The options to set
	 * @exception Exception
	 *                if an option is not supported
	 */
	public void setOptions(String[] options) throws Exception {

		// -n and -M are optional and keep their defaults when absent. A malformed value throws
		// NumberFormatException.
		String normalizeString = Utils.getOption('n', options);
		if (normalizeString.length() != 0)
			normalizationType = Integer.parseInt(normalizeString);
		String MString = Utils.getOption('M', options);
		if (MString.length() != 0)
			M = Double.parseDouble(MString);
	
	    super.setOptions(options);
	}

	/**
	 * Gets the set of options of the distance.
	 * 
	 * @return The options of the distance.
	 */
	public String[] getOptions() {

		String[] options = super.getOptions();
		String[] optionsNew;

		// Four extra slots hold -n and -M, and both are always written so the options round-trip.
		optionsNew = new String[options.length + 4];
		System.arraycopy(options, 0, optionsNew, 0, options.length);

		optionsNew[options.length] = "-n";
		optionsNew[options.length + 1] = "" + normalizationType;
		optionsNew[options.length + 2] = "-M";
		optionsNew[options.length + 3] = "" + M;

		return optionsNew;
	}

	/**
	 * Lists the general options of the distance and the options of the ones
	 * specific to the distance measure.
	 * 
	 * @return The list of options.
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
		fv.addElement(new Option("\tMatchings Normalization Type.\n", "n", 1,
				"-n <num>"));
		
		fv.addElement(new Option("\t Cost of unmatched instances (Should be 1.0 if normalized matchings are used).\n", "M", 1,
		"-M <num>"));
		return fv.elements();
	}

	/**
	 * Returns a textual description of the distance.
	 */
	public String toString() {

		return super.toString() + 
		"Matchings Normalization type: " + normalizationType + "\n" 
		+"Cost of unmatched instances: " + M + "\n"
		+ "==============\n";
	}

	public static final int NORMALIZATION_TYPE_DEFAULT = 1;

	protected int normalizationType = NORMALIZATION_TYPE_DEFAULT;

	/**
	 * Static and shared by every instance. Unlike Linkings, the scaled values stay double and are
	 * not truncated.
	 */
	protected static int multiplier = 1000;

	protected double M = DEFAULT_M;
	final public static double DEFAULT_M = 1.0;
}

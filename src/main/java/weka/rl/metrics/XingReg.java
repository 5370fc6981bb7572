package weka.rl.metrics;

import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;

/**
 * Implements a regularized version of Xing's algorithm.
 * 
 * <strong>Citations:</strong>
 * 
 * <br> 1) Click here to see the BibTex entry for this reference. <!-- BibTex
 * starts here --> <pre>
 * &#64;inproceedings{proc, title={Deriving Auxiliary Proximity Features for Multi-Relational Classification}, 
 * year={2009}, month={June 16}, organization={FLAIRS}, 
 * booktitle={Proceedings of the Twenty-Second Florida Artificial Intelligence Research Symposium}, 
 * address={Sanibel Island, FL}} 
 * </pre>
 * <pre>
 * &#64;techreport{techrep, title={Relational Distance Metric Learning}, 
 * year={2009}, month={April}, 
 * institution={Oregon State University, School of Electrical Engineering and Computer Science},
 * number={TR-09-01}} 
 * </pre>
 * 
 * <br><br> Additional information about Xing's algorithm: <br><br> 1) Click
 * here to see the BibTex entry for this reference. <!-- BibTex starts here --> 
 * <pre>
 * &#64;inproceedings{XingNIPS2002, title={Distance Metric Learning Using With Side-information}, 
 * volume={15},
 * month={January}, organization={MIT Press}, journal={Advances in Neural Information Processing Systems (ANIPS)}, 
 * keywords={DistanceMetricLearning SideInformation Learning ToLearn Transfer CMU UseThisPaper}} 
 * </pre>
 *  2) Click here to see the BibTex entry for this reference. <!-- BibTex
 * starts here --> 
 * <pre>
 * &#64;inproceedings{XingICML2003, title={Learning with Whom to Share Information}, 
 * volume={}, month={January}, 
 * organization={AAAI Press}, journal={Proc. of the 19th Conference on Uncertainty 
 * in Artificial Intelligence}, keywords={}} 
 * </pre>
 * 
 * <p/>
 * <!-- options-start --> Valid options are those of the superclass and: <p/>
 * 
 * <pre> -lambda &lt;num&gt;
 *  The lambda parameter.</pre>
 * 
 * <!-- options-end -->
 * 
 * @see NewtonMethod
 */
public class XingReg extends Xing {

	/** The regularization weight (lambda). */
	protected double lam = 0.1;

	/**
	 * Computes the objective function plus the regularization term.
	 */
	@Override
	protected double function(EMatrix weights) throws Exception {
		// The unregularized Xing objective; the penalty is added on top.
		double f = super.function(weights);

		// Trace/sum of A
		if (method == 1) {
			// Method 1 penalizes the sum of all weight entries, method 2 only the trace; any other
			// value throws.
			f += lam * weights.sum();
		}
		else if (method == 2) {
			f += lam * weights.trace();
		}
		else
			throw new Exception("Method not implemented.");

		return f;
	}

	/**
	 * Computes the gradient of the objective function.
	 */
	@Override
	public EMatrix gradient() throws Exception {
		EMatrix g = super.gradient();
		int N = g.numRows();

		// The derivative of lam times the sum is lam in every entry.
		if (method == 1) {
			for (int i = 0; i < N; i++) {
				g.addElement(i, 0, lam);
			}
		}
		else if (method == 2) {
			// Only diagonal cells (i, i) get lam, the derivative of lam times the trace. Any other
			// method leaves the gradient as the superclass returned it, while function() throws.
			for (int i = 0; i < N; i++) {
				for (int j = 0; j < N; j++) {
					if (i == j)
						g.addElement(i, j, lam);
				}
			}
		}

		// Stored in the field so later reads see the regularized gradient.
		gradient = g;
		return gradient;
	}

	/**
	 * Returns an enumeration describing the available options.
	 * 
	 * @return An enumeration of all the available options.
	 */
	@Override
	public Enumeration listOptions() {
		FastVector fv = new FastVector(1);
		Enumeration e = super.listOptions();

		while (e.hasMoreElements()) {
			Option o = (Option) e.nextElement();
			fv.addElement(o);
		}

		fv.addElement(new Option("\tThe lambda parameter.", "lambda", 1,
				"-lambda <num>"));

		return fv.elements();
	}

	/**
	 * Parses the options for this object.
	 * <p/>
	 * 
	 * <!-- options-start --> Valid options are those of the superclass and: <p/>
	 * 
	 * <pre> -lambda &lt;num&gt;
	 *  The lambda parameter.</pre>
	 * 
	 * <!-- options-end -->
	 * 
	 * @param options
	 *            The options to parse.
	 * @throws Exception
	 *             If parsing fails.
	 */
	@Override
	public void setOptions(String[] options) throws Exception {
		// Utils.getOption blanks -lambda and its value in the array, so this must run before the
		// superclass parses the rest. Without -lambda, lam keeps its current value (0.1 by
		// default). A non-numeric value throws NumberFormatException.
		String lambdaString = Utils.getOption("lambda", options);
		if (lambdaString.length() != 0)
			lam = Double.parseDouble(lambdaString);

		// Pass the remaining options to the superclass.
		super.setOptions(options);
	}

	/**
	 * Gets the current option settings for this classifier.
	 * 
	 * @return An array of strings suitable for passing to setOptions.
	 */
	@Override
	public String[] getOptions() {
		String[] options = super.getOptions();
		// Two extra slots hold -lambda and its value. The padding loop would fill any slot left
		// over with empty strings.
		String[] newOptions = new String[options.length + 2];
		int current = options.length;
		System.arraycopy(options, 0, newOptions, 0, options.length);
		newOptions[current++] = "-lambda";

		// Written as Java prints a double, e.g. 0.1, so setOptions can parse it back.
		newOptions[current++] = "" + lam;

		while (current < newOptions.length)
			newOptions[current++] = "";

		return newOptions;
	}
}

package weka.rl.metrics;

import weka.core.Instance;
import weka.rl.core.EMatrix;

/**
 * Implements a version of Xing's algorithm (Newton, non-diagonal method)
 * without using another class to space translate.
 * 
 * <br><br> Citations:
 * 
 * <br> 1) Click here to see the BibTex entry for this reference. <!-- BibTex
 * starts here --> <pre>
 * &#64;inproceedings{myproc, title={Deriving Auxiliary Proximity Features for Multi-Relational Classification}, 
 * year={2009}, month={June 16}, organization={FLAIRS}, booktitle={Proceedings of the Twenty-Second Florida Artificial Intelligence Research Symposium}, address={Sanibel Island, FL}} </pre>
 * <pre>
 * &#64;techreport{techrep, title={Relational Distance Metric Learning}, year={2009}, month={April}, institution={Oregon State University, School of Electrical Engineering and Computer Science}, number={TR-09-01}} </pre>
 * <pre>
 * &#64;inproceedings{rmlwpaper, title={Relational Metric Learning via Augmented Lagrangian Optimization}, 
 * year={2009}, month={June 14-18},
 * organization={ICML}, booktitle={Proceedings of the ICML Workshop on Learning from Multi-Relational Data}, address={Montreal, Canada}} </pre>
 * <br> <br> Additional information about Xing's algorithm: <br> <br> 1)
 * Click here to see the BibTex entry for this reference. <!-- BibTex starts
 * here --> <pre>
 * &#64;inproceedings{XingNIPS2002, title={Distance Metric Learning Using With Side-information}, 
 * volume={15}, month={January}, organization={MIT Press}, journal={Advances in Neural Information Processing Systems (ANIPS)}, keywords={DistanceMetricLearning SideInformation Learning ToLearn Transfer CMU UseThisPaper}} </pre>
 *  2) Click here to see the BibTex entry for this reference. <!-- BibTex
 * starts here --> <pre>
 * &#64;inproceedings{XingICML2003, title={Learning with Whom to Share Information}
 * , 
 * volume={}, month={January}, 
 * organization={AAAI Press}, journal={Proc. of the 19th Conference on Uncertainty in 
 * Artificial Intelligence}, keywords={}}</pre>
 * 
 * @see NewtonMethod
 */
public class XingOld extends NewtonMethod {

	/** Per-attribute sums over the S pairs. */
	protected double[] sumAttrS = null;

	/** The sum of distance of members in S. */
	protected double dS;

	/** The sum of distance of members in D. */
	protected double dD;

	/** The objective function. */
	@Override
	protected double function(EMatrix weights) throws Exception {
		// The weights are pushed into the relation before either sum is taken, so both sums are
		// computed after the update.
		setWeightsToRel(weights);

		// Calculate value
		dS = sumOfDistsS(true);
		// dD is kept in a field because hessian() reads it, so function() must run at the current
		// weights before hessian(). A dD of 0 is not guarded here and makes the result positive
		// infinity.
		dD = sumOfDistsD();

		// Generate function value returned to minimize (negative); with no cannot-links (dD is
		// -1) the must-links alone give it.
		return (dD < 0) ? dS : dS - Math.log(dD);
	}

	/**
	 * The Jacobian of the objective function.
	 */
	@Override
	public EMatrix gradient() throws Exception {
		// The element to be set
		double temp = 0.0;
		int N = gradient.numRows();

		// Calculate each gradient entry
		sumAttrS = new double[N];
		for (int i = 0; i < N; i++) {
			// Entry i is the S term for weight i minus funct1(i) scaled by 1/(2*dD).
			sumAttrS[i] = sumAttrS(i);
			temp = sumAttrS[i] - (1.0/(2.0*sumOfDistsD()))*funct1(i);
			gradient.setElement(i, 0, temp);
		}

		return gradient;
	}

	/**
	 * The Hessian of the objective function.
	 */
	@Override
	protected EMatrix hessian() throws Exception {
		// The element to be set
		double temp = 0.0;
		int N = H.numRows();

		// Calculate entries (Hessian is symmetric)
		for (int k = 0; k < N; k++) {
			for (int l = k; l < N; l++) {
				// dD here is the value stored by the last function() call, not recomputed. funct1
				// and funct2 each pass over every D pair, so one Hessian costs on the order of N*N
				// passes.
				temp = 0.25 * ((funct1(l) * funct1(k))/Math.pow(dD,2) + funct2(k, l)/dD);

				H.setElement(k, l, temp);
				// Only the upper triangle is computed and then mirrored. When k == l both writes
				// hit the same diagonal cell, and the jitter is added only after this loop so it
				// is not overwritten.
				H.setElement(l, k, temp);
			}
		}

		// Small number added to the diagonal to keep the matrix positive definite
		for (int i = 0; i < N; i++)
			H.addElement(i, i, FUDGE);

		return H;
	}

	/**
	 * Level 1 over the S pairs: the sum of the squared differences on one
	 * attribute, the partial derivative of dS.
	 * 
	 * @param attrIndex
	 *            The attribute index parameter.
	 * @return The sum.
	 */
	protected double sumAttrS(int attrIndex) throws Exception {
		int attrIndexConv = getAttributeOffset(attrIndex);
		boolean[][] S = sim.getSMatrix();
		double dist = 0.0;

		for (int i = 0; i < S.length; i++) {
			for (int j = i + 1; j < S.length; j++) {
				if (S[i][j]) {
					double delta = relDist.difference(rel, attrIndexConv,
							rel.getInstance(sim.getSLinkPKByIndex(i)),
							rel.getInstance(sim.getSLinkPKByIndex(j)));
					dist += delta * delta;
				}
			}
		}

		return dist;
	}

	/**
	 * Level 1 (one attribute partial derivative).
	 * 
	 * @param attrIndex
	 *            The attribute index parameter.
	 * @return The sum.
	 */
	protected double funct1(int attrIndex) throws Exception {
		// Positions at or past rel.numAttributes() name a child relation instead of an own
		// attribute.
		int attrIndexConv = getAttributeOffset(attrIndex);

		// Class and key columns carry no weight, so asking for them is an error.
		if (attrIndexConv == classIndex || attrIndexConv == keyIndex) {
			throw new Exception("Attribute is either class or PK.");
		}

		boolean[][] D = sim.getDMatrix();
		if (D == null)
			return 0.0;
		double dist = 0.0;
		double DW = 0.0;
		Instance inst1 = null, inst2 = null;
		double delta = 0.0;
		double pk1, pk2;

		for (int i = 0; i < D.length; i++) {
			// Only j > i is visited, so each unordered D pair counts once; D is read as a square
			// matrix.
			for (int j = i + 1; j < D.length; j++) {
				if (D[i][j]) {
					// To convert this to the primary key
					pk1 = sim.getDLinkPKByIndex(i);

					// To convert this to the primary key
					pk2 = sim.getDLinkPKByIndex(j);

					inst1 = rel.getInstance(pk1);
					inst2 = rel.getInstance(pk2);

					// Distance under the current weights
					DW = relDist.distance(inst1, inst2);

					delta = relDist.difference(rel, attrIndexConv, inst1, inst2);

					// A zero distance would divide by zero, so 0.000001 is used instead. Such a
					// pair adds delta squared times a million, e.g. delta 0.5 adds 250000.
					if (DW == 0.0)
						dist += (delta * delta) / FUDGE;
					else
						dist += (delta * delta) / DW;
				}
			}
		}

		// Zero when there is no D or D marks no pairs.
		return dist;
	}

	/**
	 * Level 2 (two attribute partial derivative).
	 * 
	 * The first index should be less than or equal to the second index
	 * parameter.
	 * 
	 * @param attrIndex1
	 *            The first index parameter.
	 * @param attrIndex2
	 *            The second index parameter.
	 * @return The sum.
	 */
	protected double funct2(int attrIndex1, int attrIndex2) throws Exception {
		int attrIndexConv1 = getAttributeOffset(attrIndex1);
		int attrIndexConv2 = getAttributeOffset(attrIndex2);

		if (attrIndexConv1 == classIndex || attrIndexConv1 == keyIndex)
			throw new Exception("Attribute is either class or PK.");

		if (attrIndexConv2 == classIndex || attrIndexConv2 == keyIndex)
			throw new Exception("Attribute is either class or PK.");

		boolean[][] D = sim.getDMatrix();
		if (D == null)
			return 0.0;
		double dist = 0.0;
		Instance inst1 = null, inst2 = null;

		for (int i = 0; i < D.length; i++) {
			for (int j = i + 1; j < D.length; j++) {
				if (D[i][j]) {
					// To convert this to the primary key
					double pk1 = sim.getDLinkPKByIndex(i);

					// To convert this to the primary key
					double pk2 = sim.getDLinkPKByIndex(j);

					inst1 = rel.getInstance(pk1);
					inst2 = rel.getInstance(pk2);

					// Distance under the current weights
					double DW = relDist.distance(inst1, inst2);
					double numerator = 0.0;
					double delta = 0.0;

					delta = relDist.difference(rel, attrIndexConv1, inst1, inst2);

					// The two differences are found the same way as in funct1, and their squares
					// are multiplied.
					numerator = (delta * delta);

					delta = relDist.difference(rel, attrIndexConv2, inst1, inst2);

					numerator = numerator * (delta * delta);

					// A zero distance divides by 0.000001, not by its cube.
					if (DW == 0.0) {
						dist += numerator / FUDGE;
					}
					else {
						// For example, deltas 1 and 2 with DW 2 add 1*4/8 = 0.5.
						dist += numerator / Math.pow(DW, 3.0);
					}
				}
			}
		}

		return dist;
	}
}

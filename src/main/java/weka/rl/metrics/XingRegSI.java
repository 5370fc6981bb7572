package weka.rl.metrics;

import weka.core.Instance;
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
 * institution={Oregon State University, School of Electrical Engineering and Computer Science}, number={TR-09-01}} 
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
 * organization={AAAI Press}, journal={Proc. of the 19th Conference on Uncertainty in 
 * Artificial Intelligence}, keywords={}}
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
public class XingRegSI extends XingReg {

	/**
	 * Computes the objective function.
	 */
	@Override
	protected double function(EMatrix weights) throws Exception {
		// This replaces the inherited objective outright instead of calling it, so the
		// regularization term is repeated below.
		setWeightsToRel(weights);

		// Calculate value
		dS = sumOfDistsS(true);
		// A zero dD is clamped to 0.000001, and the clamped value stays in the field dD. Since
		// log(0.000001) is about -13.8, f becomes dS + 13.8 before the penalty. Method 1 then adds
		// lam times the sum of weights and method 2 lam times the trace; other methods throw.
		dD = sumOfDistsD();

		// Avoid taking the log of zero
		if (dD == 0.0)
			dD = FUDGE;

		// Generate function value returned to minimize (negative); with no cannot-links (dD is
		// -1) the must-links alone give it.
		double f = (dD < 0) ? dS : dS - Math.log(dD);

		// Trace/sum of A
		if (method == 1)
			return f + lam * weights.sum();
		else if (method == 2)
			return f + lam * weights.trace();
		else
			throw new Exception("Method not implemented.");
	}

	/**
	 * Sums, over the S pairs, the product of the differences on the two
	 * attributes.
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
	@Override
	public double sumAttrS(int attrIndex1, int attrIndex2) throws Exception {
		// Positions past rel.numAttributes() refer to child relations, as in the D-pair sums.
		int attrIndexConv1 = getAttributeOffset(attrIndex1);
		int attrIndexConv2 = getAttributeOffset(attrIndex2);

		if (attrIndexConv1 == classIndex || attrIndexConv1 == keyIndex)
			throw new Exception("First attribute is either class or PK.");

		if (attrIndexConv2 == classIndex || attrIndexConv2 == keyIndex)
			throw new Exception("Second attribute is either class or PK.");

		// Pairs come from the S matrix and are visited with j > i, so each counts once.
		boolean[][] S = sim.getSMatrix();
		double dist = 0.0;

		double pk1, pk2;

		double diff1 = 0.0, diff2 = 0.0;

		for (int i = 0; i < S.length; i++) {
			for (int j = i + 1; j < S.length; j++) {
				if (S[i][j]) {
					// To convert this to the primary key
					pk1 = sim.getSLinkPKByIndex(i);

					// To convert this to the primary key
					pk2 = sim.getSLinkPKByIndex(j);

					Instance inst1 = rel.getInstance(pk1);
					Instance inst2 = rel.getInstance(pk2);

					diff1 = relDist.difference(rel, attrIndexConv1, inst1, inst2);

					// For the same attribute the squared difference is added and the second
					// difference is not computed. Otherwise the product is added, e.g. 0.5 and -2
					// add -1.
					if (attrIndexConv1 == attrIndexConv2) {
						dist += diff1 * diff1;
					}
					else {
						diff2 = relDist.difference(rel, attrIndexConv2, inst1, inst2);

						dist += diff1 * diff2;
					}
				}
			}
		}

		return dist;
	}

	/**
	 * Partial derivative term over the D pairs for two attributes, used by
	 * the gradient and Hessian.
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
	@Override
	protected double funct1(int attrIndex1, int attrIndex2) throws Exception {
		int attrIndexConv1 = getAttributeOffset(attrIndex1);
		int attrIndexConv2 = getAttributeOffset(attrIndex2);

		if (attrIndexConv1 == classIndex || attrIndexConv1 == keyIndex)
			throw new Exception("Attribute is either class or PK.");

		if (attrIndexConv2 == classIndex || attrIndexConv2 == keyIndex)
			throw new Exception("Attribute is either class or PK.");

		double dist = 0.0;
		double DW = 0.0;
		Instance inst1 = null, inst2 = null;
		double delta1 = 0.0, delta2 = 0.0;

		boolean[][] D = sim.getDMatrix();
		if (D == null)
			return 0.0;

		for (int i = 0; i < D.length; i++) {
			for (int j = i + 1; j < D.length; j++) {
				if (D[i][j]) {
					// To convert this to the primary key
					double pk1 = sim.getDLinkPKByIndex(i);

					// To convert this to the primary key
					double pk2 = sim.getDLinkPKByIndex(j);

					inst1 = rel.getInstance(pk1);
					inst2 = rel.getInstance(pk2);

					// The pair distance is the divisor for every term of this pair.
					DW = relDist.distance(inst1, inst2);

					delta1 = relDist.difference(rel, attrIndexConv1, inst1, inst2);

					// Pairs at zero distance are skipped
					if (attrIndexConv1 == attrIndexConv2) {
						// Here a zero distance drops the pair, so it adds 0 instead of being
						// divided by 0.000001.
						if (DW != 0.0)
							dist += delta1 * delta1 / DW;
					}
					else {
						delta2 = relDist.difference(rel, attrIndexConv2, inst1, inst2);

						// The cross term is delta1*delta2/DW, e.g. 1 and 3 with DW 2 add 1.5. It
						// is also skipped when DW is 0.
						if (DW != 0.0)
							dist += delta1 * delta2 / DW;
					}
				}
			}
		}

		// Zero when there is no D, D marks no pairs or every marked pair is at distance zero.
		return dist;
	}
}

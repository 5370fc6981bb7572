/*
 * NCA-style metric learner that optimises an unsquared parameter w. The weights applied to the
 * relation are w squared element by element (method 1) or wᵀw (method 2). function applies them,
 * refreshes the caches and returns minus the sum of log p(i). p(i) adds p[i][j] over the j marked
 * 1 in p0. gradient reuses those caches and weigthsNonSquared from the most recent function call,
 * then applies the chain rule back to w. learn descends with conjugate-corrected steps from step()
 * and a halving line search, stopping on small relative change or after MAX_COUNT iterations.
 */
package weka.rl.metrics;

import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.SideInfoManager;

public class NCA extends MCML {

	/**
	 * Upper bound on the number of iterations in learn.
	 */
	protected static final int MAX_COUNT = 100;

	/**
	 * The unsquared parameter last applied with pow2 true; gradient's chain rule multiplies by it,
	 * so it must match the cached p values.
	 */
	protected EMatrix weigthsNonSquared;

	protected void init(Relation trainRel) throws Exception {
		super.init(trainRel);
		this.weigthsNonSquared = (EMatrix) this.weights.clone();
	}

	/**
	 * With pow2 true, w = [2, -3] under method 1 applies [4, 9]; the sign is lost, so w and -w
	 * give the same metric.
	 */
	public void setWeightsToRel(EMatrix weights, boolean pow2) throws Exception {
		if (pow2) {
			this.weigthsNonSquared = (EMatrix) weights.clone();
			if (method == 1) {
				setWeightsToRel(weights.pow2());
			} else if (method == 2) {
				setWeightsToRel(weights.transpose().multiply(weights));
			}
		} else {
			setWeightsToRel(weights);
		}
	}

	/**
	 * An instance whose p(i) is 0 is skipped, which avoids log of 0.
	 */
	protected double function(EMatrix weights) throws Exception {
		setWeightsToRel(weights, true);
		preCompute();
		double sum = 0;
		for (int i = 0; i < this.numInst; i++) {
			double pVal = p(i);
			if (pVal != 0) {
				sum += Math.log(pVal);
			}
		}
		// DO NOT ADD REGULARIZATION
		return -sum;
	}

	/**
	 * Accumulates, over all pairs, diff times p[i][j], minus diff times p[i][j] divided by p(i)
	 * for the pairs marked in p0. The result is the derivative with respect to the applied
	 * weights, mapped back to w by the chain rule below.
	 */
	public EMatrix gradient() throws Exception {
		int numInst = rel.numInstances();
		int N = gradient.numRows();
		Instance ii = null;
		Instance ij = null;
		EMatrix tempGradient = null;
		if (method == 1) {
			tempGradient = new EMatrix(gradient.numRows(), 1);
			for (int attrIndex = 0; attrIndex < N; attrIndex++) {
				int attrIndexConv = getAttributeOffset(attrIndex);
				for (int i = 0; i < numInst; i++) {
					double pVal = p(i);
					ii = rel.instance(i);
					for (int j = 0; j < numInst; j++) {
						ij = rel.instance(j);
						double diff = Math.pow(relDist.difference(rel, attrIndexConv, ii, ij), 2);
						tempGradient.addElement(attrIndex, 0, diff * p[i][j]);
						// The pVal != 0 test avoids dividing by zero for instances with no marked
						// neighbour mass.
						if (p0[i][j] == 1 && pVal != 0) {
							tempGradient.addElement(attrIndex, 0, -diff * p[i][j] / pVal);
						}
					}
				}
			}
		} else if (method == 2) {
			// full weight matrix
			tempGradient = new EMatrix(gradient.numRows(), gradient.numColumns());
			for (int attrIndex1 = 0; attrIndex1 < N; attrIndex1++) {
				int attrIndexConv1 = getAttributeOffset(attrIndex1);
				for (int attrIndex2 = 0; attrIndex2 < N; attrIndex2++) {
					int attrIndexConv2 = getAttributeOffset(attrIndex2);
					for (int i = 0; i < numInst; i++) {
						double pVal = p(i);
						ii = rel.instance(i);
						for (int j = 0; j < numInst; j++) {
							ij = rel.instance(j);
							double diff = (relDist.difference(rel, attrIndexConv1, ii, ij) * relDist
									.difference(rel, attrIndexConv2, ii, ij));
							tempGradient.addElement(attrIndex1, attrIndex2, diff * p[i][j]);
							if (p0[i][j] == 1 && pVal != 0) {
								tempGradient.addElement(attrIndex1, attrIndex2, -diff * p[i][j]
										/ pVal);
							}
						}
					}
				}
			}
		} else {
			throw new Exception("Method not implemented.");
		}

		// chain rule for the squared (non-squared stored) weights
		if (method == 2) {
			// Chain rule d f(AᵀA)/dA = 2A f'(AᵀA), f' being symmetric; the sign flips the
			// accumulated sum.
			tempGradient = this.weigthsNonSquared.multiply(tempGradient).multiplyByScalar(-2);
		} else {
			// For method 1 the derivative of w squared is 2w, with the sign flipped: an
			// accumulated 0.5 with w = 3 becomes -3.
			for (int i = 0; i < tempGradient.numRows(); i++) {
				for (int j = 0; j < tempGradient.numColumns(); j++) {
					tempGradient.setElement(i, j, -tempGradient.getElement(i, j)
							* this.weigthsNonSquared.getElement(i, j) * 2);
				}
			}
		}

		// save gradient
		gradient = tempGradient;

		return gradient;
	}

	/**
	 * Returns 0 when no j is marked 1 in p0 for row i.
	 */
	protected double p(int i) throws Exception {
		double sum = 0;
		for (int j = 0; j < numInst; j++) {
			if (p0[i][j] == 1) {
				sum += p[i][j];
			}
		}
		return sum;
	}

	/**
	 * Sets sim before init so initialisation can use it. The final w is applied squared at the
	 * end, which leaves weigthsNonSquared equal to w.
	 */
	public void learn(Relation relation, SideInfoManager sideInfo) throws Exception {
		// Copy incoming data
		sim = sideInfo;

		// Initialize
		init(relation);

		if (debug) {
			System.err.println("\tInitial weights:\n");
			RelUtils.printMatrix(this.weights.transpose());
		}

		double obj_first = 0, obj_previous = 0;
		EMatrix Wprevious = null;
		FastVector steps = new FastVector();
		EMatrix w = (EMatrix) weights.clone();

		// The first objective is kept only for the relative-change figure printed at the end.
		obj_first = function(w);
		this.error = Double.MAX_VALUE;
		this.numIter = 0;

		// Iterate
		while (Utils.gr(this.error, TOLERANCE) && this.numIter < NCA.MAX_COUNT) {

			// Objective at the start of this iteration
			double obj_initial = function(w);

			// Step
			EMatrix step = step().multiplyByScalar(-1);
			// The uncorrected step is stored, so the next iteration's coefficient and correction
			// use the raw previous step, not the corrected direction.
			steps.addElement(step);

			// Improve step with conjugate rule
			if (this.numIter > 0) {
				// b is the difference between the current and previous steps, dotted with the
				// current step, divided by the previous step's squared norm. Clamping b at 0 drops
				// the correction whenever the coefficient would be negative.
				EMatrix prevStep = (EMatrix) steps.elementAt(this.numIter - 1);
				double b = step.transpose().substract(prevStep.transpose()).multiply(step)
						.getElement(0, 0)
						/ prevStep.transpose().multiply(prevStep).getElement(0, 0);
				b = Math.max(0, b);
				step = step.add(prevStep.multiplyByScalar(b));
			}

			// Adapt step
			double lambda = 10;
			EMatrix Wtemp = w.add(step.multiplyByScalar(lambda));
			double obj = function(Wtemp);
			// Shrinks lambda until the objective at the trial point is a finite number.
			while (Double.isNaN(obj) || Double.isInfinite(obj)) {
				lambda /= REDUCTION;
				Wtemp = w.add(step.multiplyByScalar(lambda));
				obj = function(Wtemp);
			}

			if (debug) {
				System.err.println("\t(NOT Squared) Weights:");
				RelUtils.printMatrix(w.transpose());
				System.err.println("\t(Squared) Weights:");
				RelUtils.printMatrix(this.weights.transpose());
				System.err.println("\tObjective initial: " + obj_initial);
				System.err.println("\tStep:");
				RelUtils.printMatrix(step.transpose());
				System.err.println("\t(NOT Squared) Wtemp:");
				RelUtils.printMatrix(Wtemp.transpose());
				System.err.println("\tObjective: " + obj);
			}

			// Test objective
			obj_previous = obj + 1.1; // make sure we enter the next loop
			// Halves while the objective keeps falling, or while the kept one is still above
			// obj_initial; e.g. objectives 5, 4, 4.5 at lambda 10, 5, 2.5 stop with Wprevious at
			// lambda 5 and obj_previous 4 when obj_initial is at least 4. The +1.1 guarantees one
			// pass, so Wprevious is set.
			while (obj < obj_previous || obj_previous > obj_initial) {
				obj_previous = obj;

				// Save old value
				Wprevious = (EMatrix) Wtemp.clone();

				// Adapt step
				lambda /= REDUCTION;
				Wtemp = w.add(step.multiplyByScalar(lambda));
				obj = function(Wtemp);
			}

			if (debug) {
				System.err.println("\tLambda: " + lambda);
				System.err.println("\tObjective after lambda search: " + obj_previous);
				System.err.println("\t(NOT Squared) Wprevious:");
				RelUtils.printMatrix(Wprevious.transpose());
				System.err.println("\n-------------------");
			}

			/* update weight matrix */
			w = (EMatrix) Wprevious.clone();

			// Relative change of the accepted objective: obj_initial 10 and obj_previous 9 give an
			// error of about 0.111. The loop goes on while this exceeds TOLERANCE.
			this.error = Math.abs((obj_previous - obj_initial) / obj_previous);
			this.numIter++;
		}

		if (debug) {
			System.err.println("\tIterations: " + this.numIter + "\tError: " + this.error);
		}

		// Output results
		System.err.println(relDist.toSummaryString());
		System.err.println("(NOT Squared) Final weigths (" + toSummaryString() + "):\n "
				+ RelUtils.matrixToString(w.transpose()));
		// Percentage change between the first objective and the last accepted one, followed by the
		// iteration count.
		System.err.println("Error:" + (100 * Math.abs((obj_previous - obj_first) / obj_first))
				+ " " + this.numIter);
		System.err.println("\n--------------------------------------");

		// Set the weights to relDist
		setWeightsToRel(w, true);
	}

}

/*
 * Learns relational attribute weights from side information by minimising a regularised MCML-style
 * cost over only the instances indexed by the boolean matrix S from sim. function applies the
 * weights and calls preCompute, which refills three caches in order: squared distances d2,
 * normalisers Zi (read from d2), and pair values p. gradient and p(i) read those caches without
 * refreshing them, so function must run with the same weights before either is called. method 1
 * uses one weight per attribute with a sum regulariser; method 2 uses a full matrix with a trace
 * regulariser.
 */
package weka.rl.metrics;

import weka.core.Instance;
import weka.rl.core.EMatrix;
import weka.rl.core.Relation;
import weka.rl.core.distance.Symmetrizable;

public class MCMLRegSI extends MCMLReg {

	/**
	 * Sizes every cache to S.length, the number of side-information instances; p0 is left null and
	 * nothing in this class reads it.
	 */
	protected void init(Relation rel) throws Exception {

		super.init(rel);
		boolean[][] S = sim.getSMatrix();
		d2 = new double[S.length][S.length];
		p = new double[S.length][S.length];
		p0 = null;
		Zi = new double[S.length];
	}

	protected void preCompute() throws Exception {
		boolean[][] S = sim.getSMatrix();

		Instance ii = null;
		Instance ij = null;

		// For a symmetric distance only j >= i is computed and mirrored, e.g. 4 instances need 10
		// distance calls instead of 16.
		if (relDist instanceof Symmetrizable) {
			double dist = 0;
			for (int i = 0; i < S.length; i++) {
				double pk1 = sim.getSLinkPKByIndex(i);
				ii = rel.getInstance(pk1);
				for (int j = i; j < S.length; j++) {
					double pk2 = sim.getSLinkPKByIndex(j);
					ij = rel.getInstance(pk2);
					// cache d_ij**2
					dist = Math.pow(relDist.distance(ii, ij), 2);
					d2[i][j] = dist;
					d2[j][i] = dist;
				}
			}
		} else {
			for (int i = 0; i < S.length; i++) {
				double pk1 = sim.getSLinkPKByIndex(i);
				ii = rel.getInstance(pk1);
				for (int j = 0; j < S.length; j++) {
					double pk2 = sim.getSLinkPKByIndex(j);
					ij = rel.getInstance(pk2);
					// cache d_ij**2
					d2[i][j] = Math.pow(relDist.distance(ii, ij), 2);
				}
			}
		}

		// cache Z_i's, avoiding zero denominators
		for (int i = 0; i < S.length; i++) {
			Zi[i] = Z(i);
			// Z is 0 when S.length is 1 (no k other than i), or when every exp(-d2) underflows to
			// 0 in double arithmetic; FUDGE keeps the later divisions by Zi finite.
			if (Zi[i] == 0) {
				Zi[i] = FUDGE;
			}
		}
		// cache p_ij's

		for (int i = 0; i < S.length; i++) {
			for (int j = 0; j < S.length; j++) {
				p[i][j] = p(i, j);
			}
		}
	}

	/**
	 * Any similar pair with p[i][j] equal to 0 gives log of 0, which is negative infinity, so f
	 * becomes positive infinity.
	 */
	protected double function(EMatrix weights) throws Exception {
		boolean[][] S = sim.getSMatrix();
		/* set weights */
		setWeightsToRel(weights);

		/* reset cache */
		preCompute();

		double sum = 0;
		for (int i = 0; i < S.length; i++) {
			for (int j = i + 1; j < S.length; j++) {
				if (i != j && S[i][j]) {
					sum += Math.log(p[i][j]);
				}
			}
		}
		double f = -sum;

		// add sum(W) or Tr(W)
		if (method == 1) {
			f += lam * weights.sum();
		} else if (method == 2) {
			f += lam * weights.trace();
		}

		return f;
	}

	/**
	 * No preCompute here, so Zi and d2 are those of the weights last passed to function. The dZi
	 * term is added once per similar partner: an instance with 3 partners contributes it 3 times.
	 */
	public EMatrix gradient() throws Exception {
		boolean[][] S = sim.getSMatrix();
		int N = gradient.numRows();
		EMatrix tempGradient = null;

		if (method == 1) {
			tempGradient = new EMatrix(gradient.numRows(), 1);
			for (int attrIndex = 0; attrIndex < N; attrIndex++) {
				int attrIndexConv = getAttributeOffset(attrIndex);
				for (int i = 0; i < S.length; i++) {

					// Derivative of Zi divided by Zi is the derivative of log Zi; it is computed
					// once per i and reused for all j.
					double dZi = derivativeOfZi(i, attrIndex) / Zi[i];

					for (int j = i + 1; j < S.length; j++) {
						if (i != j && S[i][j]) {
							double temp = Math.pow(relDist.difference(rel, attrIndexConv, rel
									.getInstance(sim.getSLinkPKByIndex(i)), rel.getInstance(sim
									.getSLinkPKByIndex(j))), 2);
							tempGradient.addElement(attrIndex, 0, temp + dZi);
						}
					}
				}
			}
		} else if (method == 2) {
			// full (symmetric) weight matrix
			tempGradient = new EMatrix(gradient.numRows(), gradient.numColumns());
			for (int attrIndex1 = 0; attrIndex1 < N; attrIndex1++) {
				int attrIndexConv1 = getAttributeOffset(attrIndex1);
				// Only attrIndex2 >= attrIndex1 is visited, and both (a,b) and (b,a) are written
				// to keep the result symmetric; when the two indexes are equal, the cell is added
				// to once.
				for (int attrIndex2 = attrIndex1; attrIndex2 < N; attrIndex2++) {
					int attrIndexConv2 = getAttributeOffset(attrIndex2);
					for (int i = 0; i < S.length; i++) {
						double dlogZi = derivativeOfZi(i, attrIndex1, attrIndex2) / Zi[i];
						Instance ii = rel.getInstance(sim.getSLinkPKByIndex(i));
						for (int j = i + 1; j < S.length; j++) {
							if (S[i][j]) {
								Instance ij = rel.getInstance(sim.getSLinkPKByIndex(j));
								double temp = (relDist.difference(rel, attrIndexConv1, ii, ij)
										* relDist.difference(rel, attrIndexConv2, ii, ij));
								tempGradient.addElement(attrIndex1, attrIndex2, temp + dlogZi);
								if (attrIndex1 != attrIndex2) {
									tempGradient.addElement(attrIndex2, attrIndex1, temp + dlogZi);
								}
							}
						}
					}
				}
			}
		}

		// add the derivative of the regularization term to the gradient matrix
		if (method == 1) {
			for (int i = 0; i < N; i++) {
				tempGradient.addElement(i, 0, lam);
			}
		} else if (method == 2) {
			for (int i = 0; i < N; i++) {
				for (int j = 0; j < N; j++) {
					if (i == j) {
						tempGradient.addElement(i, j, lam);
					}
				}
			}
		}

		// save gradient
		gradient = tempGradient;

		return gradient;
	}

	/**
	 * Reads the p cache as left by the last preCompute, summing over all j marked similar to i.
	 */
	protected double p(int i) throws Exception {

		boolean[][] S = sim.getSMatrix();

		double sum = 0;
		for (int j = 0; j < S.length; j++) {
			if (S[i][j]) {
				sum += p[i][j];
			}
		}
		return sum;
	}

	/**
	 * Normaliser built from the d2 cache, so preCompute must fill d2 before calling this.
	 */
	protected double Z(int i) throws Exception {
		boolean[][] S = sim.getSMatrix();
		double sum = 0;
		for (int k = 0; k < S.length; k++) {
			if (k != i) {
				sum += Math.exp(-d2[i][k]);
			}
		}
		return sum;
	}

	protected double derivativeOfZi(int i, int attrIndex) throws Exception {
		return derivativeOfZi(i, attrIndex, attrIndex);
	}

	/**
	 * The same for an entry of the full matrix.
	 */
	protected double derivativeOfZi(int i, int attrIndex1, int attrIndex2) throws Exception {
		// Because the derivative of exp(-x) is -exp(-x) times dx, each k other than i contributes
		// exp(-d2[i][k]) times the derivative of its squared distance, and the total is negated.
		boolean[][] S = sim.getSMatrix();
		double sum = 0;
		Instance ii = rel.getInstance(sim.getSLinkPKByIndex(i));

		for (int k = 0; k < S.length; k++) {
			if (k != i) {
				Instance ik = rel.getInstance(sim.getSLinkPKByIndex(k));
				sum += Math.exp(-d2[i][k]) * derivativeOfSquaredDij(ii, ik, attrIndex1, attrIndex2);
			}
		}
		return -sum;
	}

}

/*
 * Command-line evaluation of a semi-supervised metric learner paired with a relational k-means
 * clusterer. main builds the metric, clusterer and distance by reflection from the -metric,
 * -clusterer and -M options and hands them to evaluateMetric. evaluateMetric reads the schema
 * named by -t, attaches the distance to it, and may set the cluster count from the class. It then
 * runs numTrainings rounds; each round builds a SideInfoManager from the root file, calls
 * metric.learn and advances the shared seed. The report is either multi-round statistics or the
 * metric description plus pairwise accuracy from indicatorFun. The static round count and timers
 * are shared by every call.
 */
package weka.rl.metrics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Random;

import weka.core.Instance;
import weka.core.Instances;
import weka.core.Utils;
import weka.rl.clusterers.AbstractRelClusterer;
import weka.rl.clusterers.Cluster;
import weka.rl.clusterers.RelClusterer;
import weka.rl.clusterers.RelKMeans;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.SideInfoManager;
import weka.rl.core.distance.RelDistance;

/**
 * Class for evaluating metric learning algorithms with side information,
 * based on a clusterer. Valid options are:
 * 
 * @param t
 *            Training file.
 * @param C
 *            Number of training iterations.
 * @param S
 *            Seed for the random number generator.
 * @param M
 *            Relational distance metric.
 */

public class MetricEvaluationSI implements Serializable {

	/** Stores the time taken for all trainings */
	protected static long trainTimeStart, trainTimeElapsed;

	/**
	 * Static, so a count raised by one evaluateMetric call carries over into later calls in the
	 * same JVM.
	 */
	protected static int numTrainings = 1;

	/**
	 * Requires -t; -C sets the round count and -S the common seed.
	 */
	public static String evaluateMetric(RelKMeans clusterer, AbstractMetricLearningSSL metric,
			RelDistance relDist, String[] options) throws Exception {
		clusterer.setDistance(relDist);
		Relation trainRel = null;
		StringBuffer text = new StringBuffer();

		BufferedReader trainReader = null;
		BufferedReader constraintsReader = null;
		String mainFile = "";

		String filenameTrain = Utils.getOption('t', options);
		if (filenameTrain.length() == 0) {
			throw new Exception("No training file and no test file given.");
		}

		// Number of runs
		int rounds = numTrainings - 1;
		// rounds starts at numTrainings - 1, and Math.max keeps the previous count as a floor: -C
		// 5 gives 5 rounds, while -C 0 or no -C leaves 1 on the first call.
		String roundz = Utils.getOption('C', options);
		if (roundz.length() > 0) {
			rounds = Integer.parseInt(roundz);
		}
		numTrainings = Math.max(numTrainings, rounds);

		String seedString = Utils.getOption('S', options);
		if (seedString.length() > 0) {
			RelUtils.setSeed(Integer.parseInt(seedString));
		}

		try {
			if (filenameTrain.length() != 0) {
				trainReader = new BufferedReader(new FileReader(filenameTrain));
				RelSchema relSchema = new RelSchema(trainReader);
				trainReader.close();
				mainFile = relSchema.getRootFileName();
				trainRel = relSchema.getRootRel();
				// The distance receives the schema before it is registered as the root relation's
				// distance and as the distance for missing values.
				relDist.setRelSchema(relSchema);
				relSchema.setDist(trainRel, relDist);
				relSchema.setMissingDist(relDist);
			}

			// The cluster count comes from the class only if it was not set explicitly.
			if (!clusterer.isNumClustersChanged() && trainRel.classIndex() > -1) {
				clusterer.setNumClusters(trainRel.numClasses());
			}
		} catch (Exception e) {
			// Any failure, including I/O, is rethrown with only its message, so the original
			// exception type is lost.
			throw new Exception("Problem with file " + e.getMessage());
		}

		LearningStats[] trainingStats = new LearningStats[numTrainings];
		String[] optionsDupl = new String[options.length];

		trainTimeStart = System.currentTimeMillis();

		SideInfoManager sim = null;
		for (int i = 0; i < numTrainings; i++) {
			System.err.println("---------------------------------------------------------------------------------------");
			System.err.println("Round: " + (i + 1) + ", Seed: " + RelUtils.getCommonSeed());

			// Copying options
			System.arraycopy(options, 0, optionsDupl, 0, options.length);
			// Side information is reread from the schema's root file in every round, built on a
			// fresh copy of the options.
			constraintsReader = new BufferedReader(new FileReader(mainFile));
			sim = new SideInfoManager(constraintsReader, trainRel, optionsDupl);
			constraintsReader.close();

			// Learn and save statistics.
			metric.learn(clusterer, trainRel, sim);
			trainingStats[i] = metric.getStats();

			// Advancing the seed makes each round sample differently; the seed in use is printed
			// at the start of each round.
			RelUtils.nextSeed();
		}
		// Uses the SideInfoManager from the last round.
		System.out.println("Number of pairs to sample: " + sim.getNumOfPairsToSample(trainRel));
		trainTimeElapsed = System.currentTimeMillis() - trainTimeStart;

		if (numTrainings > 1) {
			text.append(LearningStats.stat2String(trainingStats));
		} else {
			text.append(metric.toString());
			// Accuracy and running time are reported only when the relation has a class attribute.
			if (trainRel.classIndex() > -1) {
				// Measure class prediction, using the indicator function
				text.append("Clustering accuracy (indicator function):\t");
				text.append(indicatorFun(trainRel, clusterer) + " %\n");

				text.append("Total running time:\t\t\t\t");
				text.append((trainTimeElapsed / 1000.0) + " seconds\n");
			}
		}
		return text.toString();
	}


	/**
	 * Returns the percentage of instance pairs on which "same cluster" agrees with "same class".
	 * With two classes every distinct pair is checked; otherwise numTests random pairs are drawn
	 * from a Random seeded with the common seed, so repeated calls give the same result. E.g. 10
	 * instances give 45 pairs, and 40 agreements give about 88.89.
	 */
	public static double indicatorFun(Relation rel, RelClusterer clusterer) throws RelException {
		if (rel.classIndex() == -1) {
			throw new RelException("Class attribute not defined!");
		}
		int numInstances = rel.numInstances();
		Cluster[] clusters = clusterer.getClusterings();
		double sum = 0;
		Random r = new Random(RelUtils.getCommonSeed());
		// Number of distinct unordered pairs, n(n-1)/2; it is also the number of random samples
		// drawn when there are more than two classes.
		double numTests = 0.5 * numInstances * (numInstances - 1);

		if (rel.numClasses() == 2) {
			// Sample all pairs
			for (int i = 0; i < numInstances; i++) {
				// Pairs are identified by key values, since sameCluster looks instances up by key.
				double pk1 = rel.instance(i).value(rel.getKeyIndex());
				for (int j = i + 1; j < numInstances; j++) {
					double pk2 = rel.instance(j).value(rel.getKeyIndex());
					boolean sameClass = rel.instance(i).classValue() == rel.instance(j).classValue();
					if (((AbstractRelClusterer) clusterer).sameCluster(pk1, pk2) == sameClass) {
						sum += 1;
					}
				}
			}
		} else {
			// Sample numTests random pairs
			for (int j = 0; j < numTests; j++) {
				// Each sample is a same-cluster or different-cluster pair with probability one
				// half, so both kinds carry equal weight whatever their true frequencies.
				int k = r.nextInt(clusters.length);
				boolean sameCluster;
				boolean sameClass;
				// Generate a pair from the same cluster
				if (r.nextBoolean()) {
					sameCluster = true;
					// Requires at least one non-empty cluster. The two members are drawn
					// independently, so an instance can be paired with itself.
					while (clusters[k].getInstances().numInstances() == 0) {
						k = r.nextInt(clusters.length);
					}

					Instances clust_inst = clusters[k].getInstances();
					if (clust_inst.classIndex() == -1) {
						throw new RelException("Class attribute not defined!");
					}
					sameClass = clust_inst.instance(r.nextInt(clust_inst.numInstances())).classValue() == clust_inst
							.instance(r.nextInt(clust_inst.numInstances())).classValue();

					// Pair from different clusters
				} else {
					sameCluster = false;

					// Select two non-empty clusters for sampling
					while (clusters[k].getInstances().numInstances() == 0) {
						k = r.nextInt(clusters.length);
					}
					int temp_pos = k;
					Instances clust_inst = clusters[temp_pos].getInstances();
					// The second cluster must differ from the first and be non-empty, so this
					// branch requires at least two non-empty clusters.
					while (k == temp_pos || clusters[k].getInstances().numInstances() == 0) {
						k = r.nextInt(clusters.length);
					}
					Instances clust_inst2 = clusters[k].getInstances();
					if (clust_inst.classIndex() == -1 || clust_inst2.classIndex() == -1) {
						throw new RelException("Class attribute not defined!");
					}
					sameClass = clust_inst.instance(r.nextInt(clust_inst.numInstances())).classValue() == clust_inst2
							.instance(r.nextInt(clust_inst2.numInstances())).classValue();

				}

				if (sameClass == sameCluster) {
					sum += 1;
				}
			}
		}
		sum = sum / numTests;
		return (sum * 100.0);
	}


	/**
	 * Ratio of summed distances between different-class instances to summed distances within
	 * classes, over ordered pairs (i, j) not involved in side information. Each unordered pair is
	 * counted twice, which cancels in the ratio. When the within-class sum is 0, the between-class
	 * sum is returned unscaled.
	 */
	public static double VRCClass(Relation rel, SideInfoManager side) throws RelException {
		int classIndex = rel.classIndex();
		RelDistance relDist = rel.getRelSchema().getDist(rel);
		double w = 0, b = 0;

		if (classIndex == -1) {
			throw new RelException("Class attribute is not defined!");
		}

		for (int i = 0; i < rel.numInstances(); i++) {
			Instance ii = rel.instance(i);
			for (int j = 0; j < rel.numInstances(); j++) {
				Instance ij = rel.instance(j);
				double dist = relDist.distance(ii, ij);
				if (!side.isInvolvedInSideInfo(i, j)) {
					if (ii.value(classIndex) == ij.value(classIndex)) {
						w += dist;
					} else {
						b += dist;
					}
				}

			}
		}
		if (w != 0) {
			return (b / w);
		} else {
			return b;
		}
	}

	/**
	 * Each of -metric, -clusterer and -M holds a class name followed by its options, split by
	 * nameOptions into "name" and "options"; only -metric and -clusterer are unquoted first.
	 * Errors are printed, not rethrown.
	 */
	public static void main(String[] argv) {
		try {
			AbstractMetricLearningSSL metric = null;
			String metricMethod = Utils.getOption("metric", argv);
			metricMethod = Utils.unbackQuoteChars(metricMethod);
			metricMethod = RelUtils.removeQuotes(metricMethod);

			if (metricMethod.length() == 0) {
				throw new Exception("Metric learning method not specified (-metric options)");
			}
			HashMap hm = RelUtils.nameOptions(metricMethod);
			metric = (AbstractMetricLearningSSL) RelUtils.forName(AbstractMetricLearningSSL.class,
					(String) hm.get("name"), (String[]) hm.get("options"));

			RelKMeans cl = null;
			String clMethod = Utils.getOption("clusterer", argv);
			clMethod = Utils.unbackQuoteChars(clMethod);
			clMethod = RelUtils.removeQuotes(clMethod);

			if (clMethod.length() == 0) {
				throw new Exception("Clusterer not specified (-clusterer options)");
			}
			HashMap hm1 = RelUtils.nameOptions(clMethod);
			cl = (RelKMeans) RelUtils.forName(RelKMeans.class, (String) hm1.get("name"),
					(String[]) hm1.get("options"));

			RelDistance relDist = null;
			String distMethod = Utils.getOption('M', argv);
			if (distMethod.length() == 0) {
				throw new Exception("Relational distance not specified (-M options)");
			}
			HashMap hm2 = RelUtils.nameOptions(distMethod);
			relDist = (RelDistance) RelUtils.forName(RelDistance.class, (String) hm2.get("name"),
					(String[]) hm2.get("options"));

			System.out.println(evaluateMetric(cl, metric, relDist, argv));
		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();

		}
	}
}

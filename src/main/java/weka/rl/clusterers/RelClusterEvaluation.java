/*
 * Builds a relational clusterer from command-line options and reports how well it clusters.
 * evaluateClusterer reads the seed and round count, then loads the training schema. It wires the
 * distance into that schema and sizes the clusters from the class attribute. It then builds the
 * clusterer once per round, keeping each round's statistics and moving the shared seed on between
 * rounds. With several rounds it prints the combined statistics; with one it returns accuracy and
 * build time. main turns the clusterer and distance options into objects and prints the result.
 */
package weka.rl.clusterers;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Serializable;
import java.util.HashMap;

import weka.core.Utils;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.SideInfoManager;
import weka.rl.core.distance.RelDistance;
import weka.rl.metrics.MetricEvaluationSI;

/**
 * This class contains the methods for evaluating relational clustering
 * algorithms on datasets in the relational instance based format.
 */
public class RelClusterEvaluation implements Serializable {

	/** The number of training rounds to run. */
	protected static int numTrainings = 1;

	public static String evaluateClusterer(AbstractRelClusterer clusterer, RelDistance relDist,
			String options[])

			throws Exception {
		String seedStr;
		int nRuns = 0;
		clusterer.setDistance(relDist);
		Relation relTrain = null, relTest = null, relTmp;
		String constrainsFile = null;
		StringBuffer out = new StringBuffer();
		BufferedReader trainReader = null, testReader = null, constraintsReader = null;
		long trainTimeStart = 0, trainTimeElapsed = 0;

		// Utils.getOption returns an empty string when the flag is absent, so the shared seed
		// changes only if -S is given.
		seedStr = Utils.getOption('S', options);
		if (seedStr.length() > 0)
			RelUtils.setSeed((Integer.parseInt(seedStr)));

		String nRunsS = Utils.getOption('C', options);
		if (nRunsS != null && nRunsS.length() > 0)
			nRuns = Integer.parseInt(nRunsS);
		// numTrainings is static and never shrinks: after a call with -C 3 it stays at least 3 for
		// later calls in the same JVM, and -C 0 or no -C keeps the current count.
		numTrainings = Math.max(numTrainings, nRuns);
		try {

			// Load the relational dataset
			String filenameTrain = Utils.getOption('t', options);
			String filenameTest = Utils.getOption('T', options);
			try {
				if (filenameTrain.length() != 0)
					trainReader = new BufferedReader(new FileReader(filenameTrain));
				if (filenameTest.length() != 0)
					testReader = new BufferedReader(new FileReader(filenameTest));

			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception("Can't open file " + e.getMessage() + '.');
			}
			if (filenameTest.length() != 0) {
				RelSchema relSchema = new RelSchema(testReader);
				relTest = relSchema.getRootRel();
			}
			if (filenameTrain.length() != 0) {
				RelSchema relSchema = new RelSchema(trainReader);
				// The root file name is kept so the constrained branch can reopen it as the
				// constraints source in every round.
				constrainsFile = relSchema.getRootFileName();
				relTrain = relSchema.getRootRel();
				relDist.setRelSchema(relSchema);
				relSchema.setDist(relTrain, relDist);
				relSchema.setMissingDist(relDist);
				// With a class attribute the cluster count follows the class values, for example
				// three class values give three clusters, overriding any clusterer option.
				if (relTrain.classIndex() > -1)
					clusterer.setNumClusters(relTrain.numClasses());// if a class
																	// is defined,
																	// one cluster
																	// per class
			}

			// Reached when -t is missing, since only the training file fills relTrain.
			if (relTrain == null)
				throw new Exception("No actual dataset provided to be used as template");
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("\nWeka exception (@RelClusterEvaluation): " + e.getMessage());
		}

		trainTimeStart = System.currentTimeMillis();
		ClusteringStats[] trainingStats = new ClusteringStats[numTrainings];
		
		// Weka's getOption blanks each option it reads. This copy restores the full option set
		// before every round; without it, later rounds would read no side-information options.
		String[] optionsDupl = new String[options.length];
		System.arraycopy(options, 0, optionsDupl, 0, options.length);
		for (int i = 0; i < numTrainings; i++) {
			System.err
					.println("---------------------------------------------------------------------------------------");
			System.err.println("Round: " + (i + 1) + ", Seed: "
					+ RelUtils.getCommonSeed());
			System.arraycopy(optionsDupl, 0, options, 0, options.length);

			// if constrained clustering, constraints must be sent to the
			// clusterer
			if (clusterer instanceof IConstrainedClusterer) {
				// A new reader is opened each round so every SideInfoManager reads the constraints
				// from the start of the file.
				constraintsReader = new BufferedReader(new FileReader(constrainsFile));
				((IConstrainedClusterer) clusterer).buildClusterer(
						relTrain,
						new SideInfoManager(constraintsReader, relTrain
								.getRelSchema().getRootRel(), options), null);
			}

			// otherwise
			else
				clusterer.buildClusterer(relTrain, null);
			trainingStats[i] = clusterer.getStats();
			// Advancing the seed makes the next round start from different random centroids.
			RelUtils.nextSeed();
		}
		
		trainTimeElapsed = System.currentTimeMillis() - trainTimeStart;
		// For several rounds the summary goes straight to standard output and the returned string
		// stays empty.
		if (numTrainings > 1) {
			System.out.println(ClusteringStats.stat2SimpleString(trainingStats));
		}
		else {
			// Accuracy needs class labels to compare against; without a class only a notice is
			// written.
			if (relTrain.classIndex() > -1)
				out.append("Clustering accuracy:\t\t\t"
					+ MetricEvaluationSI.indicatorFun(relTrain, clusterer)
					+ "\n");
			else out.append("Clustering accuracy:\tno class defined\n");
			out.append("Time to build model:\t\t\t"
					+ (trainTimeElapsed / 1000.0) + " seconds");
		}
		// Weka throws here if any option was not consumed, so misspelled flags surface after the
		// run.
		Utils.checkForRemainingOptions(options);
		return out.toString();
	}

	/**
	 * Main method for testing this class.<br/>
	 * 
	 * Usage:
	 * <ul>
	 * <li>-t &lt;train file&gt;</li>
	 * <li>-T &lt;test file&gt;</li>
	 * <li>-clusterer &lt;clusterer&gt;</li>
	 * <li>-M &lt;distance measure&gt;</li>
	 * <li>-S &lt;seed&gt;</li>
	 * <li>-C &lt;number of rounds&gt;</li>
	 * </ul>
	 * 
	 * @param argv
	 *            the options
	 */

	public static void main(String argv[]) {
		try {
			RelKMeans cl = null;
			String clMethod = Utils.getOption("clusterer", argv);
			clMethod = Utils.unbackQuoteChars(clMethod);
			clMethod = RelUtils.removeQuotes(clMethod);
			if (clMethod.length() == 0) {
				throw new Exception("Clusterer not specified (-clusterer options)");
			}
			// The map holds the class name under "name" and its own option array under "options".
			HashMap hm = RelUtils.nameOptions(clMethod);

			// The cast requires the named class to be RelKMeans or a subclass; any other clusterer
			// fails with a ClassCastException that the catch below prints.
			cl = (RelKMeans) RelUtils.forName(RelKMeans.class,
							(String) hm.get("name"), (String[]) hm.get("options"));
			RelDistance relDist = null;
			String distMethod = Utils.getOption('M', argv);
			if (distMethod.length() == 0)
				throw new Exception("Relational distance not specified (-M options)");
			HashMap hm1 = RelUtils.nameOptions(distMethod);
			relDist = (RelDistance) RelUtils.forName(RelDistance.class,
							(String) hm1.get("name"), (String[]) hm1.get("options"));

			System.out.println(evaluateClusterer(cl, relDist, argv));

		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
		}
	}
}

/*
 * Runs RelClusterEvaluation from its main on the example customers with the RIBL distance. It
 * checks the accuracy and VRC output of RelKMeans, then of ConstrainedRelKMeans with side
 * information that is read and that is generated.
 */
package weka.rl.clusterers;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import weka.rl.MainRunner;

public class RelClusterEvaluationTest {

	private static String run(String clusterer, String... more) throws Exception {
		// The six fixed arguments come first and any extra options follow, so the 6 must match the
		// length of first.
		String[] args = new String[6 + more.length];
		String[] first = {"-t", "examples/customers.mtarff", "-clusterer", clusterer, "-M",
				"weka.rl.core.distance.RIBL"};
		System.arraycopy(first, 0, args, 0, 6);
		System.arraycopy(more, 0, args, 6, more.length);
		return MainRunner.run(new File("."), RelClusterEvaluation.class, args);
	}

	@Test
	public void relKMeansClustersTheCustomers() throws Exception {
		String out = run("weka.rl.clusterers.RelKMeans");
		assertTrue(out, MainRunner.out.startsWith("Clustering accuracy:\t\t\t"));
		assertTrue(out, out.contains("VRC = "));
	}

	@Test
	public void constrainedRelKMeansFollowsTheSideInformation() throws Exception {
		// the file's pairs keep 1, 3, 7 and 2, 8 together and split 1-2, 5-6, 7-8; the
		// clusterer keeps its own options (-D prints it)
		String out = run("weka.rl.clusterers.ConstrainedRelKMeans -D");
		// Full accuracy shows the constraints were kept, and the -D inside the clusterer string
		// reaches the clusterer, whose text appears on stderr.
		assertTrue(out, MainRunner.out.startsWith("Clustering accuracy:\t\t\t100.0\n"));
		assertTrue(out, MainRunner.err.contains("Constrained Rel kMeans:"));
		// generated from the class: every pair of the 8 customers
		out = run("weka.rl.clusterers.ConstrainedRelKMeans", "-R", "all");
		assertTrue(out, MainRunner.out.startsWith("Clustering accuracy:\t\t\t100.0\n"));
	}
}

package weka.rl.classifiers.lazy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.core.Instance;
import weka.rl.MainRunner;
import weka.rl.classifiers.RelEvaluationTest;
import weka.rl.core.Relation;

public class RelIBkTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void testJob() throws Exception {
		MainRunner.run(new File("."), RelIBk.class, "-t", "examples/customers_train.mtarff",
				"-T", "examples/customers_test.mtarff", "-M", "weka.rl.core.distance.RIBL", "-K", "3");
		assertTrue(MainRunner.out + MainRunner.err,
				MainRunner.out.matches("(?s).*Correctly Classified Instances +4 .*"));
		assertTrue(MainRunner.out.matches("(?s).*Total Number of Instances +6 .*"));
	}

	/** The class distribution of RelIBk with the options, built on the points, for a point x. */
	private double[] distribution(double x, String... options) throws Exception {
		Relation rel = RelEvaluationTest.points(dir, "train", RelEvaluationTest.POINTS);
		RelIBk ibk = new RelIBk();
		ibk.setOptions(options);
		ibk.buildClassifier(rel);
		Instance query = new Instance(1, new double[] {0, x, Instance.missingValue()});
		query.setDataset(rel);
		return ibk.distributionForInstance(query);
	}

	@Test
	public void testNearestNeighbours() throws Exception {
		// Distances from x=2 (units of 1/8): 0 (a) 2, 1 (a) 1, 3 (b) 1, 4 (a) 2, 6 (a) 4, 8 (b) 6.
		// Each class starts at 1/6 (6 training rows); the rows as near as the k-th vote too.
		// k=1: 1 and 3 tie, a and b one vote each.
		assertArrayEquals(new double[] {0.5, 0.5}, distribution(2, "-K", "1"), 1e-9);
		// k=3: 1, 3, then 0 and 4 tie: a 3 votes, b 1.
		double a = 1 / 6.0 + 3, b = 1 / 6.0 + 1;
		assertArrayEquals(new double[] {a / (a + b), b / (a + b)}, distribution(2, "-K", "3"), 1e-9);
	}

	@Test
	public void testDistanceWeighting() throws Exception {
		// The same four neighbours of x=2 at 1/8 (a, b) and 2/8 (a, a).
		double a = 1 / 6.0 + 1 / 0.126 + 2 / 0.251, b = 1 / 6.0 + 1 / 0.126;
		assertArrayEquals(new double[] {a / (a + b), b / (a + b)},
				distribution(2, "-K", "3", "-I"), 1e-9);
		a = 1 / 6.0 + 0.875 + 2 * 0.75;
		b = 1 / 6.0 + 0.875;
		assertArrayEquals(new double[] {a / (a + b), b / (a + b)},
				distribution(2, "-K", "3", "-F"), 1e-9);
	}

	@Test
	public void testSimilarityWeightsBeyondDistanceOne() throws Exception {
		// From x=20 the rows lie at 12/8 (8, b), 14/8 (6, a), 16/8 (4, a) ... 20/8 (0, a), the
		// largest: 1-d/max weighs them 0.4, 0.3 and 0.2, where 1-d went negative.
		double a = 1 / 6.0 + 0.3 + 0.2, b = 1 / 6.0 + 0.4;
		assertArrayEquals(new double[] {a / (a + b), b / (a + b)},
				distribution(20, "-K", "3", "-F"), 1e-9);
	}

	@Test
	public void testLeaveOneOutChoiceOfK() throws Exception {
		// Leaving each row out, k=1 misses 3, 4 and 8; k=2 misses 3 and 8; k=3 misses 3, 6, 8.
		Relation rel = RelEvaluationTest.points(dir, "train", RelEvaluationTest.POINTS);
		RelIBk ibk = new RelIBk();
		ibk.setOptions(new String[] {"-K", "3", "-X"});
		ibk.buildClassifier(rel);
		assertTrue(ibk.toString(), ibk.toString().contains("using 2 nearest"));
	}
}

package weka.rl.classifiers.lazy;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileReader;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.classifiers.Classifier;
import weka.rl.MainRunner;
import weka.rl.classifiers.RelEvaluation;
import weka.rl.classifiers.RelEvaluationTest;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;

public class RelIBkMLTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private static final String[] DATA = {"-t", "examples/customers_train.mtarff", "-T",
			"examples/customers_test.mtarff", "-M", "weka.rl.core.distance.RIBL", "-K", "3"};

	private static String run(Class<?> main, String... more) throws Exception {
		String[] args = new String[DATA.length + more.length];
		System.arraycopy(DATA, 0, args, 0, DATA.length);
		System.arraycopy(more, 0, args, DATA.length, more.length);
		return MainRunner.run(new File("."), main, args);
	}

	@Test
	public void learnsXingWeightsByDefaultAndKeepsTheLargest() throws Exception {
		String out = run(RelIBkML.class, "-select", "2");
		assertTrue(out, MainRunner.out.contains("Metric learning method: \"weka.rl.metrics.Xing\"\n"
				+ "Perform attribute selection: true\nAttributes to select: \"2\"\n"));
		// The learned weights vote: RelIBk's unweighted vote is right on 4 (RelIBkTest.testJob)
		assertTrue(out, MainRunner.out.matches("(?s).*Correctly Classified Instances +6 .*"));
	}

	@Test
	public void sideInfoVariantLearnsFromGeneratedPairs() throws Exception {
		String out = run(RelIBkMLSideInfo.class, "-metric", "weka.rl.metrics.XingRegSI", "-R", "50");
		assertTrue(out, MainRunner.out.contains("Percentage: 50\n"));
		assertTrue(out, MainRunner.out.matches("(?s).*Correctly Classified Instances +6 .*"));
	}

	/**
	 * The job's -x builds on the whole training set first, so each fold's schema holds copies of
	 * the distances; the folds must still vote as on a schema no build touched: each with the
	 * weights learned on its own rows, normalised by them.
	 */
	private static void assertFoldsLearnTheirOwnWeights(String train, Classifier c,
			String... options) throws Exception {
		String[] args = new String[options.length + 4];
		System.arraycopy(new String[] {"-t", train, "-x", "4"}, 0, args, 0, 4);
		System.arraycopy(options, 0, args, 4, options.length);
		RelEvaluation.evaluateModel(c, args);
		Relation rel = new RelSchema(new FileReader(train)).getRootRel();
		RelEvaluation folds = new RelEvaluation(rel);
		Classifier fresh = c.getClass().newInstance();
		fresh.setOptions(options);
		folds.crossValidateModel(fresh, rel, 4, new Random(1), false);
		assertEquals(folds.toSummaryString(), RelEvaluation.eval.toSummaryString());
	}

	@Test
	public void foldsVoteWithTheirLearnedMatrix() throws Exception {
		assertFoldsLearnTheirOwnWeights(DATA[1], new RelIBkML(), DATA[4], DATA[5], DATA[6], DATA[7],
				"-metric", "weka.rl.metrics.Xing -full");
	}

	@Test
	public void sideInfoFoldsNormaliseWithTheirRows() throws Exception {
		// x=-30 and x=40 widen the range of x only in the folds that train on them
		String train = RelEvaluationTest.schema(dir, "train", RelEvaluationTest.POINTS
				+ "7,-30,a\n8,2,a\n9,40,b\n10,7,b\n").getPath();
		assertFoldsLearnTheirOwnWeights(train, new RelIBkMLSideInfo(), "-K", "3",
				"-metric", "weka.rl.metrics.XingRegSI");
	}
}

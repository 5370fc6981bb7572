package weka.rl.classifiers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.MainRunner;
import weka.rl.classifiers.lazy.RelIBk;
import weka.rl.classifiers.rules.RelZeroR;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;

public class RelEvaluationTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** The rows of the training points: x (normalized by its range 8) and the class. */
	public static final String POINTS = "1,0,a\n2,1,a\n3,3,b\n4,4,a\n5,6,a\n6,8,b\n";

	/** Writes a one-relation schema of points (id, x, class) and returns its file. */
	public static File schema(TemporaryFolder dir, String name, String rows) throws Exception {
		File arff = new File(dir.getRoot(), name + ".arff");
		FileWriter w = new FileWriter(arff);
		w.write("@relation pts\n@attribute id numeric\n@attribute x numeric\n"
				+ "@attribute c {a,b}\n@data\n" + rows);
		w.close();
		File mtarff = new File(dir.getRoot(), name + ".mtarff");
		w = new FileWriter(mtarff);
		w.write("RELATION pts\nFILE \"" + arff.getPath() + "\"\nKEY id\nCLASS c\n");
		w.close();
		return mtarff;
	}

	public static Relation points(TemporaryFolder dir, String name, String rows) throws Exception {
		return new RelSchema(new FileReader(schema(dir, name, rows))).getRootRel();
	}

	@Test
	public void testMissingTrainingFile() throws Exception {
		MainRunner.run(new File("."), RelZeroR.class, "-T", "examples/customers_test.mtarff");
		assertTrue(MainRunner.err, MainRunner.err.contains("No training file given."));
		assertTrue(MainRunner.err.contains("-t <name of training file>"));
	}

	@Test
	public void testTestSetStatistics() throws Exception {
		// 1-NN: x=2 is as near to 1 (a) as to 3 (b): a tie goes to a, right; x=5 has 4 and 6
		// (a, a), right; x=7 has 6 (a) and 8 (b), a, wrong.
		String train = schema(dir, "train", POINTS).getPath();
		String test = schema(dir, "test", "7,2,a\n8,5,a\n9,7,b\n").getPath();
		RelEvaluation.evaluateModel(new RelIBk(), new String[] {"-t", train, "-T", test, "-K", "1"});
		RelEvaluation eval = RelEvaluation.eval;
		assertEquals(2, eval.getNumClasses());
		assertEquals(3, eval.numInstances(), 0);
		assertEquals(2, eval.correct(), 0);
		assertArrayEquals(new double[] {2, 0}, eval.confusionMatrix()[0], 0);
		assertArrayEquals(new double[] {1, 0}, eval.confusionMatrix()[1], 0);
		assertEquals(2 / 3.0, eval.precision(0), 1e-9);
		assertEquals(1, eval.recall(0), 1e-9);
	}

	@Test
	public void testFoldsLeaveEachRowOut() throws Exception {
		// With as many folds as rows each row is tested once by a 1-NN trained on the others:
		// 3 (b) is nearest to 4 (a), 4 (a) to 3 (b) and 8 (b) to 6 (a); 6 has 4 and 8 at 2/8,
		// a tie that goes to a, right. A row trained on itself would never be wrong.
		Relation rel = points(dir, "train", POINTS);
		RelEvaluation eval = new RelEvaluation(rel);
		RelIBk ibk = new RelIBk();
		ibk.setOptions(new String[] {"-K", "1"});
		eval.crossValidateModel(ibk, rel, 6, new Random(1), false);
		assertEquals(6, eval.numInstances(), 0);
		assertEquals(3, eval.incorrect(), 0);
	}
}

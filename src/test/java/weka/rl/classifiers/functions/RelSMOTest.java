/*
 * Runs RelSMO's main in its own JVM in the split 1 example directory, first with a separate test
 * schema and then with 3-fold cross-validation, and checks its printed summary.
 */
package weka.rl.classifiers.functions;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import weka.rl.MainRunner;

public class RelSMOTest {

	static final File SPLIT = new File("examples/webkb_splitARFF/split_1");

	/**
	 * The kernel is passed after -K as one argument: the class name followed by its own options.
	 */
	static final String KERNEL = "weka.rl.core.kernel.RConvKernel -K 1 -Q weka.rl.core.kernel.set.RIBLKernel";

	/** The pages of split 1 are told apart by their words alone: all test pages come out right. */
	@Test
	public void mainTrainsAndTestsAndCrossValidates() throws Exception {
		MainRunner.run(SPLIT, RelSMO.class, "-t", "webkb_pages_category_training.mtarff",
			"-T", "webkb_pages_category_test.mtarff", "-K", KERNEL);
		assertTrue(MainRunner.out, MainRunner.out.matches("(?s).*Correctly Classified Instances +3 +100 +%.*"));
		MainRunner.run(SPLIT, RelSMO.class, "-t", "webkb_pages_category_training.mtarff",
			"-x", "3", "-K", KERNEL);
		assertTrue(MainRunner.out, MainRunner.out.matches("(?s).*Stratified cross-validation.*Total Number of Instances +9.*"));
	}
}

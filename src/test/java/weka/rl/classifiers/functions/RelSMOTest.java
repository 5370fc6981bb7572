package weka.rl.classifiers.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;

import org.junit.Test;

import weka.core.Instances;
import weka.rl.MainRunner;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;
import weka.rl.core.kernel.RConvKernel;

public class RelSMOTest {

	static final File SPLIT = new File("examples/webkb_splitARFF/split_1");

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

	static Relation pages(String part) throws Exception {
		String dir = SPLIT.getAbsolutePath() + "/";
		return new RelSchema(new StringReader("RELATION pages\nFILE '" + dir + "pages_category_" + part
			+ ".arff'\nKEY id\nCLASS category\nRELATION words\nFILE '" + dir
			+ "words.arff'\nFOREIGN page : pages : id\n")).getRootRel();
	}

	/**
	 * SMO's own copies of the training rows, here in reverse order, reach the kernel as the
	 * training rows with the same key. Page 1 {lecture homework home}, page 2 {research grant
	 * home} and test page 10 {homework syllabus home}: RIBL gives 1 for page 1 with itself, 1/3
	 * for pages 1 and 2 (one word of three matched) and 2/3 for pages 10 and 1.
	 */
	@Test
	public void kernelPairsReachTheTrainingRowsOfTheirKeys() throws Exception {
		Relation train = pages("training");
		RConvKernel relKernel = new RConvKernel();
		relKernel.setOptions(weka.core.Utils.splitOptions("-K 1 -Q weka.rl.core.kernel.set.RIBLKernel"));
		relKernel.setRelSchema(train.getRelSchema());
		Instances copy = new Instances(train, 0);
		for (int i = train.numInstances() - 1; i >= 0; i--)
			copy.add(train.instance(i));
		RelSMO.RelKernelAdapter kernel = new RelSMO.RelKernelAdapter(relKernel, train);
		kernel.buildKernel(copy);
		int page1 = 8, page2 = 7;
		assertEquals(1.0, kernel.eval(page1, page1, copy.instance(page1)), 1e-9);
		assertEquals(1 / 3.0, kernel.eval(page1, page2, copy.instance(page1)), 1e-9);
		assertEquals(2 / 3.0, kernel.eval(-1, page1, pages("test").instance(0)), 1e-9);
	}
}

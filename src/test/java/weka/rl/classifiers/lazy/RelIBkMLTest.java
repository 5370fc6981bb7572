package weka.rl.classifiers.lazy;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import weka.rl.MainRunner;

public class RelIBkMLTest {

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
		assertTrue(out, MainRunner.out.contains("Correctly Classified Instances "));
	}

	@Test
	public void sideInfoVariantLearnsFromGeneratedPairs() throws Exception {
		String out = run(RelIBkMLSideInfo.class, "-metric", "weka.rl.metrics.XingRegSI", "-R", "50");
		assertTrue(out, MainRunner.out.contains("Percentage: 50\n"));
		assertTrue(out, MainRunner.out.contains("Correctly Classified Instances "));
	}
}

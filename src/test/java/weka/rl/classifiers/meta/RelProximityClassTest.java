package weka.rl.classifiers.meta;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import weka.rl.MainRunner;

public class RelProximityClassTest {

	@Test
	public void testJob() throws Exception {
		MainRunner.run(new File("."), RelProximityClass.class, "-t", "examples/customers_train.mtarff",
				"-x", "4", "-W", "weka.classifiers.trees.J48", "-M", "weka.rl.core.distance.RIBL",
				"-M", "weka.rl.core.distance.SL", "-P", "50", "-S", "2");
		assertTrue(MainRunner.out + MainRunner.err, MainRunner.out.contains("weka.rl.core.distance.SL -E 2.0"));
		assertTrue(MainRunner.out.matches("(?s).*Correctly Classified Instances +11 .*"));
	}
}

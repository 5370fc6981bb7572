/*
 * Runs RelIBkIntCV on the customer schemas with a file of distances, checking that standard error
 * names SL as the chosen distance and that standard output shows four correct.
 */
package weka.rl.classifiers.lazy;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import weka.rl.MainRunner;

public class RelIBkIntCVTest {

	@Test
	public void testJob() throws Exception {
		MainRunner.run(new File("."), RelIBkIntCV.class, "-t", "examples/customers_train.mtarff",
				"-T", "examples/customers_test.mtarff", "-M", "examples/distances.txt", "-C", "3", "-K", "3");
		assertTrue(MainRunner.err, MainRunner.err.contains("Rel distance choosen: weka.rl.core.distance.SL"));
		assertTrue(MainRunner.out.matches("(?s).*Correctly Classified Instances +4 .*"));
	}
}

/*
 * Runs RelIBkRandomized with 4-fold cross-validation on the customer training schema and checks
 * the printed summary: 11 of 12 instances are correct.
 */
package weka.rl.classifiers.lazy;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import weka.rl.MainRunner;

public class RelIBkRandomizedTest {

	@Test
	public void testJob() throws Exception {
		MainRunner.run(new File("."), RelIBkRandomized.class, "-t", "examples/customers_train.mtarff",
				"-x", "4", "-P", "75", "-S", "3", "-M", "weka.rl.core.distance.RIBL", "-K", "3");
		// Both streams form the failure message, since a failed run may print only to standard
		// error.
		assertTrue(MainRunner.out + MainRunner.err, MainRunner.out.contains("=== Stratified cross-validation ==="));
		assertTrue(MainRunner.out.matches("(?s).*Correctly Classified Instances +11 .*"));
		assertTrue(MainRunner.out.matches("(?s).*Total Number of Instances +12 .*"));
	}
}

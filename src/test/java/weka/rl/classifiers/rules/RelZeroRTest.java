package weka.rl.classifiers.rules;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import weka.rl.MainRunner;

public class RelZeroRTest {

	@Test
	public void testJob() throws Exception {
		// Three of the six test customers are loyal, the majority class of the training ones.
		MainRunner.run(new File("."), RelZeroR.class, "-t", "examples/customers_train.mtarff",
				"-T", "examples/customers_test.mtarff");
		assertTrue(MainRunner.out + MainRunner.err, MainRunner.out.contains("ZeroR predicts class value: yes"));
		assertTrue(MainRunner.out.matches("(?s).*Correctly Classified Instances +3 .*"));
	}
}

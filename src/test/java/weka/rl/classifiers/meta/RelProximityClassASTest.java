package weka.rl.classifiers.meta;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import weka.core.Utils;
import weka.rl.MainRunner;

public class RelProximityClassASTest {

	@Test
	public void testJob() throws Exception {
		// 12 representatives and two distances give 24 columns, of which 16 are selected.
		MainRunner.run(new File("."), RelProximityClassAS.class, "-t", "examples/customers_train.mtarff",
				"-T", "examples/customers_test.mtarff", "-W", "weka.classifiers.trees.J48",
				"-M", "weka.rl.core.distance.RIBL", "-M", "weka.rl.core.distance.SL",
				"-evaluator", "weka.attributeSelection.CfsSubsetEval", "-search", "weka.attributeSelection.BestFirst");
		assertTrue(MainRunner.out + MainRunner.err, MainRunner.err.contains("Number of selected attributes: 16"));
		assertTrue(MainRunner.out.matches("(?s).*Correctly Classified Instances +4 .*"));
	}

	@Test
	public void newClassifierGivesItsOptions() throws Exception {
		// As Weka's option editors ask a new object, before any search or evaluator is set.
		String options = Utils.joinOptions(new RelProximityClassAS().getOptions());
		assertTrue(options, options.contains("-W") && !options.contains("-search"));
	}
}

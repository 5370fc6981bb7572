package weka.rl.classifiers.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import weka.core.Utils;
import weka.rl.MainRunner;

public class FilteredRelClassifierTest {

	static final String FILTERS = "weka.rl.filters.unsupervised.instance.";

	static String run(String filter, String classifier) throws Exception {
		return MainRunner.run(new File("."), FilteredRelClassifier.class, "-t", "examples/customers_train.mtarff",
			"-T", "examples/customers_test.mtarff", "-F", FILTERS + filter, "-W", "weka.rl.classifiers." + classifier);
	}

	/**
	 * Half of each customer's purchases removed gives RelIBk one more right than all of them
	 * (4 of 6). Purchases are filtered per customer, so naming the customers without -G is
	 * refused.
	 */
	@Test
	public void mainWithRelRemoveRandomPercentage() throws Exception {
		run("RelRemoveRandomPercentage -R purchase -P 50 -S 1", "lazy.RelIBk -K 3 -I");
		assertTrue(MainRunner.out + MainRunner.err, MainRunner.out.matches("(?s).*filtered through \\S+RelRemoveRandomPercentage -P 50 "
			+ "-R purchase -S 1.*Correctly Classified Instances +5 .*"));
		run("RelRemoveRandomPercentage -R customer -P 50 -S 1", "rules.RelZeroR");
		assertTrue(MainRunner.err, MainRunner.err.contains("Relation \"customer\" does not have foreing keys"));
	}

	/** Removing the medoid of each customer's purchases moves RelIBk's weighted votes. */
	@Test
	public void mainWithRelRemoveCluster() throws Exception {
		run("RelRemoveCluster -R purchase -N 1 -S 1", "lazy.RelIBk -K 3 -I");
		assertTrue(MainRunner.out + MainRunner.err, MainRunner.out.matches("(?s).*filtered through \\S+RelRemoveCluster "
			+ "-R purchase -N 1 -S 1.*Correctly Classified Instances +4 .*Mean absolute error +0.2294.*"));
	}

	/**
	 * The filter's AL serves its clustering alone: RelIBk's -M SL then compares the purchases, as
	 * RelIBk -K 3 -I -M SL does on the filtered purchases (with AL the error is 0.2294).
	 */
	@Test
	public void baseClassifierDistanceServesTheFilteredRelations() throws Exception {
		run("RelRemoveCluster -R purchase -N 1 -S 1", "lazy.RelIBk -K 3 -I -M weka.rl.core.distance.SL");
		assertTrue(MainRunner.out + MainRunner.err, MainRunner.out.matches("(?s).*Mean absolute error +0.2782.*"));
	}

	/** The options that getOptions writes, filter specification included, read back the same. */
	@Test
	public void optionsReadBackTheSame() throws Exception {
		for (String filter : new String[] { "RelRemoveRandomPercentage -G -P 30 -V -R purchase -S 3",
			"RelRemoveCluster -R purchase -N 3 -S 2" }) {
			FilteredRelClassifier first = new FilteredRelClassifier();
			first.setOptions(new String[] { "-F", FILTERS + filter, "-W", "weka.rl.classifiers.lazy.RelIBk -K 3" });
			String options = Utils.joinOptions(first.getOptions());
			FilteredRelClassifier second = new FilteredRelClassifier();
			second.setOptions(Utils.splitOptions(options));
			assertEquals(options, Utils.joinOptions(second.getOptions()));
		}
	}
}

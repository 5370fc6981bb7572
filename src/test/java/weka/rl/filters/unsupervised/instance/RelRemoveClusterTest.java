package weka.rl.filters.unsupervised.instance;

import static org.junit.Assert.assertEquals;
import static weka.rl.filters.unsupervised.instance.RelRemoveRandomPercentageTest.keysLeft;

import org.junit.Test;

public class RelRemoveClusterTest {

	/**
	 * With one cluster, every group of purchases larger than one loses its medoid, the member
	 * nearest to the others: 101 of customer 1 (a tie, the first wins), 105 of customer 3 (amount
	 * 25 between 15 and 40) and 108 of customer 6 (a tie); the single purchases stay.
	 */
	@Test
	public void removesTheMedoidsOfEveryGroup() throws Exception {
		assertEquals("102 103 104 106 107 109 110 111",
			keysLeft(new RelRemoveCluster(), "-R purchase -N 1", "purchase"));
	}
}

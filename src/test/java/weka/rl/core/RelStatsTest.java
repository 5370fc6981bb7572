/*
 * Runs RelStats' main with -I on two example schemas and checks the printed cardinality statistics
 * of the first level sets.
 */
package weka.rl.core;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import weka.rl.MainRunner;

public class RelStatsTest {

	/** Purchases per customer: 2,1,3,0,1,2,1,1. */
	@Test
	public void mainGivesTheSetSizes() throws Exception {
		String out = MainRunner.run(new File("."), RelStats.class, "-I", "examples/customers.mtarff");
		assertTrue(out, out.contains("Relation: purchase"));
		// 11 purchases over 8 customers is 1.375, printed as 1.38; sorted, the middle pair is 1
		// and 1, so the median is 1.
		assertTrue(out, out.contains("Mean of first level set cardinality: 1.38"));
		assertTrue(out, out.contains("Median of first level set cardinality: 1"));
		assertTrue(out, out.contains("Min / Max of first level set cardinality: 0 / 3"));
		assertTrue(out, out.contains("No of elements with 0 card: 1"));
	}

	/** Items per bag: 2, 3, 0; the median is the middle value. */
	@Test
	public void medianOfAnOddCountIsTheMiddleValue() throws Exception {
		String out = MainRunner.run(new File("."), RelStats.class, "-I", "examples/bags.mtarff");
		// Sorted to 0, 2, 3, the middle value is 2, not the mean 5/3.
		assertTrue(out, out.contains("Median of first level set cardinality: 2"));
	}
}

package weka.rl.core.distance;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;

import org.junit.Test;

import weka.rl.MainRunner;
import weka.rl.core.EMatrix;

/**
 * The distances solved by the native matching libraries (stubs/), on examples/bags.mtarff: bag 1
 * holds x = 0, 4 and bag 2 x = 1, 5, 8, so their items are |dx| / 8 apart:
 * 
 *            1     5     8
 *      0  .125  .625     1
 *      4  .375  .125    .5
 */
public class MatchingDistancesTest {

	/** Distance between bags 1 and 2 printed by RelDistance's main. */
	private double bags12(String distance) throws Exception {
		MainRunner.run(new File("."), RelDistance.class, "-T", "examples/bags.mtarff", "-M", distance);
		assertEquals(MainRunner.err, 0, MainRunner.exitCode);
		EMatrix m = new EMatrix(new StringReader(MainRunner.out));
		assertEquals(0, m.getElement("1.0", "1.0"), 0);
		return m.getElement("1.0", "2.0");
	}

	@Test
	public void surjectionsJob() throws Exception {
		// 1-1, 5-4 and 8 to its nearest (4): (.125 + .125 + .5) over 3 edges
		assertEquals(0.25, bags12("weka.rl.core.distance.Surjections"), 1e-12);
	}

	@Test
	public void linkingsJob() throws Exception {
		// every item linked: 0-1, 4-5, 4-8: .75 over the 5 matched edges
		assertEquals(0.15, bags12("weka.rl.core.distance.Linkings"), 1e-12);
	}

	@Test
	public void matchingsJob() throws Exception {
		// 0-1, 4-5 (.25) plus M = 1 for 8 left unmatched: 2 * 1.25 / (1.25 + 5 / 2)
		assertEquals(2 / 3.0, bags12("weka.rl.core.distance.Matchings"), 1e-12);
	}

	@Test
	public void matchingsForTreesJob() throws Exception {
		// -G divides the item distances by sqrt(2) (x and the link back to the bag):
		// (.25 / sqrt(2) + 1) over the 5 items
		assertEquals((0.25 / Math.sqrt(2) + 1) / 5,
				bags12("weka.rl.core.distance.MatchingsForTrees -G"), 1e-12);
	}

	@Test
	public void largerFirstSetIsPaddedOrLinkedAtItsMinimum() throws Exception {
		// Three elements against two: the third goes to a padding node, or is linked, at its row
		// minimum .75, so both totals are .125 + .125 + .75.
		EMatrix d = new EMatrix(new double[][] { { .125, .375 }, { .625, .125 }, { 1, .75 } });
		Surjections s = new Surjections();
		s.setOptions(new String[] { "-n", "0" });
		assertEquals(1.0, s.compute(d), 1e-12);
		Linkings l = new Linkings();
		l.setOptions(new String[] { "-n", "0" });
		assertEquals(1.0, l.compute(d), 1e-12);
	}
}

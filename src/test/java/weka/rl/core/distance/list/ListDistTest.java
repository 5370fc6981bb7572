package weka.rl.core.distance.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import weka.core.Utils;
import weka.rl.MainRunner;

/** The mains split their fixed sequences into single characters, the first one included. */
public class ListDistTest {

	@Test
	public void editSimpleMain() throws Exception {
		String out = MainRunner.run(new File("."), ListDistEditSimple.class);
		assertTrue(out, out.contains("Distance: 6.0\ns1: HEAGAWGHE-E\ns2: ---PAW-HEAE"));
	}

	/** Two gaps and P for G, from different groups. */
	@Test
	public void editMainWithADistanceMatrix() throws Exception {
		String out = MainRunner.run(new File("."), ListDistEdit.class, "-D", "examples/amino.dist.matrix");
		assertTrue(out, out.contains("Distance: 3.0\ns1: STAKPPPGVC?PRLCSSD\ns2: STAK-PGGVC-PRLCSSD"));
	}

	/** 26 identical letters, similarity 4 each. */
	@Test
	public void simEditMain() throws Exception {
		String out = MainRunner.run(new File("."), ListSimEdit.class, "-S", "examples/amino.sim.matrix");
		assertTrue(out, out.contains("Similarity: 104.0"));
	}

	/** An empty list is as far from "abc" as the three insertions that make it. */
	@Test
	public void editSimpleCountsTheItemsAgainstAnEmptyList() throws Exception {
		assertEquals(3.0, new ListDistEditSimple().listDistance(null, "abc", ""), 0);
	}

	/** Without -N and -S, the options and the summary string read back. */
	@Test
	public void editOptionsReadBack() throws Exception {
		ListDistEdit d = new ListDistEdit();
		d.setOptions(new String[] {"-D", "examples/amino.dist.matrix"});
		new ListDistEdit().setOptions(d.getOptions());
		String[] summary = Utils.splitOptions(d.toSummaryString());
		summary[0] = "";
		ListDistEdit e = new ListDistEdit();
		e.setOptions(summary);
		assertEquals(d.toSummaryString(), e.toSummaryString());
	}
}

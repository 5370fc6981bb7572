package weka.rl.filters.unsupervised.instance;

import static org.junit.Assert.assertEquals;
import static weka.rl.filters.unsupervised.instance.RelRemoveRandomPercentageTest.keysLeft;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.core.Utils;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;
import weka.rl.filters.RelFilter;

public class RelRemoveClusterTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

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

	/**
	 * Seed 1 starts customer 1's two clusters at 101 and 102, the same purchase twice: ties go to
	 * the first cluster, so all three join it and the second, emptied, falls back to 101. 101 goes
	 * once; 104, the row after it, is customer 2's, whose two purchases are not clustered.
	 */
	@Test
	public void aMedoidOfTwoClustersGoesOnce() throws Exception {
		File rows = dir.newFile("p.arff");
		FileWriter w = new FileWriter(rows);
		w.write("@relation purchase\n@attribute pid numeric\n@attribute cust numeric\n@attribute amount numeric\n"
			+ "@data\n101,1,20\n104,2,60\n102,1,20\n103,1,35\n105,2,10\n");
		w.close();
		File c = dir.newFile("c.arff");
		w = new FileWriter(c);
		w.write("@relation customer\n@attribute id numeric\n@data\n1\n2\n");
		w.close();
		RelRemoveCluster filter = new RelRemoveCluster();
		filter.setOptions(Utils.splitOptions("-R purchase -N 2 -S 1"));
		Relation rel = RelFilter.useFilter(new RelSchema(new StringReader("RELATION customer\nFILE '" + c
			+ "'\nKEY id\nMAIN\nRELATION purchase\nFILE '" + rows + "'\nKEY pid\nFOREIGN cust : customer : id\n")),
			filter).relation("purchase");
		String keys = "";
		for (int i = 0; i < rel.numInstances(); i++)
			keys += " " + (int) rel.instance(i).value(0);
		assertEquals("104 102 103 105", keys.trim());
	}
}

package weka.rl.filters.unsupervised.instance;

import static org.junit.Assert.assertEquals;

import java.io.FileReader;

import org.junit.Test;

import weka.core.Utils;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;
import weka.rl.filters.RelFilter;

public class RelRemoveRandomPercentageTest {

	/** The keys of a relation of the example schema once filtered. */
	static String keysLeft(RelFilter filter, String options, String relName) throws Exception {
		((weka.core.OptionHandler) filter).setOptions(Utils.splitOptions(options));
		RelSchema schema = new RelSchema(new FileReader("examples/customers.mtarff"));
		Relation rel = RelFilter.useFilter(schema, filter).relation(relName);
		String keys = "";
		for (int i = 0; i < rel.numInstances(); i++)
			keys += " " + (int) rel.instance(i).value(0);
		return keys.trim();
	}

	/**
	 * The purchases of customers 1 (101, 102), 3 (104-106) and 6 (108, 109) and four single ones
	 * (103, 107, 110, 111). At 50 percent each group loses n/2 rounded down: one of each of the
	 * three, none of the singles; with -V each group keeps that many; with -G 5 of the 11 go.
	 */
	@Test
	public void removesThePercentagePerGroupOrOverTheRelation() throws Exception {
		assertEquals("102 103 104 106 107 108 110 111",
			keysLeft(new RelRemoveRandomPercentage(), "-R purchase -P 50 -S 1", "purchase"));
		assertEquals("101 106 108",
			keysLeft(new RelRemoveRandomPercentage(), "-R purchase -P 50 -V -S 1", "purchase"));
		assertEquals("101 103 104 107 108 109",
			keysLeft(new RelRemoveRandomPercentage(), "-R purchase -P 50 -G -S 1", "purchase"));
	}
}

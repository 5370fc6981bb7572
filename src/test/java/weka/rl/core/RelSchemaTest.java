package weka.rl.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.MainRunner;
import weka.rl.core.distance.RelDistance;
import weka.rl.core.distance.SL;

public class RelSchemaTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The printed schema reads back: weights, MAIN, lists, DISTANCE and DEPTH survive. */
	@Test
	public void mainPrintsASchemaThatReadsBack() throws Exception {
		String out = MainRunner.run(new File("."), RelSchema.class, "examples/customers.mtarff");
		assertTrue(out, out.contains("- customer:id(0) -> purchase:cust(1)"));
		assertTrue(out, out.contains("- customer:basket(4) -> product:code(0)"));
		assertTrue(out, out.contains("list basket:product_new:code"));

		RelSchema shop = new RelSchema(new FileReader("examples/shop.mtarff"));
		shop.writeDataFiles(tmp.getRoot().getPath(), "_b");
		FileWriter w = new FileWriter(new File(tmp.getRoot(), "back.mtarff"));
		w.write(RelSchema.writeMTARFFFile(shop, "_b"));
		w.close();
		out = MainRunner.run(tmp.getRoot(), RelSchema.class, "back.mtarff");
		assertTrue(out, out.contains("Depth parameter: 3"));
		assertTrue(out, out.contains("\tmain\n\tdepth 3\n\tlist motif:CHAR\n\tweights {0.0, 1.0, 1.0, 1.0}"));
		assertTrue(out, out.contains("distance \"weka.rl.core.distance.AL\""));
	}

	/** A DISTANCE whose options hold quotes is written so that it reads back the same. */
	@Test
	public void quotedDistanceOptionsReadBack() throws Exception {
		String head = "RELATION customer\n FILE examples/customer.arff\n KEY id\n CLASS loyal\n";
		RelSchema schema = new RelSchema(new StringReader(head
			+ " DISTANCE \"weka.rl.core.distance.SL -L weka.rl.core.distance.list.ListDistEditSimple\"\n"));
		String text = RelSchema.writeMTARFFFile(schema, "");
		String line = text.substring(text.indexOf("distance"), text.indexOf("depth"));
		RelSchema back = new RelSchema(new StringReader(head + line));
		Relation customer = schema.relation("customer");
		assertEquals(schema.getDist(customer).toSummaryString(), back.getDist(customer).toSummaryString());
	}

	@Test
	public void unknownForeignRelationIsReported() throws Exception {
		FileWriter w = new FileWriter(new File(tmp.getRoot(), "bad.mtarff"));
		w.write("RELATION purchase\n FILE " + new File("examples/purchase.arff").getAbsolutePath()
			+ "\n MAIN\n FOREIGN cust : client : id\n");
		w.close();
		MainRunner.run(tmp.getRoot(), RelSchema.class, "bad.mtarff");
		assertTrue(MainRunner.err, MainRunner.err.contains("Relation \"client\" does not exists"));
	}

	/** A copy binds its distances once the root is in, though the root comes last. */
	@Test
	public void copyBindsDistancesToTheRoot() throws Exception {
		RelSchema schema = new RelSchema(new StringReader(
			"RELATION product\n FILE examples/product.arff\n KEY code\n"
			+ "RELATION customer\n FILE examples/customer.arff\n KEY id\n CLASS loyal\n"));
		SL sl = new SL();
		sl.setRelSchema(schema);
		schema.setMissingDist(sl);
		RelSchema copy = new RelSchema(schema);
		Relation product = copy.relation("product");
		RelDistance dist = copy.getDist(product);
		assertEquals("customer", dist.mainRel.relationName());
		Relation original = schema.relation("product");
		assertEquals(sl.distance(original.instance(0), original.instance(2)),
			dist.distance(product.instance(0), product.instance(2)), 1e-12);
	}
}

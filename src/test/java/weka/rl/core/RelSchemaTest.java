/*
 * Exercises RelSchema. Its main prints the links, lists, weights, depth and distance of a schema,
 * and a written schema with its data files reads back. Quoted distance options survive writing,
 * list values are checked against their type, an unknown foreign relation is reported, and a
 * copied schema rebinds its distances to the copied root.
 */
package weka.rl.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
		// Each link prints as relation:attribute(index) -> relation:attribute(index).
		assertTrue(out, out.contains("- customer:id(0) -> purchase:cust(1)"));
		assertTrue(out, out.contains("- customer:basket(4) -> product:code(0)"));
		assertTrue(out, out.contains("list basket:product_new:code"));

		RelSchema shop = new RelSchema(new FileReader("examples/shop.mtarff"));
		// The data files go to the temporary folder with the suffix _b, and the written schema
		// names them by that suffix, so main is run from that folder to read them back.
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
		// The cut runs from the distance line up to the depth line, which relies on the writer
		// printing distance before depth; that line is then re-read after the same head.
		String line = text.substring(text.indexOf("distance"), text.indexOf("depth"));
		RelSchema back = new RelSchema(new StringReader(head + line));
		Relation customer = schema.relation("customer");
		assertEquals(schema.getDist(customer).toSummaryString(), back.getDist(customer).toSummaryString());
	}

	/** A list's values are checked against its type; each relational list prints its own link. */
	@Test
	public void listsAreCheckedAndPrintedOnce() throws Exception {
		File a = tmp.newFile("a.arff"), b = tmp.newFile("b.arff");
		FileWriter w = new FileWriter(a);
		w.write("@relation a\n@attribute id numeric\n@attribute l1 string\n@attribute l2 string\n"
			+ "@attribute cls {x,y}\n@data\n1,'1,2',3,x\n2,2,'1,3',y\n");
		w.close();
		w = new FileWriter(b);
		w.write("@relation b\n@attribute bid numeric\n@data\n1\n2\n3\n");
		w.close();
		String head = "RELATION a\n FILE " + a.getPath() + "\n KEY id\n CLASS cls\n";
		// Declaring l1 a list of numbers must be refused, because its first row holds '1,2'.
		try {
			new RelSchema(new StringReader(head + " LIST l1 : NUMBER\n"));
			fail("'1,2' taken as a list of numbers");
		} catch (MTARFFException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Wrong format of list attribute"));
		}
		String out = new RelSchema(new StringReader(head + " LIST l1 : b : bid\n LIST l2 : b : bid\n"
			+ "RELATION b\n FILE " + b.getPath() + "\n KEY bid\n")).toString();
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of times the link occurs.
		assertEquals(out, 1, out.split("- a:l1\\(1\\) -> b:bid\\(0\\)", -1).length - 1);
		assertEquals(out, 1, out.split("- a:l2\\(2\\) -> b:bid\\(0\\)", -1).length - 1);
	}

	@Test
	public void unknownForeignRelationIsReported() throws Exception {
		FileWriter w = new FileWriter(new File(tmp.getRoot(), "bad.mtarff"));
		// The foreign key names relation client, which the schema never declares.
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
		// setMissingDist gives sl to the relations that have no distance of their own.
		schema.setMissingDist(sl);
		// Customer, the relation with the class, is declared after product, so the copy can bind
		// product's distance only once customer is in.
		RelSchema copy = new RelSchema(schema);
		Relation product = copy.relation("product");
		RelDistance dist = copy.getDist(product);
		assertEquals("customer", dist.mainRel.relationName());
		Relation original = schema.relation("product");
		// The copied distance must measure product rows 0 and 2 as the original SL does.
		assertEquals(sl.distance(original.instance(0), original.instance(2)),
			dist.distance(product.instance(0), product.instance(2)), 1e-12);
	}
}

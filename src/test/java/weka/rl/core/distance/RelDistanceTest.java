package weka.rl.core.distance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.core.Instance;
import weka.rl.MainRunner;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;

public class RelDistanceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Loads a schema as RelDistance's main does, giving the root relation's distance. */
	private static RelDistance load(String file, RelDistance dist) throws Exception {
		RelSchema schema = new RelSchema(new FileReader(file));
		dist.setRelSchema(schema);
		schema.setMissingDist(dist);
		return schema.getDist(schema.getRootRel());
	}

	private static double sq(double x) {
		return x * x;
	}

	/**
	 * Customers 1 and 7 (rows 0 and 6): age 25/36 over 21..62, income 30/44 over 18..90, same
	 * region; baskets P1,P2 / P1 align with a gap: (1/2 + 1) / 2 = 0.75; purchases {20 web, 35
	 * shop} / {30 web}, amount over 10..90: 10/80 and sqrt((5/80)^2 + 1).
	 */
	private static double customers1and7(double purchases) {
		return Math.sqrt(sq(11 / 41.0) + sq(14 / 72.0) + sq(0.75) + sq(purchases));
	}

	private static final double NEAR = 10 / 80.0, FAR = Math.sqrt(sq(5 / 80.0) + 1);

	@Test
	public void mainPrintsWritesAndReadsBack() throws Exception {
		MainRunner.run(new File("."), RelDistance.class, "-T", "examples/customers.mtarff",
			"-M", "weka.rl.core.distance.SL");
		EMatrix m = new EMatrix(new StringReader(MainRunner.out));
		assertEquals(8, m.numRows());
		assertEquals(customers1and7(NEAR), m.getElement("1.0", "7.0"), 1e-9);

		String out = new File(tmp.getRoot(), "shop.matrix").getPath();
		String list = " -L weka.rl.core.distance.list.ListDistEditSimple";
		MainRunner.run(new File("."), RelDistance.class, "-T", "examples/shop.mtarff",
			"-M", "weka.rl.core.distance.SL" + list, "-O", out);
		String text = new String(Files.readAllBytes(new File(out).toPath()), "UTF-8");
		assertTrue(text, text.startsWith("3 3 labels\nS1\tS2\tS3\n"));
		Files.write(new File(out).toPath(), text.replaceFirst("\nS2\t[^\t]*", "\nS2\t9.5").getBytes("UTF-8"));
		MainRunner.run(new File("."), RelDistance.class, "-T", "examples/shop.mtarff",
			"-M", "weka.rl.core.distance.SL -A " + out + list);
		assertEquals(9.5, new EMatrix(new StringReader(MainRunner.out)).getElement("S2", "S1"), 0);

		MainRunner.run(new File("."), RelDistance.class, "-T", "examples/customers.mtarff");
		assertTrue(MainRunner.err, MainRunner.err.contains("No distance measure given."));
	}

	@Test
	public void exampleByHandForALAndRIBL() throws Exception {
		RelDistance al = load("examples/customers.mtarff", new AL());
		Relation c = al.mainRel;
		assertEquals(customers1and7((NEAR + FAR) / 2), al.distance(c.instance(0), c.instance(6)), 1e-9);
		RelDistance ribl = load("examples/customers.mtarff", new RIBL());
		c = ribl.mainRel;
		assertEquals(customers1and7(NEAR / 2), ribl.distance(c.instance(0), c.instance(6)), 1e-9);
	}

	/** Past depth 2 only the way back to the customer remains, and the guard cuts it. */
	@Test
	public void cycleGuardAndDepthLimit() throws Exception {
		RelDistance sl = load("examples/customers.mtarff", new SL());
		Relation c = sl.mainRel;
		RelSchema schema = c.getRelSchema();
		for (int depth : new int[] {2, 3, -1}) {
			schema.setMaxDepth(depth);
			assertEquals(customers1and7(NEAR), sl.distance(c.instance(0), c.instance(6)), 1e-9);
		}
		schema.setMaxDepth(1);
		assertEquals(Math.sqrt(sq(11 / 41.0) + sq(14 / 72.0)), sl.distance(c.instance(0), c.instance(6)), 1e-9);
	}

	/**
	 * Store S1 with itself: the AL of its two sales' distances. Sales 1 and 2 differ by qty 2/3 and
	 * by their items (price missing / 5): the item link has weight 1 at its own position, after
	 * the store link the guard skips.
	 */
	@Test
	public void combineValuesWithWeights() throws Exception {
		RelDistance sl = load("examples/shop.mtarff", new SL());
		sl.setOptions(new String[] {"-L", "weka.rl.core.distance.list.ListDistEditSimple"});
		Relation store = sl.mainRel;
		assertEquals(Math.sqrt(sq(2 / 3.0) + 1) / 2, sl.distance(store.instance(0), store.instance(0)), 1e-9);

		// store: sid (key), size, motif, the sale link, then the unused slot of the list
		DistCombination d = new SL();
		d.setOptions(new String[] {"-E", "1", "-G"});
		store.setWeights(new double[] {0, 2, 0.5, 1});
		assertEquals(1.3 / 3.5, d.combineValues(new double[] {0.3, -0.4, 0.5, 9}, store), 1e-12);
		d.setMethod(2, false);
		d.setWeights(store, new EMatrix(new double[][] {{1, 0, 0}, {0, 0, 0}, {0, 0, 4}}));
		assertEquals(Math.sqrt(0.09 + 4 * 0.25), d.combineValues(new double[] {0.3, 0.4, 0.5, 9}, store), 1e-12);
	}

	/** The first item's price is missing; the range of the others is 5..15. */
	@Test
	public void missingValues() throws Exception {
		RelDistance sl = load("examples/shop.mtarff", new SL());
		Relation item = sl.mainRel.getRelSchema().relation("item");
		Instance i1 = item.instance(0), i2 = item.instance(1), i3 = item.instance(2);
		assertEquals(1.0, sl.difference(item, 1, i2, i3), 1e-12);
		assertEquals(1.0, sl.difference(item, 1, i1, i2), 0);
		assertEquals(0.0, sl.difference(item, 1, i1, i1), 0);
	}

	/** MakeSymmetric hands its own -A matrix to RIBL: S1-S2 is (9 + 5) / 2. */
	@Test
	public void makeSymmetricPassesItsMatrixOn() throws Exception {
		File m = tmp.newFile("s.matrix");
		Files.write(m.toPath(), "3 3 labels\nS1\tS2\tS3\nS1\t0\t9\t2\nS2\t5\t0\t3\nS3\t2\t3\t0\n".getBytes("UTF-8"));
		MainRunner.run(new File("."), RelDistance.class, "-T", "examples/shop.mtarff", "-M",
			"weka.rl.core.distance.MakeSymmetric -D \"weka.rl.core.distance.RIBL"
			+ " -L weka.rl.core.distance.list.ListDistEditSimple\" -A " + m.getPath());
		assertEquals(7, new EMatrix(new StringReader(MainRunner.out)).getElement("S1", "S2"), 0);
	}

	/** Bag 1 holds x = 0: SMDNorm of two zeros is 0, not 0/0. */
	@Test
	public void smdNormOfTwoZeros() throws Exception {
		RelDistance smd = load("examples/bags.mtarff", new SMDNorm());
		Relation bag = smd.mainRel;
		assertEquals(0.0, smd.distance(bag.instance(0), bag.instance(0)), 0);
	}

	/** A date attribute is refused, and named as such. */
	@Test
	public void dateAttributeIsNamed() throws Exception {
		File d = tmp.newFile("d.arff");
		Files.write(d.toPath(), ("@relation d\n@attribute id numeric\n@attribute t date yyyy-MM-dd\n"
			+ "@data\n1,2000-01-02\n").getBytes("UTF-8"));
		RelSchema schema = new RelSchema(new StringReader("RELATION d\n FILE " + d.getPath() + "\n MAIN\n"));
		try {
			new SL().setRelSchema(schema);
			fail("date attribute taken");
		} catch (RelException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("date attribute(s)"));
		}
	}

	/** Below 0.01: .002 (0,1) and .003 (1,0) are kept; .004 (1,1) and .005 (0,0) share a row. */
	@Test
	public void matrixMin() throws Exception {
		EMatrix m = new EMatrix(new double[][] {{0.005, 0.002, 0.5}, {0.003, 0.004, 0.5}});
		assertEquals(2, new SymmetricDiff().matrixMin(m, 0.01).size());
		assertEquals(1 / 5.0, new SymmetricDiff().compute(m), 1e-12);
		assertEquals(1 / 3.0, new Tanimoto().compute(m), 1e-12);
	}
	/** SetAdaptive weighs every pair of two equal sets, so it is symmetric for sets of two. */
	@Test
	public void setAdaptiveWeighsEveryPair() throws Exception {
		Files.write(tmp.newFile("grp.arff").toPath(), ("@relation grp\n@attribute gid numeric\n"
			+ "@attribute c {a,b}\n@data\n1,a\n2,a\n3,b\n").getBytes("UTF-8"));
		Files.write(tmp.newFile("el.arff").toPath(), ("@relation el\n@attribute eid numeric\n"
			+ "@attribute g numeric\n@attribute x numeric\n@data\n11,1,0\n12,1,1\n21,2,0\n22,2,2\n"
			+ "31,3,5\n32,3,6\n").getBytes("UTF-8"));
		Files.write(tmp.newFile("sa.mtarff").toPath(), ("RELATION grp\nFILE grp.arff\nKEY gid\nCLASS c\n"
			+ "RELATION el\nFILE el.arff\nKEY eid\nFOREIGN g : grp : gid\n").getBytes("UTF-8"));
		MainRunner.run(tmp.getRoot(), RelDistance.class, "-T", "sa.mtarff", "-M", "weka.rl.core.distance.SetAdaptive");
		EMatrix m = new EMatrix(new StringReader(MainRunner.out));
		assertTrue(MainRunner.out + MainRunner.err, m.isSymmetric());
	}
}

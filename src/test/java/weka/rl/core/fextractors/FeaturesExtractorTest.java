package weka.rl.core.fextractors;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.core.Instances;
import weka.rl.MainRunner;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;

public class FeaturesExtractorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** One row per path molecule - atom - bond; keys and foreign keys below the top are left out. */
	@Test
	public void mainWritesAnArffWekaReads() throws Exception {
		File arff = new File(tmp.getRoot(), "paths.arff");
		String out = MainRunner.run(new File("."), FeaturesExtractor.class, "-M",
				"weka.rl.core.fextractors.AllPathsExtractor -T 1", "-I", "examples/diatomic.mtarff", "-D", "3",
				"-O", arff.getPath());
		assertEquals(out, "", MainRunner.err);
		Instances data = new Instances(new FileReader(arff));
		assertEquals(10, data.numInstances());
		assertEquals(7, data.numAttributes());
		assertEquals("NO,30,compound,yes,O,-0.1,double", data.instance(3).toString());
	}

	/** a2 is atom1 of no bond and atom2 of b1: the empty link keeps the values gathered so far. */
	@Test
	public void flatTreeRowHoldsTheAtomItsBondAndItsMolecule() throws Exception {
		FlatTreeExtractor e = new FlatTreeExtractor(new RelSchema(new FileReader("examples/atoms.mtarff")));
		assertEquals("a2,CO,O,-0.1,triple,28,compound,yes", e.extract().instance(1).toString());
	}

	/** Without b5, a9 reaches no bond: its bond values are missing; a10's molecule is missing. */
	@Test
	public void flatTreeRowHoldsMissingValuesForARelationItReachesNoRowOf() throws Exception {
		String schema = new String(Files.readAllBytes(Paths.get("examples/atoms.mtarff")), "UTF-8");
		for (String name : new String[] { "bond", "atom" }) {
			File f = tmp.newFile(name + ".arff");
			String s = new String(Files.readAllBytes(Paths.get("examples/" + name + ".arff")), "UTF-8");
			FileWriter w = new FileWriter(f);
			w.write(s.replace("b5,a9,a10,single\n", "").replace("a10,HCl,", "a10,?,"));
			w.close();
			schema = schema.replace("examples/" + name + ".arff", f.getPath());
		}
		Relation rows = new FlatTreeExtractor(new RelSchema(new StringReader(schema))).extract();
		assertEquals("a9,HCl,H,0.2,?,36.5,compound,yes", rows.instance(8).toString());
		assertEquals("a10,?,Cl,-0.2,?,?,?,?", rows.instance(9).toString());
	}

	/** Only CO's atoms have a bond: the others' paths end at the atom, with the bond type missing. */
	@Test
	public void pathsEndingAboveTheDepthAreKeptWithTheirDeeperValuesMissing() throws Exception {
		File bond = tmp.newFile("bond.arff");
		String s = new String(Files.readAllBytes(Paths.get("examples/bond.arff")), "UTF-8");
		FileWriter w = new FileWriter(bond);
		w.write(s.substring(0, s.indexOf("\nb2,") + 1));
		w.close();
		s = new String(Files.readAllBytes(Paths.get("examples/diatomic.mtarff")), "UTF-8");
		RelSchema schema = new RelSchema(new StringReader(s.replace("examples/bond.arff", bond.getPath())));
		schema.setMaxDepth(3);
		Relation paths = new AllPathsExtractor(schema).extract();
		assertEquals(10, paths.numInstances());
		assertEquals("CO,28,compound,yes,O,-0.1,triple", paths.instance(1).toString());
		assertEquals("NO,30,compound,yes,N,0.1,?", paths.instance(2).toString());
	}
}

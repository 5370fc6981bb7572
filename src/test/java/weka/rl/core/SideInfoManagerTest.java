package weka.rl.core;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.MainRunner;

public class SideInfoManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainReadsTheExampleSideInformation() throws Exception {
		String out = MainRunner.run(new File("."), SideInfoManager.class,
				"examples/customers.mtarff", "examples/customer.arff", "-V");
		// similar 1-3, 3-7, 2-8, 4-6 close to 1-3-7, 2-8, 4-6: 3 + 1 + 1 pairs; 3 dissimilar pairs
		assertTrue(out, out.contains("\n5 pairwise associations"));
		assertTrue(out, out.contains("\n3 pairwise associations"));
		assertTrue(out, out.contains("%1,7\n"));
	}

	/** Relation pt with keys 1..8, the given comment lines after the data. */
	private Relation relation(String sideInfo) throws Exception {
		File arff = tmp.newFile();
		FileWriter w = new FileWriter(arff);
		w.write("@relation pt\n@attribute id numeric\n@attribute x numeric\n@data\n");
		for (int i = 1; i <= 8; i++)
			w.write(i + "," + i + "\n");
		w.write(sideInfo);
		w.close();
		return new RelSchema(new StringReader("RELATION pt\nFILE " + arff.getPath() + "\nKEY id\nMAIN\n"))
				.getRootRel();
	}

	private SideInfoManager read(String sideInfo) throws Exception {
		Relation rel = relation(sideInfo);
		return new SideInfoManager(new FileReader(rel.getRelSchema().getRootFileName()), rel,
				new String[0]);
	}

	@Test
	public void mustLinksCloseOverTheirChainAcrossALongSection() throws Exception {
		// the chain 1-2-6-5-7-4-3, in an order a single pass does not close; repeated past the
		// buffer of the reader that once marked the section, then a section after it
		StringBuffer s = new StringBuffer("%@similar\n");
		for (int r = 0; r < 400; r++)
			s.append("%1,2\n%3,4\n%5,6\n%7,5\n%4,7\n%6,2\n");
		s.append("%@dissimilar\n%1,8\n");
		SideInfoManager sim = read(s.toString());
		boolean[][] S = sim.getSMatrix();
		assertEquals(7, S.length);
		for (int i = 0; i < 7; i++)
			for (int j = 0; j < 7; j++)
				assertTrue(i + "," + j, S[i][j]);
		assertEquals(2, sim.DSize());
	}

	@Test
	public void anUnknownKeyIsReportedWithItsLine() throws Exception {
		try {
			read("%@similar\n%1,2\n%2,99\n");
			fail();
		} catch (MTARFFException e) {
			// the data has 4 + 8 lines, so the bad pair is line 15
			assertTrue(e.getMessage(), e.getMessage().startsWith("[FATAL] Parse error at line 15\n"
					+ "Identifier 2 or 99 are not declared"));
		}
	}

	/** x differs in every row; each generator leaves out the kind of pair the relation lacks. */
	@Test(timeout = 20000)
	public void generatorsSkipAKindOfPairTheRelationLacks() throws Exception {
		Relation rel = relation("");
		rel.setClassIndex(1);
		// 8 rows at 100%: 8 similar pairs asked for, none of one class
		SideInfoManager sim = new SideInfoManager(null, rel, new String[] {"-R", "100", "-onlypos"});
		assertEquals(0, sim.SCons.length);
		// 3 similar and 4 dissimilar asked for, none alike on x
		sim = new SideInfoManager(null, rel, new String[] {"-A", "1", "-R", "100"});
		assertEquals(0, sim.SCons.length);
		assertEquals(4, sim.DCons.length);
		for (int i = 0; i < 8; i++)
			rel.instance(i).setValue(1, 0);
		// one class: no dissimilar pair
		sim = new SideInfoManager(null, rel, new String[] {"-R", "100"});
		assertEquals(3, sim.SCons.length);
		assertEquals(0, sim.DCons.length);
	}
}

package weka.rl.clusterers;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.MainRunner;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;
import weka.rl.core.SideInfoManager;
import weka.rl.core.distance.RIBL;

public class RelKMeansTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Points with keys 1.. at the given x. */
	private Relation points(String data) throws Exception {
		File arff = tmp.newFile();
		FileWriter w = new FileWriter(arff);
		w.write("@relation pt\n@attribute id numeric\n@attribute x numeric\n@data\n" + data);
		w.close();
		RelSchema schema = new RelSchema(new StringReader("RELATION pt\nFILE " + arff.getPath()
				+ "\nKEY id\nMAIN\n"));
		RIBL dist = new RIBL();
		dist.setRelSchema(schema);
		schema.setDist(schema.getRootRel(), dist);
		return schema.getRootRel();
	}

	@Test
	public void pointsGoToTheirNearestMedoidUnlessACannotLinkForbidsIt() throws Exception {
		// A, B, C, D, E at 0, 1, 2, 10, 11
		Relation rel = points("1,0\n2,1\n3,2\n4,10\n5,11\n");
		RelKMeans km = new RelKMeans();
		km.buildClusterer(rel, new String[] {"-N", "2"});
		int[] a = km.getClusterAssignments();
		assertEquals(a[0], a[1]);
		assertEquals(a[1], a[2]);
		assertEquals(a[3], a[4]);
		assertNotEquals(a[0], a[3]);
		// differences are |x - y| / 11; the medoid of all is C, those of the clusters B and D:
		// between 3 (1/11)^2 + 2 (8/11)^2 over 2 - 1, within 2 (1/11)^2 + (1/11)^2 over 5 - 2
		assertEquals(131, km.getVRC(), 1e-9);

		// A, B, C, D at 0, 1, 10, 11: B may not join A, whichever clusters it meets first
		rel = points("1,0\n2,1\n3,10\n4,11\n");
		ConstrainedRelKMeans ckm = new ConstrainedRelKMeans();
		ckm.buildClusterer(rel, new SideInfoManager(new StringReader(
				"%@similar\n%3,4\n%@dissimilar\n%1,2\n"), rel, new String[0]), new String[] {"-N", "2"});
		a = ckm.getClusterAssignments();
		assertNotEquals(a[0], a[1]);
		assertEquals(a[1], a[2]);
		assertEquals(a[2], a[3]);

		// A, B, C pairwise cannot-linked: C finds no cluster, which the caller is told
		rel = points("1,0\n2,1\n3,10\n");
		try {
			new ConstrainedRelKMeans().buildClusterer(rel, new SideInfoManager(new StringReader(
					"%@dissimilar\n%1,2\n%1,3\n%2,3\n"), rel, new String[0]), new String[] {"-N", "2"});
			fail();
		} catch (RelException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("The side-information makes cluster assignation impossible"));
		}
	}

	/** With side information drawn by -R, an instance whose every cluster holds a cannot-linked
	 * partner joins the nearest one that holds a must-linked partner, so each round ends. */
	@Test
	public void drawnSideInformationLetsEveryRoundEnd() throws Exception {
		File dir = tmp.newFolder();
		String[][] files = {
				{ "clinic.mtarff", "RELATION patient\n\tFILE patient.arff\n\tKEY id\n\tCLASS outcome\n\n"
						+ "RELATION visit\n\tFILE visit.arff\n\tKEY vid\n\tFOREIGN pat : patient : id\n" },
				{ "patient.arff", "@relation patient\n@attribute id numeric\n@attribute marker numeric\n"
						+ "@attribute ward {A,B}\n@attribute outcome {sick,well}\n@data\n1,2.0,A,sick\n"
						+ "2,3.0,B,sick\n3,1.5,A,sick\n4,2.5,B,sick\n5,51,A,well\n6,53,B,well\n"
						+ "7,50,A,well\n8,52,B,well\n9,52.5,A,sick\n%@similar\n%1,2\n" },
				{ "visit.arff", "@relation visit\n@attribute vid numeric\n@attribute pat numeric\n"
						+ "@attribute cost numeric\n@data\n101,1,200\n102,1,210\n103,2,190\n104,3,220\n"
						+ "105,3,205\n106,4,195\n107,5,20\n108,5,25\n109,6,15\n110,7,30\n111,8,22\n"
						+ "112,8,18\n113,9,24\n" } };
		for (String[] f : files) {
			FileWriter w = new FileWriter(new File(dir, f[0]));
			w.write(f[1]);
			w.close();
		}
		String out = MainRunner.run(dir, RelClusterEvaluation.class, "-t", "clinic.mtarff", "-clusterer",
				"weka.rl.clusterers.ConstrainedRelKMeans", "-M", "weka.rl.core.distance.RIBL", "-R", "100",
				"-C", "3", "-S", "5");
		assertTrue(out, MainRunner.out.contains("Training Stats (averaged over 3 rounds)"));
	}
}

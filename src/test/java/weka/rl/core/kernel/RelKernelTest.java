/*
 * Runs RelKernel's command-line main on example schemas and checks both what it prints and the
 * Gram matrices it writes or reads. The first test writes a matrix with two kernels in turn,
 * parses it with EMatrix, feeds it back through -I, then overwrites it with a hand-made indefinite
 * matrix. The second test copies a schema into a temporary folder with absolute data paths, runs
 * there, and parses the Gram matrix from the captured standard output.
 */
package weka.rl.core.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.MainRunner;
import weka.rl.core.EMatrix;

public class RelKernelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainWritesGramMatricesThatIChecks() throws Exception {
		// One file serves every run: each loop pass overwrites it, so the -I run after the loop
		// reads the matrix from RConvKernel -A 0.
		File gram = new File(tmp.getRoot(), "gram.matrix");
		for (String kernel : new String[] {
				"weka.rl.core.kernel.DistSubstComplexKernel -D weka.rl.core.distance.AL",
				"weka.rl.core.kernel.RConvKernel -A 0" }) {
			// The -v flag is passed on each run; the symmetry and eigenvalue lines checked below
			// are looked for in its output.
			String out = MainRunner.run(new File("."), RelKernel.class, "-T", "examples/customers.mtarff",
					"-K", kernel, "-O", gram.getPath(), "-v");
			// Failure is judged by the text of the error stream, not by an exit code.
			assertFalse(out, MainRunner.err.contains("Exception"));
			assertTrue(out, out.contains("Resulting Gram matrix is symetric: true"));
			assertTrue(out, out.contains("Eigenvalues:"));
			EMatrix m = new EMatrix(new FileReader(gram));
			assertEquals(8, m.numRows());
			// Row names are the keys printed as doubles, so the third customer reads "3.0".
			assertEquals("3.0", m.getRowNames().elementAt(2));
		}
		String out = MainRunner.run(new File("."), RelKernel.class, "-K", "weka.rl.core.kernel.RConvKernel",
				"-I", gram.getPath());
		assertTrue(out, out.contains("The input Gram matrix is positive-semidefinite: true"));

		// eigenvalues 3 and -1
		FileWriter w = new FileWriter(gram);
		// The "2 2" header precedes the tab-separated rows of [[1,2],[2,1]], whose eigenvalues are
		// 1 + 2 and 1 - 2: symmetric but not positive-semidefinite.
		w.write("2 2\n1\t2\n2\t1\n");
		w.close();
		out = MainRunner.run(new File("."), RelKernel.class, "-K", "weka.rl.core.kernel.RConvKernel",
				"-I", gram.getPath());
		assertTrue(out, out.contains("The input Gram matrix is symetric: true"));
		assertTrue(out, out.contains("The input Gram matrix is positive-semidefinite: false"));
	}

	/**
	 * AllWalksKernel -S (gamma 0.5): two unlike atoms and their bond give a product graph of two
	 * joined vertices, whose walks sum to 2 / (1 - 0.5) = 4; N2's like atoms give four vertices,
	 * a5-a5 joined to a6-a6 and a5-a6 to a6-a5, 8. CO's and N2's element kernel is 1.
	 */
	@Test
	public void allWalksFollowBondsBothWays() throws Exception {
		String text = new String(Files.readAllBytes(Paths.get("examples/diatomic.mtarff")), "UTF-8");
		File schema = tmp.newFile("diatomic.mtarff");
		// Absolute data paths let the schema's files be found while the main runs with tmp as its
		// working folder.
		Files.write(schema.toPath(), text.replace("examples/", new File("examples").getAbsolutePath() + "/")
				.getBytes("UTF-8"));
		// run in tmp, where the kernel writes its adj.matrix files
		MainRunner.run(tmp.getRoot(), RelKernel.class, "-T", schema.getPath(), "-K",
				"weka.rl.core.kernel.RConvKernel -Q \"weka.rl.core.kernel.set.AllWalksKernel -G 0.5 -S\"");
		// The matrix printed on standard output is parsed directly and addressed by molecule
		// names.
		EMatrix m = new EMatrix(new StringReader(MainRunner.out));
		assertEquals(4, m.getElement("CO", "CO"), 1e-9);
		assertEquals(8, m.getElement("N2", "N2"), 1e-9);
	}
}

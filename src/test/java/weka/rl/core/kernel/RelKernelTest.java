package weka.rl.core.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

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
		File gram = new File(tmp.getRoot(), "gram.matrix");
		for (String kernel : new String[] {
				"weka.rl.core.kernel.DistSubstComplexKernel -D weka.rl.core.distance.AL",
				"weka.rl.core.kernel.RConvKernel -A 0" }) {
			String out = MainRunner.run(new File("."), RelKernel.class, "-T", "examples/customers.mtarff",
					"-K", kernel, "-O", gram.getPath(), "-v");
			assertFalse(out, MainRunner.err.contains("Exception"));
			assertTrue(out, out.contains("Resulting Gram matrix is symetric: true"));
			assertTrue(out, out.contains("Eigenvalues:"));
			EMatrix m = new EMatrix(new FileReader(gram));
			assertEquals(8, m.numRows());
			assertEquals("3.0", m.getRowNames().elementAt(2));
		}
		String out = MainRunner.run(new File("."), RelKernel.class, "-K", "weka.rl.core.kernel.RConvKernel",
				"-I", gram.getPath());
		assertTrue(out, out.contains("The input Gram matrix is positive-semidefinite: true"));

		// eigenvalues 3 and -1
		FileWriter w = new FileWriter(gram);
		w.write("2 2\n1\t2\n2\t1\n");
		w.close();
		out = MainRunner.run(new File("."), RelKernel.class, "-K", "weka.rl.core.kernel.RConvKernel",
				"-I", gram.getPath());
		assertTrue(out, out.contains("The input Gram matrix is symetric: true"));
		assertTrue(out, out.contains("The input Gram matrix is positive-semidefinite: false"));
	}
}

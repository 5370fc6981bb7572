/*
 * Runs the ChangeArffPosition program in its own JVM, in a temporary directory holding a copy of
 * the example pages_old.arff, then parses the pages.arff it writes and checks the three values of
 * the first record.
 */
package experimental;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.core.Instances;
import weka.rl.MainRunner;

public class ChangeArffPositionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void swapsTheLastTwoColumns() throws Exception {
		Files.copy(Paths.get("examples/pages_old.arff"), tmp.getRoot().toPath().resolve("pages_old.arff"));
		// a trailing blank line
		Files.write(tmp.getRoot().toPath().resolve("pages_old.arff"), "\n".getBytes(), StandardOpenOption.APPEND);
		MainRunner.run(tmp.getRoot(), ChangeArffPosition.class);
		// MainRunner.err is the failure message, so a nonzero exit code shows what the child
		// printed to standard error.
		assertEquals(MainRunner.err, 0, MainRunner.exitCode);
		FileReader in = new FileReader(new File(tmp.getRoot(), "pages.arff"));
		Instances data = new Instances(in);
		in.close();
		assertEquals("p1", data.instance(0).stringValue(0));
		// A delta of 0 means the numbers must match exactly.
		assertEquals(7.0, data.instance(0).value(1), 0);
		assertEquals(3.0, data.instance(0).value(2), 0);
	}
}

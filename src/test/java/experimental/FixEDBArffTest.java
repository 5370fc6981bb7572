/*
 * Runs the FixEDBArff program in its own JVM, in a temporary directory holding an
 * epigrafe_old.arff, then reads the epigrafe.arff it writes with Weka's Instances reader and
 * checks the records' values.
 */
package experimental;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.core.Instances;
import weka.rl.MainRunner;

public class FixEDBArffTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fixesEveryRecord() throws Exception {
		Files.copy(Paths.get("examples/epigrafe_old.arff"), tmp.getRoot().toPath().resolve("epigrafe_old.arff"));
		MainRunner.run(tmp.getRoot(), FixEDBArff.class);
		assertEquals(MainRunner.err, 0, MainRunner.exitCode);
		FileReader in = new FileReader(new File(tmp.getRoot(), "epigrafe.arff"));
		Instances data = new Instances(in);
		in.close();
		// The example file must yield exactly three records, with record 1 missing column 1 and
		// each text field matching verbatim.
		assertEquals(3, data.numInstances());
		assertEquals("l'ara di", data.instance(0).stringValue(2));
		assertTrue(data.instance(1).isMissing(1));
		assertEquals("prima riga seconda riga", data.instance(1).stringValue(2));
		assertEquals(2.0, data.instance(2).value(1), 0);
		assertEquals("ultima", data.instance(2).stringValue(2));
	}

	@Test
	public void keepsACommaInsideAQuotedField() throws Exception {
		// Written in place of the example file, this single data row has a quoted second field
		// containing a comma, which must come out as one value rather than split in two.
		Files.write(tmp.getRoot().toPath().resolve("epigrafe_old.arff"),
				"@relation e\n@attribute id string\n@attribute t string\n@data\nEDB1, 'uno, due'\n".getBytes());
		MainRunner.run(tmp.getRoot(), FixEDBArff.class);
		FileReader in = new FileReader(new File(tmp.getRoot(), "epigrafe.arff"));
		Instances data = new Instances(in);
		in.close();
		assertEquals("uno, due", data.instance(0).stringValue(1));
	}
}

/*
 * Checks that sumOfMatrixes combines one distance matrix per depth folder into a single matrix.
 * The test writes a 1 by 1 labelled matrix for every measure into depth1/matrix through
 * depth11/matrix, each depth holding its own number, then reads Hausdorff's combined output from
 * the working folder.
 */
package weka.rl.various;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.MainRunner;
import weka.rl.core.EMatrix;

public class SumOfMatrixesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs the main in tmp, requires a zero exit code and returns the single element at row r,
	 * column c.
	 */
	private double summed(String... options) throws Exception {
		MainRunner.run(tmp.getRoot(), sumOfMatrixes.class, options);
		assertEquals(MainRunner.err, 0, MainRunner.exitCode);
		FileReader in = new FileReader(new File(tmp.getRoot(), "Hausdorff.dist.matrix"));
		EMatrix m = new EMatrix(in);
		in.close();
		return m.getElement("r", "c");
	}

	@Test
	public void sumsTheDepths() throws Exception {
		String[] dists = { "SL", "AL", "CL", "SMD", "Hausdorff", "RIBL", "Tanimoto", "SymmetricDiff", "Linkings",
				"Surjections", "FairSurjections", "Matchings" };
		// depth j holds the value j
		for (int j = 1; j <= 11; j++) {
			File dir = tmp.newFolder("depth" + j, "matrix");
			for (String d : dists) {
				FileWriter w = new FileWriter(new File(dir, d + ".dist.matrix"));
				w.write("1 1 labels\nc\nr\t" + j + "\n");
				w.close();
			}
		}
		// Without options the depths are averaged: (1 + 2 + ... + 11) / 11 = 66 / 11 = 6.
		assertEquals(66.0 / 11, summed(), 1e-12);
		// sum of j / 2^j for j = 1..11 = 2 - 13 / 2^11
		assertEquals(2 - 13.0 / 2048, summed("-W"), 1e-12);
	}
}

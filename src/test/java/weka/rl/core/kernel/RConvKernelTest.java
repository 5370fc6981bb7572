package weka.rl.core.kernel;

import static org.junit.Assert.assertEquals;

import java.io.FileReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import weka.core.Utils;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;

public class RConvKernelTest {

	private static double kernel(String options, RelSchema schema, int i, int j) throws Exception {
		RConvKernel k = new RConvKernel();
		k.setOptions(Utils.splitOptions(options));
		k.setRelSchema(schema);
		Relation root = schema.getRootRel();
		return k.relKernelSameRel(root.instance(i), root.instance(j));
	}

	/**
	 * CO and NO: their own element kernel is 0 (CO's mass scales to 0) + 1 (kind); their atoms,
	 * charges scaled to 0.75 and 0.25, give C.N 0.5625, C.O 0.1875, O.N 0.1875, O.O 1 + 0.0625,
	 * whose cross product mean is 0.5. Product: 1 * 0.5; sum, averaged: (1 + 0.5) / 2.
	 */
	@Test
	public void directProductMultipliesAndDirectSumAverages() throws Exception {
		RelSchema schema = new RelSchema(new FileReader("examples/diatomic.mtarff"));
		assertEquals(0.5, kernel("-K 0", schema, 0, 1), 1e-12);
		assertEquals(0.75, kernel("-K 1", schema, 0, 1), 1e-12);
	}

	/**
	 * Weight 0 on both bond links, 1 on the molecule link: a9 (H, charge scaled to 1) with itself is
	 * (1 + 1 weights) * (1 + 1) * HCl with itself (mass 1 + kind 1 + polar 1).
	 */
	@Test
	public void linkWeightsFollowTheLinkPosition() throws Exception {
		String text = new String(Files.readAllBytes(Paths.get("examples/atoms.mtarff")), "UTF-8");
		text = text.replace("\tMAIN", "\tMAIN\n\tWEIGHTS {0, 0, 1, 1, 0, 0, 1}");
		assertEquals(12.0, kernel("", new RelSchema(new StringReader(text)), 8, 8), 1e-12);
	}
}

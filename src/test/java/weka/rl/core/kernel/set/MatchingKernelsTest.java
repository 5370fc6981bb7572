package weka.rl.core.kernel.set;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;

import org.junit.Test;

import weka.rl.MainRunner;
import weka.rl.core.EMatrix;
import weka.rl.core.kernel.RelKernel;

/**
 * The set kernels solved by the native matching libraries (stubs/). On examples/bags.mtarff the
 * RBF item kernel (gamma 1) gives the dissimilarities 1 - exp(-(dx / 8)^2): A = 1 - exp(-1 / 64)
 * for the pairs 0-1 and 4-5, B = 1 - exp(-1 / 4) for 4-8, more for the others.
 */
public class MatchingKernelsTest {

	private static final double A = 1 - Math.exp(-1 / 64.0), B = 1 - Math.exp(-0.25);

	/** Kernel between bags 1 and 2 printed by RelKernel's main (costs are truncated to 1/1000). */
	private double bags12(String setKernel) throws Exception {
		MainRunner.run(new File("."), RelKernel.class, "-T", "examples/bags.mtarff", "-K",
				"weka.rl.core.kernel.RConvKernel -R -G 1 -Q weka.rl.core.kernel.set." + setKernel);
		assertEquals(MainRunner.err, 0, MainRunner.exitCode);
		EMatrix m = new EMatrix(new StringReader(MainRunner.out));
		assertEquals(0, m.getElement("1.0", "1.0"), 0);
		return m.getElement("1.0", "2.0");
	}

	@Test
	public void surjectionsKernelJob() throws Exception {
		// 0-1, 4-5, and 8 padded at its least dissimilarity B, over 3 edges
		assertEquals((2 * A + B) / 3, bags12("SurjectionsKernel"), 1e-3);
	}

	@Test
	public void linkingsKernelJob() throws Exception {
		// 0-1, 4-5 and 4-8, over the 5 matched edges
		assertEquals((2 * A + B) / 5, bags12("LinkingsKernel"), 1e-3);
	}

	@Test
	public void matchingsKernelJob() throws Exception {
		// 0-1 and 4-5, nothing (M = 0) for 8: 2c / (c + 5 / 2)
		assertEquals(4 * A / (2 * A + 2.5), bags12("MatchingsKernel"), 1e-3);
	}

	@Test
	public void fairSurjectionsKernelJob() throws Exception {
		// 1, 5 and 8 onto 0 and 4, one or two each: 1-0, 5-4, 8-4, averaged over the 3 rows
		assertEquals((2 * A + B) / 3, bags12("FairSurjectionsKernel"), 1e-3);
	}
}

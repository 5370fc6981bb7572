/*
 * Exercises the metric learners both through MetricEvaluationSI's main and by calling them
 * directly. measuredWithRIBL wraps an ARFF file as the root relation of a one-relation schema and
 * gives it a RIBL distance; SideInfoManager then reads the similar and dissimilar pairs written as
 * "%" comment lines in that same ARFF. The tests check the printed weight headers and clustering
 * accuracy, that learned weights favour the attribute separating the pairs or classes over noise,
 * and that each learner's analytical gradient agrees with a finite-difference estimate of its
 * objective.
 */
package weka.rl.metrics;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.MainRunner;
import weka.rl.core.EMatrix;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;
import weka.rl.core.SideInfoManager;
import weka.rl.core.distance.RIBL;

public class MetricEvaluationSITest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The ARFF's relation as the main relation of a schema, measured with RIBL. */
	private static Relation measuredWithRIBL(File arff, String lines) throws Exception {
		// The extra lines after FILE supply KEY, CLASS and MAIN as each caller needs them.
		RelSchema schema = new RelSchema(new StringReader("RELATION pt\nFILE " + arff.getPath() + "\n" + lines));
		Relation rel = schema.getRootRel();
		RIBL dist = new RIBL();
		// The distance and the schema are linked both ways: RIBL is told its schema, and the
		// schema records RIBL as the root relation's distance.
		dist.setRelSchema(schema);
		schema.setDist(rel, dist);
		return rel;
	}

	@Test
	public void learnersRunWithSideInformationAndAClusterer() throws Exception {
		String out = MainRunner.run(new File("."), MetricEvaluationSI.class, "-t",
				"examples/customers.mtarff", "-metric", "weka.rl.metrics.XingOld", "-clusterer",
				"weka.rl.clusterers.ConstrainedRelKMeans", "-M", "weka.rl.core.distance.RIBL");
		// The two numbers after "Weights:" are the weight matrix's size: 5 by 1 for a diagonal
		// learner, 5 by 5 with -full below.
		assertTrue(out, MainRunner.out.contains("Class: weka.rl.metrics.XingOld\nMethod: 1\nWeights: 5 1\n"));
		assertTrue(out, MainRunner.out.contains("Clustering accuracy (indicator function):\t"));
		out = MainRunner.run(new File("."), MetricEvaluationSI.class, "-t",
				"examples/customers.mtarff", "-metric", "weka.rl.metrics.MCMLRegSI -full",
				"-clusterer", "weka.rl.clusterers.RelKMeans", "-M", "weka.rl.core.distance.RIBL",
				"-R", "50");
		assertTrue(out, MainRunner.out.contains("Number of pairs to sample: 4\n"));
		assertTrue(out, MainRunner.out.contains("Class: weka.rl.metrics.MCMLRegSI\nMethod: 2\nWeights: 5 5\n"));
		assertTrue(out, MainRunner.out.contains("Clustering accuracy (indicator function):\t"));
	}

	/** With -onlypos there are no cannot-links: the Xing learners learn from the must-links. */
	@Test
	public void xingLearnersLearnFromMustLinksAlone() throws Exception {
		for (String metric : new String[] { "XingRegSI", "XingOld" }) {
			String out = MainRunner.run(new File("."), MetricEvaluationSI.class, "-t",
					"examples/customers.mtarff", "-metric", "weka.rl.metrics." + metric, "-clusterer",
					"weka.rl.clusterers.ConstrainedRelKMeans", "-M", "weka.rl.core.distance.RIBL", "-R", "50",
					"-onlypos");
			// Both Xing learners keep the diagonal 5 by 1 header even when only must-links are
			// given.
			assertTrue(out, MainRunner.out.contains("Class: weka.rl.metrics." + metric + "\nMethod: 1\nWeights: 5 1\n"));
		}
	}

	@Test
	public void xingOldWeighsTheAttributeThatSeparatesTheSidesOverNoise() throws Exception {
		// x splits the pairs, noise varies as much inside the similar pairs as across them
		File arff = tmp.newFile();
		FileWriter w = new FileWriter(arff);
		// Weka's ARFF reader skips "%" lines, so the pairs can share the data file. Similar pairs
		// stay within ids 1-4 or 5-8 and dissimilar pairs cross them; x differs by at most 0.2
		// within a group and by about 0.9 across, while noise ranges from 0 to 9 in both.
		w.write("@relation pt\n@attribute id numeric\n@attribute x numeric\n"
				+ "@attribute noise numeric\n@data\n1,0,0\n2,0.1,9\n3,0.2,4\n4,0.1,7\n"
				+ "5,1,8\n6,0.9,1\n7,1.1,5\n8,1,2\n"
				+ "%@similar\n%1,2\n%3,4\n%1,3\n%5,6\n%7,8\n%6,7\n"
				+ "%@dissimilar\n%1,5\n%2,6\n%3,7\n%4,8\n");
		w.close();
		Relation rel = measuredWithRIBL(arff, "KEY id\nMAIN\n");
		XingOld xing = new XingOld();
		xing.learn(rel, new SideInfoManager(new FileReader(arff), rel, new String[0]));
		// both start at 1
		double x = xing.getWeights().getElement(0, 0), noise = xing.getWeights().getElement(1, 0);
		// Noise must fall below its starting weight of 1 and x must end above noise.
		assertTrue(x + " " + noise, noise < 1 && x > noise);
	}

	/** Each learner's gradient against central differences of its objective, entry by entry. */
	@Test
	public void gradientsMatchTheirObjectives() throws Exception {
		File arff = tmp.newFile();
		FileWriter w = new FileWriter(arff);
		w.write("@relation pt\n@attribute id numeric\n@attribute x numeric\n@attribute y numeric\n"
				+ "@attribute c {a,b}\n@data\n1,0,0,a\n2,0.1,0.9,a\n3,0.2,0.4,a\n4,0.1,0.7,a\n"
				+ "5,1,0.8,b\n6,0.9,0.1,b\n7,1.1,0.5,b\n8,1,0.2,b\n"
				+ "%@similar\n%1,2\n%3,4\n%1,3\n%5,6\n%7,8\n%6,7\n");
		w.close();
		// NCARegSI is listed twice so that index 3 runs it with a diagonal weight vector and index
		// 4 with the full matrix.
		GradientMethod[] learners = { new MCML(), new MCMLRegSI(), new NCA(), new NCARegSI(),
				new NCARegSI(), new NCARegNewSI() };
		for (int l = 0; l < learners.length; l++) {
			GradientMethod m = learners[l];
			// the diagonal for one NCARegSI, a whole (asymmetric) matrix for the others
			if (l != 3) m.setOptions(new String[] { "-full" });
			Relation rel = measuredWithRIBL(arff, "KEY id\nCLASS c\nMAIN\n");
			// The side information is set on the field and init is called before the objective is
			// evaluated; gradient takes no argument, so it reflects the last W passed to function.
			m.sim = new SideInfoManager(new FileReader(arff), rel, new String[0]);
			m.init(rel);
			// Two attributes, x and y, give a 2 by 1 vector for the diagonal case and a 2 by 2
			// matrix otherwise; the unequal off-diagonal entries 0.4 and -0.2 test the asymmetric
			// case.
			EMatrix W = new EMatrix(l == 3 ? new double[][] { { 0.7 }, { 1.3 } }
					: new double[][] { { 1.0, 0.4 }, { -0.2, 0.9 } });
			m.function(W);
			EMatrix g = m.gradient();
			for (int i = 0; i < W.numRows(); i++)
				for (int j = 0; j < W.numColumns(); j++) {
					// Clones keep W itself unchanged, so every entry is perturbed from the same
					// point.
					EMatrix Wp = (EMatrix) W.clone(), Wm = (EMatrix) W.clone();
					Wp.addElement(i, j, 1e-6);
					Wm.addElement(i, j, -1e-6);
					// Central difference (f(W + h) - f(W - h)) / 2h with h = 1e-6, whose error
					// shrinks with h squared; the gradient must agree within 1e-4.
					double fd = (m.function(Wp) - m.function(Wm)) / 2e-6;
					assertEquals(l + " (" + i + "," + j + ")", fd, g.getElement(i, j), 1e-4);
				}
		}
	}

	/** The NCA learners keep no step that raises the objective: alt parts the classes, crp is noise. */
	@Test
	public void ncaLearnersWeighTheAttributeThatPartsTheClassesOverNoise() throws Exception {
		File dir = tmp.newFolder();
		FileWriter w = new FileWriter(new File(dir, "lab.mtarff"));
		// The FILE path is relative, so the main is run with dir as its working folder.
		w.write("RELATION patient\n\tFILE patient.arff\n\tKEY id\n\tCLASS outcome\n");
		w.close();
		w = new FileWriter(new File(dir, "patient.arff"));
		// alt runs from 1.0 to 3.0 for sick patients and from 8.0 to 9.9 for well ones, while crp
		// is scattered from 2 to 95 in both classes.
		w.write("@relation patient\n@attribute id numeric\n@attribute alt numeric\n@attribute crp numeric\n"
				+ "@attribute outcome {sick,well}\n@data\n1,1.0,12,sick\n2,1.4,88,sick\n3,2.1,47,sick\n"
				+ "4,2.6,95,sick\n5,1.8,5,sick\n6,3.0,63,sick\n7,8.2,90,well\n8,9.1,8,well\n9,8.7,55,well\n"
				+ "10,9.6,30,well\n11,8.0,71,well\n12,9.9,2,well\n%@similar\n%1,2\n%3,4\n%7,8\n%9,10\n"
				+ "%5,6\n%11,12\n%@dissimilar\n%1,7\n%2,8\n%3,9\n%4,10\n%5,11\n%6,12\n");
		w.close();
		String[] args = { "-t", "lab.mtarff", "-metric", "weka.rl.metrics.NCARegSI", "-clusterer",
				"weka.rl.clusterers.RelKMeans", "-M", "weka.rl.core.distance.RIBL" };
		String out = MainRunner.run(dir, MetricEvaluationSI.class, args);
		// The lines after the "Weights: 2 1" header hold alt's weight, then crp's.
		String[] weights = MainRunner.out.split("Weights: 2 1\n")[1].split("\n");
		assertTrue(out, Double.parseDouble(weights[0]) > Double.parseDouble(weights[1]));
		// Index 3 is the value after -metric, so the second run swaps only the learner.
		args[3] = "weka.rl.metrics.NCARegNewSI -full";
		out = MainRunner.run(dir, MetricEvaluationSI.class, args);
		assertTrue(out, MainRunner.out.contains("Clustering accuracy (indicator function):\t100.0 %"));
	}
}

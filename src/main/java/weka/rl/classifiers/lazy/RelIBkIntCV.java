package weka.rl.classifiers.lazy;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Random;

import weka.core.FastVector;
import weka.core.Instances;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.classifiers.RelEvaluation;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.distance.RelDistance;

/**
 * <!-- globalinfo-start --> Class for an internal 
 *   evaluation of a set of distance methods.
 * <p/>
 * <!-- globalinfo-end -->
 * <pre>The options are:
 * -C number the number of cross-validation
 * -S number the seed 
 * -M "filename options" the file that contains distance methods and its 
 * options separted by the blank in each line
* </pre>
 * <!-- options-end -->
* 
 */

public class RelIBkIntCV extends RelIBk{

	/** The number of folds for the internal CV. */
	public static final int CV_N_FOLDS_DEFAULT = 10;
	/** The default seed parameter. */
	public static final int SEED_DEFAULT = 1;

	/** The array with distance method names*/
	protected ArrayList distances = new ArrayList();
	/** Relational evaluation */
	protected RelEvaluation relEval = null;
	/** The name of the file that contains the list of distance methods */
	protected String distMethodsFile = null;
	/** Number of cross-validation */
	protected int nFoldsCV = CV_N_FOLDS_DEFAULT;
	/** The random seed*/
	protected int seed = SEED_DEFAULT;

	/**
	 * Constructor.
	 * 
	 * @throws RelException
	 */
	public RelIBkIntCV() throws RelException {
		super();
	}

	/**
	 * Constructor with the specified distance.
	 * 
	 * @throws RelException
	 */
	public RelIBkIntCV(RelDistance relD) throws RelException {
		super(relD);
	}

	/**
	 * Generates a classifier. Must initialize all fields of the classifier that
	 * are not being set via options (ie. multiple calls of buildClassifier must
	 * always lead to the same result). Must not change the dataset in any way.
	 * First method selection, then an instance of selected IBk is created with the 
	 * best distance measure.
	 * 
	 * @param instances
	 *            set of instances serving as training data
	 * @exception Exception
	 *                if the classifier has not been generated successfully
	 */
	public void buildClassifier(Instances instances) throws Exception {

		if (!(instances instanceof Relation))
			throw new Exception("Argument to \"buildClassifier\" method "
					+ "is not of \"Relation\" type");
		// relDist is replaced before the superclass build, so that build uses the selected
		// measure.
		relDist = getBestDistMethod((Relation) instances, nFoldsCV);
		System.err.println("---\nRel distance choosen: " + 
				relDist.toSummaryString() + "\n---");
		super.buildClassifier(instances);
	}

	/**
	 * The method that gets all distance measures, tests them on train via internal 
	 * CV and selects the best one. Steps per measure: -create the RelDist
	 * -set the rel schema to the above rel dist (one or more relations)
	 * -create rel IBk and set its options -evaluate this classifier
	 * 
	 * @param rel
	 *            the training relation
	 * @param folds
	 *            the number of folds for the internal CV
	 * 
	 * @return RelDistance the best distance one
	 */
	protected RelDistance getBestDistMethod(Relation rel, int folds)
			throws Exception {

		// One generator is created per call and shared by all candidates, so for a given seed and
		// file order the selection is reproducible.
		Random rnd = new Random(seed);

		// The file is read on the first build after setOptions names it; later builds reuse the
		// list even if the file's content changes.
		if (distances.size() == 0)
			fillDistArray();

		double[] repError = new double[distances.size()];

		for (int i = 0; i < distances.size(); i++) {

			// This classifier's options are recovered from its summary string. -M, -S and -C
			// belong only to this wrapper, so each flag and the value after it are blanked before
			// the inner RelIBk receives them. This assumes every such flag is followed by a value.
			HashMap hm = RelUtils.nameOptions(this.toSummaryString());
			String[] options = (String[]) hm.get("options");
			
			for (int j = 0; j < options.length; j++) {
				if(options[j].equals("-M") || options[j].equals("-S") || options[j].equals("-C")) {
					options[j] = "";
					options[j + 1] = "";
				}
			}

			// Each candidate is a new distance object built from line i of the file.
			RelDistance relD = getDist(rel, i);
			RelSchema relSchema = rel.getRelSchema();
			relD.setRelSchema(relSchema);

			RelIBk relIBk = new RelIBk(relD);

			// Every relation in the schema gets the same candidate, so nested relations are
			// measured consistently during the evaluation.
			Enumeration e = relSchema.relations();
			while (e.hasMoreElements()) {
				Relation rel1 = (Relation) e.nextElement();
				relSchema.setDist(rel1, relD);
			}

			relIBk.setOptions(options);
			relEval = new RelEvaluation(rel);
			relEval.crossValidateModel(relIBk, rel, folds, rnd, false);

			// repError[i] stays aligned with distances.get(i).
			repError[i] = relEval.errorRate();
			System.err.println(relD.toSummaryString() + ": "+ relEval.errorRate());
		}

		// minIndex returns the first smallest error, so on a tie the earlier line in the file
		// wins.
		RelDistance relD = getDist(rel, Utils.minIndex(repError));
		// The schema is pointed at the winner again, because the last loop pass left the last
		// candidate installed.
		RelSchema relSchema = rel.getRelSchema();
		relD.setRelSchema(relSchema);

		Enumeration e = relSchema.relations();
		while (e.hasMoreElements()) {
			Relation rel1 = (Relation) e.nextElement();
			relSchema.setDist(rel1, relD);
		}

		return relD;
	}

	/**
	 * Method creates instance of distance measure
	 */
	public RelDistance getDist(Relation rel, int i) throws Exception {

		HashMap hm = RelUtils.nameOptions((String) distances.get(i));
		RelDistance relD = (RelDistance) RelUtils.forName(RelDistance.class,
				(String) hm.get("name"), (String[]) hm.get("options"));
		relD.setRelSchema(rel.getRelSchema());
		return relD;
	}

	/**
	 * Fill the distance array with options
	 */
	protected void fillDistArray() throws Exception {

		// Each line that is not blank and does not start with "#" is kept untrimmed as "classname
		// options".
		BufferedReader bfr = new BufferedReader(new FileReader(distMethodsFile));

		int iterator = 0;
		String line;

		while ((line = bfr.readLine()) != null) {
			if (line.trim().length() <= 0 || line.trim().startsWith("#"))
				continue;
			distances.add(line);
			iterator++;
		}
		bfr.close();

		// A file with only blank or comment lines is an error, since there would be nothing to
		// select from.
		if (iterator == 0)
			throw new Exception("No distance measures defined in the file.");
	}

	/**
	 * Parses a given list of options.
	 * <p/>
	 * 
	 * <!-- options-start --> Valid options are:
	 * <p/>
	 * 
	 * <pre>
	 * The options are:
	 * -C number the number of cross-validation
	 * -S number the seed 
	 * -M "filename options" the file that contains distance methods and its 
	 * options separted by the blank in each line
	 * </pre>
	 * 
	 * <!-- options-end -->
	 * 
	 * @param options
	 *            the list of options as an array of strings
	 * @throws Exception
	 *             if an option is not supported
	 */
	public void setOptions(String[] options) throws Exception {

		// -M is required. -C and -S are optional and keep their previous values when absent.
		this.distMethodsFile = Utils.getOption('M', options);
		this.distMethodsFile = RelUtils.removeQuotes(this.distMethodsFile);
		String intCV = Utils.getOption('C', options);
		String seedString = Utils.getOption('S', options);

		if (this.distMethodsFile.length() == 0)
			throw new Exception("No input file with distances given.");
		distances.clear();

		if (intCV.length() != 0)
			this.nFoldsCV = Integer.parseInt(intCV);

		if (seedString.length() != 0)
			this.seed = Integer.parseInt(seedString);

		// The superclass parses whatever is left after -M, -C and -S are consumed.
		super.setOptions(options);
	}

	/**
	 * Get the current settings of the Classifier.
	 * 
	 * @return an array of strings suitable for passing to setOptions
	 */
	public String[] getOptions() {

		String[] s = super.getOptions();
		// Four extra slots for the -C and -S pairs. Wherever the superclass output contains -M,
		// its value is replaced by the quoted file name.
		String[] output = new String[s.length + 4];
		System.arraycopy(s, 0, output, 0, s.length);

		for (int j = 0; j < s.length; j++) {
			if (output[j].equals("-M"))
				output[j + 1] = ("\"" + this.distMethodsFile + "\"");
		}

		output[s.length] = "-C";
		output[s.length + 1] = this.nFoldsCV + "";
		
		output[s.length + 2] = "-S";
		output[s.length + 3] = this.seed + "";

		return output;
	}

	/**
	 * Returns an enumeration describing the available options
	 * 
	 * @return an enumeration of all the available options
	 */
	public Enumeration listOptions() {

		FastVector fv = new FastVector();
		Enumeration e = super.listOptions();

		while (e.hasMoreElements()) {
			Option o = (Option) e.nextElement();
			// The superclass's -M entry is dropped because -M here names the distance file.
			if (!o.name().equals("M")) {
				fv.addElement(o);
			}
		}

		fv.addElement(new Option(
				"\tNumber of folds for internal CV. \n", "C", 1,
				"-C <num>"));

		fv.addElement(new Option(
				"\tRandom seed. \n", "S", 1,
				"-S <num>"));
		
		fv.addElement(new Option(
						"\tThe file name with distances measures followed by \n"
								+"\tdistance method options (if any). Each line for each measure. \n"
								+"\tLines starting with \"#\" are skipped. ", "M",
						1, "-M \"<file_name>\""));

		return fv.elements();
	}

	/**
	 * Get the description of the IBk.
	 * 
	 * @return the description of the Classifier.
	 */
	public String toString() {

		return "Relational IBk with internal CV: \n" + super.toString();
	}

	public static void main(String[] args) {

		try {
			System.out.println(RelEvaluation.evaluateModel(
					new RelIBkIntCV(), args));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}

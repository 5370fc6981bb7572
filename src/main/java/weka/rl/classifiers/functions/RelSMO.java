package weka.rl.classifiers.functions;

import java.util.HashMap;

import weka.classifiers.functions.SMO;
import weka.classifiers.functions.supportVector.CachedKernel;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.SelectedTag;
import weka.core.Utils;
import weka.rl.classifiers.RelClassifier;
import weka.rl.classifiers.RelEvaluation;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.kernel.RConvKernel;
import weka.rl.core.kernel.RelKernel;

/**
 * <!-- globalinfo-start --> Weka's SMO on a relational kernel: the kernel value of two instances
 * of the root relation is the one of the relational kernel given with -K (default RConvKernel).
 * SMO's checks and filters are turned off, so the relational instances reach the kernel
 * unchanged. The other options are SMO's.
 * <p/>
 * <!-- globalinfo-end -->
 */
public class RelSMO extends SMO implements RelClassifier {

	/** The relational kernel. */
	protected RelKernel relKernel = new RConvKernel();

	public RelSMO() throws Exception {
		relKernel.setOptions(new String[0]);
	}

	/**
	 * SMO's kernel: the rows of SMO's copies of the training data are found in the training
	 * relation by their key, and each pair is handed on to the relational kernel. A new instance
	 * (id1 = -1) goes to the kernel as it is.
	 */
	protected static class RelKernelAdapter extends CachedKernel {

		protected RelKernel relKernel;

		/** The training relation. */
		protected Relation rel;

		/** The row of rel of each row of m_data. */
		protected int[] rows;

		public RelKernelAdapter(RelKernel relKernel, Relation rel) {
			this.relKernel = relKernel;
			this.rel = rel;
		}

		protected void initVars(Instances data) {
			super.initVars(data);
			int key = rel.getKeyIndex();
			HashMap relRows = new HashMap();
			for (int i = 0; i < rel.numInstances(); i++)
				relRows.put(new Double(rel.instance(i).value(key)), new Integer(i));
			rows = new int[data.numInstances()];
			for (int i = 0; i < rows.length; i++)
				rows[i] = ((Integer) relRows.get(new Double(data.instance(i).value(key)))).intValue();
		}

		protected double evaluate(int id1, int id2, Instance inst1) throws Exception {
			if (id1 < 0)
				return relKernel.relKernel(-1, rows[id2], inst1, rel);
			return relKernel.relKernel(rows[id1], rows[id2], rel.instance(rows[id1]), rel);
		}

		public String globalInfo() {
			return "Hands SMO's kernel calls on to a relational kernel.";
		}

		public String toString() {
			return relKernel.toSummaryString();
		}
	}

	public void buildClassifier(Instances data) throws Exception {
		Relation rel = (Relation) data;
		relKernel.setRelSchema(rel.getRelSchema());
		setKernel(new RelKernelAdapter(relKernel, rel));
		turnChecksOff();
		setFilterType(new SelectedTag(FILTER_NONE, TAGS_FILTER));
		super.buildClassifier(data);
	}

	/**
	 * Reads -K "relational kernel and options", then SMO's options.
	 */
	public void setOptions(String[] options) throws Exception {
		String kernelString = Utils.getOption('K', options);
		kernelString = Utils.unbackQuoteChars(RelUtils.removeQuotes(kernelString));
		if (kernelString.length() != 0) {
			HashMap hm = RelUtils.nameOptions(kernelString);
			relKernel = (RelKernel) RelUtils.forName(RelKernel.class, (String) hm.get("name"),
				(String[]) hm.get("options"));
		}
		super.setOptions(options);
	}

	/** SMO's options with the relational kernel after -K. */
	public String[] getOptions() {
		String[] options = super.getOptions();
		for (int i = 0; i < options.length - 1; i++)
			if (options[i].equals("-K"))
				options[i + 1] = "\"" + Utils.backQuoteChars(relKernel.toSummaryString()) + "\"";
		return options;
	}

	/**
	 * Returns a string describing the classifier
	 * 
	 * @return the class name followed by its non-empty options
	 */
	public String toSummaryString() {
		StringBuffer text = new StringBuffer(getClass().getName());
		String[] ss = getOptions();
		for (int i = 0; i < ss.length; i++)
			if ((ss[i] != null) && (ss[i].trim().length() != 0))
				text.append(" " + ss[i]);
		return text.toString();
	}

	public static void main(String[] args) {
		try {
			System.out.println(RelEvaluation.evaluateModel(new RelSMO(), args));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

package weka.rl.classifiers.rules;

import weka.classifiers.rules.ZeroR;
import weka.rl.classifiers.RelClassifier;
import weka.rl.classifiers.RelEvaluation;

/** 
 * <!-- globalinfo-start --> Class for building and using a 0-R classifier.
 * Predicts the mean (for a numeric class) or the mode (for a nominal class).
 * <!-- globalinfo-end -->
 * 
 */
public class RelZeroR extends ZeroR implements RelClassifier {

	/* Overriding toSummaryString */
	/**
	 * Returns a string describing the classifier
	 * 
	 * @return the class name followed by its non-empty options
	 */
	public String toSummaryString() {
		StringBuffer text = new StringBuffer();

		text.append(getClass().getName());
		// Null and blank entries are skipped because getOptions may pad its array with empty
		// strings.
		String[] ss = this.getOptions();
		for (int i = 0; i < ss.length; i++) {
			if ((ss[i] == null) || (ss[i].trim().length() == 0))
				continue;
			text.append(" ");
			text.append(ss[i]);
		}

		return text.toString();

	}

	public static void main(String[] args) {
		try {

			// Arguments go unchanged to the relational evaluation, which prints its result.
			System.out.println(RelEvaluation.evaluateModel(new RelZeroR(), args));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

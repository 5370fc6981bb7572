/*
 * Holds one round's clustering metrics: VRC scores, must-link and cannot-link sums, squared error,
 * accuracy before and after, and their improvements. Callers fill each value through its setter;
 * nothing is derived inside the class. Two static helpers read an array of rounds. stat2String
 * averages nine of the metrics into a text report of mean and standard deviation, and stats2CSV
 * writes six raw values per round as CSV rows. toString prints one round's raw values.
 */
package weka.rl.metrics;

import java.io.Serializable;
import java.io.Writer;

import weka.core.Utils;

// this is a simple summary of learning progress.
public class LearningStats implements Serializable {

	/**
	 * VRC and VRCClass are reported by every output path: the averaged report, toString, and, for
	 * VRC alone, the last CSV column.
	 */
	protected double VRC;
	protected double VRCClass;
	/**
	 * The two link sums and sumSquaredError are never averaged; they appear only in toString and
	 * in the CSV rows.
	 */
	protected double sumOfMustLink;
	protected double sumOfCannotLink;
	protected double sumSquaredError;
	protected double clusteringAccuracyBefore;
	protected double clusteringAccuracyAfter;
	/**
	 * accuracyImprovement is set by the caller and is not computed from the before and after
	 * accuracies, so the three values can disagree.
	 */
	protected double accuracyImprovement;
	protected double sumMustLinkImprovement;
	protected double sumCannotLinkImprovement;
	protected double VRCImprovement;
	protected double VRCClassImprovement;
	/**
	 * ratioConnectedMustLink is left out of toString and stat2String; it reaches output only as
	 * the first CSV column.
	 */
	protected double ratioConnectedMustLink;

	/**
	 * @return the vRC
	 */
	public double getVRC() {
		return VRC;
	}

	/**
	 * @param _VRC the vRC to set
	 */
	public void setVRC(double _VRC) {
		VRC = _VRC;
	}

	/**
	 * @return the vRCClass
	 */
	public double getVRCClass() {
		return VRCClass;
	}

	/**
	 * @param _VRCClass the vRCClass to set
	 */
	public void setVRCClass(double _VRCClass) {
		VRCClass = _VRCClass;
	}


	public double getSumOfCannotLink() {
		return sumOfCannotLink;
	}

	public void setSumOfCannotLink(double _sumOfCannotLink) {
		sumOfCannotLink = _sumOfCannotLink;
	}


	public double getSumOfMustLink() {
		return sumOfMustLink;
	}

	public void setSumOfMustLink(double _sumOfMustLink) {
		sumOfMustLink = _sumOfMustLink;
	}

	/**
	 * @return the sumSquaredError
	 */
	public double getSumSquaredError() {
		return sumSquaredError;
	}
	/**
	 * @param _sumSquaredError the squared error to set
	 */
	public void setSumSquaredError(double _sumSquaredError) {
		sumSquaredError = _sumSquaredError;
	}

	/**
	 * @return the clusteringAccuracyBefore
	 */
	public double getClusteringAccuracyBefore() {
		return clusteringAccuracyBefore;
	}

	/**
	 * @param _clusteringAccuracyBefore the clustering Accuracy Before to set
	 */
	public void setClusteringAccuracyBefore(double _clusteringAccuracyBefore) {
		clusteringAccuracyBefore = _clusteringAccuracyBefore;
	}

	/**
	 * @return the clusteringAccuracyAfter
	 */
	public double getClusteringAccuracyAfter() {
		return clusteringAccuracyAfter;
	}

	/**
	 * @param _clusteringAccuracyAfter the clustering Accuracy After to set
	 */
	public void setClusteringAccuracyAfter(double _clusteringAccuracyAfter) {
		clusteringAccuracyAfter = _clusteringAccuracyAfter;
	}

	/**
	 * @return the accuracyImprovement
	 */
	public double getAccuracyImprovement() {
		return accuracyImprovement;
	}

	/**
	 * @param _VRCImprovement the VRCImprovement to set
	 */
	public void setVRCImprovement(double _VRCImprovement) {
		VRCImprovement = _VRCImprovement;
	}

	/**
	 * @return the VRCImprovement
	 */
	public double getVRCImprovement() {
		return VRCImprovement;
	}

	/**
	 * @param _VRCClassImprovement the VRCClassImprovement to set
	 */
	public void setVRCClassImprovement(double _VRCClassImprovement) {
		VRCClassImprovement = _VRCClassImprovement;
	}

	/**
	 * @return the VRCClassImprovement
	 */
	public double getVRCClassImprovement() {
		return VRCClassImprovement;
	}

	/**
	 * @param _accuracyImprovement the accuracyImprovement to set
	 */
	public void setAccuracyImprovement(double _accuracyImprovement) {
		accuracyImprovement = _accuracyImprovement;
	}

	public double getSumCannotLinkImprovement() {
		return sumCannotLinkImprovement;
	}

	public void setSumCannotLinkImprovement(double _sumCannotLinkImprovement) {
		this.sumCannotLinkImprovement = _sumCannotLinkImprovement;
	}

	public double getSumMustLinkImprovement() {
		return sumMustLinkImprovement;
	}

	public void setSumMustLinkImprovement(double _sumMustLinkImprovement) {
		this.sumMustLinkImprovement = _sumMustLinkImprovement;
	}

	public double getRatioConnectedMustLink() {
		return ratioConnectedMustLink;
	}

	public void setRatioConnectedMustLink(double _ratioConnectedMustLink) {
		this.ratioConnectedMustLink = _ratioConnectedMustLink;
	}

	public static String stat2String(LearningStats[] statsArray) {
		// The header counts every array element as a round, and the loop below calls getters on
		// each one, so a null element throws NullPointerException.
		String out = new StringBuilder("Training Stats (averaged over ").append(statsArray.length).append(" rounds):\n")
		.append("==============\n").toString();

		// Nine parallel arrays each hold one metric across rounds, indexed by round, so Weka's
		// Utils can reduce each metric separately.
		double[] meansAccuracyBefore = new double[statsArray.length];
		double[] meansAccuracyAfter = new double[statsArray.length];
		double[] meansVRC = new double[statsArray.length];
		double[] meansVRCClass = new double[statsArray.length];
		double[] meansAccuracyImprovement = new double[statsArray.length];
		double[] meansSumMustLinkImprovement = new double[statsArray.length];
		double[] meansSumCannotLinkImprovement = new double[statsArray.length];
		double[] meansVRCImprovement = new double[statsArray.length];
		double[] meansVRCClassImprovement = new double[statsArray.length];

		// Only the nine averaged metrics are gathered here; ratioConnectedMustLink,
		// sumSquaredError and the two raw link sums are not summarised.
		for (int i=0; i<statsArray.length; i++) {
			meansAccuracyBefore[i] = statsArray[i].getClusteringAccuracyBefore();
			meansAccuracyAfter[i] = statsArray[i].getClusteringAccuracyAfter();
			meansVRC[i] = statsArray[i].getVRC();					
			meansVRCClass[i] = statsArray[i].getVRCClass();					
			meansAccuracyImprovement[i] = statsArray[i].getAccuracyImprovement();
			meansSumMustLinkImprovement[i] = statsArray[i].getSumMustLinkImprovement();
			meansSumCannotLinkImprovement[i] = statsArray[i].getSumCannotLinkImprovement();
			meansVRCImprovement[i] = statsArray[i].getVRCImprovement();
			meansVRCClassImprovement[i] = statsArray[i].getVRCClassImprovement();

		}

		double meanAccuracyBefore = Utils.mean(meansAccuracyBefore);
		double meanAccuracyAfter = Utils.mean(meansAccuracyAfter);
		double meanVRC = Utils.mean(meansVRC);
		double meanVRCClass = Utils.mean(meansVRCClass);
		double meanAccuracyImprovement = Utils.mean(meansAccuracyImprovement);
		double meanSumMustLinkImprovement = Utils.mean(meansSumMustLinkImprovement);
		double meanSumCannotLinkImprovement = Utils.mean(meansSumCannotLinkImprovement);
		double meanVRCImprovement = Utils.mean(meansVRCImprovement);
		double meanVRCClassImprovement = Utils.mean(meansVRCClassImprovement);


		// The standard deviation is the square root of Utils.variance, taken as a power of 0.5. As
		// an example, accuracies 0.8 and 0.9 over two rounds give a mean of 0.85.
		double stdDevAccuracyBefore = Math.pow(Utils.variance(meansAccuracyBefore), 0.5);
		double stdDevAccuracyAfter = Math.pow(Utils.variance(meansAccuracyAfter), 0.5);
		double stdDevVRC = Math.pow(Utils.variance(meansVRC), 0.5);
		double stdDevVRCClass = Math.pow(Utils.variance(meansVRCClass), 0.5);
		double stdDevAccuracyImprovement = Math.pow(Utils.variance(meansAccuracyImprovement), 0.5);
		double stdDevSumMustLinkImprovement = Math.pow(Utils.variance(meansSumMustLinkImprovement), 0.5);
		double stdDevSumCannotLinkImprovement = Math.pow(Utils.variance(meansSumCannotLinkImprovement), 0.5);
		double stdDevVRCImprovement = Math.pow(Utils.variance(meansVRCImprovement), 0.5);
		double stdDevVRCClassImprovement = Math.pow(Utils.variance(meansVRCClassImprovement), 0.5);

		// The runs of tabs pad the labels so the values line up under the MEAN (+/- STDDEV)
		// heading. Keep that padding when renaming a label.
		out += ("\t\t\t\t\t\t\tMEAN (+/- STDDEV)\n");
		// Utils.doubleToString with 4 keeps at most four digits after the decimal point, so 0.85
		// prints as 0.85, not 0.8500.
		out += ("\tMean accuracy before:\t\t\t\t"+Utils.doubleToString(meanAccuracyBefore, 4)+" (+/- "+Utils.doubleToString(stdDevAccuracyBefore, 4)+")\n");
		out += ("\tMean accuracy after:\t\t\t\t"+Utils.doubleToString(meanAccuracyAfter, 4)+" (+/- "+Utils.doubleToString(stdDevAccuracyAfter, 4)+")\n");
		out += ("\tMean VRC:\t\t\t\t\t"+Utils.doubleToString(meanVRC, 4)+" (+/- "+Utils.doubleToString(stdDevVRC, 4)+")\n");
		out += ("\tMean VRCClass:\t\t\t\t\t"+Utils.doubleToString(meanVRCClass, 4)+" (+/- "+Utils.doubleToString(stdDevVRCClass, 4)+")\n");
		out += ("\tMean improvement in accuracy:\t\t\t"+Utils.doubleToString(meanAccuracyImprovement, 4)+" (+/- "+Utils.doubleToString(stdDevAccuracyImprovement, 4)+")\n");
		out += ("\tMean improvement in SumMustLinkImprovement:\t"+Utils.doubleToString(meanSumMustLinkImprovement, 4)+" (+/- "+Utils.doubleToString(stdDevSumMustLinkImprovement, 4)+")\n");
		out += ("\tMean improvement in SumCannotLinkImprovement:\t"+Utils.doubleToString(meanSumCannotLinkImprovement, 4)+" (+/- "+Utils.doubleToString(stdDevSumCannotLinkImprovement, 4)+")\n");
		out += ("\tMean improvement in VRC:\t\t\t"+Utils.doubleToString(meanVRCImprovement, 4)+" (+/- "+Utils.doubleToString(stdDevVRCImprovement, 4)+")\n");
		out += ("\tMean improvement in VRCClass:\t\t\t"+Utils.doubleToString(meanVRCClassImprovement, 4)+" (+/- "+Utils.doubleToString(stdDevVRCClassImprovement, 4)+")\n");

		return out.toString();
	}


	/**
	 * Writes one row per round with no header, in the order ratioConnectedMustLink, accuracy
	 * before, squared error, must-link sum, cannot-link sum, VRC. Any change to this order shifts
	 * columns for every reader of the file.
	 */
	public static void stats2CSV(Writer w, LearningStats[] statsArray) throws Exception {
		for (int i=0; i<statsArray.length; i++) {
			// StringBuilder appends each double with Double.toString, so values can come out in
			// exponent form or as NaN rather than fixed decimals.
			w.write(new StringBuilder().append(statsArray[i].getRatioConnectedMustLink()).append(",").
					append(statsArray[i].getClusteringAccuracyBefore()).append(",").
					append(statsArray[i].getSumSquaredError()).append(",").
					append(statsArray[i].getSumOfMustLink()).append(",").
					append(statsArray[i].getSumOfCannotLink()).append(",").
					append(statsArray[i].getVRC()).append("\n").toString());
		}
		// The writer is flushed but not closed, so the caller keeps ownership of it. An empty
		// array writes nothing and still flushes.
		w.flush();
	}

	@Override
	public String toString(){
		// Prints this round's raw fields at full double precision, unlike the four-digit rounding
		// in stat2String.
		String out = "-----------------------------------------------\n";
		out += ("VRC:\t\t\t" + VRC + "\n");
		out += ("VRCClass:\t\t" + VRCClass + "\n");
		out += ("sumOfMustLink:\t\t" + sumOfMustLink + "\n");
		out += ("sumOfCannotLink:\t" + sumOfCannotLink + "\n");
		out += ("sumSquaredError:\t" + sumSquaredError + "\n");

		// These labels have no tab because their length already pushes the value past the column
		// the shorter labels reach.
		out += ("clusteringAccuracyBefore:" + this.clusteringAccuracyBefore + "\n");
		out += ("clusteringAccuracyAfter:" + this.clusteringAccuracyAfter + "\n");

		// The five improvement values follow in the same order stat2String reports them.
		out += ("accuracyImprovement:\t" + this.accuracyImprovement + "\n");
		out += ("sumMustLinkImprovement:\t" + this.sumMustLinkImprovement + "\n");
		out += ("sumCannotLinkImprovement:" + this.sumCannotLinkImprovement + "\n");
		out += ("VRCImprovement:\t\t" + this.VRCImprovement + "\n");
		out += ("VRCClassImprovement:\t" + this.VRCClassImprovement + "\n");
		return out;
	}

}

package weka.rl.clusterers;

import java.io.Serializable;

import weka.core.Utils;

/**  This class contains all the statistics associated to a clustering model. It provides 
 * the sum of squared errors as well as the variance ratio criterion (VRC), which 
 * are good measures to test the compactness and the separation of centroids,
 * and the clustering accuracy.
 *
 */
public class ClusteringStats implements Serializable{

	/** Variance Ratio Criterion */
	protected double VRC;
	
	/** Sum squared error = sum of squared distance of each cluster instance to its centroid */
	protected double sumSquaredError;
	
	/** Clustering accuracy */
	protected double clusteringAccuracy;
	
	/** Constructor */
	public ClusteringStats(double _VRC, double _sumSquaredError, double _clusteringAccuracy){
		VRC=_VRC;
		sumSquaredError=_sumSquaredError;
		clusteringAccuracy=_clusteringAccuracy;
	}

	/** Return the sum of squared error, which is the sum of squared
	 * distance of each cluster instance to its centroid. */
	public double getSumSquaredError(){
		return this.sumSquaredError;
	}

	/** Return the Variance Ratio Criterion VRC of the model.
	 * VRC = ( (SUM Ski) / (k-1) ) / ( (Sw) / (N-k) ),
	 * where SUM Ski is the sum of 
	 * the squared distances between each cluster center and the total dataset center,
	 * k is the number of clusters, Sw is the sum of the squared distances between the
	 * instances of each cluster and its corresponding center, and N is the total
	 * number of instances. */
	public double getVRC(){
		return this.VRC;
	}
	
	public double getClusteringAccuracy(){
		return this.clusteringAccuracy;
	}

	/** Transform an array of clustering stats to a String in which simple statistics (mean and
	 * standard deviation) on these clustering runs are given */
	public static String stat2SimpleString(ClusteringStats[] statsArray){
		StringBuffer out = new StringBuffer();
		out.append("Training Stats (averaged over "+statsArray.length+" rounds):\n==============\n");
		double[] meansAccuracy = new double[statsArray.length];
		double[] meansSumSqError = new double[statsArray.length];
		double[] meansVRC = new double[statsArray.length];
		
		for(int i=0;i<statsArray.length;i++){
			meansAccuracy[i] = statsArray[i].getClusteringAccuracy();
			meansVRC[i] = statsArray[i].getVRC();
			meansSumSqError[i] = statsArray[i].getSumSquaredError();
		}

		double meanVRC=Utils.mean(meansVRC);
		double meanAccuracy=Utils.mean(meansAccuracy);
		double meanSqError=Utils.mean(meansSumSqError);

		double stdDevVRC=Math.pow(Utils.variance(meansVRC),0.5);
		double stdDevAccuracy=Math.pow(Utils.variance(meansAccuracy),0.5);
		double stdDevMeanSqError=Math.pow(Utils.variance(meansSumSqError),0.5);
		
		out.append("\t\t\t\t\tMEAN (+/- STDDEV)\n");
		out.append("\tMean clustering accuracy:\t"+meanAccuracy+" (+/- "+stdDevAccuracy+")\n");
		out.append("\tMean VRC:\t\t\t"+meanVRC+" (+/- "+stdDevVRC+")\n");
		out.append("\tMean squared error:\t\t"+meanSqError+" (+/- "+stdDevMeanSqError+")\n");

		return out.toString();

	}
	
	/**
	 * Return a String version of the clustering statistics
	 */
	public String toString(){
		StringBuffer out = new StringBuffer("\n*************************************************\n");
		out.append("Clustering Accuracy:\t\t"+this.clusteringAccuracy+"\n");		
		out.append("Sum of Squared Errors:\t"+this.sumSquaredError+"\n");
		out.append("VRC:\t\t"+this.VRC+"\n");		
		return out.toString();
	}

}

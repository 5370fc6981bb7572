package weka.rl.clusterers;

import java.util.Enumeration;
import java.util.HashMap;

import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.SideInfoManager;
import weka.rl.core.distance.Centroid;
import weka.rl.core.distance.RelDistance;
import weka.rl.metrics.MetricEvaluationSI;

/**
 * Holds the settings, clusters and quality measures shared by relational clusterers; subclasses
 * fill clusters and clusterAssignations.
 */
public abstract class AbstractRelClusterer implements RelClusterer {

  /** The relational distance function */
	protected RelDistance relDist = null;

	/** The main training relation */
	protected Relation mainRel = null;

	/** The number of clusters requested */
	protected int numClusters = 2;

	/** Whether the number of clusters has changed */
	protected boolean numOfClustersChanged = false;
	
	/** Variance Ratio Criterion value */
	protected double VRC_W = 0.0;

	/** Variance Ratio Criterion value */
	protected double VRC_B = 0.0;

	/** Holds the centroid of the main relation */
	protected Relation M = null;

	/** The clusters */
	protected Cluster[] clusters;

	/** The cluster assignations */
	protected int[] clusterAssignations;

	/** The debug control (used for debugging the algorithm) */
	protected boolean debug = false;
	
	/** Are we using the mean(1) to look for the centroid */
	protected boolean mean = false;
	
	///////////////////////////////////////////////////////
	// Implementation of the RelClusterer
	
	/**
	 * Set the relational distance.
	 * 
	 * @param _relDist The relational distance function
	 */
	public void setDistance (RelDistance _relDist) {
		relDist = _relDist;
	}
	
	public RelDistance getRelDist() {
		return relDist;
	}

	public void setNumClusters (int _numClust) {
		this.numClusters = _numClust;
		// Records that the count was set explicitly, whether or not the value changed.
		this.numOfClustersChanged = true;
	}

	public boolean isNumClustersChanged() {
		return numOfClustersChanged;
	}

	public int getNumClusters() {
		return this.numClusters;
	}
	
	/**
	 * Get the clusters found
	 * 
	 * @return The array of clusters
	 */
	public Cluster[] getClusterings() {
		return clusters;
	}
	
	public int[] getClusterAssignments() {
		return this.clusterAssignations;
	}
	
  /**
   * Returns the plain sum of each cluster's mean squared error; no square root is taken.
   */
  public double getSqrtError() {
		double sum = 0.0;
		
	  for (int i = 0; i < numClusters; i++) {
	    sum += clusters[i].getMeanSquaredError();
	  }
	
	  return sum;
	}


	/**
	 * Get the instance set learned during the clustering process
	 * 
	 * @return The instances 
	 */
	public Relation getInstances() {
		return mainRel;
	}

	
  public double getVRC() throws RelException {
    // Below two clusters the between-group term would divide by zero, so NaN is returned.
    if(numClusters<2) return Double.NaN;
	  
	M = new Relation (mainRel,0,0,false);
	EMatrix em = new EMatrix(mainRel.numInstances(), mainRel.numInstances());	
	for(int i = 0; i < this.mainRel.numInstances(); i++) {
	    // The distance matrix is symmetric, so only j >= i is computed and mirrored; 100 instances
	    // need 5050 distance calls.
	    for(int j = i; j < this.mainRel.numInstances(); j++) {
			double inst2inst = relDist.distance(this.mainRel.instance(i), this.mainRel.instance(j));
			em.setElement(i, j, inst2inst);
			em.setElement(j, i, inst2inst);
	    }
	}
	// The instance chosen by Centroid from the matrix stands in for the overall centre M.
	int centroidIndex = new Centroid().compute(em);
	M.add(this.mainRel.instance(centroidIndex));
	
	double BGMS = 0;
	double WGMS = 0;
	double diff = 0;
	
	for(int i = 0; i < this.numClusters; i++) {
	    if (this.clusters[i].getNumInstancesAssignedTo() != 0) {
			diff = relDist.distance( M.firstInstance(), clusters[i].getCentroid() );
			// Each cluster is weighted by its size: 10 instances at distance 2 add 40.
			BGMS += this.clusters[i].getNumInstancesAssignedTo()*Math.pow(diff, 2);
	    }
	}
	BGMS = BGMS / (this.numClusters-1);
	
	
	for(int i = 0; i < this.numClusters; i++) {
	    if (this.clusters[i].getNumInstancesAssignedTo() != 0) // Skip empty clusters
	    	WGMS += this.clusters[i].getMeanSquaredError();
	}
	
	// When there are as many instances as clusters this divides by zero.
	WGMS = WGMS / (this.mainRel.numInstances()-this.numClusters);

	System.err.println("WGMS = "+WGMS+"\tBGMS = "+BGMS+"\tVRC = "+(BGMS/WGMS));
	
	// A WGMS of zero makes the ratio infinite or NaN.
	return BGMS/WGMS;

  }
  
  public double getVRCClass(SideInfoManager sideInfo) throws RelException {
	  
	  if (mainRel.classIndex() > -1)
			return MetricEvaluationSI.VRCClass(mainRel, sideInfo);
		else
			return -1.0;
			
  }
  
  public ClusteringStats getStats () throws RelException {
	  return new ClusteringStats(getVRC(), getSqrtError(), getClustAcc());
  }
  
  public double getClustAcc() throws RelException {
		
	  if (mainRel.classIndex() > -1)
			return MetricEvaluationSI.indicatorFun(mainRel, this);
		else
			return -1.0;
  }

  // end of the implementation of the RelClusterer interface
  /////////////////////////////////////////////////////
  /**
   * Checks whether two instances belong to the same cluster
   * */ 
  public boolean sameCluster(double pk1, double pk2) {
	// -1 means not found; if neither key is in any cluster, both stay -1 and the result is true.
	int index1 = -1;
	int index2 = -1;
	
	for (int i = 0; i < numClusters; i++) {
	  if (clusters[i].containsInstance(pk1))
			index1 = i;
	  if (clusters[i].containsInstance(pk2))
			index2 = i;
	  // The loop stops as soon as both keys are located.
	  if (index1 != -1 && index2 != -1)
			break;
	}
	
	if (index1 == index2)
			return true;
	else
	  return false;
  }
	
	
  public void setOptions(String[] options) throws Exception {
		
    String distMethod = Utils.getOption('M', options);
	
    if(distMethod.length()!=0) {
    	HashMap hm = RelUtils.nameOptions(distMethod);
    	
    	relDist = (RelDistance)RelUtils.forName(
    							RelDistance.class, (String)hm.get("name"), (String[]) hm.get("options"));

    }

    String numString = Utils.getOption('N', options);
	
    if (numString.length() != 0) {
	    // A non-integer value throws NumberFormatException.
	    numClusters = Integer.parseInt(numString);
			this.numOfClustersChanged = true;
    }
	
    debug = Utils.getFlag("D", options);
    mean = Utils.getFlag("mean", options);
    // Throws if any option was not consumed above.
    Utils.checkForRemainingOptions(options);
  }

  public String[] getOptions() {
		
  	// Two flag/value pairs plus an optional -D; unused slots are padded with empty strings.
  	String[] options = new String[5];
    int current = 0;
		
    options[current++] = "-M";
    // relDist must be set before options are requested.
    options[current++] = "\""+Utils.backQuoteChars(relDist.toSummaryString())+"\"";
    
    options[current++] = "-N";
    options[current++] = ""+getNumClusters();
	
    if (debug)
			options[current++] = "-D";

    while (current < options.length) {
      options[current++] = "";
		}
	    
    return options;
  }

	/**
	 * Returns an enumeration describing the available options
	 * 
	 * @return An enumeration of all the available options
	 */

  public Enumeration listOptions() {
		
    FastVector fv = new FastVector(3);
		
    fv.addElement(new Option(
				"\tSpecify the relational distance.",
				"M", 1, "-M \"classname\""));
		
    fv.addElement(new Option(
				"\tNumber of clusters (default = 2).",
				"N", 1, "-N <num>"));
		
    fv.addElement(new Option(
    		"\tDebug mode.",
    		"D", 0, "-D"));
		
    return fv.elements();
  }
  
  
  /**
   * Returns description of the clusterer.
   * 
   * @return description of the clusterer as a string
   */
  public String toSummaryString() {
      
      StringBuffer text = new StringBuffer();
      
      text.append(getClass().getName());
      String[] options = getOptions();
      for(int i = 0; i < options.length; i++) {
          // Padding entries from getOptions are skipped.
          if((options[i] == null) || (options[i].trim().length() == 0))
              continue;
          text.append(" ");
          text.append(options[i]);
      }
      
      return text.toString();
      
  }
}

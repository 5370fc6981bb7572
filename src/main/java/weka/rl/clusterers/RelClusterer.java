package weka.rl.clusterers;

import java.io.Serializable;

import weka.core.OptionHandler;
import weka.core.Summarizable;
import weka.rl.core.RelException;
import weka.rl.core.Relation;
import weka.rl.core.distance.RelDistance;

/**
 * Interface for relational clusterer
 */
public interface RelClusterer extends Summarizable, OptionHandler, Serializable {
	   /**
	   * Generates a relational clusterer. Has to initialize all fields of the clusterer
	   * that are not being set via options.
	   *
	   * @param rel relation serving as training data
	   * @param options the options of the clusterer, may be null
	   * @exception RelException if the clusterer has not been 
	   * generated successfully
	   */
	  void buildClusterer(Relation rel, String[] options) throws RelException ;	  
	  
	  /** 
	   * Returns the cluster assignments from the perspective of the main-relation, which 
	   * is considered as template-relation.<br/> 
	   * Cluster assignments from the perspective of relations other than the main-relation
	   * could be obtained from the Cluster objects.
	   */
	  int[] getClusterAssignments();
	  
	  /**
	   * Getter for clusterings
	   */
	  Cluster[] getClusterings();

	  /** Getter for the relation that is currently clustered */
	  Relation getInstances();

	  /** Getter for number of clusters */
	  int getNumClusters();

	  /** Setter for number of clusters */
	  void setNumClusters(int n);
	  
	  /** Getter for the relational distance between two relational structures */
	  RelDistance getRelDist ();
	  
	  /** Setter for the distance */
	  void setDistance(RelDistance relDist);
	  
	  /**
	   * Variance Ratio Criterion of the current clustering, as printed by RelKMeans.
	   */
	  double getVRC() throws RelException;
	  
	  double getClustAcc() throws RelException;
	  
	  /** Getter for the sum of squarred error  of the clusterings */
	  double getSqrtError();
	  
	  /** Getter for the clustering statistics */
	  ClusteringStats getStats() throws RelException ;	  
	  
}

package weka.rl.clusterers;

import weka.rl.core.RelException;
import weka.rl.core.Relation;
import weka.rl.core.SideInfoManager;

/** Basically in here are all the necessary steps for building a clusterer which
 * training is based on side-information paradigm. We assume here that the input takes the 
 * form of sets of :<br>
 * - similar samples (S matrix)<br>
 * - dissimilar samples (D matrix)<br>
 */ 

public interface IConstrainedClusterer extends weka.rl.clusterers.RelClusterer {

	 	 
	 /**
	  * @return true matrix values are similar(i,j), similar(j,i) = the two samples i and j should belong to the same cluster
	     false otherwise
	 */
	public boolean[][] getSMatrix();
	
	/** This method sets the S Matrix of this constrained clusterer (indicating sets of similar samples).
	 * @param linkconstraints [i][j] = similar(i,j)=similar(j,i) - the two samples should belong to the same cluster
	 */
	public void setSMatrix(boolean [][] linkconstraints);
	
	/**
	 * @return true matrix values are NOTsimilar(i,j) = the two samples i and j should NOT belong to the same cluster
	 *       false otherwise
	 */

	public boolean[][] getDMatrix();
	
	/** This method sets the D Matrix of this constrained clusterer (indicating sets of dissimilar samples).
	 * @param linkconstraints [i][j] = NOTsimilar(i,j) - the two samples should NOT belong to the same cluster
	 */
	public void setDMatrix(boolean [][] linkconstraints);
	
	/**
     * Generates a clusterer, with access to the side-information as well.
     *
     * @param rel input data
     * @param sim the side Information manager for this model building
     * @param options options of the clusterer
     *                   
     * @exception RelException if the clusterer has not been
     * generated successfully
     */
    public void buildClusterer(Relation rel,SideInfoManager sim, String[] options) throws RelException;
	
	
	

}

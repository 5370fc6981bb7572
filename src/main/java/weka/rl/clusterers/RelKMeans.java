package weka.rl.clusterers;

import java.util.Random;

import weka.core.FastVector;
import weka.core.Instance;
import weka.rl.core.RelException;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.metrics.ILearnable;

/**
 * Relational K-Means using the relational distance of the schema of the
 * clustered relation.
 */
public class RelKMeans extends AbstractRelClusterer implements ILearnable{
	
	/** The number of iterations performed. */
	protected int iterations = 0;
	/**
	 * The main loop stops once iterations exceeds this, so at most MAX_ITER + 1 passes run.
	 */
	static final int MAX_ITER = 500;
	
	public RelKMeans() throws RelException {}
	
	/**
	 * Uses the distance the schema holds for the relation, replacing any distance set beforehand.
	 * Options are applied after that and before the clusters are created, so a cluster count given
	 * in options takes effect.
	 */
	@Override
	public void buildClusterer(Relation rel, String[] options) throws RelException {
		mainRel = rel;
		
		//get distance 
		setDistance (mainRel.getRelSchema().getDist (mainRel));
		
		//get options
		if(options != null )
			try{
				setOptions(options);
			}catch (Exception e){
				throw new RelException (e.getMessage());
			}
		
		// initialize clusters
		clusters = new Cluster[numClusters];
		for (int i = 0; i < numClusters; i++)
			clusters[i] = new Cluster(i, mainRel, relDist, mean);
		clusterAssignations = new int[mainRel.numInstances()];
		// Starting every assignment at -1 makes the first pass see a change, so it never reports
		// convergence.
		for (int i=0; i<clusterAssignations.length; i++) clusterAssignations[i] = -1;
		
		// initial clusters and attach them to randomly selected distinct instances
		Random random = new Random(RelUtils.getCommonSeed());
		int instIndex;
		int clCount = 0;
		FastVector fv = new FastVector(numClusters);
		for (int i = 0; i < numClusters; i++) {
			// Draws until an unused index appears. This needs numClusters to be no larger than the
			// number of instances, or the loop never ends.
			while (fv.contains(instIndex = random.nextInt(mainRel.numInstances()))) {
			}
			fv.addElement (instIndex);
			clusters[i].setCentroid(mainRel.instance(instIndex));
		}
		
		//main loop
		iterations = 0;
		boolean converged = false;
		while(!converged){
			int emptyClusterCount = 0;
			iterations++;
			// The pass counts as converged only if no instance changes cluster.
			converged = true;
			
			//reset clusters
			for (int cc = 0; cc < numClusters; cc++)
				clusters[cc].resetForIteration();
			
			//assign instances and update clusters
			for (int i = 0; i < mainRel.numInstances(); i++) {
				Instance toCluster = mainRel.instance(i);
				int newCluster = clusterProcessedInstance(toCluster);
				clusters[newCluster].addInstance(toCluster);
				if (newCluster != clusterAssignations[i])
					converged = false;
				clusterAssignations[i] = newCluster;
			}
			
			//remove empty clusters
			if (emptyClusterCount > 0)
				numClusters -= emptyClusterCount;
			
			//commit the changes from this iteration to the clusters
			for (int ic=0; ic<numClusters; ic++)
				clusters[ic].commit();
			
			//check for convergence
			if (iterations > MAX_ITER)
				converged = true;
		}
		
		//print debug msg
		if (debug)
			System.err.println(this.toString());
	}

	/**
	 * Assigns an instance of the template-relation to the clusters.
	 * @param instance instance <code>Instance</code>
	 * @return index of closest cluster
	 */
	protected int clusterProcessedInstance(Instance instance) throws RelException {
		// Ties go to the lower cluster index. If no distance is below Double.MAX_VALUE, cluster 0
		// is returned.
		double minDist = Double.MAX_VALUE;
		int bestCluster = 0;
		for (int i = 0; i < numClusters; i++) {
			double dist = relDist.distance(instance, clusters[i].getCentroid());
			if (dist < minDist) {
				minDist = dist;
				bestCluster = i;
			}
		}

		return bestCluster;
	}
	
	@Override
	public String toString() {
		//find max space for better formatting
		int maxWidth = 0;
		for (int i=0; i < numClusters; i++)
			for (int j=0; j < clusters[0].getCentroid().numAttributes(); j++){
				if (clusters[0].getCentroid().attribute(j).isNumeric()){
					// Digits before the decimal point: for 1234, log10 is about 3.09, plus 1 gives
					// width 4. A zero value gives negative infinity and never widens the column.
					double width = Math.log (Math.abs (clusters[i].getCentroid().value(j)))/ Math.log(10);
					width += 1.0;
					if ((int)width > maxWidth)
						maxWidth = (int) width;
				}
			}
		
		//add some spaces
		StringBuffer temp = new StringBuffer();
		String naString = "N/A";
		for (int i = 0; i < maxWidth+2; i++)
			naString += " ";
		
		//make centroids labels
		temp.append("Relational kMeans:\n========================================\n");
		temp.append("Number of iterations: " + iterations + "\n");
		temp.append("Relational Distnance: " + getRelDist() + "\n");
		temp.append("Cluster infos:\n");
		for(int j=0; j < mainRel.numAttributes(); j++)
			temp.append("  " +
					mainRel.attribute(j).name() + "\t");
		for(int j=0; j < mainRel.numberOfChildren(); j++)
			temp.append("  " +
					mainRel.childrenAt(j).relationName() + " \t");
		
		//make cluster
		temp.append("\n");
		double sumSquarredError = 0;
		for (int i=0; i<numClusters; i++){
			temp.append("=======================\n\n");
			temp.append (clusters[i].toSummaryString() + "\n");
			sumSquarredError += clusters[i].getMeanSquaredError();
		}
		temp.append("=======================\n");
		temp.append("Clustering Quality:\n");
		temp.append("Within cluster sum of squared errors:\t" + sumSquarredError + "\n");		
		try { temp.append("Variance Ratio Criterion (VRC):\t\t" + this.getVRC() + "\n"); }
		catch(RelException e){System.err.println(e.getMessage()); e.printStackTrace();}
		return temp.toString();
	}
}

package weka.rl.clusterers;

import java.util.ArrayList;

import weka.core.Instance;
import weka.core.Utils;
import weka.rl.core.RelException;
import weka.rl.core.Relation;
import weka.rl.core.SideInfoManager;
import weka.rl.metrics.MetricEvaluationSI;

/** 
 * This class implements the constrained version of the relational K-Means algorithm, where must-link and cannot-link side information restricts the clusters an instance can be assigned to.
 * The training works as for RelKMeans, the constraints being applied at instance assignation time.
 * @see RelKMeans
 */
public class ConstrainedRelKMeans extends RelKMeans implements IConstrainedClusterer {
	
	
/** The possible values of qualitiesOfClusters when assigning a new instance
	 *
	 */
	protected final static int BAD_CLUSTER = -1;
	
	/** The possible values of qualitiesOfClusters when assigning a new instance
	 *
	 */
	protected final static int NEUTRAL_CLUSTER = 0;
	
	/** The possible values of qualitiesOfClusters when assigning a new instance
	 *
	 */
	protected final static int GOOD_CLUSTER = 1;
	
	protected boolean sortInstancesBySideinfo = false;

	/** This matrix holds the pair-wise must link information extracted from the training set <br>
	 * It is here for facilitation of coding 
	 */
	protected boolean[][] m_mustLinkconstraints = null;
	
	/** This matrix holds the pair-wise cannot link information extracted from the training set <br>
	 * It is here for facilitation of coding 
	 */
	protected boolean[][] m_cannotLinkconstraints = null;
		
	/** * The index of the attribute which holds the values of the keys for the training instances <p>
	 */
	protected int keyIndex;

	/**  Contains all the side information used when assigning instances to clusters */
	protected SideInfoManager sim;

	
public ConstrainedRelKMeans() throws RelException {
		super();
	}
	
	public boolean[][] getDMatrix(){
		return m_cannotLinkconstraints;
	}
	
	public void setDMatrix(boolean[][] linkconstraints){
		m_cannotLinkconstraints = linkconstraints;
	}
	
	public boolean[][] getSMatrix(){
		return m_mustLinkconstraints;
	}
	
	public void setSMatrix(boolean[][] linkconstraints){
		m_mustLinkconstraints = linkconstraints;
	}
	
	/**
	 * Builds the clusterer using the side information of the given manager.
	 * @param rel The relation to train on.
	 * @param sim The side Information manager for the algorithm
	 * @param options The options of the clusterer, or null
	 * @throws RelException
	 */
	public void buildClusterer(Relation rel,SideInfoManager sim, String[] options) throws RelException{
		
		setSMatrix(sim.getSMatrix());
		setDMatrix(sim.getDMatrix());
		if(m_mustLinkconstraints == null)
			 throw new RelException(ConstrainedRelKMeans.class.getName()+" must be provided with at least must-link constraints");
		if(m_cannotLinkconstraints == null)
			 m_cannotLinkconstraints = new boolean[0][0];
		
		keyIndex = sim.getKeyIndex();
		this.sim = sim;
		super.buildClusterer(rel,options);
	}

	/**
	 * Picks the nearest cluster that satisfies the constraints, preferring clusters holding must-linked instances.
	 * @param instance The instance to assign.
	 * @return The index of the selected cluster.
	 */
	protected int clusterProcessedInstance(Instance instance) throws RelException {
		double instanceIdxMustLink;
		double instanceIdxCannotLink;
		double temp_pk_fromLoop;
		double tempDist;
		double minDist=Double.MAX_VALUE;
		int bestCluster=Integer.MIN_VALUE;
		// Goal : order the clusters, given the instance
		// clusterRanking maintains the values in a ascending order
		// clusterIndex maintains the indices of clform clusters, in the same 
		// ordering as clusterRaking
		ArrayList clusterRanking = new ArrayList(numClusters); 
		ArrayList clusterIndex = new ArrayList(numClusters); 
		int[] clusterSelectionListQuality = new int[numClusters];
		// reinitialise the cluster list to neutral because the quality parameter of a cluster may depend on the instance inserted
		for(int i=0; i<numClusters;i++)
			clusterSelectionListQuality[i]=NEUTRAL_CLUSTER;
				
		int clusterIdx=0;
		
		try {
		// consider if constraints have to be respected
		
				instanceIdxMustLink = sim.getSLinkPKIndex(instance.value(keyIndex)); // index of the instance in the must-link matrix
				instanceIdxCannotLink = sim.getDLinkPKIndex(instance.value(keyIndex));
				
				
				// Tests if the instance already has cannot-link constraints associated to it (in matrix) 
				for (int cannotLinkLoop = 0; instanceIdxCannotLink != -1 && cannotLinkLoop < m_cannotLinkconstraints.length; cannotLinkLoop++){
					
					temp_pk_fromLoop = sim.getDLinkPKByIndex(cannotLinkLoop); // gets the constrained instances PK if any
					if(m_cannotLinkconstraints[(int) instanceIdxCannotLink][cannotLinkLoop]){
	
						for (int index=0; index < numClusters; index++){ 
						 // loops on all existing clusters to check if the temporal outcome of placing it in the respective cluster
						 // leads to a violation of the constraint (in the case the constraint has an instance in the cluster)
						if(clusters[index].containsInstance(temp_pk_fromLoop)){ 
							//the instance can't be placed in this cluster given the CLs
							clusterSelectionListQuality[index] = BAD_CLUSTER;
							
						}
					
					}
					}
				}
				
				
				// Tests if the instance already has must-link constraints associated to it (in matrix) 
				for (int mustLinkLoop = 0; instanceIdxMustLink != -1 && mustLinkLoop < m_mustLinkconstraints.length; mustLinkLoop++){
					
					temp_pk_fromLoop = sim.getSLinkPKByIndex(mustLinkLoop); // gets the constrained instances PK if any
					if(m_mustLinkconstraints[(int) instanceIdxMustLink][mustLinkLoop]){
						
						for (int index=0; index < numClusters; index++){ 
						 // loops on all existing clusters to check whether the cluster holds an instance
						 // the current instance must be linked with
						if(clusters[index].containsInstance(temp_pk_fromLoop)){ 
							// this cluster holds a must-linked instance
							clusterSelectionListQuality[index] = GOOD_CLUSTER;
							
						}
					
					}
				}
			}
				for(clusterIdx=0; clusterIdx<numClusters; clusterIdx++){
					 // skip clusters forbidden by cannot-link constraints
					if(clusterSelectionListQuality[clusterIdx]!=BAD_CLUSTER){	
					tempDist = relDist.distance(instance,clusters[clusterIdx].getCentroid());
			    	if (clusterRanking.size() != 0){ // Put the ranking of the new index 
				    	boolean assigned = false;
				    	for(int t=0; t<clusterRanking.size();t++){ // simple search of the linear order
				    		if(tempDist<=((Double)clusterRanking.get(t)).doubleValue()){
				    			clusterRanking.add(t,new Double(tempDist));
				    			clusterIndex.add(t,new Integer(clusterIdx));
				    			assigned = true;
				    			minDist = tempDist;
				    			break;
				    		}
				    	} 
				    	if(!assigned){ // farthest so far : append at the end
				    		clusterRanking.add(new Double(tempDist));
			    			clusterIndex.add(new Integer(clusterIdx));
			    		}
			    	}else {
			    		clusterRanking.add(new Double(tempDist));
		    			clusterIndex.add(new Integer(clusterIdx));
			    	} 
		    	}
				}
				
		for(int i=0;i<clusterIndex.size();i++){
			int clusterN = ((Integer)clusterIndex.get(i)).intValue();
			if(clusterSelectionListQuality[clusterN] > NEUTRAL_CLUSTER)
				return clusterN;
		}
		for(int i=0;i<clusterIndex.size();i++){
			int clusterN = ((Integer)clusterIndex.get(i)).intValue();
			if(clusterSelectionListQuality[clusterN] > BAD_CLUSTER)
				return clusterN;
		}
	
		}catch(Exception e){
			e.printStackTrace();
		}
		throw new RelException("The side-information makes cluster assignation impossible ! ... Most likely, there's too much side-information ");
	}
	
	/**
	 * This method prints the cluster assignations of all the instances.
	 * Used for debugging only
	 * @param ta
	 * @param message
	 */
	private void printAssignation(int[] ta,String message){
		System.err.println("Assignations:\t"+message+"\n");
		for(int i=0;i<ta.length;i++)
			System.err.println("\t - "+ta[i]);
		for(int i=0;i<numClusters;i++){
			ArrayList pk = clusters[i].pkOfInstances();
			System.out.print("cluster "+i+"\t");
			for(int j=0;j<pk.size();j++)
				System.err.print(pk.get(j)+" ; ");
			System.err.println();
		}
		System.err.flush();
		
	}
	public void setOptions(String [] options) throws Exception{
		sortInstancesBySideinfo=Utils.getFlag('q',options);
		super.setOptions(options);
	}
	

	public String toString(){
		String out = "Constrained Rel kMeans:\n==============\n";
		
		out+="Sort instances according to side-information:\t"+sortInstancesBySideinfo+"\n\n";
		out+=super.toString()+"\n";
		try{
		out += "Accuracy:\t"+Utils.doubleToString(MetricEvaluationSI.indicatorFun(mainRel, this),4)+"\n";
		}catch(Exception e){e.printStackTrace();}
		return out.toString();
		
	}
}

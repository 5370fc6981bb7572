package weka.rl.metrics;

import weka.core.Instance;
import weka.rl.clusterers.IConstrainedClusterer;
import weka.rl.clusterers.RelKMeans;
import weka.rl.core.RelException;
import weka.rl.core.Relation;
import weka.rl.core.SideInfoManager;

/**
 * Base class for the metric learning algorithms that use side information and a clusterer
 */
public abstract class AbstractMetricLearningSSL extends AbstractMetricLearning{

	/** Side info manager that contains all the information about target attributes, must-links and cannot-links */
	protected SideInfoManager sim;
	
	/** The clusterer we want to use to clusterer data */
	protected RelKMeans clusterer; 
	
    /** Stats dump */
   protected LearningStats[] learningStats = new LearningStats[2]; 
	
	/**
	 * Construct the sum of distances on the must-link constraints
	 * @param isPow2 should the distances be squared
	 * @return sum, or -1 if there are no must-link constraints
	 * @throws Exception 
	 */
	public double sumOfDistsS(boolean isPow2) throws Exception{
		
		// Row and column i of S both refer to the must-link instance that getSLinkPKByIndex(i)
		// returns.
		boolean [][] S=sim.getSMatrix();
		
		// -1 signals "no constraints", so callers must not read it as a distance.
		if (S==null) return -1;
		
		double dist = 0;
		// run through the constraints
		for (int i=0;i<S.length;i++){
			// Starting at i+1 counts each unordered pair once and skips the diagonal, so only the
			// upper triangle of S is read.
			for (int j=i+1;j<S.length;j++){
				if (S[i][j]){					
					Instance i1 = rel.getInstance(sim.getSLinkPKByIndex(i));
					Instance i2 = rel.getInstance(sim.getSLinkPKByIndex(j));
					// update the sum
					if (isPow2) 
						dist+=Math.pow(relDist.distance(i1, i2),2);
					else dist+=relDist.distance(i1, i2);
				}
			}
		}

		return dist;
	}	
	
	
	/**
	 * Construct the sum of distances on the cannot-link constraints
	 * @return sum, or -1 if there are no cannot-link constraints
	 * @throws Exception 
	 */
	public double sumOfDistsD() throws Exception{
		
		boolean [][] D = sim.getDMatrix();
		// -1 signals "no constraints".
		if (D==null) return -1;
	
		double dist = 0;
		// run through the constraints
		for (int i=0;i<D.length;i++){
			for (int j=i+1;j<D.length;j++){
				if (D[i][j]){
					Instance i1 = rel.getInstance(sim.getDLinkPKByIndex(i));
					Instance i2 = rel.getInstance(sim.getDLinkPKByIndex(j));
					// Cannot-link distances are never squared, unlike the option in sumOfDistsS.
					dist+=relDist.distance(i1, i2);
				}
			}
		}
	
		return dist;
	}
	
	
	
	/**
	 * Compute percentage improvement in sum of distances with the must-link constraints w.r.t. the old one
	 * @return the improvement
	 * @throws Exception
	 */
	public double getMustLinkImprovement()throws Exception{	
		double sImprovement = 0;
		double s0 = learningStats[0].getSumOfMustLink();
		double s1 = learningStats[1].getSumOfMustLink();
		
		// The change is relative to the value before learning. For example, s0 = 200 and s1 = 150
		// give -25, meaning must-linked pairs moved closer. A zero baseline returns 0 instead of
		// dividing by zero.
		if (s0!=0) sImprovement=(100*(s1-s0)/s0);
		
		if (debug) System.err.println("s before = "+s0+"\tafter = "+s1);
		return sImprovement;
	}
	
	/**
	 * Compute percentage improvement in sum of distances with the cannot-link constraints w.r.t. the old one
	 * @return the improvement
	 * @throws Exception
	 */
	public double getCannotLinkImprovement()throws Exception{
		
		double dImprovement = 0;
		double d0 = learningStats[0].getSumOfCannotLink();
		double d1 = learningStats[1].getSumOfCannotLink();
		
		// A positive value means cannot-linked pairs moved farther apart. A zero baseline returns
		// 0.
		if (d0!=0) dImprovement=(100*(d1-d0)/d0);
		
		if (debug) System.err.println("d before = "+d0+"\tafter = "+d1);
		
		return dImprovement;
	}
	
	
	/**
	 * Compute percentage improvement in accuracy of clustering
	 * @return the improvement
	 * @throws Exception
	 */
	public double getAccuracyImprovement()throws Exception{
		
		double accuracyImprovement = 0;
		// The "before" accuracy is stored only in slot 0 and the "after" accuracy only in slot 1.
		double acc0 = learningStats[0].getClusteringAccuracyBefore();
		double acc1 = learningStats[1].getClusteringAccuracyAfter(); 
		
		if (acc0!=0) accuracyImprovement=(100*(acc1 - acc0)/acc0);
		
		if (debug) System.err.println("acc before = "+acc0+"\tafter = "+acc1);
		return accuracyImprovement;
	
	}
	
	
	/**
	 * Compute percentage improvement in VRC of clustering
	 * @return the improvement
	 * @throws Exception
	 */
	public double getVRCImprovement()throws Exception{
	
		double VRCImprovement = 0;
		double VRC0 = learningStats[0].getVRC();
		double VRC1 = learningStats[1].getVRC();
		
		if (VRC0!=0) VRCImprovement=(100*(VRC1 - VRC0)/VRC0);
		
		if (debug) System.err.println("VRC before = "+VRC0+"\tafter = "+VRC1);
		return VRCImprovement;
	}
	
	
	/**
	 * Compute percentage improvement in VRCClass
	 * @return the improvement
	 * @throws Exception
	 */
	public double getVRCClassImprovement()throws Exception{
	
		double VRCClassImprovement = 0;
		
		double VRCClass0 = learningStats[0].getVRCClass();
		double VRCClass1 = learningStats[1].getVRCClass();
		
		if (VRCClass0!=0)VRCClassImprovement=(100*(VRCClass1 - VRCClass0)/VRCClass0);
		
		if (debug) System.err.println("VRCClass before = "+VRCClass0+"\tafter = "+VRCClass1);
		return VRCClassImprovement;
	}
	
	
	/**
	 * Summarizing and wrapping the learning statistics
	 * @throws Exception 
	 */
	public LearningStats getStats() throws Exception{
		
		// generate learning statistics
		LearningStats ls = new LearningStats();
		
		// Both learningStats slots must be filled by the three-argument learn before this is
		// called.
		ls.setClusteringAccuracyBefore(learningStats[0].getClusteringAccuracyBefore());	
		ls.setClusteringAccuracyAfter(learningStats[1].getClusteringAccuracyAfter());
		ls.setVRC(learningStats[1].getVRC());
		ls.setVRCClass(learningStats[1].getVRCClass());
		// get some improvement statistics
		ls.setAccuracyImprovement(getAccuracyImprovement());
		ls.setSumMustLinkImprovement(getMustLinkImprovement());	
		ls.setSumCannotLinkImprovement(getCannotLinkImprovement());
		ls.setVRCImprovement(getVRCImprovement());
		ls.setVRCClassImprovement(getVRCClassImprovement());
				
		return ls;	
	}

	/**
	 * train the metric on a relation with side information
	 * @param _relation the relation
	 * @param _sim side information
	 * @throws Exception 
	 */
	public abstract void learn(Relation _relation, SideInfoManager _sim) throws Exception;	
	
	/**
	 * train the metric on a relation
	 * @param _relation
	 * @throws Exception 
	 */
	public void learn(Relation _relation) throws Exception{
		// No side information is passed to the subclass.
		learn(_relation, null);
	}

	/**
	 * Clusters rel, handing the side information to a constrained clusterer
	 * @throws RelException
	 */
	protected void buildClusterer() throws RelException{
		if (clusterer instanceof IConstrainedClusterer)
			((IConstrainedClusterer)clusterer).buildClusterer(rel, sim, null);
		else clusterer.buildClusterer(rel, null);
	}

	/**
	 * estimates the weights and collects clustering statistics before and after learning
	 * @param _clusterer
	 * @param _rel
	 * @param _sim
	 * @throws Exception 
	 */
	public void learn(RelKMeans _clusterer, Relation _rel, SideInfoManager _sim) throws Exception{
		
		// initialise
		clusterer=_clusterer;
		
		sim = _sim;	
		// Must-links are required. Missing cannot-links only produce a warning.
		if (sim.SSize()==0) throw new Exception("No positive constraints given!");
		if (sim.DSize()<1) System.err.println("No negative constraints given!");
	
		// The initial weights must be in the schema distance before the first clustering, so that
		// clustering measures the baseline.
		init(_rel);

		// initial clustering
		buildClusterer();
		
		learningStats[0] = new LearningStats();
		
		learningStats[0].setVRC(clusterer.getVRC());
		learningStats[0].setSumOfCannotLink(sumOfDistsD());			
		learningStats[0].setSumOfMustLink(sumOfDistsS(false));
		learningStats[0].setSumSquaredError(clusterer.getSqrtError());
		learningStats[0].setClusteringAccuracyBefore(clusterer.getClustAcc());  
		learningStats[0].setVRCClass(clusterer.getVRCClass(sim));
		System.err.println(learningStats[0]);
		// weights update
		
		learn(rel, sim); 
		
		// final clustering
		buildClusterer();
		
		learningStats[1] = new LearningStats();
		learningStats[1].setVRC(clusterer.getVRC());
		learningStats[1].setSumOfCannotLink(sumOfDistsD());			
		learningStats[1].setSumOfMustLink(sumOfDistsS(false));
		learningStats[1].setSumSquaredError(clusterer.getSqrtError());
		learningStats[1].setClusteringAccuracyAfter(clusterer.getClustAcc());  
		learningStats[1].setVRCClass(clusterer.getVRCClass(sim));
		
		System.err.println(learningStats[1]);

	}

	
	/**
	 * Prints the overall metric learning model.
	 *
	 * @return a description of the classifier as a string
	 */
	public String toString() {

		return super.toString();
	}
	
}

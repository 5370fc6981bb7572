package weka.rl.clusterers;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import weka.core.Instance;
import weka.core.Instances;
import weka.core.Summarizable;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;
import weka.rl.core.distance.Centroid;
import weka.rl.core.distance.RelDistance;

/** 
 * This class retains the information relative to a cluster with all assigned instances, for determining the new centroid and the quality of the assignation.
 * @see Centroid
 * @see Instance
 */
public class Cluster implements Serializable, Summarizable{
	
	/** Identifier */
	protected int clId;
	
	/** Index of the key argument */
	protected int keyIndex = -1;
	
	/** Index of the argument which is the centroid */
	protected int centroidIndex = -1;
	
	/** Relation of the instances assigned to the cluster. */
	protected Relation instances = null;
	
	/** Not used anymore by current implementation */
	protected Relation stdDevs = null;
	
	/** The representative of the cluster.<br>
	 * It is an instance wrapped into an object of class Relation.<br>
 	 * In this relation, strictly one instance is kept. 
	 */	
	protected Relation centroid = null;

	/** Not used anymore by current implementation */
	protected double[] stdDevsOnSets;
	
	/** Whether the values of the cluster are up-to-date */
	protected boolean isCommited = false;
	
	/** Measure of the quality of the cluster.<br>
	 * The higher, the worst the set of of instances is 'clusterable' into 1 group.
	 */
	protected double squaredError = 0;
	
	/** The distance between instances, used to determine the medoid */
	protected RelDistance relDist = null; 
	
	/** Whether the centroid should be the mean or an actual datapoint */
	public boolean mean = true;

	/**
	 * Default constructor.<br>
	 * Construction of clusters amounts to fill two relations with the instances placed through assignation of the relation. Both has the same structure of the original relation of instances.<br>
	 * The first relation (instances) keeps all the instances assigned to the cluster. The second one (centroid) keeps the representative of the cluster.
	  * @param _clID Identifier of the cluster
	 * @param rel The relation of instances from which structure the clusters can be decleared.
	 * @param _relDist The relational distance used
	 * @param _mean Whether the centroid should be a mean of a medoid of the datapoints
	 * @see Centroid 
	 * @see Instance
	 */
	public Cluster(int _clID, Relation rel, RelDistance _relDist, boolean _mean) {
		
		mean = _mean;
		clId = _clID;
		
		
		stdDevs = new Relation(rel, 0, 1); // empty
		centroid = new Relation(rel,0,1); // empty
		instances = new Relation(rel,0); // initialise relation with correct structure.
		relDist=_relDist;
		keyIndex = instances.getKeyIndex();
		stdDevsOnSets = new double[rel.numberOfChildren()];
		isCommited = false;
	}
	
	/**
	 * Returns the identifier of the cluster.
	 * @return The identifier of the cluster.
	 */
	public int getId(){
		return clId;
	}
	
	/** 
	 * Adds an instance to the set contained in the cluster.<br>
	 * The instance is added to the <code>Relation</code> of instances of the cluster. 
	 * @param inst The instance to add.
	 * @see Instance
	 */
	public void addInstance(Instance inst) {
		instances.add(inst);
		isCommited = false;
	}
	
	/** 
	 * Checks if an instance is present in the set contained in the cluster.
	 * @param pk The primary key of the instance to check the presence.
	 * @return True if the instance is present, False otherwise.
	 */
	public boolean containsInstance(double pk){
		for(int i=0;i<instances.numInstances();i++){
			if(Utils.eq(instances.instance(i).value(keyIndex), pk))
				return true;
		}
		return false;
	}
	
	/** Returns the instance present in the set given a primary key.
	 * @param pk The primary key of the instance.
	 * @return The instance having pk as primary key (the given pk) or null if pk does not match any instance of the set.
	 */
	public Instance getInstance(double pk){
		for(int i=0;i<instances.numInstances();i++){
			if(Utils.eq(instances.instance(i).value(keyIndex), pk)){
				return instances.instance(i);
			}
		}
		return null;
	}
	/**
	 * Returns the relation containing the instances.
	 * @return A relation containing the instances held by this cluster.
	 */
	public Instances getInstances(){
		return instances;
	}
	/**
	 * Returns the primary keys of the instances contained in the cluster in an <code>ArrayList</code>.
	 * @return The primary keys of <code>Instances</code> in an <code>ArrayList</code> object, in the same order as the instances.
	 */
	public ArrayList pkOfInstances(){
		ArrayList ar = new ArrayList(instances.numInstances());
		for(int i =0;i<instances.numInstances();i++){
			ar.add(new Double(instances.instance(i).value(keyIndex)));
		}
		return ar;
	}
	
	/**
	 * Returns the error of classification introduced by this cluster,	measured by the distance to its centroid.
	 * @return The sum of squares of the differences between the datapoints of the cluster and its centroid.
	 */
	public double getMeanSquaredError(){
		if (!isCommited){
			try{
				commit();
			}catch(Exception e){
				throw new RuntimeException(e);
			}
		}
		return squaredError;
	}
	
	/**
	 * Returns the number of instances held by this cluster.
	 * @return The number of instances which are assigned to this cluster.
	 */
	public int getNumInstancesAssignedTo() {
		return instances.numInstances();
	}
	/**
	 * Returns the current centroid.
	 * @see Instance
	 */
	public Instance getCentroid(){
		return centroid.firstInstance();
	}
	
	/**
	 * Returns the frequencies of the different classes present in the clusters.
	 * @return A Hashmap with (double,Integer). <br> The double represents the class, the second, the number of samples relative to this class.
	 */
	public HashMap getClassStats(){
		int classIndex = centroid.instance(0).classIndex();
		HashMap hm = new HashMap();
		if(classIndex <0) return hm;
		else for(int i=0;i<instances.numInstances();i++){
			double classId = instances.instance(i).value(classIndex);
			if(hm.containsKey(classId)){
				int c = ((Integer)hm.get(classId)).intValue();
				c++;
				hm.put(classId,c);
			}else{
				hm.put(classId,1);
			}
		}
		return hm;
	}
	
	/**
	 * Returns the most frequent class present in the cluster.<br>
	 * In case of tie, the first one encountered is selected.
	 * @return The class having the highest frequency in the cluster.
	 */
	public double getMajorityClass(){
		HashMap hm = getClassStats();
		Iterator it = hm.keySet().iterator();
		int best = Integer.MIN_VALUE;
		double bestClass = Double.NaN;
		while(it.hasNext()){
			double key = ((Double)it.next()).doubleValue();
			int current = ((Integer)hm.get(new Double(key))).intValue();
			if(current > best){
				best = current;
				bestClass = key;
			}
		}
		return bestClass;
	}
	
	/**
	 * Returns the number of different classes represented in the cluster.
	 * @return The number of classes contained in the cluster.
	 */
	public int getNumClasses() throws RelException{
		if(!isCommited) commit();
		return getClassStats().size();
	}
	
	/**
	 * Sets the cluster centroid to the one received as parameter.<br>
	 * The received instance replaces the one held by the <code>centroid</code> attribute.
	 * @param _centroid The instance to be added to the centroid.
	 * @see centroid
	 */
	public void setCentroid(Instance _centroid){
		centroid.delete(0);
		centroid.add(_centroid);
	}
	
	/**
	 * Empties the relation which contain all the instances of the cluster and sets the boolean flag for commitment.<br>
	 * This method is a method for realising the kmeans iterations.
	 */
	public void resetForIteration(){
		instances = new Relation(instances,0);
		isCommited = false;
	}
	
	/**
	 * Computes the most frequent value (if <code>att</code> is categorial) or the mean (if <code>att</code> is numerical).
	 * @param inst The instances holding the values of the attribute.
	 * @param attIndex The index of the attribute to compute the mean or the mode of.
	 * @return The most frequent (if <code>att</code> is categorial) value or the mean (if <code>att</code> is numerical).
	 */
	private double meanOrMode(Instances instances, int attIndex){
		if(instances.attribute(attIndex).isNumeric()){
			double found = 0, result = 0;
			for (int j = 0; j < instances.numInstances(); j++) {
				Instance currInst = instances.instance(j);
				if (!currInst.isMissing(attIndex)) {
					found += currInst.weight();
					result += currInst.weight() * currInst.value(attIndex);
				}
			}
			if (Utils.eq(found,0)) {
				return 0;
			} else {
				return (result / found);
			}

		}else if (instances.attribute(attIndex).isNominal()) {
			
			int[] counts = new int[instances.attribute(attIndex).numValues()];
			for (int j = 0; j < instances.numInstances(); j++) {
				Instance currInst = instances.instance(j);
				if (!currInst.isMissing(attIndex)) {
					int i = (int) currInst.value(attIndex);
					counts[i] += currInst.weight();
				}
			}
			return Utils.maxIndex(counts);
			
		}else{
			return 0;
		}
	}
	
	/**
	 * Commits the change to the cluster : computes a new centroid, measures the quality of the set of instances with the new centroid.
	 * @see Centroid
	 * @throws RelException
	 */
	protected void commit() throws RelException{
		
		// nothing to compute for an empty cluster
		if(instances.numInstances()<1){
			squaredError = 0;
			isCommited = true;
			return;
		}
		centroid.delete(0);
		EMatrix em = new EMatrix(instances.numInstances(), instances.numInstances());
		for(int i=0;i<instances.numInstances();i++){
			for(int j=i;j<instances.numInstances();j++){
				double inst2inst = relDist.distance(instances.instance(i),instances.instance(j));
				em.setElement(i,j,inst2inst);
				em.setElement(j,i,inst2inst);
			}
		}
		centroidIndex = new Centroid().compute(em);
		centroid.add((Instance) instances.instance(centroidIndex).copy());

		
		if(mean){
			for( int i = 0;i < instances.numInstances();i++){
				for( int j = 0;j < instances.numAttributes();j++){
					double val = meanOrMode(instances,j);
					centroid.instance(0).setValue(j, val);
				}	
			}
			
		}
		squaredError =0;
		for(int i=0;i<instances.numInstances();i++){
			squaredError +=Math.pow(relDist.distance(instances.instance(i),centroid.instance(0)),2);
		}
	
		isCommited = true;
	}
	
	/**
	 * Returns a string giving a report on the cluster.
	 * @return A <code>String</code> with the identifier of the cluster, the number of instances,......	 
	 */
	public String toSummaryString(){
		if (!isCommited){
			try{
				commit();
			}catch(Exception e){
				throw new RuntimeException(e);
			}
		}
		StringBuffer out = new StringBuffer();
		DecimalFormat numForm = new DecimalFormat("##.###");
		int maxWidth = 0;
		double width;
		for (int i = 0;i<instances.numInstances();i++) {
			for (int j= 0;j<instances.numAttributes();j++) {
	          	if (instances.attribute(j).isNumeric()) {
					width = Math.log(Math.abs(instances.instance(i).value(j))) / Math.log(10.0) + 1;
					if ((int)width > maxWidth) 
						maxWidth = (int)width;
				}
	       	}
       	}
		out.append("Cluster ("+clId+")\t: "+instances.numInstances()+" instances ->  PKs = ");
		for(int i =0;i<instances.numInstances();i++)
			out.append(instances.instance(i).value(keyIndex)+"; ");
			
		out.append("\nCentroid \t:");
		if(instances.numInstances() != 0){
			for (int j = 0; j<centroid.numAttributes(); j++) {
		
		          	if (centroid.attribute(j).isNumeric()) {
						out.append(" "+centroid.instance(0).value(j)+"\t");
					} else if (!centroid.attribute(j).isNumeric()){
			            String name=centroid.attribute(j).value((int)centroid.instance(0).value(j));
						out.append(" "+name+ "\t");
					}
				}
		}
		
		out.append("\nSquared error\t: "+squaredError);

		out.append("\nClass Repart.\t:");
		HashMap hm = this.getClassStats();		
		Iterator it=hm.keySet().iterator();		
			while (it.hasNext()) {
				Object obj = it.next();
				int val = ((Integer)hm.get(obj)).intValue();
				double percentage = (double) val / (double) instances.numInstances() * 100;
				String name=String.valueOf(val);
				if(instances.attribute(instances.classIndex()).isNominal() || instances.attribute(instances.classIndex()).isString()){
					name = instances.attribute(instances.classIndex()).value(((Double)obj).intValue());
				}
				out.append("\n\t\t "+name+" ["+val+"]"+"\t-> "+numForm.format(percentage)+" %");						
			}
		return out.toString();
	}
}

/*
 * Lays out relational instances in the plane with multidimensional scaling and groups the
 * resulting points by cluster for plotting. createDataset takes pairwise distances from the
 * clusterer's relational distance, starts from seeded random 2-D positions, and repeatedly moves
 * each point by a Newton step to shrink a stress measure, keeping a sweep only when it lowers the
 * stress. It then builds one series per cluster, a key label per point and a circle around each
 * centroid, which the superclass's view draws. iterations and current_error record the last run
 * for toSummaryString.
 */
package weka.rl.graphics;

import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Random;

import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import weka.core.Instance;
import weka.core.Instances;
import weka.core.OptionHandler;
import weka.core.Utils;
import weka.rl.clusterers.AbstractRelClusterer;
import weka.rl.clusterers.Cluster;
import weka.rl.clusterers.RelClusterEvaluation;
import weka.rl.clusterers.RelClusterer;
import weka.rl.core.EMatrix;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.distance.RelDistance;

/**
 * Mutlidimensional Scaling for multi-relational datasets.
 * 
 * Max number of iterations is 50 and tolerance measure is 0.01. 
 */
public class MDS extends AbstractDatasetVisualization implements OptionHandler {

	static final private double FUDGE=1e-5;
	static final private double TOL=1e-2;
	static final private int X = 0;
	static final private int Y = 1;
	
	private int iterations;
	private double current_error;
	
	/**
	 * Scales every embedding distance by 10, so points at (0,0) and (0.3,0.4) are 5 apart; the
	 * stored coordinates and the cluster circles stay unscaled.
	 */
	private static double ratio_transformation = 10;
	/**
	 * Constructor.
	 * @param clusterer
	 */
	public MDS(RelClusterer clusterer) {
		super(clusterer);
	}

	@Override
	public void createDataset(RelClusterer model) throws Exception {
		if(model==null) return;
		
		Cluster[] clusterings = model.getClusterings();
		Relation instances = model.getInstances();
		int totalNumInstances = instances.numInstances();
		
		
		//MDS
		double[][] R2instances = new double[totalNumInstances][2];
		double[][] R2instances_previous = new double[totalNumInstances][2];
		double sum = 0;
		double error_previous=0;

		//Store matrix elements
		RelDistance rel_distance = model.getRelDist();
		EMatrix d = new EMatrix(totalNumInstances,totalNumInstances);
		EMatrix d_hat = new EMatrix(totalNumInstances,totalNumInstances);
		
		// create R2instances, choose coordinates between 0.0 and 1.0
		Random rand = new Random(RelUtils.getCommonSeed());
		// pks holds each index 0..n-1 once; dup_pk is the pool drawn from without replacement
		// during a sweep and is refilled from pks after it.
		ArrayList pks = new ArrayList();
		ArrayList dup_pk = new ArrayList();
		for(int i = 0; i < totalNumInstances; i++) {
			R2instances[i][X] = rand.nextDouble();
			R2instances[i][Y] = rand.nextDouble();
			pks.add(new Integer(i));
			dup_pk.add(new Integer(i));
		}

		// compute d, d_hat & initial error
		for(int i = 0; i < totalNumInstances; i++) {
			R2instances_previous[i][X] = R2instances[i][X];
			R2instances_previous[i][Y] = R2instances[i][Y];
		
			// j starts at i so the diagonal is set too; the j>i test keeps the diagonal out of the
			// stress, where the embedding distance is 0 and the division would be by zero.
			for(int j = i; j < totalNumInstances; j++) {
				double dist1 = rel_distance.distance(instances.instance(i),instances.instance(j));
				d.setElement(i, j, dist1);
				d.setElement(j, i, dist1);
				
				double dist2 = distance(R2instances[i][X], R2instances[i][Y], R2instances[j][X], R2instances[j][Y]);
				d_hat.setElement(i, j, dist2);
				d_hat.setElement(j, i, dist2);
				if(j>i){
					// Stress sums (d - d_hat)^2 / d_hat^2 over each unordered pair: relational
					// distance 6 against embedding distance 5 adds 1/25 = 0.04.
					error_previous += java.lang.Math.pow((dist1-dist2),2)/java.lang.Math.pow(dist2,2); //stress function
				}
			}
		}

		//MDS stopping criterion
		current_error = error_previous;
		EMatrix d_hat_previous = new EMatrix(d_hat.getAllElements());
		int k = 0;
		iterations=0;
		// At most 50 sweeps; stops early once the stress is 0.01 or below.
		while (current_error > TOL && iterations<50) {
			iterations++; 
			// Each sweep moves every instance once, in random order; the derivatives read d_hat as
			// of the last full recompute, while coordinates of points already moved in this sweep
			// are current.
			while(dup_pk.size()>0) {
				//choose instance randomly from the remaining pool
				k = ((Integer)dup_pk.remove(rand.nextInt(dup_pk.size()))).intValue();

				EMatrix gradient = new EMatrix(2,1);
				EMatrix hessian = new EMatrix(2,2);
				
				/* compute first derivative */
				for(int a=0; a<2;a++){
					sum = 0.0d;
					for(int l=0; l < totalNumInstances; l++) {
						if(k!=l){
							sum += ((d.getElement(k,l)-d_hat.getElement(k,l))/
									(d.getElement(k, l)*java.lang.Math.pow(d_hat.getElement(k, l),2)))
									*	(R2instances[k][a]-R2instances[l][a]);
						}
					}
					// Component a of the stress gradient with respect to point k's coordinate a.
					gradient.setElement(a, 0, 2*sum);
				}
				
				//compute second derivative
				for(int a=0; a<2;a++){
					for(int b=0; b<2;b++){
						sum = 0.0d;
						double sum2 = 0.0d;
						for(int l=0; l < totalNumInstances; l++) {
							if(k!=l){
								// Off-diagonal Hessian entries come from the product of the two
								// coordinate differences; on the diagonal, sum2 is subtracted from
								// twice the sum of 1/d_hat^2, while off the diagonal sum2 stays 0.
								if(a!=b){
									sum += ((R2instances[k][a]-R2instances[l][a])*
											(R2instances[k][b]-R2instances[l][b]))/
											(java.lang.Math.pow(d.getElement(k, l),3)*d_hat.getElement(k, l));
								}else{
									sum += 1/java.lang.Math.pow(d_hat.getElement(k, l),2);
									sum2 += (java.lang.Math.pow(d.getElement(k, l),2)-
											 java.lang.Math.pow((R2instances[k][a]-R2instances[l][a]),2))/
											(d_hat.getElement(k, l)*java.lang.Math.pow(d.getElement(k, l),3));
								}
							}
						}
						sum = sum*2;
						sum2 = sum2*2;
						sum -= sum2;
						hessian.setElement(a, b, sum);
					}
				}
				
				/* compute position k */
				EMatrix X_k = new EMatrix(2,1);
				X_k.setElement(0, 0, R2instances[k][X]);
				X_k.setElement(1, 0, R2instances[k][Y]);
		
				/* newton step: inverse hessian times gradient */
				EMatrix step = hessian.getInverse().multiply(gradient);

				/* update position k in the shape */
				EMatrix X_kplus1 = X_k.substract(step);
				R2instances[k][X] = X_kplus1.getElement(0, 0);
				R2instances[k][Y] = X_kplus1.getElement(1, 0);
			}

			// After the sweep, d_hat and the stress are recomputed from the new positions over
			// pairs i<j.
			current_error = 0.0d;
			for(int i = 0; i < totalNumInstances; i++) {
				for(int j = i+1; j < totalNumInstances; j++) {
					double dist = distance(R2instances[i][X], R2instances[i][Y], R2instances[j][X], R2instances[j][Y]);
					d_hat.setElement(i, j, dist);
					d_hat.setElement(j, i, dist);
					current_error += java.lang.Math.pow((d.getElement(i, j)-dist),2)/java.lang.Math.pow(dist,2);	
				}
			}

			//reinitialise the duplicate pool
			for(int i=0;i<totalNumInstances;i++){
				dup_pk.add(pks.get(i));
			}
			
			//DEBUG INFO---------------------------------------------------
			System.err.print("MDS "+iterations+"\terror "+current_error);
			//keep the new positions only if the error decreased, otherwise restore the previous ones
			if(current_error<error_previous){
				System.out.println("\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"+error_previous+" passe avec "+(error_previous-current_error));
				// The accepted stress becomes the bar to beat, and positions and d_hat are saved
				// as the fallback.
				error_previous = current_error;
				for(int i=0;i<R2instances.length; i++){
					R2instances_previous[i][X] = R2instances[i][X];
					R2instances_previous[i][Y] = R2instances[i][Y];
				}
				
				d_hat_previous = new EMatrix(d_hat.getAllElements());
			}else{
				System.err.println(" invalidates @ "+(error_previous-current_error));
				
				// Positions and d_hat go back to the last accepted state and a fresh seed changes
				// the visiting order; current_error keeps the rejected sweep's stress, which the
				// loop test and toSummaryString then read.
				for(int i=0;i<R2instances.length; i++){
					R2instances[i][X] = R2instances_previous[i][X];
					R2instances[i][Y] = R2instances_previous[i][Y];
				}
				rand = new Random(RelUtils.nextSeed());
				
				d_hat = new EMatrix(d_hat_previous.getAllElements());
			}
		}
		
		
		int keyIndex = instances.getKeyIndex();
		XYSeries series;
		XYSeriesCollection globalDatasets = new XYSeriesCollection();
		
		int idxAnn=0;
		plot_annotations = new XYTextAnnotation[totalNumInstances];
		plot_clusters = new Ellipse2D[clusterings.length];
		
		for(int curclust=0; curclust<clusterings.length; curclust++){
			Instances clustInst = clusterings[curclust].getInstances();

			if(instances.classIndex()>-1){
				// Named by majority class label; a name an earlier cluster took gets this cluster's
				// number after it. autoSort false keeps insertion order.
				String name = instances.attribute(instances.classIndex()).value((int) clusterings[curclust].getMajorityClass());
				series = new XYSeries(globalDatasets.getSeriesIndex(name) < 0 ? name : name+" (cluster "+curclust+")", false);	
			}else{
				series = new XYSeries("cluster "+curclust, false);
			}

			double centroidX=0, centroidY=0;
				for(int inst=0;inst<clustInst.numInstances();inst++){
					for(int i=0;i<R2instances.length;i++){
						// Instances are paired with embedded points by equal key-attribute values;
						// every instance whose key equals this member's key adds a point and a
						// label showing the key through PKformat.
						if(instances.instance(i).value(keyIndex)==clustInst.instance(inst).value(keyIndex)){
							series.add(R2instances[i][X], R2instances[i][Y]);
							plot_annotations[idxAnn++] = new XYTextAnnotation(""+PKformat(instances.instance(i).value(keyIndex)), R2instances[i][X], R2instances[i][Y]);
						}	
					}
					// The centroid position is that of the embedded point whose key equals the
					// centroid's key; with no match, or an empty cluster, it stays at (0,0).
					Instance c = clusterings[curclust].getCentroid();
					for(int i=0;i<R2instances.length;i++){
						if(instances.instance(i).value(keyIndex)==c.value(keyIndex)){
							centroidX = R2instances[i][X]; 
							centroidY = R2instances[i][Y];
						}
					}
				}
			
			// Circle of radius 0.2 in unscaled plot coordinates, centred on the centroid.
			Ellipse2D.Double ellipse =
			new Ellipse2D.Double(centroidX-0.2, centroidY-0.2, 0.4, 0.4);
			
			plot_clusters[curclust] = ellipse; 
			globalDatasets.addSeries(series);
		}
		
		dataset = globalDatasets;
	}
	
	/**
	 * Calculate the euclidean distance between two 2-dimensional elements
	 * @param x1_x
	 * @param x1_y
	 * @param x2_x
	 * @param x2_y
	 * @return the euclidean distance.
	 */
	private double distance(double x1_x, double x1_y, double x2_x, double x2_y){
		return java.lang.Math.sqrt(Math.pow((x1_x-x2_x),2)+Math.pow((x1_y-x2_y),2))*ratio_transformation;
	}

	/* (non-Javadoc)
	 * @see weka.core.Summarizable#toSummaryString()
	 */
	@Override
	public String toSummaryString() {
		StringBuffer summary = new StringBuffer("\n\nMDS Summary:\n===============================\n");
		// Counts every sweep of the last createDataset call, rejected ones included.
		summary.append("\n Num Iterations : "+iterations);
		summary.append("\n Last Error     : "+current_error);
		return summary.toString();
	}

	@Override
	public Enumeration listOptions() {
		return null;
	}

	@Override
	public void setOptions(String[] options) throws Exception {
		
	}

	@Override
	public String[] getOptions() {
		return null;
	}
	
	/**
	 * Clusters a relational data set and shows it in a chart window.<br/>
	 * 
	 * Options as RelClusterEvaluation reads them:
	 * <ul>
	 * <li>-t &lt;train file&gt;</li>
	 * <li>-clusterer &lt;clusterer&gt;</li>
	 * <li>-M &lt;distance measure&gt;</li>
	 * <li>-S &lt;seed&gt;</li>
	 * </ul>
	 */
	public static void main(String[] args){
		try {
			// -clusterer and -M each take a class name followed by its options, which
			// RelUtils.nameOptions splits into the "name" and "options" entries.
			String clMethod = RelUtils.removeQuotes(Utils.unbackQuoteChars(Utils.getOption("clusterer", args)));
			if (clMethod.length() == 0)
				throw new Exception("Clusterer not specified (-clusterer options)");
			HashMap hm = RelUtils.nameOptions(clMethod);
			AbstractRelClusterer cl = (AbstractRelClusterer) RelUtils.forName(AbstractRelClusterer.class,
					(String) hm.get("name"), (String[]) hm.get("options"));
			String distMethod = Utils.getOption('M', args);
			if (distMethod.length() == 0)
				throw new Exception("Relational distance not specified (-M options)");
			HashMap hm1 = RelUtils.nameOptions(distMethod);
			RelDistance relDist = (RelDistance) RelUtils.forName(RelDistance.class,
					(String) hm1.get("name"), (String[]) hm1.get("options"));
			System.out.println(RelClusterEvaluation.evaluateClusterer(cl, relDist, args));

			// MDS reads the clusterings, instances and distance from cl, so it is created only
			// after evaluateClusterer has been called with cl and relDist.
			MDS mds = new MDS(cl);
			System.out.println(mds.toSummaryString());
			mds.view();
		} catch (Exception e) {
			// Any failure, including a missing option, prints only its message.
			System.err.println(e.getMessage());
		}
	}
}

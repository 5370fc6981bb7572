package weka.rl.metrics;

import weka.core.Instance;
import weka.rl.core.EMatrix;
import weka.rl.core.Relation;
import weka.rl.core.distance.Symmetrizable;

/**
 * Learns attribute weights by minimising the negative log of p(i,j) summed over distinct pairs
 * that share a class label. Here p(i,j) is a softmax of -d2 over row i.
 */
public class MCML extends GradientMethod {


	protected double[][] d2; //squared distances;
	protected double[][] p; //pairwise probabilities, i.e. p(i,j) -- how close j is to i.
	protected double[][] p0; //indicator to see whether two have the same class label
	protected double[] Zi; //normaliser: sum over k != i of exp(-d2[i][k]).  indexed by the first index.
	//we don't need to store this for each j as Zi does not depend on j.


	/**
	 * Allocates the working arrays and marks the instance pairs sharing a class label.
	 * @param relation_train training relation
	 * @throws Exception
	 */
	@Override
	protected void init(Relation relation_train) throws Exception {
		super.init(relation_train);
		d2 = new double[numInst][numInst]; //squared distances;
		p = new double[numInst][numInst]; //pairwise probabilities
		p0 = new double[numInst][numInst]; //same-class indicator
		Zi = new double[numInst]; //normaliser per instance

		// With no class attribute p0 stays all zero and the objective is 0. Because j starts at i,
		// p0[i][i] is also set; every use skips i == j.
		if(classIndex != -1){
			for(int i = 0; i < numInst; i++)
				for(int j = i; j < numInst; j++)
					if(rel.instance(i).value(classIndex) == rel.instance(j).value(classIndex)){
						p0[i][j] = 1;
						p0[j][i] = 1;
					}
		}

	}


	protected void preCompute() throws Exception{
		double dist = 0;		
		// Symmetric distances are computed once per unordered pair and mirrored. Otherwise both
		// directions are evaluated, since distance(i,j) may differ from distance(j,i).
		if (relDist instanceof Symmetrizable){
			for(int i = 0; i < numInst; i++)
				for(int j = i; j < numInst; j++){
					dist = Math.pow(relDist.distance(rel.instance(i), rel.instance(j)), 2);
					d2[i][j] = dist;
					d2[j][i] = dist;
				}			
		}
		else{
			for(int i = 0; i < numInst; i++)
				for(int j = 0; j < numInst; j++)
					d2[i][j] = Math.pow(relDist.distance(rel.instance(i), rel.instance(j)), 2);
		}				

		for(int i = 0; i < numInst; i++){
			// Zi is 0 when every exp(-d2[i][k]) underflows or there is only one instance.
			Zi[i] = Z(i);
			// avoid division by zero in p(i, j)
			if(Zi[i] == 0) Zi[i] = FUDGE; 
		}
		for(int i = 0; i < numInst; i++)
			for(int j = 0; j < numInst; j++)
				p[i][j] = p(i, j);
	}


	// negative log likelihood over same-class pairs
	@Override
	protected double function(EMatrix weights) throws Exception{			
		// The weights are pushed into the relation before d2, Zi and p are recomputed. gradient()
		// reads d2 and Zi without recomputing them, so it must follow a call to function with the
		// same weights.
		setWeightsToRel(weights);
		preCompute();
		double sum = 0;
		for(int i = 0; i < numInst; i++)
			for(int j = 0; j < numInst; j++)
				if(i != j && p0[i][j] == 1)
					sum += Math.log(p[i][j]);

		return -sum;
	}


	@Override
	public EMatrix gradient() throws Exception{
		int N = gradient.numRows();
		EMatrix tempGradient = null;
		if(method == 2){
			// full matrix
			tempGradient = new EMatrix(gradient.numRows(), gradient.numColumns());
			for(int l1 = 0; l1 < N; l1++){
				int l1Conv = getAttributeOffset(l1);
				for(int l2 = l1; l2 < N;l2++){
					int l2Conv = getAttributeOffset(l2);
					for(int i = 0; i < numInst; i++){
						// Each same-class pair contributes d(d2[i][j]) + d(log Zi). The second
						// term depends only on i, so it is computed once per i.
						double dlogZi = derivativeOfZi(i, l1, l2)/Zi[i];
						for(int j = 0; j < numInst;j++)
							if((i != j) && p0[i][j] == 1){
								double temp = (relDist.difference(rel, l1Conv, rel.instance(i), rel.instance(j)))*
								(relDist.difference(rel, l2Conv, rel.instance(i), rel.instance(j)));
								tempGradient.addElement(l1, l2, temp + dlogZi);
								// the mirror entry only off the diagonal, so a diagonal cell gets one add
								if (l1 != l2) tempGradient.addElement(l2, l1, temp + dlogZi);
							}}}}		
		}	
		else if(method == 1){
			// diagonal weights
			tempGradient = new EMatrix(gradient.numRows(), 1);
			for(int l1 = 0; l1 < N; l1++){
				int l1Conv = getAttributeOffset(l1);
				for(int i = 0; i < numInst; i++){
					double dZi = derivativeOfZi(i, l1)/Zi[i];
					for(int j = 0; j < numInst;j++)
						if((i != j) && p0[i][j] == 1){
							double temp = Math.pow(relDist.difference(rel, l1Conv, rel.instance(i), rel.instance(j)), 2);
							tempGradient.addElement(l1, 0,temp + dZi);
						}
				}}
		}
		gradient = tempGradient;
		return gradient;
	}


	
	
	/**
	 * For a fixed i the values sum to 1 unless the floor was applied. Example: two other
	 * instances, both at d2 = 0, give Zi = 2 and p = 0.5 each.
	 */
	protected double p(int i, int j) throws Exception{
		if(i == j) return 0;
		else
			return (Math.exp(-d2[i][j])/Zi[i]);
	}


	protected double Z(int i) throws Exception{
		double sum = 0;		
		for(int k = 0; k < numInst; k++)
			if(k != i)
				sum += Math.exp(-d2[i][k]);
		return sum;

	}




	protected double derivativeOfZi(int i, int l) throws Exception{
		double sum = 0;
		Instance ii = rel.instance(i);
		for(int k = 0; k < numInst; k++)
			if(k != i){
				Instance ik = rel.instance(k);
				sum += Math.exp(-d2[i][k])*derivativeOfSquaredDij(ii, ik, l);
			}
		return -sum;

	}


	protected double derivativeOfZi(int i, int l1, int l2) throws Exception{
		double sum = 0;
		Instance ii = rel.instance(i);
		for(int k = 0; k < numInst; k++)
			if(k != i){
				Instance ik = rel.instance(k);
				sum += Math.exp(-d2[i][k])*derivativeOfSquaredDij(ii, ik, l1, l2);
			}
		return -sum;

	}



	//i1 is the first instance
	//i2 is the second instance

	//l is index over attributes
	protected double derivativeOfSquaredDij(Instance i1, Instance i2, int l) throws Exception{
		//derivative of d^2(i1,i2) wrt the weight of the l-th attribute
		int lConv = getAttributeOffset(l);

		// Class and key attributes carry no weight, so asking for their derivative is an error.
		if(lConv == classIndex || lConv == keyIndex){
			throw new Exception("Attribute is either class or PK.");
		}
		else{
			// Offsets past the relation's own attributes are child links; difference hands them on
			// to the link's set distance, as distance does.
			return Math.pow(relDist.difference(rel, lConv, i1, i2), 2);
		}
	}





	protected double derivativeOfSquaredDij(Instance i1, Instance i2, int l1, int l2) throws Exception{
		//derivative of d^2(i1,i2) wrt the weight of the l1-th and l2-th attribute pair
		int l1Conv = getAttributeOffset(l1);

		if(l1Conv == classIndex || l1Conv == keyIndex){
			throw new Exception("First attribute is either class or PK.");
		}
		else{
			int l2Conv = getAttributeOffset(l2);
			if(l2Conv == classIndex || l2Conv == keyIndex){
				throw new Exception("Second attribute is either class or PK.");
			}
			else{
				double diff1 = 0;
				double diff2 = 0;
				diff1 = relDist.difference(rel, l1Conv, i1, i2);
				diff2 = relDist.difference(rel, l2Conv, i1, i2);
				return diff1*diff2;
			}
		}
	}




}

package weka.rl.metrics;

import weka.core.FastVector;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.SideInfoManager;

/**
 * Class that implements a general gradient descent method
 * allows to estimate a diagonal matrix weights_{1,r} or the full matrix weights{r0,r1}
 * depending on the setting
 */
public  abstract class GradientMethod extends AbstractMetricLearningSSL{
	
	/** tolerance bound for the relative change of the objective */
	protected static final double TOLERANCE = 1.0E-4;
	
	/** reduction factor for the step length */
	protected static final double REDUCTION = 2.0;
	
	/** counter maximum value */
	protected static final int MAX_COUNT = 50;
	
	/** number of iterations performed */
	protected int numIter;

	/** current error estimate */
	protected double error=Double.MAX_VALUE;
	
	/** current gradient */
	protected EMatrix gradient;
	
	
	/**
	 * initialise the weight matrix and the gradient
	 * @param rel
	 * @throws Exception
	 */
	protected void init(Relation rel) throws Exception{
		
		// superclass
		super.init(rel);			
			
		// initiate the gradient
		if (method==1)
			gradient = new EMatrix(weights.numRows(), 1);
		else if (method==2)
			gradient = new EMatrix(weights.numRows(), weights.numRows());	
	}
	
	
	/**
	 * calculates the gradient of the convex function
	 * @return gradient
	 * @throws Exception if gradient is not evaluated
	 */
	public abstract EMatrix gradient() throws Exception;

	/**
	 * function to minimize
	 * @param W
	 * @return
	 * @throws Exception 
	 */
	protected abstract double function(EMatrix W)throws Exception;
	
	
	
	/**
	 * gradient descent step
	 * @throws Exception 
	 * 
	 */
	protected EMatrix step()throws Exception{	
		return gradient();
	}
	
	
	/**
	 * estimates the weights subject to constraints
	 * @throws Exception 
	 */
	public void learn(Relation _rel, SideInfoManager _sim) throws Exception{

		// initialise
		sim = _sim;	
		
		// superclass
		init(_rel);				
			
	
		if (debug) System.err.println("\tInitial weights:\n");			
			
		double obj=0;
		double obj_previous=0;
		
		EMatrix Wprevious=null;
		
		// steps 
		@SuppressWarnings("unchecked")
		FastVector steps = new FastVector();
		
		
		// The search works on a copy. function() hands each weights it scores to setWeightsToRel,
		// so gradient() reads the iterate that function(w) scored last.
		EMatrix w = (EMatrix)weights.clone();
		
		
		// learning loop
		double obj_first = function(w);

		error=Double.MAX_VALUE;
		numIter=0;
		// Stops once the relative change in the objective drops to TOLERANCE, or after MAX_COUNT
		// iterations.
		while (Utils.gr(error, TOLERANCE) && numIter<MAX_COUNT){
			// initial value of the function
			double obj_initial = function(w); 	
			
			// compute a step length		
			EMatrix step = this.step().multiplyByScalar(-1.0);	
			// One entry is added per iteration, so index numIter-1 is the previous direction.
			steps.addElement(step);
	
			// conjugate direction update with a non-negative coefficient
			if ((numIter>0) && !(this instanceof NewtonMethod)){
				EMatrix prevStep = (EMatrix)steps.elementAt(numIter-1);
				// With column vectors this is b = (g - g_prev)'g / g_prev'g_prev, the
				// Polak-Ribière coefficient. Clamping it at zero falls back to plain descent.
				double b = step.transpose().substract(prevStep.transpose()).multiply(step).getElement(0, 0)/(prevStep.transpose().multiply(prevStep).getElement(0, 0));
				b = Math.max(0,b);
				step = step.add(prevStep.multiplyByScalar(b));					
			}	
	
			// initial step length
			double lambda=10; 
			EMatrix Wtemp = w.add(step.multiplyByScalar(lambda));
			// project this on the cone
			Wtemp =(method==1 ? Wtemp.max(0.0):Wtemp.PSDcone());
	
			// fix the step length, so that !all=0
			while (Wtemp.isZeros()){
				lambda/=REDUCTION;
				Wtemp = w.add(step.multiplyByScalar(lambda));
				// project this on the cone
				Wtemp =(method==1 ? Wtemp.max(0.0):Wtemp.PSDcone());
			}
			
			// fix the step length, so that we have no NaN
			obj = function(Wtemp);
			// The step is shrunk until the objective is finite.
			while (Double.isNaN(obj) || Double.isInfinite(obj)){
				lambda/=REDUCTION;
				Wtemp = w.add(step.multiplyByScalar(lambda));
				// project this on the cone
				Wtemp =(method==1 ? Wtemp.max(0.0):Wtemp.PSDcone());
				obj = function(Wtemp);
			}
	
			if (debug){
				System.err.println("\t(Squared) Weights:");
				RelUtils.printMatrix(w.transpose());
				System.err.println("\tObjective initial: "+obj_initial);					
				System.err.println("\tStep:");
				RelUtils.printMatrix(step.transpose());
				System.err.println("\t(Squared) Wtemp:");
				RelUtils.printMatrix(Wtemp.transpose());
				System.err.println("\tObjective: "+obj);
			}
			
			//initial value of the function
			obj_previous=obj+1.1;
	
			// shrink the step while the objective keeps decreasing
			while (obj < obj_previous){
				obj_previous=obj;
				Wprevious = (EMatrix)Wtemp.clone();
				lambda/=REDUCTION;
				Wtemp = w.add(step.multiplyByScalar(lambda));
				// project this on the cone
				Wtemp =(method==1 ? Wtemp.max(0.0):Wtemp.PSDcone());		
				obj = function(Wtemp);	
			}
	
			if (debug){		
				// Multiplying by REDUCTION reports the lambda that was accepted.
				System.err.println("\tLambda: "+(lambda*REDUCTION));
				System.err.println("\tObjective after lambda search: "+obj_previous);	
				System.err.println("\t(Squared) Wprevious:");
				RelUtils.printMatrix(Wprevious.transpose());
				System.err.println("\n-------------------");
			}
	
			// update solution
			if (Wprevious!=null) w = (EMatrix)Wprevious.clone();
			else w = (EMatrix)Wtemp.clone();

			// Relative change over one iteration. For example, 10 to 9.99 gives about 0.001, which
			// exceeds TOLERANCE, so the loop continues.
			error=Math.abs((obj_previous - obj_initial)/obj_previous);
			++numIter;

		}

		if (debug) System.err.println("\tIterations: "+numIter+"\tError: "+error);

		System.err.println(this.relDist.toSummaryString());	
		System.err.println("(Squared) Final weigths ("+this.toSummaryString()+"):\n "+
				RelUtils.matrixToString(w.transpose()));	
		// The overall percentage change in the objective from the starting weights.
		System.err.println("Error:"+(100*Math.abs((obj_previous - obj_first)/obj_first))+" "+numIter);	
		System.err.println("\n--------------------------------------");

		// Now plug the found weights in the metric
		setWeightsToRel(w);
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

package weka.rl.metrics;

import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;

/**
 * Adds lam times the sum of the weights (method 1) or their trace (method 2) to the objective, and
 * the matching derivative to the gradient.
 */
public class MCMLReg extends MCML{


	//regularisation weight
	protected double lam = 0.1;


	/**
	 * Compute the negative log likelihood plus the regularisation term
	 * @param weights current weights
	 * @return the regularised objective value
	 * @throws Exception
	 */
	@Override
	protected double function(EMatrix weights) throws Exception{
		double f =  super.function(weights);

		if(method == 1){
			// diagonal weights: penalise their sum
			f+=lam*(weights.sum());
		}
		else if(method == 2){
			// full matrix: penalise its trace
			f += lam*(weights.trace());
		}

		return f;
	}



	/**
	 * Gradient of the MCML objective plus the derivative of the regularisation term.
	 * @return returns  the gradient matrix
	 * @throws Exception
	 */
	@Override
	public EMatrix gradient() throws Exception{
		EMatrix g = super.gradient();
		int N = g.numRows();
		// The derivative of lam times the sum is lam for every weight; for the trace, only the
		// diagonal entries receive lam.
		if(method == 1){
			for(int i = 0; i < N; i++)
				g.addElement(i, 0, lam);
		}
		else if(method == 2){
			for(int i = 0; i < N; i++)
				for(int j = 0; j < N; j++){
					if(i == j)
						g.addElement(i, j, lam);
				}		
		}
		gradient = g;
		return gradient;
	}


	@Override
	public Enumeration listOptions() {

		FastVector fv = new FastVector(3);
		Enumeration e  = super.listOptions();
		while(e.hasMoreElements()){
			Option o = (Option)e.nextElement();
			fv.addElement(o);
		}		
		fv.addElement(new Option("\tThe lambda parameter.","lambda", 1, "-lambda <num>"));
		return fv.elements();
	}


	@Override
	public void setOptions(String[] options) throws Exception { 
		// Utils.getOption removes the pair from options, so super.setOptions never sees it. An
		// absent -lambda keeps the current value, and an unparsable one throws.
		String lambdaString = Utils.getOption("lambda", options);
		if (lambdaString.length() != 0)
			lam = Double.parseDouble(lambdaString);

		super.setOptions(options);
	}


	@Override
	public String[] getOptions(){
		String[] options = super.getOptions();
		String[] newOptions = new String[options.length+2];
		int current = options.length;		
		System.arraycopy(options, 0, newOptions, 0, options.length);		
		newOptions[current++] = "-lambda";
		newOptions[current++] = ""+this.lam;
		while(current < newOptions.length)
			newOptions[current++] = "";		
		return newOptions;
	}

}

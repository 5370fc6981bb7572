package weka.rl.metrics;

import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;

/**
* <p><b>N</b>eighbourhood <b>C</b>omponent <b>A</b>nalysis 
* method with a regularization term.</p>
*/

public class NCAReg 
extends NCA {
	
  /** The lambda regularization parameter. */
	protected double lam = 0.1;


	/**
	 * Computes the value of the function for the given weights.
   * 
   * @param weights the weight values to be plugged in.
   * @return a double representing the function value.
   * @throws Exception if the calculation fails.
	 */
	protected double function(EMatrix weights) throws Exception {
    
		// The unregularized NCA objective comes from the parent; this class only adds the lambda
		// term on top.
		double f = super.function(weights);
        	
		// The penalty grows with lam; lam = 0 leaves the parent objective unchanged.
		f += lam * weights.fnorm();
		
		return f;
    
	}


	/**
	 * Calculates the gradient of the function.
   * 
   * @return an EMatrix with the gradient values.
   * @throws Exception if the calculation fails.
	 */
	public EMatrix gradient() throws Exception {
    
		EMatrix g = super.gradient();
		
		// The penalty's derivative is taken as 2 * lam times the unsquared weights. It is added
		// entrywise to the parent gradient and kept in the gradient field.
		gradient = g.add(weigthsNonSquared.multiplyByScalar(2*lam));
		
    return gradient;
    
	}


	/**
	 * Returns an enumeration describing the available options.
   * <p>
   * 
   * @return an enumeration of all the available options.
	 */
  public Enumeration listOptions() {
  	
  	FastVector fv = new FastVector(1);
  	
  	Enumeration e = super.listOptions();
    
  	while (e.hasMoreElements()) {
  		
  		Option o = (Option) e.nextElement();
  		fv.addElement(o);
  		
  	}
  	
  	fv.addElement(new Option("\tThe lambda parameter."
        + "", "lambda", 1, "-lambda <num>"));
  	
    return fv.elements();
    
  }


	/**
	 * Parses a given list of options.
   * <p/>
   * 
   * @param options the list of options as an array of strings
   * @throws Exception if an option is not supported
	 */
	public void setOptions(String[] options)
  throws Exception {
    
  	String  lambdaString;

  	// Utils.getOption removes -lambda and its value from the array. It returns an empty string
  	// when the option is absent, so lam keeps its current value (0.1 by default). A non-numeric
  	// value throws NumberFormatException.
  	lambdaString = Utils.getOption("lambda", options);
    if (lambdaString.length() != 0) {
      lam = Double.parseDouble(lambdaString);
    }
    
    // Runs after lambda is taken out, so the parent only sees the remaining options.
    super.setOptions(options);
    
  }
	

  /**
   * Gets the current settings, including the lambda parameter.
   * 
   * @return an array of strings with the options.
   */
  public String[] getOptions() {
    
    String[] options = super.getOptions();
    // Two extra slots hold -lambda and its value; the padding loop below does not run when exactly
    // these two are added.
    String[] newOptions = new String[options.length + 2];
    int current = options.length;
    
    System.arraycopy(options, 0, newOptions, 0, options.length);
    
    newOptions[current++] = "-lambda";
    newOptions[current++] = "" + lam;
    
    while (current < newOptions.length) {
    	newOptions[current++] = "";
    }
    
    return newOptions;
    
  }
	
}

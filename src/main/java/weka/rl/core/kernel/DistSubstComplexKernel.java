package weka.rl.core.kernel;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.HashMap;

import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.distance.DistCombination;
import weka.rl.core.distance.MakeReflexive;
import weka.rl.core.distance.MakeSymmetric;
import weka.rl.core.distance.Reflexible;
import weka.rl.core.distance.RelDistance;
import weka.rl.core.distance.Symmetrizable;

/** Class implementing a distance substitution kernel for comparing complex
 * relations; parameterized.
 * <p>
 * 
 * Parameters:
 *<p>
 * -D full_class_name full_distance_name 
 * The full class name of the set distance followed by 
 * distance options (if any).
 *<p>  
 * -M filename 
 * Reads the distance matrix from a file.
 *<p>
 * -K kernel_type 
 * Type of distance substitution kernel: 0-Gaussian, 1-negative distance, 2-distance embedding (default 0).
 *<p> 
 * -G gamma
 * Gamma for the Gaussian distance substitution kernel (default 0.1).
 *<p> 
 * -B beta
 * Beta for the negative distance substitution kernel (default 1).
 *
 */
public class DistSubstComplexKernel extends RelKernel implements IndefiniteKernel {

	/** gamma - parameter for the Gaussian substitution kernel */
	protected double gamma = 0.1;
	
	/** beta - parameter for the negative distance substitution kernel */
	protected double beta = 1.0;
	
	/** distance rel. schema, rel. object representation and the distance between two relations */
	protected RelDistance setDistance = null;
	
	/** Type of distance substitution kernel: 0-Gaussian, 1-negative distance, 2-distance embedding */
	protected int typeDistSubstKernel = 0;
	
	/** Distance matrix */
	protected EMatrix distM = null;
	
	/** the distance matrix file */
	protected String matrixFile =""; 
	
	/**
	 * Set the relational schema
	 * @param s
	 * @throws RelException
	 */
	public void setRelSchema(RelSchema s) throws RelException{
		//set the schema of the distance
		setDistance.setRelSchema(s);
		//set missing distance if any in schema
		s.setMissingDist(setDistance);
		// The distance must already be set through the -D option of setOptions, otherwise this
		// throws a NullPointerException. The distance receives the schema before it is registered
		// as the schema's missing distance and before the superclass sees it.
		super.setRelSchema(s);
	}
	
	/** Kernel(R1,R2) = compute(dist(R1, R2))
	 * 
	 * @param id1 relation ID 1
	 * @param id2 relation ID 2
	 * @param inst1 instance
	 * @param rel2 relation
	 */
	public double relKernel(int id1, int id2, Instance inst1, Relation rel2 ) throws RelException {
		// The kernel depends on the two instances only through their set distance, so every kernel
		// type below is a function of one number.
		Instance inst2 = rel2.instance(id2);
		double dist = setDistance.distance(inst1, inst2);
		return compute(dist);		
	}
	
	/** Type of Distance substitution kernel:
	 * 0-Gaussian, 1-negative distance, 2-distance embedding */
	public double compute(double dist) throws RelException {	
		switch (typeDistSubstKernel) {			
			case 1:
				//K = -(dist^\beta)
				return - Math.pow(dist, beta);				
			// Example: a distance of 1 gives 0.5, and a distance of sqrt(2) gives 0. Larger
			// distances make the value negative.
			case 2:
				//d(x,y)= \|\phi(x)-\phi(y)\|
				//K(x,y)= \phi(x)*\phi(y) = (\|\phi(x)\|^2 + \|\phi(y)\|^2 -\|\phi(x)-\phi(y)\|^2)/2
				// = 1 -d(x,y)^2/2   since \|\phi(x)\|^2 =1
				return ( 1- 0.5*(dist*dist));
			// Any type other than 1 or 2 falls through to the Gaussian. For example, gamma 0.1 and
			// distance 2 give exp(-0.4), about 0.67.
			case 0:
			default:
				return Math.exp( -this.gamma * dist*dist );					
		}		
	}
	
	/**
	 * Gets the current option settings for the OptionHandler.
	 *
	 * @return 		the list of current option settings as an array of strings
	 */
	public String[] getOptions() {
		int current = 0;
		String [] options = super.getOptions();
		// The 8 extra slots cover the most that can be added: the -K pair, either the -G or the -B
		// pair, the -M pair and the -D pair. Unused slots are padded with empty strings.
		String[] newOptions = new String[options.length + 8];	
		System.arraycopy(options, 0, newOptions, 0, options.length);
		current = options.length;		
		//-K
		newOptions[current++] = "-K";		
		newOptions[current++] = "" + this.typeDistSubstKernel;
		//-G		
		if(typeDistSubstKernel == 0 ){
			newOptions[current++] = "-G";
			newOptions[current++] = "" + this.gamma;
		}
		else if(typeDistSubstKernel == 1){
			//-B
			newOptions[current++] = "-B";
			newOptions[current++] = "" + this.beta;			
		}
		//-M 		
		if(distM != null){
			newOptions[current++] = "-M";		
			newOptions[current++] = matrixFile;
		}			
		//-D: unwrap the reflexive and symmetric wrappers added in setOptions
		RelDistance setDistanceTmp = this.setDistance;
		// setOptions wraps the symmetric wrapper inside the reflexive one, so the reflexive
		// wrapper is removed first. Reversing the two checks would leave a wrapper in the emitted
		// -D value.
		if(setDistanceTmp instanceof MakeReflexive) 
			setDistanceTmp= ((MakeReflexive)setDistanceTmp).getDistance();		
		if(setDistanceTmp instanceof MakeSymmetric) 
			setDistanceTmp= ((MakeSymmetric)setDistanceTmp).getDistance();		
		// The instanceof tests above are false for null, so reaching here with no distance does
		// not throw.
		if (this.setDistance != null) {
			newOptions[current++] = "-D";
			// The value is quoted and back-quoted so that setOptions can undo both with
			// removeQuotes and unbackQuoteChars.
			newOptions[current++] = "\"" + Utils.backQuoteChars(setDistanceTmp .toSummaryString()) + "\"";
		}
		// fill up rest with empty strings		
		while (current < newOptions.length) {
			newOptions[current++] = "";
		}
		return newOptions;
	}
	
	/**
	 * Returns an enumeration describing the available options.
	 *
	 * @return		an enumeration of all the available options.
	 */
	public Enumeration listOptions() {
		final FastVector V = new FastVector();
		Enumeration e = super.listOptions();
		Option o;
		while(e.hasMoreElements()){
			o = (Option) e.nextElement();
			V.addElement(o);
		}
		V.addElement(new Option("Type of distance substitution kernel: 0-Gaussian, 1-negative distance," +
				"2-distance embedding (default 0)", "K", 1,
						"-K <0|1|2>"));		
		V.addElement(new Option("The full class name of the set distance followed by distance options (if any)", "D", 1,
							"-D \"<distance_set>\""));	
		V.addElement(new Option("\tRead the distance matrix from a file", "M", 0,
		"-M \"file_with_distance_matrix\""));
		V.addElement(new Option("\tGamma for the Gaussian distance substitution kernel. (default 0.1)", "G", 1,
		"-G <double>"));
		V.addElement(new Option("\tBeta for the negative distance substitution kernel. (default 1)", "B", 1,
		"-B <int>"));
		return V.elements();
	}	
	
	/**
	 * Parses a given list of options. Valid options are:<p>
	 * 
	 * For list of valid options see super class.<p>
	 *
	 * -D full_class_name full_distance_name 
	 * The full class name of the set distance followed by 
	 * distance options (if any).<p> 
	 * 
	 * -M filename
	 * Reads the distance matrix from a file.<p> 
	 * 
	 * -K kernel_type 
	 * Type of distance substitution kernel: 0-Gaussian, 1-negative distance,
	 * 2-distance embedding (default 0).<p> 
	 * 
	 * -G gamma
	 * Gamma for the Gaussian distance substitution kernel (default 0.1).<p> 
	 * 
	 * -B beta
	 * beta for the negative distance substitution kernel (default 1).<p> 
	 * 
	 *
	 * @param options 	the list of options as an array of strings
	 * @throws Exception 	if an option is not supported
	 */
	public void setOptions(String[] options) throws Exception {		
		//set distance (mandatory)
		String setDistName = Utils.getOption('D', options);	
		//check distance options						
	    setDistName = RelUtils.removeQuotes(setDistName);
	    setDistName = Utils.unbackQuoteChars(setDistName);				
	    if(setDistName.length() != 0){
	    	HashMap hm = RelUtils.nameOptions(setDistName);				    	
	    	this.setDistance = (DistCombination) 
				RelUtils.forName(DistCombination.class, 
						 (String)hm.get("name"),
						 (String[])hm.get("options"));	    	
	    	// if the distance is not symmetrisable it will be symmetrised		    
	    	//if the distance is not reflexible then it will make reflexive
	    	RelDistance setDistanceTmp = this.setDistance;
	    	// Both checks test the distance as loaded, not the already wrapped one. A distance
	    	// lacking both properties ends up as MakeReflexive around MakeSymmetric.
	    	if(!(this.setDistance instanceof Symmetrizable)){     		
	    		String[] d = {"-D", setDistanceTmp.toSummaryString()};
	    		setDistanceTmp = (DistCombination) 
						  RelUtils.forName(DistCombination.class, 
										"weka.rl.core.distance.MakeSymmetric", 
										d);	  
	    	}
	    	if(!(this.setDistance instanceof Reflexible)){ 	
	    		String[] d = {"-D", setDistanceTmp.toSummaryString()};
	    		setDistanceTmp = (DistCombination) 
								  RelUtils.forName(DistCombination.class, 
								"weka.rl.core.distance.MakeReflexive", 
								d);	      		
	    	}
	    	this.setDistance = setDistanceTmp;
	    }
	    else throw new Exception("No set distance given!");
	    //the distance matrix
		this.matrixFile = Utils.getOption('M', options);
		if(this.matrixFile.length() != 0 ){
			BufferedReader bfr = new BufferedReader(new FileReader(matrixFile));
			distM = new EMatrix(bfr);
			// The matrix goes to the final, possibly wrapped, distance object.
			setDistance.setDistMatrix(distM,matrixFile);
		}
	    //the type of kernel	
	    String kernelTypeString = Utils.getOption('K', options);   		
		// The kernel type is read before -G and -B because whether those options are allowed
		// depends on it.
		if (kernelTypeString.length() != 0) typeDistSubstKernel = Integer.parseInt(kernelTypeString);
		//gamma 
		String gammaString = Utils.getOption('G', options); 
	    if (gammaString.length() != 0) {
	    	if(this.typeDistSubstKernel == 0)
	    		gamma = Double.parseDouble(gammaString);
	    	else throw new Exception("The gamma parameter can be only defined for the " +
	    			"Gaussian substitution kernel (K = 0)");
	    }
	    // This check runs even when -G is absent; the default 0.1 passes.
	    if(gamma <= 0 ) throw new Exception("Wrong value of gamma parameter (\\gamma \\in (0, \\inf))");
	    //beta 
		String betaString = Utils.getOption('B', options); 
	    if (betaString.length() != 0) {
	    	if(this.typeDistSubstKernel == 1)
	    		beta = Double.parseDouble(betaString) ;
	    	else throw new Exception("The beta parameter can be only defined for the " +
	    			"negative distance substitution kernel (K = 1)");
	    }
	    // Beta is range-checked for every kernel type, although compute only uses it for type 1.
	    if(beta < 0.0 || beta > 2.0 ) throw new Exception("Wrong value of beta parameter (\\beta \\in [0,2])");	  
	    // Utils.getOption removes each option it reads, so the superclass only sees the options
	    // left over.
	    super.setOptions(options); 
	}
	
	public String toString() {
		String s = super.toString();
		s += "Kernel type: " + 	typeDistSubstKernel + "\n";
		s += "Beta parameter: " + 	beta + "\n";
		s += "Gamma parameter: " + 	gamma + "\n";
		s += "--\n";
		s += setDistance + "--\n";
		return s;
	}	
}

package weka.rl.core.distance.list;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;

/**
 * List Distance that uses synonyms matrix.
 */
public class ListDistSynonyms extends ListDist{
	
	/** 
	 * Synonyms matrix (normalized between zero and one)
	 */
	EMatrix synonyms;
	
    /**
     * File with synonyms matrix.
     */
	protected String fileSynonymsMatrix="";
	
	/**
	 * Constructor
	 */
	public ListDistSynonyms() {}

	/**
	 * Method not needed for this class.
	 * @param rel - relation
	 * @param s1 - the first list
	 * @param s2 - the second list
	 * @returns distance value between first and second list
	 * @throws RelException
	 */
	public double listDistance(Relation rel, String[] s1, String[] s2) throws RelException{
		// Only the String version is supported; array input always fails here.
		throw new RelException("This method is empty in ListDistSynonyms");
	}
	
	/**
	 * Computes the distance 1 - [synonym similarity between two lists]
	 * @param rel - relation 
	 * @param list1 - first list
	 * @param list2 - second list
	 * @returns - distance
	 * @throws RelException
	 */
	public double listDistance(Relation rel, String list1, String list2) throws RelException{
		// Looks up the whole strings as labels in the matrix. With similarities in 0..1 the
		// distance is also in 0..1, so a similarity of 0.8 gives 0.2. synonyms is assigned in
		// setOptions, so that must run first.
		return 1-synonyms.getElement(list1, list2);
	}
	
	/**
	 * Parses a given list of options controlling the scheme. Valid options are:<p>
	 *
	 * S file with synonyms matrix<br>	
	 */
	public void setOptions(String[] options) throws Exception{
		
		//similarity matrix
		fileSynonymsMatrix = Utils.getOption('S', options);
		// Unlike ListSimEdit, -S is mandatory here.
		if (fileSynonymsMatrix.length() == 0)
			throw new Exception("Matrix with synonyms not specified.");
		else{
			//initialize matrix of synonyms
			BufferedReader r = new BufferedReader(new FileReader(fileSynonymsMatrix));
		  this.synonyms = new EMatrix(r);
		  // Symmetry keeps the distance independent of argument order.
		  if(!synonyms.isSymmetric()){
		    throw new Exception("Matrix with synonyms is not symmetric.");
		  }
		}
	}

  /**
	 * Gets the current settings.
	 *
	 * @return an array of strings suitable for passing to setOptions()
	 */
	public String [] getOptions() {

		// The file name is returned even when it is empty.
		String [] newOptions = new String [2];

		newOptions[0] = "-S";
		newOptions[1] = fileSynonymsMatrix;

		return newOptions;
	}
	
	/**
	 * Returns an enumeration of all the available options..
	 *
	 * @return an enumeration of all available options.
	 */
	public Enumeration listOptions() {

		FastVector fv = new FastVector(1);

		fv.addElement(new Option("\tFile with synonyms matrix.", "S", 1
								 , "-S '<file_name>'"));		
		return fv.elements();
	}

	/**
	 * Returns a description of the distance.
	 *
	 * @return a description of the distance as a string.
	 */
	public String toString() {
		
		StringBuffer text  = new StringBuffer(super.toString());;

		//similarity matrix
		if( this.fileSynonymsMatrix.length() != 0)
      text.append("Synonyms matrix: \""+ this.fileSynonymsMatrix + "\"\n");		
				
		return text.toString();
  }	  
}

package weka.rl.core.distance.list;

import java.io.Serializable;
import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.OptionHandler;
import weka.core.Summarizable;
import weka.rl.core.RelException;
import weka.rl.core.Relation;

/** 
 * This class implements an object that calculates the 
 * distance between two strings or lists. 
 */

public abstract class ListDist implements Serializable, OptionHandler, Summarizable {

	/** Does the string/list use a seperator */
	protected boolean isSeparator;
    
    /**
     * Computes the distance between two strings.
	 * @param s1 
	 * @param s2 
	 * @return The distance between the two strings
	 * @throws RelException 
	 */
	public abstract double listDistance(Relation rel, String[] s1, String[] s2) throws RelException;
    
    /**
     * Computes the distance between two strings.
     * @param s1
     * @param s2
     * @return The distance between the two strings
     * @throws RelException
     */
	public double listDistance(Relation rel, String list1, String list2) throws RelException {
		boolean deliminator = false;
		// Both lists use one mode. A comma in either list, or the separator flag, makes both
		// comma-separated; otherwise each character is one element.
		if (isSeparator || (list1.indexOf(",") != -1) || (list2.indexOf(",") != -1)) {
			deliminator = true;
		}
		String[] s1;
		if (deliminator) {
			// String.split drops trailing empty fields, so "a,b," gives two elements; an empty
			// field in the middle is kept.
			s1 = list1.split(",");
		}
		else {
			// An empty list yields an empty array here.
			s1 = list1.length() == 0 ? new String[0] : list1.split("");
		}
		
		String[] s2;
		if (deliminator) {
			s2 = list2.split(",");
		}
		else {
			s2 = list2.length() == 0 ? new String[0] : list2.split("");
		}

		return listDistance(rel, s1, s2);
	}

	/**
	 * Returns boolean value if there is a seperator in this object
	 * @return isSeperator as boolean
	 */
	public boolean isSeparator() {
		return isSeparator;
	}
	
	/**
	 * Sets whether or not a seperator will be used.
	 * @param isSeparator
	 */
	public void setSeparator(boolean isSeparator) {
		this.isSeparator = isSeparator;
	}
	
	/**
	 * Sets the options of the distance.
	 * @param options the list of options as an array of strings
	 */
	public void setOptions(String[] options) throws Exception {
	}
	
	/**
	 * Gets the current settings of the DistanceMeasure.
	 * @return an array of strings suitable for passing to setOptions()
	 */
	public String[] getOptions() {
		return new String[0];
	}
	
	   /**
	   * Returns an enumeration describing the available options.
	   *
	   * @return an enumeration of all the available options.
	   */
	  public Enumeration listOptions() {
	    FastVector fv = new FastVector(0);
	    
	    return fv.elements(); 
	  }
	  
	  /**
	  * Returns a short summary string for this distance.
	  *
	  * @return Summary string for this distance
	  */
	 public String toSummaryString(){
	  
	   StringBuffer text = new StringBuffer();
	  
	   text.append(getClass().getName());
	  
	   String[] ss = getOptions();
	  
	   for(int i=0;i<ss.length;i++){
	  // Null or blank entries are skipped, since subclasses may leave option slots unset or empty.
	  if(ss[i] == null || ss[i].trim().length() == 0) continue;
	  text.append(" ");
	  text.append(ss[i]);
	   }
	  
	   return text.toString();
	 }

	 /**
	  * Returns a description of this distance.
	  *
	  * @return a description of this distance.
	  */
	 public String toString()  {
	  
	   StringBuffer text = new StringBuffer();
	  
	   text.append("Distance name: \"" + getClass().getName() + "\"\n");
	  
	   return text.toString();
	} 
}

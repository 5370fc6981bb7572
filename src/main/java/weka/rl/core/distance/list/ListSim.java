package weka.rl.core.distance.list;

import java.io.Serializable;
import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.OptionHandler;
import weka.core.Summarizable;
import weka.rl.core.RelException;
import weka.rl.core.Relation;

/**
 * Superclass to compute similarity between two lists.
 */
public abstract class ListSim implements Serializable,
OptionHandler, Summarizable{

  /**
   * Computes the similarity between two lists
   * @param rel - relation
   * @param s1 - first list
   * @param s2 - second list
   * @returns similarity value between first and second list
   * @throws RelException
   */
  public abstract double listSim(Relation rel, String[] s1, String[] s2) throws RelException;
  
  /**
   * Computes the similarity between two lists (string version)
   * @param rel - relation
   * @param list1 - the first list
   * @param list2 - the second list
   * @returns similarity value between first and second list
   * @throws RelException
   */
  public double listSim(Relation rel, String list1, String list2) throws RelException{
	  // A comma in either string splits both on commas, so a string without commas becomes one
	  // item. Otherwise both are split into single characters.
	  String[] s1;
  	String[] s2;
    
    if(list1.indexOf(",") == -1 && list2.indexOf(",") == -1){
      s1 = list1.length() == 0 ? new String[0] : list1.split("");
      s2 = list2.length() == 0 ? new String[0] : list2.split("");
    }
    else{
      s1 = list1.split(",");
	   	s2 = list2.split(",");
	  }
      return listSim(rel, s1, s2);	
  }
  
  /**
   * Parses a given list of options controlling the scheme (not implemented here).
   */
  public void setOptions(String[] options) throws Exception{}
  
  /**
   * Gets the current settings (not implemented here).
   * @return an array of strings suitable for passing to setOptions()
   */
  public String [] getOptions() {
    // Subclasses with options override this together with setOptions and listOptions.
    return new String [0];
  }
  
  /**
   * Returns an enumeration of all the available options (no one here).
   * @return an enumeration of all available options.
   */
  public Enumeration listOptions() {
    FastVector fv = new FastVector(0);
    return fv.elements();
  }
  
  /**
   * Returns a string containing all the options
   * @return - a string description of the similarity.
   */
  public String toSummaryString() {
    StringBuffer text  = new StringBuffer();
    text.append(this.getClass().getName());
    String[] ss = this.getOptions();
    for(int i=0; i<ss.length; i++){
      // Blank or null entries are skipped. For example, ListSimEdit without -S gives
      // "weka.rl.core.distance.list.ListSimEdit -S -G -1".
      if(ss[i] != null && ss[i].trim().length() != 0){
        text.append(" ");
        text.append(ss[i]);
      }
    }
    return text.toString();
  }
  
  /**
   * Returns a string describing the scheme.
   * @return a description of the similarity as a string.
   */
  public String toString() {
    StringBuffer text  = new StringBuffer();;
    //print name
    text.append("Similarity name: \""+ this.getClass().getName() + "\"\n");
    return text.toString();
  }
}

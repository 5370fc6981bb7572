package weka.rl.filters.unsupervised.instance;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Utils;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.filters.RelFilter;

/**
 * Removes a percentage of the instances of one named relation. With -G this is done across the
 * whole relation, otherwise separately within each group sharing its single foreign-key value. -V
 * removes the remaining share instead.
 */
public class RelRemoveRandomPercentage 
  extends RelFilter
  implements OptionHandler {

  /**
   * The percentage of data to be selected or removed.
   */
  protected int percentage = 50;
  
  /**
   * Flag indicating if the inverse of the selection is used.
   */
  protected boolean inverse = false;
  
  /**
   * Flag indicating if global selection is performed or not. 
   */
  protected boolean global = false;
  
  /**
   * The depth.
   */
  protected int depth = 1;
  
  /**
   * The name of the relation.
   */
  protected String relName = null;
  
  /**
   * The random seed used to remove instances.
   */
  protected int seed = 1;
  
  /**
   * Random number used to remove instances.
   */
  protected Random random = new Random(seed);

  @Override
  public void filter() throws RelException {

    // Check if a name was provided
    if (relName == null) {
      // For now just throw exception
      throw new RelException("The selection besed on the " +
          "depth parameter not implemented yet");
    }

    // Copy input schema first.
    outputSchema = new RelSchema(inputSchema);
    
    // Get the relation from the output schema.
    Relation rel = outputSchema.relation(relName);
        
    // Get number of instances in given relation.
    int numInstances = rel.numInstances();
    
    // Check if global selection.
    if (global) {
      // Integer division truncates: 10 instances at 33 percent remove 3, or 7 with inverse.
      int cutOff = (numInstances * percentage) / 100;
      cutOff = (inverse) ? (numInstances - cutOff) : cutOff;

      // First select instances based on the percentage.
      for (int j = 0; j < cutOff; j++) {
        // The bound shrinks with each deletion, so every draw is a valid position among the
        // survivors and no instance is removed twice.
        rel.delete(random.nextInt(numInstances - j));
      }

      // Update all the indices in the given relation.
      rel.updateIndices();

      return;
    }
    
    // If we are here then we are performing selection
    // relative to the given parent.
    
    // If no parents then throw exception (for now).
    if (rel.numberOfParents() == 0) {
      throw new RelException("Relation \"" + rel.relationName() +
          "\" does not have foreing keys");
    }
    
    // If multiple parents then throw exception (for now);
    if (rel.numberOfParents() > 1) {
      throw new RelException("Relation \"" + rel.relationName() +
          "\" has more than one foreing keys");
    }
    
    // We have exactly 1 parent so we can use the method below.
    Enumeration en = rel.foreignKeys();
    Attribute attr = (Attribute)en.nextElement();
            
    // Get hashtable for given foreign key attribute.
    Hashtable ht = rel.getIndices(attr);
    
    // First get total number of instances to delete.
    int numToDelete = 0;
    Enumeration e = ht.elements();
    while (e.hasMoreElements()) {
      int[] indx = (int[]) e.nextElement(); 
      // Rounded down per group, so a group of 3 at 50 percent loses 1 (2 with inverse). This sum
      // sizes indxToDelete.
      int cutOff = (indx.length * percentage) / 100;
      cutOff = (inverse) ? (indx.length - cutOff) : cutOff;
      numToDelete += cutOff;
    }
    
    // This is the array holding the indices that will be deleted.
    int[] indxToDelete = new int[numToDelete];
    int iterator = 0;
    
    Enumeration e1 = ht.elements();
    while (e1.hasMoreElements()) {
      
      int[] indx = (int[]) e1.nextElement();
      
      // Must give the same count as the first pass, since that pass sized indxToDelete.
      int cutOff = (indx.length * percentage) / 100;
      cutOff = (inverse) ? (indx.length - cutOff) : cutOff;
      
      for (int j = 0; j < cutOff; j++) {
        int randomNum;
        // Redraws until the instance is not already chosen. Only the filled prefix is searched, so
        // unfilled zero slots do not count.
        do {
          randomNum = indx[random.nextInt(indx.length)];
        } while (RelUtils.existsInArray(indxToDelete, iterator, randomNum));
        
        indxToDelete[iterator++] = randomNum; 
      }
    }
    
    // Sort indices in ascending order.
    Arrays.sort(indxToDelete);
    
    // Now delete the instances starting from the end.
    for (int j = indxToDelete.length-1; j >= 0; j--) {
      rel.delete(indxToDelete[j]);
    }
    
    // Finally update the indices in the given relation.
    rel.updateIndices();
  }
  
  /**
   * Set the percentage of instances to be removed from the given table.
   * 
   * @param percentage the percentage of the specified number of instances to
   * be removed.
   * @throws IllegalArgumentException if the percentage is not between 0 and 100.
   */
  public void setPercentage(int percentage) {

    if (percentage >= 0 && percentage <= 100) {
		this.percentage = percentage;
	} else {
		throw new IllegalArgumentException(
				"Percentage must be between 0 and 100.");
	}
  }

  @Override
  public String[] getOptions() {

    // Eight slots fit the longest output: -G, -P value, -V, -D or -R value, and -S value. Unused
    // slots are padded with empty strings.
    String[] options = new String[8];
    int current = 0;

    if (global) {
      options[current++] = "-G";
    }
    options[current++] = "-P";
    options[current++] = "" + percentage;

    if (inverse) {
      options[current++] = "-V";
    }

    if (relName == null) {
      options[current++] = "-D";
      options[current++] = "" + depth;
    } else {
      options[current++] = "-R";
      options[current++] = relName;
    }
    
    options[current++] = "-S";
    options[current++] = "" + seed;
    
    while (current < options.length) {
      options[current++] = "";
    }
    
    return options;
  }
  
  @Override
  public Enumeration listOptions() {
    FastVector newVector = new FastVector(4);

    newVector.addElement(new Option("\tSpecifies if the global selection should be done.\n",
        "G", 0, "-G"));

    newVector.addElement(new Option("\tSpecifies if inverse of selection is to output.\n",
        "V", 0, "-V"));

    newVector.addElement(new Option("\tSpecifies percentage of instances to select. (default 50)\n",
        "P", 1, "-P <percentage>"));

    newVector.addElement(new Option("\tThe depth. (default 1)\n",
        "D", 1, "-D depth"));

    newVector.addElement(new Option("\tPerform filtering on a given relation.\n",
        "R", 1, "-R relation_name"));

    newVector.addElement(new Option("\tSpecify the random number seed (default 1)",
        "S", 1, "-S <num>"));

    return newVector.elements();    
  }
  
  @Override
  public void setOptions(String[] options) throws Exception {
    
    // getFlag yields false when the flag is absent, so -G and -V are reset on every call, unlike
    // the valued options.
    global = Utils.getFlag('G', options);

    String percent = Utils.getOption('P', options);
    if (percent.length() != 0) {
      // Assigned directly, so the 0..100 check in setPercentage does not apply to -P.
      percentage = Integer.parseInt(percent);
    }

    inverse = Utils.getFlag('V', options);

    String depth    = Utils.getOption('D', options);
    if (depth.length() != 0) {
      this.depth = Integer.parseInt(depth);
    }
    
    String relName = Utils.getOption('R', options);
    if (relName.length() != 0) {
      this.relName = relName;
    }
    
    String seedString = Utils.getOption('S', options);
    if (seedString.length() != 0) {
      seed = Integer.parseInt(seedString);
    }
    // Recreated on every call, so the sequence restarts from the seed.
    random = new Random(seed);
  }
  
  @Override
  public String toString() {
  
    return super.toString();
  }
}

package weka.rl.filters.unsupervised.instance;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.distance.AL;
import weka.rl.filters.RelFilter;

/**
 * Removes instances from one named relation, working per group of instances that share a value of
 * its single foreign key. Groups larger than the number of clusters are clustered over a pairwise
 * distance matrix.
 */
public class RelRemoveCluster
  extends RelFilter
  implements OptionHandler {

  
  /**
   * The depth.
   */
  protected int depth = 1;
  
  /**
   * The name of the relation.
   */
  protected String relName = null;
  
  /**
   * Number of clusters.
   */
  private int numClusters = 2;
  
  /**
   * The random seed used to remove instances.
   */
  protected int seed = 1;
  
  /**
   * Random number used to remove instances.
   */
  protected Random random = new Random(seed);
  
  public RelRemoveCluster() {
    super();
  }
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
    // The two checks above guarantee exactly one foreign key, so one nextElement call cannot run
    // past the end.
    Attribute attr = (Attribute)en.nextElement();
            
    // Get hashtable for given foreign key attribute.
    Hashtable ht = rel.getIndices(attr);
    
    // First get total number of instances to delete.
    int numToDelete = 0;
    Enumeration e = ht.elements();
    while (e.hasMoreElements()) {
      int[] indx = (int[]) e.nextElement(); 
      // A group larger than numClusters counts only its surplus, a smaller one counts whole: 5
      // members with 2 clusters give 3, and 2 members give 2.
      int cutOff = (indx.length > numClusters) ? (indx.length-numClusters) : indx.length;
      numToDelete += cutOff;
    }
    
    // Cluster every group that has more members than clusters, collecting the rows of all
    // groups' centroids.
    int iterator = 0;
    int[] centroids = new int[0];
    Enumeration e1 = ht.elements();
    while (e1.hasMoreElements()) {
      int[] indx = (int[]) e1.nextElement();
      // Skipping these groups leaves only groups with more members than clusters, so
      // getInitalCentroids can always find enough distinct positions.
      if (indx.length <= numClusters){
        continue;
      }
      int[] groupCentroids = getFinalCentroids(rel, indx);
      centroids = Arrays.copyOf(centroids, iterator + groupCentroids.length);
      for (int j = 0; j < groupCentroids.length; j++) {
        centroids[iterator++] = indx[groupCentroids[j]];
      }
    }
    // Sort indices in ascending order.
    Arrays.sort(centroids);
    
    // Now delete the instances starting from the end.
    // This is to avoid the shift in the instances.
    for (int j = centroids.length-1; j >= 0; j--) {

      // An emptied cluster's centroid falls back to position 0, which may be another cluster's:
      // that row goes once.
      if (j > 0 && centroids[j] == centroids[j-1]) continue;
      rel.delete(centroids[j]);
    }
    
    // Finally update the indices in the given relation.
    rel.updateIndices();
  }
  
  /**
   * Alternates assigning each member to its nearest centroid and recomputing the centroids. It
   * stops only after a pass in which no assignment changes; there is no iteration cap. Members are
   * addressed by position within indx, not by instance number.
   */
  public int[] getFinalCentroids(Relation rel, int[] indx) throws RelException{
    int[] index = new int[indx.length];
    EMatrix m = getDistanceMetrix(rel, indx);
    int[] centroids = getInitalCentroids(indx);
    boolean converged = false;
    while(!converged){
      converged = true;
      // First calculate the index for every node as a function of the current centroids
      int newCluster;
      // index starts all zero, so the first pass marks a change for every member whose nearest
      // centroid is not cluster 0.
      for(int i = 0; i < index.length; i++){
        // For every sample calculate the nearest centroid
        newCluster = nearestCentroid(m, centroids, i);
        // check if the index is not the same then we haven't converged and we should continue
        if (index[i] != newCluster){
          converged = false;
        }
        index[i] =  newCluster;
      }
      centroids = getCentroids(m, index);
    }  
    return centroids;
  }
  
  /*
   * Function used for searching for the nearest centroid 
   */ 
  private int nearestCentroid(EMatrix m, int[] centroids, int instIndx){
    int newCluster = 0;
    double minDist = Double.MAX_VALUE;
    for(int i = 0; i < numClusters; i++){
      double dist = m.getElement(instIndx,centroids[i]); 
      if(dist < minDist){
        minDist = dist;
        newCluster = i;
      }
    }
    return newCluster;
  }
  
  // compute a new centroid for each cluster
  protected int[] getCentroids(EMatrix m, int[] index) throws RelException {
    
    int[] centroids = new int[numClusters];
    
    // For each cluster, picks the member with the smallest summed distance to that cluster's
    // members. A cluster with no members leaves bestCluster at 0.
    for (int c = 0; c < numClusters; c++){
      int bestCluster = 0;
      double minDist = Double.MAX_VALUE;
      for (int i = 0; i < index.length; i++){
        double val = 0.0;
        if (index[i] != c){
          continue;
        }
        
        for (int j = 0; j < index.length; j++){
          if (index[j] != c){
            continue;
          }
          val += m.getElement(i,j);
        }
        if (val < minDist){
          minDist = val;
          bestCluster = i;
        }
      }
      centroids[c] = bestCluster;
    }
    return centroids;
  }
  
  // get initial clusters
  protected int[] getInitalCentroids(int[] indx) throws RelException {
    
    int[] centroids = new int[numClusters];
    int iterator = 0;
    for (int j = 0; j < numClusters; j++) {
      int centroid;
      // Only the filled prefix is searched, so unfilled zero slots do not block drawing position
      // 0.
      do {
        centroid = random.nextInt(indx.length);
      } while (RelUtils.existsInArray(centroids, iterator, centroid));
      
      centroids[iterator++] = centroid;
      
    }
    Arrays.sort(centroids);
    
    return centroids;
  }
  /**
   * Every relation in the schema that has no distance gets this AL instance while the matrix is
   * filled, and no distance again after, so a classifier's own distance fills them.
   */
  protected EMatrix getDistanceMetrix(Relation rel, int[] indx) throws RelException{
    EMatrix eMatrix = new EMatrix(indx.length, indx.length);
    AL dist = new AL();
    Vector set = new Vector();
        
    dist.setRelSchema(rel.getRelSchema());
    Enumeration e = rel.getRelSchema().relations();
    while (e.hasMoreElements()) {
      Relation rel2 = (Relation)e.nextElement();   
      // Set distance metric for given relation if not already set.
      if (!rel.getRelSchema().isDistDefined(rel2)) {
        rel.getRelSchema().setDist(rel2, dist);
        set.addElement(rel2);
      }
    }
    
    // fill the symmetric distance matrix
    for (int i = 0; i < indx.length; i++)
    {
        // Starting j at i fills both halves from one call: 4 members need 10 distance calls
        // instead of 16, counting the diagonal.
        for (int j = i; j < indx.length; j++)
        {
            double d = dist.distance(rel.instance(indx[i]), rel.instance(indx[j]));
            eMatrix.setElement(i, j, d);
            eMatrix.setElement(j, i, d);
        }
    }
    for (int i = 0; i < set.size(); i++) {
      rel.getRelSchema().setDist((Relation)set.elementAt(i), null);
    }
    return eMatrix;
    
  }
  public int getNumClusters() {
    
    return numClusters;
  }

  @Override
  public String[] getOptions() {

    String[] options = new String[6];
    int current = 0;

    if (relName == null) {
      options[current++] = "-D";
      options[current++] = "" + depth;
    } else {
      options[current++] = "-R";
      options[current++] = relName;
    }
    
    options[current++] = "-N";
    options[current++] = "" + getNumClusters();
    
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

    newVector.addElement(new Option("\tThe depth. (default 1)\n",
        "D", 1, "-D depth"));

    newVector.addElement(new Option("\tPerform filtering on a given relation.\n",
        "R", 1, "-R relation_name"));
    newVector.addElement(new Option("\tNumber of clusters. (default = 2).","N", 1, "-N <num>"));
    newVector.addElement(new Option("\tSpecify the random number seed (default 1)",
        "S", 1, "-S <num>"));

    return newVector.elements();    
  }
  
  @Override
  public void setOptions(String[] options) throws Exception {

    String depth    = Utils.getOption('D', options);
    if (depth.length() != 0) {
      this.depth = Integer.parseInt(depth);
    }
    
    String relName = Utils.getOption('R', options);
    if (relName.length() != 0) {
      this.relName = relName;
    }
    
    String numClusters = Utils.getOption('N', options);
    if (numClusters.length() != 0) {
      this.numClusters = Integer.parseInt(numClusters);
    }
    
    String seedString = Utils.getOption('S', options);
    if (seedString.length() != 0) {
      seed = Integer.parseInt(seedString);
    }
    // Recreated on every call, even without -S, so the random sequence restarts from the seed.
    random = new Random(seed);
  }
  
  @Override
  public String toString() {
  
    return super.toString();
  }
}

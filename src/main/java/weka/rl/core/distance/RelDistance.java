package weka.rl.core.distance;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Summarizable;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.Norm;
import weka.rl.core.Pointer;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;
import weka.rl.core.distance.list.ListDist;
import weka.rl.core.distance.list.ListDistEdit;

/**
 * Abstract class that represents Distance functions for computing 
 * the distance between two data sets.
 */

public abstract class RelDistance
  implements Serializable, OptionHandler, Summarizable {

  /** The relation that holds this distance */

  public Relation mainRel;

  /** The HashMap with the primary keys distance matrix for the attributes */

  protected HashMap attrsMatrixPK = new HashMap();

  /** The HashMap with the file names of the primary keys distance matrix for the attributes */

  protected HashMap attrsMatrixPKFileNames = new HashMap();

  /** The HashMap with the primary keys distance matrix set for the attributes */

  protected HashMap attrsMatrixPKSet = new HashMap();

  /** The HashMap with the file names of the primary keys distance matrix set for the attributes */

  protected HashMap attrsMatrixPKSetFileNames = new HashMap();

  /** For calclating norm of an atribute */

  protected Norm norm = new Norm();

  /** List distance computing method */

  protected ListDist listDist = null;

  /** Precomputed distaces */

  protected EMatrix distM = null;

  /**
   * Empty unless a distance matrix file was set; it is reported by getOptions and toString.
   */
  protected String matrixFile = "";


  /**
   * Creates the distance function without a relation schema.
   */

  public RelDistance() throws RelException {}

  /**
   * Initializes the distance function with the given relation schema, but
   * with default options.
   */

  public RelDistance(RelSchema RelSchema) throws RelException {

    init(RelSchema);
  }

  /**
   * Creates the distance function from another distance function
   * without copying any of its settings.
   */

  public RelDistance(RelDistance relDist) throws RelException {}

  /**
   * Initializes the distance function with the given relation schema and
   * normalization setup.
   *
   * @param RelSchema the schema of the relations
   * @param normalize whether to normalize numeric attributes
   */

  public RelDistance(RelSchema RelSchema, boolean normalize) 
    throws RelException {

    init(RelSchema);
    // Normalization is set after init, so the schema is already known to the norm.
    norm.setNorm(normalize);
  }

  /**
   * Initilizes the distance function with a new RelSchema
   */

  public void setRelSchema(RelSchema relSchema) 
    throws RelException {

    init(relSchema);
  }

  /**
   * Initializes the distance function with the given relation schema.
   *
   * @param relSchema the schema of the relations
   */

  protected void init (RelSchema relSchema) 
    throws RelException {

    // checkInstances runs on every schema change and may throw if the data is inconsistent.
    mainRel = relSchema.getRootRel();
    norm.setRelSchema(relSchema);

    // Make sure that the input in a relSchema contains consistent data
    relSchema.checkInstances();
  }


  /** Converts the value according to the attribute */

  public static double convertValue(Attribute attrFrom, 
				    Attribute attrTo, 
				    double val) 
    throws RelException {

    // Both attributes must have the same type. Nominal and string values are mapped by label: the
    // label at index val in attrFrom becomes its index in attrTo, or -1 if attrTo lacks it.
    // Numeric values pass through unchanged.
    if (attrFrom.type() != attrTo.type())
  	  throw new RelException("Types of attributes do not match");

    if (attrFrom.isString() || attrFrom.isNominal()) {

      String value = attrFrom.value((int)val);
      return attrTo.indexOfValue(value);
    }
    else
      return val;
  }


  /**
   * Calculates the distance between two instances
   *
   * @param first the first instance
   * @param second the second instance
   * @returns the distance between the two given instances
   */

  public double distance(Instance first, 
			 Instance second)
    throws RelException {

    double [] d; // Distances
    int k = 0; // the counter

    Relation rel1 = (Relation)first.dataset(); // First main relation
    Relation rel2 = (Relation)second.dataset(); // Second main relation

    // Check if the matrix for distances is present, the main relations
    // are the same, and the key attribute is of the apropriate type.
    
    if (distM != null && mainRel.relationName().equals(rel2.relationName())) {

      int keyIndex = rel2.getKeyIndex();
      if (!rel2.attribute(keyIndex).isNumeric())
        return distM.getElement(first.stringValue(keyIndex),
	  			      second.stringValue(keyIndex));
    }

    // Compute the number of the attributes
    
    int numAttrs = rel2.numAttrsUsed();
    // One slot per compared attribute, per list attribute and per link. With 3 used attributes, 2
    // children and 1 parent, d has 6 slots. Every write into d below must fit in this count.
    double totalAttrs = numAttrs + rel2.numberOfChildren() + rel2.numberOfParents();
    d = new double[(int)totalAttrs];

    // Get the schema

    RelSchema relSchema = mainRel.getRelSchema();
    int maxDepth = relSchema.getMaxDepth();
    int currentDepth = relSchema.getCurrentDepth();
    Pointer track,pt1,pt2;
    track = null;
    Relation fromRel, toRel1, toRel2;

    // Keep track of the list of distances computed
    // using recursion

    ArrayList attrLists = new ArrayList();

    // Take the head of the stack

    if (!relSchema.emptyTrack())
	    track = relSchema.peekTrack();


    // The distance is computed as a sum 
    // of distances between appropriate attributes.

    for (int p1 = 0; p1 < second.numAttributes(); p1++) {
      Attribute attr = rel2.attribute(p1);
    
	// Keys, foreign keys and the class attribute get no slot, so k counts only compared
	// attributes.
	if (rel2.isForeignKey(attr) || p1 == rel2.classIndex() 
               || rel2.isKey(attr)) 
	  {
	    continue;
	  }
	else 
	  {

	    double diff;

	    // Check whether it is a list with a separator (type 1)

	    if (rel2.isListAttr(p1, Relation.LIST_OF_CHARS))

	    diff = listDist.listDistance(rel2, // with string values
		first.stringValue(p1), second.stringValue(p1));

	  // Check whether it is a list with a pointer (type 4)

	    else if (rel2.isListAttr(p1, Relation.LIST_OF_FOREIGN_KEYS)) 
	      {
		// A pointer list (type 4) cannot be compared until relations are descended into, so its
		// slot index is remembered and d[k] stays 0.0 for now. It is filled at the end of the list
		// loop, where the i-th recorded slot is paired with the i-th entry of lists(). The order
		// of lists() must therefore follow the order of type-4 attributes.
		attrLists.add(new Integer(k));
		k++; // fist increment the list
		continue;
	      } 

	  // Check whether it is just an attribute

	    else // not a list
	      diff = difference(rel2, p1, first, second);

	    d[k++] = diff;
	    
	  }
    }
    
    // Relations are descended into when maxDepth is at least 1 and the next depth does not exceed
    // it, or when maxDepth is negative (no bound). With maxDepth 0, list slots and link slots keep
    // their default 0.0.
    if (( maxDepth >= 1) && 
	(currentDepth+1 <= maxDepth) || 
	(maxDepth < 0)) { //no upper bound on currentDepth
      
	// Now we have to compute relationships
	// as well... When computing distances
	// to relations, they are added at the end,
	// and only after combining all the distances
	// between attributes. To preserve the required
	// order, we have to keep track of the number 
	// of different iterations.
      
	relSchema.setCurrentDepth(currentDepth+1);
      
	// Descend to all foreign key relations

	// Consider all possible lists 

       for (int i = 0; i < rel2.lists().size(); i++) {

	 // Both pt1 and pt2 should point to the same relation

	 pt1 = (Pointer)rel1.lists().elementAt(i);
	 toRel1 = pt1.getToRel();
	 fromRel = pt1.getFromRel();
	 Attribute attrFrom1 = fromRel.attribute(pt1.getFromAttrIndex()); 
	 Attribute attrTo1 = toRel1.attribute(pt1.getToAttrIndex());

	 pt2 = (Pointer)rel2.lists().elementAt(i);
	 toRel2 = pt2.getToRel();
	 fromRel = pt2.getFromRel();
	 Attribute attrFrom2 = fromRel.attribute(pt2.getFromAttrIndex()); 
	 Attribute attrTo2 = toRel2.attribute(pt2.getToAttrIndex());

	 // List values are comma-separated labels. Each label is looked up in the target attribute,
	 // where Weka's indexOfValue yields -1 for an unknown label.
	 String [] s1 = first.stringValue(attrFrom1).split(",");
	 String [] s2 = second.stringValue(attrFrom2).split(",");
	 // Pairwise distance matrix between the elements of both lists; lists of 3 and 2 elements give
	 // a 3x2 matrix.
	 EMatrix eMatrix = new EMatrix(s1.length,s2.length);

	 // Fill in the attribute difference matrix

	 int l = ((Integer)attrLists.get(i)).intValue();
	 for (int m = 0; m < s1.length; m++)
	   for (int n = 0; n < s2.length; n++){ 
	     
	    double d1 = attrTo1.indexOfValue(s1[m]);
	    double d2 = attrTo2.indexOfValue(s2[n]);

	    // setting the track for the possible cycles

	    relSchema.pushTrack(pt2);

	    // Get the distance between the related records
	    RelDistance relDist = relSchema.getDist(toRel2);
	    // Each pushTrack must be matched by a popTrack. This lets the nested distance see pt2 on
	    // top of the track and detect cycles, while later siblings see the track as it was.
	    double diff = relDist.distanceSet(toRel1, toRel2, attrTo1, attrTo2, d1, d2);

	    // restore the track

	    relSchema.popTrack();

	    eMatrix.setElement(m,n,diff); // fill in the difference matrix		   	      
	   }

	 // create the input for the list distance function
	
	 ListDistEdit listDistForeign = null;
	 
	 try {

	   listDistForeign = new ListDistEdit(eMatrix,true);

	 } catch (Exception e) {

	    // Only the message of the original exception survives the wrapping.
	    throw new RelException(e.getMessage());
	 }

	 // Positional labels name the rows and columns of eMatrix. With 3 and 2 elements the lists are
	 // "r0,r1,r2" and "c0,c1".
	 String list1 = "";
	 for (int m = 0; m < s1.length; m++) {
	    if (m != s1.length - 1) list1 = list1 + "r" + m + ",";
	    else list1 = list1 + "r" + m;
	 }

	 String list2 = "";
	 for (int m = 0; m < s2.length; m++) {
	    if (m != s2.length - 1) list2 = list2 + "c" + m+ ",";
	    else list2 = list2 + "c" + m;
	 }

	 listDistForeign.setSeparator(true);
	 double diff = listDistForeign.listDistance(rel2, list1, list2);
	 // Fills the slot that was reserved when the type-4 attribute was met.
	 d[l] = diff; // fill in the appropriate list attribute
	
       }

       // Consider the links

       // Links of rel1 and rel2 are paired by position, so both relations must expose the same
       // links in the same order.
       for (int i = 0; i < rel2.links().size(); i++)
	{
	  double diff; // diference between the two relations
	  
	  pt1 = (Pointer)rel1.links().elementAt(i);
	  toRel1 = pt1.getToRel();
	  fromRel = pt1.getFromRel();
	  Attribute attrFrom1 = fromRel.attribute(pt1.getFromAttrIndex()); 
	  Attribute attrTo1 = toRel1.attribute(pt1.getToAttrIndex());
	  pt2 = (Pointer)rel2.links().elementAt(i);
	  toRel2 = pt2.getToRel();
	  fromRel = pt2.getFromRel();
	  Attribute attrFrom2 = fromRel.attribute(pt2.getFromAttrIndex()); 
	  Attribute attrTo2 = toRel2.attribute(pt2.getToAttrIndex());

	  // Check whether this pointer lies on the track
	  // and stop to avoid infinite loops

	  if (!relSchema.emptyTrack() && track.equalPointerInverse(pt2)) {
	    // If this link is the inverse of the pointer at the top of the track, following it would
	    // walk straight back to the relation we came from and recurse without end. It contributes
	    // 0.0 instead.
	    diff = 0.0; 
	  }

	  // For multitable distances weight should be nonzero
    
	  else if (rel2.getWeights() != null) {
	    // The weight array holds one entry per attribute, then one entry per link in link order.
	    // For 4 attributes, the second link reads weights[5]. A zero weight skips the recursive
	    // computation altogether, and the link contributes 0.0.
	    if (rel2.getWeights()[second.numAttributes() + i] != 0) {
	      // Translates the foreign key value into the encoding of the target attribute before the
	      // related records are compared.
	      double d1 = convertValue(attrFrom1, attrTo1, first.value(attrFrom1));
	      double d2 = convertValue(attrFrom2, attrTo2, second.value(attrFrom2));
	 
	      // setting the track for the possible cycles 
	      
	      relSchema.pushTrack(pt2);

	      // Get the distance between the related records
	      RelDistance relDist = relSchema.getDist(toRel2);
	      diff = relDist.distanceSet(toRel1, toRel2, attrTo1, attrTo2, d1, d2);
              
	      // restore the track
	      
	      relSchema.popTrack();
	    }
	    else diff = 0.0;
	  }
	  else {

	   double d1 = convertValue(attrFrom1, attrTo1, first.value(attrFrom1));
	   double d2 = convertValue(attrFrom2, attrTo2, second.value(attrFrom2));

	   // setting the track for the possible cycles 

	   relSchema.pushTrack(pt2);
	   
	   // Get the distance between the related records
	   
	   RelDistance relDist = relSchema.getDist(toRel2);
	   diff = relDist.distanceSet(toRel1, toRel2, attrTo1, attrTo2, d1, d2);
	   
	   // restore the track

	    relSchema.popTrack();
	  }	  

	  // Link distances are appended after all attribute and list slots, in link order, matching
	  // the layout of the weight array.
	  d[k++] = diff; // fill in the appropriate link distance
	
           
	}

	// Restores the depth so that callers at the same level see the value they started with.
	relSchema.setCurrentDepth(currentDepth);
    }
    
    // Combine the values computed until now
    
    return combineValues(d, rel2);
}


  /**
   * Combines vector of values to a possibly weighted single value
   *
   * @param vals the vector of values
   * @param rel main data set of instances
   * @returns the combined single value
   */

    
  public abstract double combineValues(double [] vals, Relation rel) 
    throws RelException;

  /**
   * Calculates the distance between two distribution sets
   *
   * @param r the relation that contains the attribute
   * @param attr the attribute
   * @param val1 the first distribution represented in the set form
   * @param val2 the second distribution represented in the set form
   * @returns the distance between the given two instances
   */

  public double distanceSet(Relation r, Attribute attr,
			    double val1, double val2)
    throws Exception {

    return distanceSet(r, r, attr, attr, val1, val2);
  }


  /**
   * Calculates the distance between two distribution sets
   *
   * @param r1 the first relation that contains the attribute
   * @param r2 the second relation that contains the attribute
   * @param attr1 the first attribute
   * @param attr2 the second attribute
   * @param val1 the first distribution represented in the set form
   * @param val2 the second distribution represented in the set form
   * @returns the distance between the given two instances
   */

  public abstract double distanceSet(Relation r1, Relation r2,
                               Attribute attr1, Attribute attr2, 
			       double val1, double val2) 
    throws RelException;

  /**
   * Calculates the partial distance between two single values
   *
   * @param rel the relation that contains the attribute
   * @param index the index of the attribute that the values are from
   * @param inst1 the instance with the first value
   * @param inst2 the instance with the second value
   * @returns the distance between the two given values
   * @throws RelException if the values can't be compared
   */

  public double difference(Relation rel, int index, 
			   Instance inst1, Instance inst2) 
    throws RelException {

    double val1 = inst1.value(index);
    double val2 = inst2.value(index);

    // Two missing values are treated as equal (0). Exactly one missing value gives the largest
    // distance (1).
    if (Instance.isMissingValue(val1) || Instance.isMissingValue(val2))
	{
	  if (Instance.isMissingValue(val1) && Instance.isMissingValue(val2))
          return 0;
	  else 
          return 1;
	}

    // A matrix given with -ATTR_MATRIX is indexed by the primary key of the instances, not by the
    // attribute's own value. A numeric key is looked up by its string form, so 7 becomes "7.0".
    // Any other key type is looked up by its value index.
    if (attrsMatrixPK.containsKey(rel.attribute(index).name())) {

      // Get the primary key which should be the id

      int keyIndex = rel.getKeyIndex();
      EMatrix em = (EMatrix)attrsMatrixPK.get(rel.attribute(index).name());

      switch (rel.attribute(keyIndex).type()) {

	case Attribute.NUMERIC: return em.getElement(""+inst1.value(keyIndex), 
					  	   ""+inst2.value(keyIndex));
	default : return em.getElement((int)inst1.value(keyIndex), 
		 		       (int)inst2.value(keyIndex));
      }
    }

    // Check whether it is a set


    if (attrsMatrixPKSet.containsKey(rel.attribute(index).name())) {

      //Get the primary key which is the id
      
      int keyIndex = rel.getKeyIndex();
      EMatrix em = (EMatrix)attrsMatrixPKSet.get(rel.attribute(index).name());

      try {

	// A set matrix is indexed by the attribute's own labels, and any checked exception is rethrown
	// as RelException.
	return attrMatrixDifference(em, rel.attribute(index).value((int)val1), 
		        	            rel.attribute(index).value((int)val2));

      } catch (Exception e) {throw new RelException(e.getMessage());}

    }

    // Numeric values are compared after normalization. Nominal values give 0 when equal and 1
    // otherwise. Every other attribute type contributes 0.
    switch (rel.attribute(index).type()) {
      // Check for strings and nominals as well later
	case Attribute.NUMERIC:
                                return Math.abs(norm.norm(rel, val1, index)-    
               						  norm.norm(rel, val2, index));
        case Attribute.NOMINAL: if((int)val1 == (int)val2)
					return 0;
	  			else 
					return 1;
	default: return 0;
    }
  } 

  /**
   * Calculates the distance between two categorical (nominal or string) values
   * based on the coindexence matrix.
   *
   * @param exm an ExtendedMatrix that contains the similarities between 
   * elements of the two compared sets
   * @param val1 the first value
   * @param val2 the second value
   * @returns the distance computed by the AL algorithm
   */

  protected double attrMatrixDifference(EMatrix exm, String val1, 
					String val2) 
    throws Exception {


    FastVector fv = exm.getRowNames();
    int size = fv.size();
    ArrayList v1 = new ArrayList();
    ArrayList v2 = new ArrayList();

    // Fill in the vectors with the indices of 
    // elements corresponding to the given values.

    for (int i = 0; i < size; i++) {

      // Labels match row names case-insensitively, and a label may match several rows.
      if (((String)fv.elementAt(i)).compareToIgnoreCase(val1) == 0) 
        v1.add(new Integer(i));
    
      if (((String)fv.elementAt(i)).compareToIgnoreCase(val2) == 0)
        v2.add(new Integer(i));

    }

    int [] v1s = new int[v1.size()];
    int [] v2s = new int[v2.size()];
  
    // If only one value occurs among the row names, the distance is 1. If neither occurs, it is 0.
    if (v1s.length == 0 && v2s.length != 0)  
      return 1.0;

    if (v2s.length == 0 && v1s.length != 0) 
      return 1.0;

    if (v1s.length == 0 && v2s.length == 0) 
      return 0.0;
    
    // The same label matched by a single row on each side is distance 0, without reading the
    // matrix.
    if (val1.compareToIgnoreCase(val2) == 0 
	&& v1s.length == 1 && v2s.length == 1) return 0.0;

    // Create the submatrix with the elements of 
    // the original matrix identified by two vectors.

    EMatrix grp = new EMatrix(v1s.length, v2s.length);

    for (int i = 0; i < v1s.length; i++) 
      v1s[i] = ((Integer)v1.get(i)).intValue();
    
    for (int i = 0; i < v2s.length; i++)
      v2s[i] = ((Integer)v2.get(i)).intValue();

    // Row indices are also used as column indices, so the columns of the matrix must come in the
    // same order as its rows.
    for (int i = 0; i < v1s.length; i++)
      for (int j = 0; j < v2s.length; j++)
        grp.setElement(i,j,exm.getElement(v1s[i],v2s[j]));

    // Compute the distances between given two sets
    // with the Agreggate Linkage distance 
    // (Default one)

    return (new AL()).compute(grp);

  }

  public void setDistMatrix (EMatrix distM, String matrixFile) {

    this.distM = distM;
    this.matrixFile = matrixFile;
  }

  /**
   * Parses a given list of options. <p/>
   *
   <!-- options-start -->
   * Valid options are: <p/>
   * 
   * <pre> -N
   *  Don't normalize numeric attributes.</pre>
   * 
   * <pre> -L &lt;list_distance_class&gt;
   *  The full class name of the list distance method
   *  followed by options (if any)</pre>
   * 
   * <pre> -ATTR_MATRIX Primary_column_name:file_with_matrix
   *  Read the distance matrix for the values of the primary columns 
   *  which have no entry in the local schema from the given file</pre>
   * 
   * <pre> -ATTR_MATRIX_SET Column_name:file_with_matrix
   *  Read the distance matrix for the values of the columns
   *  which contain comma separated (categorical) sets.
   *  For comparing these values use the Agreggate Linkage distance method</pre>
   * 
   * <pre> -A &quot;file_with_distance_matrix&quot;
   *  Read the distance matrix from a file</pre>
   * 
   <!-- options-end -->
   * 
   * @param options the list of options as an array of strings
   * @exception Exception if an option is not supported
   */

  public void setOptions (String[] options) throws Exception {

    String llistdist = Utils.getOption('L', options); 
    llistdist = weka.core.Utils.unbackQuoteChars(llistdist);
    llistdist = weka.rl.core.RelUtils.removeQuotes(llistdist);

    // Normalization is on unless -N is given.
    norm.setNorm(!Utils.getFlag('N', options));
      
    if (llistdist.length() != 0) {

      // Parse the options for the list distance method
 
      HashMap hm = weka.rl.core.RelUtils.nameOptions(llistdist);
      listDist = (ListDist)weka.rl.core.RelUtils.
	   forName(ListDist.class, 
		   (String)hm.get("name"), 
		   (String [])hm.get("options"));
    }

    // The maps are rebuilt on each call, so earlier matrices do not carry over.
    attrsMatrixPK = new HashMap();
    attrsMatrixPKFileNames = new HashMap();

    String matrixForAttr = "";

    // Utils.getOption removes each option it returns, so this loop reads every -ATTR_MATRIX
    // occurrence until none is left.
    do {

       matrixForAttr = Utils.getOption("ATTR_MATRIX", options);

       if (matrixForAttr.length() != 0) {

   	  matrixForAttr = weka.rl.core.RelUtils.removeQuotes(matrixForAttr);
  	  matrixForAttr = Utils.unbackQuoteChars(matrixForAttr);
      
	  // matrixForAttr contains the name of the attribute
	  // and the name of the corresponding file with the matrix

      	  String opt[] = matrixForAttr.split(":");
      	  EMatrix em = new EMatrix(new BufferedReader(new FileReader(opt[1])));

          // Labels are required because lookups go by key or value name.
          if (!em.isLabels())
            throw new Exception("Distance matrix in "+opt[1]+" must have labels");

	  // Declaring the same attribute twice is rejected.
	  if (attrsMatrixPK.containsKey(opt[0]))
            throw new Exception("-ATTR_MATRIX : Multiple declarations for the same attribute");

      	  attrsMatrixPK.put(opt[0], em);
	  attrsMatrixPKFileNames.put(opt[0], opt[1]);
       }

    } while (matrixForAttr.length() != 0);

    attrsMatrixPKSet = new HashMap();
    attrsMatrixPKSetFileNames = new HashMap();

    String matrixForAttrSet = "";

    do {

       matrixForAttrSet = Utils.getOption("ATTR_MATRIX_SET", options);

       if (matrixForAttrSet.length() != 0) {

   	  matrixForAttrSet = weka.rl.core.RelUtils.removeQuotes(matrixForAttrSet);
  	  matrixForAttrSet = Utils.unbackQuoteChars(matrixForAttrSet);
      
	  // matrixForAttrSet contains the name of the attribute
	  // and the name of the corresponding file with the matrix

      	  String opt[] = matrixForAttrSet.split(":");
      	  EMatrix em = new EMatrix(new BufferedReader(new FileReader(opt[1])));

          if (!em.isLabels())
            throw new Exception("Distance matrix in "+opt[1]+" must have labels");

	  if (attrsMatrixPKSet.containsKey(opt[0]))
            throw new Exception("-ATTR_MATRIX_SET : Multiple declarations for the same attribute");

      	  attrsMatrixPKSet.put(opt[0], em);
	  attrsMatrixPKSetFileNames.put(opt[0], opt[1]);
       }

    } while (matrixForAttrSet.length() != 0);

    matrixFile = Utils.getOption('A',options);

    if (matrixFile.length() != 0) {

      BufferedReader bfr = new BufferedReader(new FileReader(matrixFile));
      setDistMatrix(new EMatrix(bfr), matrixFile);
    }

    // Any option left over after parsing throws.
    Utils.checkForRemainingOptions(options);
  }

  /**
   * Gets the current settings of the distance function.
   *
   * @return an array of strings suitable for passing to setOptions
   */

  public String [] getOptions() {

      // The array has a fixed size; slots not filled are set to empty strings, which
      // toSummaryString skips.
      String [] options = new String [5+2*attrsMatrixPK.size()+2*attrsMatrixPKSet.size()];

      int current = 0;

      if (!norm.getNorm()) 
	options[current++] = "-N";
        
      if (listDist != null) {
  
        options[current++] = "-L"; 
        options[current++] = "\"" + Utils.backQuoteChars(listDist.toSummaryString())+"\"";
      }

      if (distM != null) {
      	options[current++] = "-A";
      	options[current++] = matrixFile;
      }

      Iterator it = attrsMatrixPKFileNames.keySet().iterator();

      int num = 0;

      while (it.hasNext()) {

	String key = (String)it.next();

	options[current++] = "-ATTR_MATRIX";
        options[current++] = key+":"+attrsMatrixPKFileNames.get(key);
        num++;

      }

      it = attrsMatrixPKSetFileNames.keySet().iterator();
      while (it.hasNext()) {
	String key = (String)it.next();
	options[current++] = "-ATTR_MATRIX_SET";
	options[current++] = key+":"+attrsMatrixPKSetFileNames.get(key);
      }

      // Fill up rest of array with empty strings

      while (current < options.length) {
        options[current++] = "";
      }

      return options;
  }
  

  /**
   * Returns an enumeration describing the available options
   *
   * @return an enumeration of all the available options
   */

  public Enumeration listOptions() {

    FastVector fv;

    fv = new FastVector(1);
  
    fv.addElement(new Option("\tDon't normalize numeric attributes.", 
                             "N", 0, "-N"));

    fv.addElement(new Option("\tThe full class name of the list distance method\n"
			     +"\tfollowed by options (if any)", 
		             "L", 1,"-L \"<list_distance_class>\""));

    fv.addElement(new Option("\tRead the distance matrix from a file", 
                             "A", 0,"-A \"file_with_distance_matrix\""));

    return fv.elements();
  }

  /**
   * Returns the norm method
   */

  public Norm getNorm() {

	return norm;

  }


  /** 
   * Outputs the decription of options
   */

  protected static String makeOptionString () {

      
    StringBuffer optionsText = new StringBuffer();
    optionsText.append("\n\nGeneral options:\n\n");
    optionsText.append("-T <name of input file>\n");
    optionsText.append("\tSets input MTARFF file. (required)\n");
    optionsText.append("-M \"<distance_class>\"\n");
    optionsText.append("\tThe full class name of the main distance method\n");
    optionsText.append("\tfollowed by distance method options (if any). (required)\n");
    optionsText.append("-L \"<list_distance_class>\"\n");
    optionsText.append("\tThe full class name of the list distance method\n");
    optionsText.append("\tfollowed by options (if any).\n");
    optionsText.append("-O <name of output file>\n");
    optionsText.append("\tSets output file.\n");
    optionsText.append("-N <number>\n");
    optionsText.append("\tSets number of instances to compute mutual distances.\n");
    optionsText.append("\t(Default all instances from the main table)\n");
    optionsText.append("-D\n");
    optionsText.append("\tCompute only diagonal of the distance matrix\n");
    optionsText.append("\t(default - compute all matrix)\n");
    optionsText.append("-U\n");
    optionsText.append("\tompute only the upper triangle of the distance matrix (together with diagonal)\n");
    optionsText.append("\t(default - compute all matrix)\n");
    optionsText.append("-v\n");
    optionsText.append("\tVerbose mode.\n");
    optionsText.append("-h\n");
    optionsText.append("\tPrints help message.\n");

    return optionsText.toString();
  }

  /**
   * Returns a description of the distance function as a string
   *
   * @return a string describing the distance function
   */

  public String toString() {

    StringBuffer text = new StringBuffer();

    text.append("\nRel Distance:\n========================================\n");
    text.append("Distance name: \""+getClass().getName()+"\"\n");
    if (distM != null )
      text.append("Distance matrix: \""+matrixFile+"\"\n");
    text.append("Number of relations: "+mainRel.getRelSchema().size()+"\n");
    text.append("Main relation name: \""+mainRel.relationName()+"\"\n");
    text.append("Normalization of numeric attributes: "+norm.getNorm()+"\n");
    text.append("Is symmetric: "+(this instanceof Symmetrizable)+"\n");
    text.append("Is reflexive: "+(this instanceof Reflexible)+"\n");

    if (mainRel.isWeights()) {

	text.append("Weights of attributes for the main table:\n");
	
	int numAttrs = mainRel.numAttributes(); 
	int numRels = mainRel.numberOfChildren();
	double [] weights = mainRel.getWeights();

	// Attribute weights come first, then one weight per child relation at index numAttrs+i, in
	// children order.
	if (numAttrs > 0)
	    text.append("Attributes:\n");
	for (int i = 0; i < numAttrs; i++) {

		text.append("  ");
		text.append(mainRel.attribute(i).name());
		text.append(" = ");
		text.append(Utils.doubleToString(weights[i],4));
		text.append("\n");
	}

	if (numRels > 0)
	    text.append("Relations:\n");
	int i = 0;	
	for (Enumeration e2 = mainRel.children(); 
			e2.hasMoreElements(); ) {
		
	    	Pointer pt = (Pointer)e2.nextElement();
		text.append("  ");
		text.append(pt.getToRel().relationName());
		text.append(" = ");
		text.append(weights[numAttrs+i++]);
		text.append("\n");
	    }
	    
	text.append("}");
	text.append("\n");
    }

    text.append("====\n");

    return text.toString();
  }

  /**
   * Returns a description of the distance function as a string
   *
   * @return a string describing the distance function
   */

  public String toSummaryString() {

    StringBuffer text = new StringBuffer();

    text.append(getClass().getName());
    String [] options = getOptions();
    for (int i = 0; i < options.length; i++) {
      // Empty and null entries are skipped, so the fixed-size options array prints cleanly.
      if ((options[i] != null) && (options[i].trim().length() != 0)) {
        text.append(" ");
        text.append(options[i]);
      }
    }
    
    return text.toString();
  }



  /**
   * Main method for testing this class
   *
   * @param args the options (use -h for help)
   */

  public static void main (String [] args) {

      try {

	  Reader r = null;
	  FileWriter fileWriter = null;
	  RelDistance relDist = null;
	  RelSchema relSchema = null;
	  Relation rootRel = null;
	  int num = 0, currNum = 0;
	  long t = 0;

	  // Read input
	  String distString = Utils.getOption('M', args);
	  String numString = Utils.getOption('N', args);
	  String outputFileString = Utils.getOption('O', args);
	  String trainFileString = Utils.getOption('T', args);
          boolean output = Utils.getFlag('o',args);
	  boolean upper = Utils.getFlag('U',args);
          boolean diagonal = Utils.getFlag('D',args);
	  boolean verbose = Utils.getFlag('v',args);
	  boolean help = Utils.getFlag('h',args);

	  // Initalize the distance measure
	  String dstString = "";

	  // Throws if any option remains that was not read above.
	  Utils.checkForRemainingOptions(args);

	  if (distString.length() > 0)
	    {
	      HashMap hm = weka.rl.core.RelUtils.nameOptions(distString);
	      dstString = (String)hm.get("name");
	      relDist = (RelDistance)weka.rl.core.RelUtils.forName(RelDistance.class, (String)hm.get("name"),
							   (String [])hm.get("options"));
	      if (help)
		{
		  String dstOptions = "";
	      
		  if (relDist != null) 
		    {
		      Enumeration e = relDist.listOptions();
		      
		      dstOptions += "\nOptions specific to "+dstString+":\n\n";
		      while (e.hasMoreElements()) 
			{
			  Option o = (Option) e.nextElement();
			  dstOptions += o.synopsis()+"\n";
			  dstOptions += o.description()+"\n";
			}
		    }
		  
		  System.err.println(makeOptionString()+dstOptions);
		  throw new Exception("Help requested.");
		}

	      if (trainFileString.length() > 0)
		{
		  r = new BufferedReader(new FileReader(trainFileString));
                  relSchema = new RelSchema(r);
		  rootRel = relSchema.getRootRel();
                  relDist.setRelSchema(relSchema);
		  // The distance read from -M also serves as the default for relations in the schema.
		  relSchema.setMissingDist(relDist); // setup default value
		}	
	      else 
		{
		  System.err.println(makeOptionString());
		  throw  new Exception("No training file given.");		
		}
	    }
	  else 
	    {
	      System.err.println(makeOptionString());
	      throw new Exception("No distance measure given.");
	    }

	  if (verbose) System.out.print(relDist);
	  
	  if (outputFileString.length() > 0)
	    {
	      fileWriter = new FileWriter(outputFileString);
	    }
	  if (numString.length() > 0)
	    {
	      num = Integer.parseInt(numString);
	    }

	  // Parsing is finished.

	  if (num > 0)
	      currNum = Math.min(num, rootRel.numInstances());
	  else currNum = rootRel.numInstances();
	      
	  EMatrix m = new EMatrix(currNum,currNum);

	  // The distance actually used is the one the schema assigns to the root relation.
	  RelDistance dist = relSchema.getDist(rootRel);

	  // Computing the distance matrix

	  for (int i = 0; i < currNum; i++) {

	      // With -U only pairs with j >= i are computed and mirrored into both cells. The time is
	      // doubled to stand for the mirrored entries.
	      if (upper)
		for (int j = i; j < currNum; j++) {

		    // Getting time this way so that optimizations will work

		    long trainTimeStart = System.currentTimeMillis();
		    
		    double d = dist.distance(rootRel.instance(i),rootRel.instance(j));

		    t += 2*(System.currentTimeMillis() - trainTimeStart);
		    m.setElement(i,j,d);
		    m.setElement(j,i,d);

		}
	      else if (!diagonal) 
                for (int j = 0; j < currNum; j++) {

		    // Getting time this way so that optimizations will work
		    
		    long trainTimeStart = System.currentTimeMillis();
		
		    double d = dist.distance(rootRel.instance(i),rootRel.instance(j));

		    t += System.currentTimeMillis() - trainTimeStart;
		    m.setElement(i,j,d);

                }
	      else {

                 //Getting time this way so that optimizations will work
		 
		 long trainTimeStart = System.currentTimeMillis();

		 // With -D only self-distances are computed, and other cells keep their initial value.
		 double d = dist.distance(rootRel.instance(i),rootRel.instance(i));

		 t += System.currentTimeMillis() - trainTimeStart;
                 m.setElement(i,i,d);

	      }

	  }

	  // Set the names of the instances

	  FastVector names = new FastVector(currNum);

	  for (int i = 0; i < currNum; i++) {

		int keyIndex = rootRel.getKeyIndex();
                if (keyIndex == -1) continue;
		Instance currInst = rootRel.instance(i);
		if (rootRel.attribute(keyIndex).isNumeric())
		     names.addElement (""+currInst.value(keyIndex));
		else names.addElement (""+currInst.stringValue(keyIndex));
	  }

	  m.setColumnNames(names);
	  m.setRowNames(names);	  
	  
	  // Average time in seconds to get a distance between two instances

	  String tString = Utils.doubleToString((double)t/(currNum*currNum)/1000.0,2);
	  if (verbose && dist.listDist != null) {
	      System.out.println("\nList Distance:");
	      System.out.println(dist.listDist);
	  }

	  if (verbose) {
	      System.out.print("\nThe resulting distance matrix is symetric: "+m.isSymmetric());
	      System.out.println("\nAverage time of computing mutual distances: "+tString+" seconds\n");
	  }

	  // The matrix goes to standard output when verbose or when there is no output file, unless -o
	  // is given.
	  if (verbose || fileWriter == null) 
             if (!output) System.out.print(m.toString());

	  if (fileWriter != null)
	    {
                m.write(fileWriter);
	        fileWriter.close();
	    }
          
          if (output) {
	    String s = dist.toSummaryString();
            // With -o the output file name is built from the summary string: package prefixes,
            // quotes and whitespace are removed, and the path is placed under matrix/ with the
            // suffix .dist.matrix.
            s = s.replaceAll("[^\\s]+\\.([^\\s\\.]+(\\s.*)?)$","matrix/$1.dist.matrix");
	    s = s.replaceAll("weka\\.[^\\-]+\\.([^\\.\\-,]+)","$1");
	    s = s.replaceAll("\\\"",""); 
	    s = s.replaceAll("\\s",""); 
	    fileWriter = new FileWriter(s);
            m.write(fileWriter);
	    fileWriter.close();
          }



      } catch (Exception e) {

		// Every failure, including a help request, ends here with a printed stack trace.
		e.printStackTrace(); 
      }

  }
}

package weka.rl.core;

import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Summarizable;
import weka.core.Utils;

/**
 * Class for handling a relation, combining the information
 * that is needed for the multi-relational ARFF format.
 *
 */
public class Relation 
  extends Instances 
  implements Summarizable {

  /**
   * Flags for representing attribute encoded lists.
   */
  //indicator for list of chars
  public final static int LIST_OF_CHARS = 1;

  //indicator for list of strings
  public final static int LIST_OF_STRINGS = 2;

  //indicator for list of numbers
  public final static int LIST_OF_NUMBERS = 3;

  //indicator for list of foreign keys
  public final static int LIST_OF_FOREIGN_KEYS = 4;

  /*
   * Character, that separates values in lists of chars/strings/numbers
   */
  public final static String LIST_SEPARATOR = ",";

  /**
   * This "dataset" contains all relations (tables in DB) that
   * point to this relation. In the case of the target relation
   * this attribute is empty.
   */
  protected FastVector parents = new FastVector();

  /**
   * This "dataset" contains all relations (tables in DB) that
   * this relation points to. In the case of the bottom relation
   * this attribute is empty.
   */
  protected FastVector children = new FastVector();

  /**
   * The index to the key attribute
   */
  protected int keyIndex = -1;

  /**
   * A reference to the relational schema this relation
   * belongs to.
   */
  protected RelSchema relSchema = null;
  
  /**
   * Flag that indicates if this is the main relation or not.
   * Majority of relations that participate in the model
   * will have this flag set to false. Use
   * <code>setMain()</code> to set the flag and
   * <code>isMain()</code> to test it.
   */
  protected boolean main = false;

  /**
   * Weights of the attributes, followed by the weights of the linked relations.
   */
  protected double[] weights = null;

  /**
   * This is to be used for all indices we might need. Instead of
   * inicializing them all here, we'll enclose them in AttrIndex
   * object only when they are needed. Also we can easily
   * create a function like updateIndices() and that way all
   * all indices are consistent with the content of the relation.
   */
  protected AttrIndex attrIndex = new AttrIndex();

  /**
   * This is an array that stores an indicator for
   * each attribute if it represents a list. The
   * indicator usually represents the type of 
   * objects that are written in the ARFF format to 
   * denote a list.
   */
  protected int[] attrTypes = null;

  /**
   * This vector is used to store all pointers whose FromAttribute
   * is a list of foreign keys (as defined in the ARFF file).
   */
  protected FastVector lists = new FastVector();

  /**
   * Flags that can be set by the loader. In general, if no
   * lists are present or none of the lists consists of
   * chars then the value of the corresponding flag is
   * <code>false<code>. The flag <code>isLists</code> is
   * set to <code>true</code> if at least one attribute
   * representing a list is present.
   */
  protected boolean isLists = false;
  protected boolean isListsOfChars = false;

  /****************************
   * CONSTRUCTOR METHODS      *
   ****************************/

  /**
   * Sets up a relation by reading all the information from the ARFF file.
   *
   * @param reader - reader to input ARFF file
   */
  public Relation(Reader reader) throws IOException {
    super(reader);
    // All entries start at 0, which matches no LIST_OF_* flag, so no attribute is treated as a
    // list until the loader marks it.
    attrTypes = new int[this.numAttributes()];
  } 

  /**
   * Create an empty Relation from specific Relation object.
   * All the headers, including parents, children, lists
   * and key index, are initialized from this object.
   *
   * @param dataset contains original headers
   * @param capacity
   */
  public Relation(Relation dataset, int capacity) {
    super(dataset, capacity);

    // Links are copied into new Pointer objects, so editing a link here does not touch the
    // source's lists. relSchema, by contrast, stays shared with the source. attrIndex starts empty
    // and is only filled when instances are copied in.
    keyIndex = dataset.keyIndex;
    parents.removeAllElements();
    for ( int i=0; i<dataset.parents.size(); i++ ) {
      Pointer newPt = new Pointer((Pointer)dataset.parents.elementAt(i));
      parents.addElement(newPt);
    }
    children.removeAllElements();
    for ( int i=0; i<dataset.children.size(); i++ ) {
      Pointer newPt = new Pointer((Pointer)dataset.children.elementAt(i));
      children.addElement(newPt);
    }
    lists.removeAllElements();
    for ( int i=0; i<dataset.lists.size(); i++ ) {
      Pointer newPt = new Pointer((Pointer)dataset.lists.elementAt(i));
      lists.addElement(newPt);
    }
    attrTypes = new int[dataset.attrTypes.length];
    System.arraycopy(dataset.attrTypes, 0, attrTypes, 0, attrTypes.length);

    // Reset explicitly so that a source without weights leaves this relation without weights as
    // well.
    weights = null;
    if ( dataset.weights != null ) {
      weights = new double[dataset.weights.length];
      System.arraycopy(dataset.weights, 0, weights, 0, dataset.weights.length);
    }
    main = dataset.main;
    isLists = dataset.isLists;
    isListsOfChars = dataset.isListsOfChars;
    relSchema = dataset.relSchema;
  }

  /**
   * Initialize a new Relation object, create a RelSchema object
   * and conect this relation to the RelSchema object.
   *
   * @param dataset
   * @param capacity
   * @param withNewRelSchema, if this is true we create a new RelSchema
   *  object and place the original RelSchema object as a single rel inside
   */
  public Relation(Relation dataset, int capacity, boolean withNewRelSchema) {
    this(dataset,capacity);
    if (withNewRelSchema){
      // The new schema is built from the source's schema, and this relation then takes the place
      // of the relation with the same name inside it.
      relSchema = new RelSchema(dataset.getRelSchema());
      relSchema.replaceRel(this,this.relationName());
    }
  }

  /**
   * Create a new Relation object that is initialized from a given <code>Relation</code>
   * object
   * 
   * @param dataset
   */
  public Relation(Relation dataset) {
    this(dataset, dataset.numInstances());
    dataset.copyInstances(0, this, dataset.numInstances());
  }

  /**
   * Create a new Relation object that is initialized from a given <code>Relation</code>
   * object
   * 
   * @param dataset
   * @param withNewRelSchema, if this is set to true a new RelSchema 
   * object containing only this relation is created
   */
  public Relation(Relation dataset, boolean withNewRelSchema) {
    this(dataset, dataset.numInstances(), withNewRelSchema);
    dataset.copyInstances(0, this, dataset.numInstances());
  }

  /**
  * Creates a new set of instances by copying a
  * subset of another set.
  *
  * @param source the Relation from which a subset is to be created
  * @param first the index of the first instance to be copied
  * @param toCopy the number of instances to be copied
  * @exception IllegalArgumentException if first and toCopy are out of range
  */
  public Relation(Relation source, int first, int toCopy) {
    // The range check can only run after this(...), so the empty copy with capacity toCopy already
    // exists when the exception is thrown.
    this(source, toCopy);
    if ((first < 0) || ((first + toCopy) > source.numInstances()))
      throw new IllegalArgumentException("Parameters first and/or toCopy out "+
        "of range");
    source.copyInstances(first, this, toCopy);
  }

  /**
  * Creates a new set of instances by copying a
  * subset of another set.
  *
  * @param source the Relation from which a subset is to be created
  * @param first the index of the first instance to be copied
  * @param toCopy the number of instances to be copied
  * @param withNewRelSchema boolean flag indicatting if this relation
  *   should be placed in a new RelSchema object
  *
  * @exception IllegalArgumentException if first and toCopy are out of range
  */
  public Relation(Relation source, int first, int toCopy, boolean withNewRelSchema) {

    this(source, toCopy, withNewRelSchema);
    if ((first < 0) || ((first + toCopy) > source.numInstances()))
      throw new IllegalArgumentException("Parameters first and/or toCopy out "+
        "of range");
    source.copyInstances(first, this, toCopy);
  }
  


  /**
   * Create a relation from a given parameters. 
   *
   * @param name
   * @param attInfo
   * @param capacity
   */
  public Relation(String name, FastVector attInfo, int capacity) {
    super(name, attInfo, capacity);
    // All entries start at 0, meaning no attribute is a list.
    attrTypes = new int[this.numAttributes()];
  }

  /**
   * Copies instances from this set to the end of another one. This method
   * overrides the one from <code>Instances</code> class because the
   * destination is a Relation whose indices have to be rebuilt.
   *
   * @param from the index of the first instance to be copied
   * @param dest the destination for the instances
   * @param num the number of instances to be copied
   */
  
  protected void copyInstances(int from, Instances dest, int num) {
    // Plain Instances (Weka's own copies of a relation) only get the rows. A Relation's indices
    // are rebuilt once, after all instances are added, so lookups through attrIndex reflect the
    // copied rows.
    for (int i = 0; i < num; i++) 
      dest.add(instance(from + i));
    
    if (dest instanceof Relation)
      ((Relation) dest).attrIndex.makeIndices((Relation) dest);
  }
  
  /*****************************
   * PUBLIC METHODS *
   ******************************/

  /**
   * Setter and getter methods for "main" flag
   * that tells if this is the main table or not.
   */
  protected void setMain(boolean main) {
    this.main = main;
  }
  protected boolean isMain() {
    return main;
  }
  

  public void setKeyIndex(int keyIndex){
    this.keyIndex = keyIndex;
  }
  
  public int getKeyIndex(){
    return keyIndex;
  }
  
  public boolean isKeyDefined(){
    return (keyIndex != -1);
  }
  
  /****************************************************************************
  /*   These function are used when building connections between tables       *
  /****************************************************************************/ 
  /*
   * Parent/child relationship is concerned concerning the target relation - 
   * if the current relation has a link that points to the target relation, we 
   * say its a parent, otherwise its a child.
   * 
   * We do not add our selfs automatically. If this is desired,
   * that should be done with functions RelSchema.addParent/Child()
   * 
   * If we have a reflexive link R->R, then R will be added automatically
   * as a parent, but we won't add ourselves as a child (even if we are) - 
   * we'll treat this link as a parent link :)
   */
  
  /**
   * Add a pointer to the parents vector. 
   * 
   * @param pointer Pointer
   */
  public void addParent(Pointer pointer) {
    parents.addElement(pointer);
  }
  
  /**
   * Enumerates all parents. 
   * 
   * @return Enumeration
   */
  public Enumeration parents() {
    return parents.elements();
  }
  
  /**
   * Check if the vector holding parents contains any parents.
   * 
   * @return boolean has/hasn't parents
   */
  public boolean hasParents() {
    if (parents.size() > 0)
      return true;
    else
      return false;  
  }
  
  /**
   * Check how many parents do we have.
   * 
   * @return int number of parents
   */
  public int numberOfParents() {
    return parents.size();
  }

  /**
   * Get parent relation at the position <code>position
   * @param position
   * @return
   */
  public Relation parentAt(int position) throws RelException {
    try{
      // Any failure, such as an out-of-range position, is reported as a RelException. childrenAt
      // does not wrap its errors this way.
      return ((Pointer)parents.elementAt(position)).getToRel();
    }catch(Exception e){
      throw new RelException("No parent relation at a given position.");
    }
  }

  public void addChild(Pointer pointer) {
    children.addElement(pointer);
  }

  public Enumeration children() {
    return children.elements();
  }

  public Relation childrenAt(int position) {
    return ((Pointer)children.elementAt(position)).getToRel();
  }

  public Pointer childLinkAt(int position) {
    return (Pointer)children.elementAt(position);
  }

  public boolean hasChildren() {
    if (children.size() > 0)
      return true;
    else
      return false;  
  }

  public int numberOfChildren() {
    return children.size();
  }
  
  /** 
   * Returns all links of this relation, the children links first,
   * followed by the parent links.
   * 
   * @return FastVector
   */
  public FastVector links() {
    // Children come first, then parents; the weights layout printed in toSummaryString follows the
    // same order.
    FastVector fv = new FastVector(parents.size() + children.size());
    Pointer pt;
    Enumeration e = children();
    while ( e.hasMoreElements() ) {
    	pt = (Pointer)e.nextElement();
    	fv.addElement(pt);
    }
    Enumeration e1 = parents();
    while ( e1.hasMoreElements() ) {
    	pt = (Pointer)e1.nextElement();
    	fv.addElement(pt);
    }
    return fv;
  }


  /**
   * Replaces all links to the specified relation name with the new one. 
   *
   * NOTE! This might cause some problems unless all links to the given
   * relation are updated at once.
   *
   * @param rel the new relation
   * @param relName the name of the old relation
   */
  public void replaceRelLinks(Relation rel, String relName) {

    // links() returns the same Pointer objects held in parents and children, so these setters
    // change the stored links. Both ends are tested separately, so a reflexive link has both ends
    // replaced.
    FastVector links = this.links();
    for (int i=0; i<links.size(); i++){
      Pointer pt = (Pointer)links.elementAt(i);
      if (relName.equals(pt.getFromRel().relationName()))
        pt.setFromRel( rel );
      if (relName.equals(pt.getToRel().relationName()))
        pt.setToRel(rel);
    }
  }

  /**
   * Setter and getter for a reference to the parent RelSchema object.
   */
  public void setRelSchema(RelSchema relSchema){
    this.relSchema = relSchema;
  }

  public RelSchema getRelSchema(){
    return relSchema;
  }
  
  public Instance getInstance(double pk) {

    // Linear scan that returns the first instance whose key equals pk within Utils.eq tolerance,
    // or null if none does.
    for (int i=0; i<this.numInstances(); i++)
      if (Utils.eq(this.instance(i).value(keyIndex),pk))
        return this.instance(i);
    return null;
  }

  /**
   * Check if the attribute that is labeled as a list
   * is ok to be used as a list. That is, it must be a 
   * string attribute (not a key, class or foreign
   * key) and all values <code>instance(i).stringValue(j)<code>
   * must match the regex of its list type.
   *
   * @param attr
   * @param type - the list type it is to be marked as (one of LIST_OF_*)
   */
  protected void checklListAttr(Attribute attr, int type) throws MTARFFException {

    // Checked first, because attr.index() is needed just below.
    if ( attr == null )
      throw new MTARFFException("Attribute declared as list " +
        "does not exists in relation \"" + relationName() +"\"");
    if ( this.m_ClassIndex == attr.index() ||
      this.isKey(attr) || this.isForeignKey(attr) )
      throw new MTARFFException("List attribute is declared as " +
        "class,key or foreing key (attribute:\"" + attr.name() +
        "\",relation:\"" + relationName() +"\")");
    if ( !attr.isString() )
      throw new MTARFFException("List attribute must be declared " +
        "as a string (attribute:\"" + attr.name() +
        "\",relation:\"" + relationName() +"\")");
    for (int i=0; i<this.numInstances(); i++){
      String val = this.instance(i).stringValue(attr);
      // Values are checked against the given list type, before it is stored. An empty string
      // matches every pattern.
      switch (type){
        case LIST_OF_CHARS:
          // Chars lists allow only letters and digits with no separator. Strings and foreign-key
          // lists also allow '_' and ','. Numbers lists allow digits only.
          if ( !val.matches("[a-zA-Z0-9]*") )
            throw new MTARFFException("Wrong format of list attribute. "+
              "(attribute: \"" + attr.name() + "\", relation: \"" + 
                relationName() + "\")");
          break;
        case LIST_OF_STRINGS:
        case LIST_OF_FOREIGN_KEYS:
          if ( !val.matches("[a-zA-Z0-9_,]*") )
            throw new MTARFFException("Wrong format of list attribute. "+
              "(attribute: \"" + attr.name() + "\", relation: \"" +
                relationName() + "\")");
          break;
        case LIST_OF_NUMBERS:
          if ( !val.matches("[0-9]*") )
            throw new MTARFFException("Wrong format of list attribute. "+
              "(attribute: \"" + attr.name() + "\", relation: \"" +
                relationName() + "\")");
          break;
      }
    }
  }

  /**
   * Mark the given attribute as a list of the given type.
   *
   * @param attrName - attribute name
   * @param type - type of the list (one of LIST_OF_*)
   */
  protected void addListAttr(String attrName, int type) throws MTARFFException {
    Attribute attr = this.attribute(attrName);
    this.checklListAttr(attr, type);
    // Setting any list type marks the relation as having lists, and isListsOfChars stays true once
    // set.
    attrTypes[attr.index()] = type;
    this.isLists = true;
    if ( type == LIST_OF_CHARS )
      isListsOfChars = true;
  }

  public boolean isListAttr(int index) {
    int type = attrTypes[index];
    if ( type != LIST_OF_CHARS && type != LIST_OF_NUMBERS &&
         type != LIST_OF_STRINGS && type != LIST_OF_FOREIGN_KEYS )
      return false;
    else
      return true;
  }

  public boolean isListAttr(int index, int type) {
    int trueType = attrTypes[index];
    if ( trueType != type )
      return false;
    // True only when the stored type equals type and type is one of the four list flags.
    if ( type != LIST_OF_CHARS && type != LIST_OF_NUMBERS &&
         type != LIST_OF_STRINGS && type != LIST_OF_FOREIGN_KEYS )
      return false;
    else
      return true;

  }

  /**
   * Returns the number of attributes that are intepreted as lists.
   * 
   * @return number of attributes that are vectors
   */
  public int numListAttr() {
    int k=0;
    for (int i=0; i<numAttributes(); i++){
      if ( isListAttr(i) )
        k++;
    }
    return k;
  }

  /**
   * Add a <code>LIST_OF_FOREIGN_KEYS<code> to the list of pointers.
   * Append it on the end of the list.
   *
   * @param pt pointer whose from-attribute is the list of foreign keys
   */
  protected void addListOfForeignKeys(Pointer pt) throws MTARFFException {
    
    Attribute attr = this.attribute(pt.getFromAttrName());
    this.checklListAttr(attr, LIST_OF_FOREIGN_KEYS);
    // The pointer is kept in lists in insertion order. Unlike addListAttr, this never sets
    // isListsOfChars.
    attrTypes[this.attribute(pt.getFromAttrName()).index()] = LIST_OF_FOREIGN_KEYS;
    lists.addElement(pt);
    this.isLists = true;
  }

  public Enumeration listsOfForeignKeys(){
    return lists.elements();
  }

  /**
   * Get functions for member variables.
   */
  public boolean isListsOfChars() {
    return isListsOfChars;
  }

  public boolean isLists() {
    return isLists;
  }

  public FastVector lists(){
    return lists;
  }

  public boolean isWeights() {
    if (weights != null)
      return true;
    else
      return false;
  }

  public void setWeights(double[] weights) {
    this.weights = weights;
  }

  public double[] getWeights() {
    return weights;
  }

  /**
   * Creates a bootstrap sample from this relation.
   * If replace is true then objects are sampled
   * with repeats (bagging, ...). In this case size
   * of the new relation can be arbitrary. If replace
   * is false then the size must be <=numInstances().
   */
  public Relation sample(boolean replace, int size, Random random)
      throws RelException {
    
    Relation newRel = new Relation(this, size, true);
    int randomNum;
    int[] ints = new int[size];
    int iterator =0;
    int relSize = this.numInstances();
    for (int i=0; i<size; i++) {
      // With replacement, indices may repeat and size may exceed numInstances(). An empty relation
      // makes nextInt(0) throw.
      if (replace)
        randomNum = random.nextInt(relSize);
      else
        while (true){
          randomNum = random.nextInt(relSize);
          if (RelUtils.existsInArray(ints,iterator,randomNum))
            continue;
          else
            break;
        }
      // Chosen indices are recorded in both modes, but only the no-replacement branch consults
      // them.
      ints[iterator++] = randomNum;
      newRel.add(this.instance(randomNum));
    }

    /*
     * Now update indices since we have new Instance objects.
     */
    newRel.updateIndices();
    return newRel;
  }

  public static int indexOfInstance(Instances inst, int attrIndex, double val) {
    
    int numInst = inst.numInstances();
    // Returns the first matching position within Utils.eq tolerance, or -1 if there is none.
    for (int i=0; i<numInst; i++)
      if (Utils.eq(inst.instance(i).value(attrIndex),val))
        return i;
    return -1;
  
  }
  
  /**
   * Returns the index of the first instance holding both values, within Utils.eq tolerance, or -1.
   * It does not count occurrences.
   */
  public int coocurence(int attrIndex1, double val1, int attrIndex2, double val2) {
    
    int numInst = this.numInstances();
    for (int i=0; i<numInst; i++)
      if (Utils.eq(this.instance(i).value(attrIndex1),val1) &&
          Utils.eq(this.instance(i).value(attrIndex2),val2))
        return i;
    return -1;
  
  }


  /*****************************
   * Utility methods           *
   ****************************/

  /**
   * Count the number of distinct values for given attribute.
   * Works for (more or less) Nominal and ordered attributes.
   * 
   * @param attIndex index of the attribute we are counting
   * @return number of different values, -1 if a value is missing
   */
  public final int numDstValues(int attIndex) {
  // Get sorted indices with respect to value. 
    double[] attVals = this.attributeToDoubleArray(attIndex);
    int[] sorted = Utils.sort(attVals);
    double prev = 0;
    int counter = 0;

    Attribute attr = this.attribute(attIndex);

    if (attr.isNumeric()) {

      for (int i=0; i<sorted.length; i++) {
        Instance current = this.instance(sorted[i]);
        if (current.isMissing(attIndex))
          return -1;
        // Numeric values are compared with Utils.gr, so values within its tolerance count as one.
        // Nominal and string indices are compared exactly.
        if (i == 0 || Utils.gr(current.value(attIndex), prev)) {
          prev = current.value(attIndex);
          counter ++;
        }
      }

    }else if (attr.isNominal() || attr.isString()) {

      for (int i=0; i<sorted.length; i++) {
        Instance current = this.instance(sorted[i]);
        if (current.isMissing(attIndex))
          return -1;
        if (i == 0 || current.value(attIndex) > prev) {
          prev = current.value(attIndex);
          counter ++;
        }
      }

    }

    return counter;
    
  }


  /**
   * This is just a copy of the function:
   * <code>public boolean checkForStringAttributes()<code>
   * 
   * The difference is that here we skip attributes with
   * list flag, keys, foreign keys and the class.
   *
   */
  public boolean checkForStringAttrs() {

    int numAttrs = numAttributes();
    for (int i=0; i<numAttrs; i++) {
      Attribute attr = attribute(i);
      // Keys, foreign keys, list attributes and the class are ignored, so only plain string
      // attributes count.
      if (attr.isString() && !isListAttr(i) && !this.isKey(attr) &&
          i != classIndex() && !this.isForeignKey(attr) )
        return true;
    }
    return false;
    
  }

  /**
   * Checks if this relation has attributes of type date.
   * 
   * @return
   */
  public boolean checkForDateAttrs() {

    int numAttrs = numAttributes();
    for (int i=0; i<numAttrs; i++)
      if (this.attribute(i).type() == Attribute.DATE)
        return true;
    
    return false;
    
  }

  /**
   * Returns an enumeration of all the attributes from the
   * relation that are foreign keys.
   */
  public Enumeration foreignKeys() {

    Pointer pt;
    FastVector fv = new FastVector(parents.size());

    for (int i=0; i<parents.size(); i++){
      pt = (Pointer)parents.elementAt(i);
      // The attribute is taken from each parent link's from-relation.
      fv.addElement(pt.getFromRel().attribute(pt.getFromAttrIndex()));
    }
    return fv.elements();
  }


  /**
   * Test whether this attribute is a key attribute of this relation.
   */
  public boolean isKey(Attribute attr) {

    // The key is matched by attribute name, and -1 means no key has been set.
    if (keyIndex == -1)
      return false;
    else if (attr.name().equals(this.attribute(keyIndex).name()))
      return true;
    else
      return false;
  }

  /**
   * Test whether this attribute is a foreign key of this relation.
   */
  public boolean isForeignKey(Attribute attr) {

    Pointer pt;
    for (int i=0; i<parents.size(); i++){
      pt = (Pointer)parents.elementAt(i);
      // Only the attribute index is compared, so an attribute of another relation at the same
      // index also matches.
      if (pt.getFromAttrIndex() == attr.index())
        return true;
    }
    return false;
  }

  /**
   * Test if relation has compatible headers with the current instance of
   * Relation object.
   */
  public boolean compatibleHeaders(Relation rel) {

    if ( this.m_ClassIndex != rel.m_ClassIndex )
      return false;
    if ( this.m_Attributes.size() != rel.m_Attributes.size() )
      return false;    
    for (int i=0; i<this.m_Attributes.size(); i++){
      Attribute attr1 = this.attribute(i);
      Attribute attr2 = rel.attribute(i);
      // Attributes are compared by class, name and type only. Nominal labels are not compared, and
      // links are compared only by count.
      if ( !attr1.getClass().equals(attr2.getClass()) )
        return false;
      if ( !attr1.name().equals(attr2.name()) )
        return false;
      if ( attr1.type() != attr2.type() )
        return false;
    }
    if ( this.keyIndex != rel.keyIndex )
      return false;
    if ( this.parents.size() != rel.parents.size() )
      return false;
    if ( this.children.size() != rel.children.size() )
      return false;
    return true;
  }

  /**
   * Enumerate all the attributes in the relation, skipping
   * key and foreign key attributes.
   */
  public Enumeration enumerateAttrsWithoutKeys() {
    
    int numAttrs = numAttributes();
    FastVector fv = new FastVector(numAttrs);
    Attribute attr;
    for (int i=0; i<numAttrs; i++){
     attr = this.attribute(i);
     if (!isKey(attr) && !isForeignKey(attr))
       fv.addElement(attr);
    }
    return fv.elements();
  }

  /**
   * Returns the position of the instance inside the relation.
   * Compares all attribute values except the class; two missing
   * values are treated as equal.
   * 
   * @param inst the instance we're looking for
   * @return index of the instance, -1 if instance was not found
   */
  public int indexOf(Instance inst) {
    
    // inst must belong to a Relation. Header mismatch, including a different key index or link
    // count, returns -1 without scanning.
    Relation rel = (Relation)inst.dataset();
    if ( !rel.compatibleHeaders(this) )
      return -1;
    for (int i=0; i<this.numInstances(); i++){
      Instance instance = this.instance(i);
      boolean found = true;
      for (int j=0; j<instance.numAttributes(); j++){
        if (this.classIndex() == j)
          continue;
        // Exact comparison is used here. NaN never equals NaN, so two missing values need this
        // explicit test to count as a match.
        if ( instance.value(j) != inst.value(j) )
          if (!(Double.isNaN(instance.value(j)) &&
              Double.isNaN(inst.value(j))) ){
            found = false;
            break;
          }
      }
      if ( found )
        return i;
    }
    return -1;
  }

  /**
   * Returns the number of non-class, non-key, non-foreign key
   * attributes in the relation; list attributes are counted twice.
   */
  public int numAttrsUsed() {

    int numAttrsUsed = 0;
    for (int i=0; i<this.numAttributes(); i++){
      Attribute attr = this.attribute(i);
      if ( attr.isNominal() || attr.isNumeric() || attr.isString() )
        if ( i != this.classIndex() && !this.isKey(attr) &&
             !this.isForeignKey(attr) )
          numAttrsUsed++;
      // A string list attribute is counted a second time. For example, two numeric attributes plus
      // one list attribute, besides class and key, give 4.
      if ( attr.isString() && isListAttr(i) )
        numAttrsUsed++;
    }
    return numAttrsUsed;
  }

  /**
   * Equal to <code>Instance.equal(Instance)</code>
   * function with one slight difference. We don't
   * consider keys and foreign keys in the Relation here.
   */
  public static boolean equalInstances(Instance i1, Instance i2) {
    
    if ( !i1.equalHeaders(i2) )
      return false;
    // Class, key and foreign-key checks use i1's relation only. Numeric values are compared with
    // tolerance; every other type is compared by its string value, which for nominal attributes is
    // the label.
    Relation rel = (Relation)i1.dataset();
    for (int i=0; i<i1.numAttributes(); i++ ){
      Attribute attr = i1.attribute(i);
      if ( i == rel.classIndex() )
        continue;
      if ( rel.isKey(attr) || rel.isForeignKey(attr) )
        continue;
      switch ( attr.type() ){
      case Attribute.NUMERIC:
        if ( !Utils.eq(i1.value(i),i2.value(i)) )
          return false;
        break;
      default:
        if ( !i1.stringValue(i).equals(i2.stringValue(i)) )
          return false;
        break;
      }
    }
    return true;
  }


  // -----------------------------------------------------------------------
  // The following functions should be fixed as soon as
  // we start using them. First there must be added
  // code to handle lists. Next, the values of key attribute
  // should be updated according to new numbering of 
  // instances.
  // -----------------------------------------------------------------------

   /**
   * Gets the training set for a fold of cross-validation
   * on this set.
   *
   * @param numFolds the number of folds in the cross-validation.
   * Must be greater than 1.
   * @param numFold 0 for the first fold, 1 for the second, ...
   * @return the train fold
   */
  public Instances trainCV(int numFolds, int numFold) {
  
    if (numFolds < 2)
      throw new IllegalArgumentException("Number of folds must be at least 2!");
    if (numFolds > numInstances())
      throw new IllegalArgumentException("Can't have more folds than instances!");
  
    int numInstForFold = numInstances() / numFolds;
    int offset;

    if (numFold < numInstances() % numFolds) {
      numInstForFold++;
      offset = numFold;
    } else {
      offset = numInstances() % numFolds;
    }
    // Fold layout: with 10 instances and 3 folds the base size is 3 and the remainder 1, so fold 0
    // covers indices 0..3, fold 1 covers 4..6 and fold 2 covers 7..9. The training set is
    // everything before and after that block.
    Relation train = new Relation(this, numInstances() - numInstForFold, true);
    int first = numFold * (numInstances() / numFolds) + offset;
    copyInstances(0, train, first);
    // Each copyInstances call rebuilds the destination's indices, so after this second call the
    // indices cover both halves.
    copyInstances(first + numInstForFold, train,
  		numInstances() - first - numInstForFold);
    // The schema's copied distances were bound to the whole relation, before this fold took its
    // place: they are bound again, to the fold's rows.
    train.relSchema.bindDistances();
  
    return train;
  }
  
  
  /**
   * Gets the training set for a fold of cross-validation and
   * randomizes the order of its instances.
   *
   * @param numFolds the number of folds in the cross-validation. Must be 
   * greater than 1.
   * @param numFold 0 for the first fold, 1 for the second, ...
   * @param random the random number generator
   * @return the train fold 
   */
  public Instances trainCV(int numFolds, int numFold, Random random) {
  
    // The cast holds because the trainCV overload above always builds a Relation.
    Relation train = (Relation)trainCV(numFolds, numFold);
    train.randomize(random);
    return train;
  }

  /**
   * Gets the test set for a fold of cross-validation on this set.
   *
   * @param numFolds the number of folds in the cross-validation. 
   * Must be greater than 1.
   * @param numFold 0 for the first fold, 1 for the second, ...
   * @return the test fold
   */
  public Instances testCV(int numFolds, int numFold) {

    if (numFolds < 2)
      throw new IllegalArgumentException("Number of folds must be at least 2!");
    if (numFolds > numInstances())
      throw new IllegalArgumentException("Can't have more folds than instances!");
 
    int numInstForFold = numInstances() / numFolds;
    int offset;

    // The first (numInstances() % numFolds) folds take one extra instance each, and the offset
    // shifts later folds past those extra instances. This must stay identical to trainCV so the
    // test and training folds partition the relation.
    if (numFold < numInstances() % numFolds) {
      numInstForFold++;
      offset = numFold;
     }else
      offset = numInstances() % numFolds;
    
    Relation test = new Relation(this, numInstForFold, true);
    int first = numFold * (numInstances() / numFolds) + offset;
    copyInstances(first, test, numInstForFold);
  
    return test;
  }

  public void updateIndices() {
    attrIndex.updateIndices(this);
  }

  public int[] getIndices(Attribute attr, double value) {
    return attrIndex.getIndices(attr, value);
  }

  public Hashtable getIndices(Attribute attr) {
    return attrIndex.getIndices(attr);
  }

  public int getMaxCard(Attribute attr) {
    return attrIndex.getMaxCard(attr);
  }
  

  /** 
   * For target relation:
   * 
   * Takes the attribute's index and calculates variance of the differences,
   * across all instances in the relation.
   * 
   *
   */
  public double relVariance(int attrIndex) 
  throws Exception {
    
    // Class and key attributes are rejected because this relation is treated as the target
    // relation.
    if ( (attrIndex == classIndex()) || (attrIndex == keyIndex) ) 
      throw new Exception("Attribute is either class or PK."); 
    
    double temp = 0;
    int numInst = this.numInstances();
    // The array holds every ordered pair, including i==j and both (i,j) and (j,i), so it takes
    // numInst*numInst doubles. The variance is taken over that whole matrix.
    double [] d = new double[numInst*numInst];
    
    for (int i=0; i<numInst; i++) {
      for (int j=0; j<numInst; j++) {
        
        // Indices at or past numAttributes() refer to child links, in the same layout as the
        // weights array. With 5 attributes, attrIndex 6 selects child link 1, and the distance is
        // computed between the linked sets of the two instances' key values.
        if (attrIndex >= this.numAttributes()) {
          double pk1 = this.instance(i).value(keyIndex);
          double pk2 = this.instance(j).value(keyIndex);
        
          Relation lowerRel = this.childrenAt(attrIndex-this.numAttributes());
          Pointer p = this.childLinkAt(attrIndex-this.numAttributes());
          temp = relSchema.getDist(this).distanceSet(            
              lowerRel, 
              lowerRel.attribute(p.getToAttrName()),
              pk1, 
              pk2);
        }
        else
          temp = relSchema.getDist(this).difference(this, attrIndex, this.instance(i), this.instance(j));

        d[i*numInst + j] = temp;
      }
    }
    
    return Utils.variance(d);
  }

  /** 
   * For target relation
   * 
   * Returns the relation as a String.
   */
  public String toSummaryString() {
    StringBuffer text = new StringBuffer();
    Pointer tmp = null;
    text.append("Table name: "+ this.relationName() +"\n");
    text.append("---------------\n");
    
    text.append("Parents: \n");
    Enumeration e = this.parents.elements();
    while (e.hasMoreElements()){
      tmp = (Pointer) e.nextElement();
      text.append(tmp.toString());
    }
    
    text.append("Children: \n");
    e = this.children.elements();
    while (e.hasMoreElements()){
      tmp = (Pointer) e.nextElement();
      text.append(tmp.toString());
    }
    
    // A negative class index means no class is set, so no class line is printed.
    if (this.classIndex() >= 0)
        text.append("Class attribute: "+ this.classAttribute().name() +"\n");
    
    int i;
    text.append("Lists: \n");
    if (isLists)
      for(i=0;i<this.attrTypes.length; i++){
        // Zero means the attribute is not a list, so such attributes are skipped.
        if (this.attrTypes[i] > 0) {
          switch (attrTypes[i]){
          case LIST_OF_CHARS: 
            text.append("- "+ attribute(i).name()+ "("+ i+ ") -> ");
            text.append("CHAR\n");
            break;
          case LIST_OF_STRINGS: 
            text.append("- "+ attribute(i).name()+ "("+ i+ ") -> ");
            text.append("STRING\n");
            break;
          case LIST_OF_NUMBERS: 
            text.append("- "+ attribute(i).name()+ "("+ i+ ") -> ");
            text.append("NUMBER\n");
            break;
          case LIST_OF_FOREIGN_KEYS: 
            e = this.lists.elements();
            while (e.hasMoreElements()){
              tmp = (Pointer) e.nextElement();
              if (tmp.getFromAttrName().equals(attribute(i).name()))
                text.append(tmp.toString());
            }
            break;
          }
        }
      }
    
    //-------------------------------------
    // Print the attribute weights
    //-------------------------------------
    if ( isWeights() ) {
      int numAttrs = this.numAttributes();
      int numRels = this.numberOfChildren();
      Pointer pt;
      text.append("Attributes weights: \n");
      text.append("{\n");
      
      if (numAttrs > 0 )
        text.append("Attributes:\n");
      for (i=0; i<numAttrs; i++) {
        text.append("  ");
        text.append(attribute(i).name());
        text.append(" = ");
        text.append(weights[i]);
        text.append("\n");
      }

      i=0;
      if (numRels > 0 )
        text.append("Relations:\n");
      for (Enumeration en = this.children();en.hasMoreElements();){
        pt = (Pointer)en.nextElement();
        text.append("  ");
        text.append(pt.getToRel().relationName());
        text.append(":");
        text.append(pt.getToRel().attribute(pt.getToAttrIndex()).name());
        if ( pt.getToAttrIndex() > -1 )
          text.append("("+pt.getToAttrIndex()+")");
        text.append(" = ");
        // Weights are read as numAttrs entries for the attributes, then one per child link, then
        // one per parent link. The weights array must therefore be at least numAttrs +
        // numberOfChildren() + numberOfParents() long.
        text.append(weights[numAttrs+i++]);
        text.append("\n");
      }
      for (Enumeration en = this.parents();en.hasMoreElements();){
        pt = (Pointer)en.nextElement();
        text.append("  ");
        text.append(pt.getToRel().relationName());
        text.append(":");
        text.append(pt.getToRel().attribute(pt.getToAttrIndex()).name());
        if ( pt.getToAttrIndex() > -1 )
          text.append("("+pt.getToAttrIndex()+")");
        text.append(" = ");
        text.append(weights[numAttrs+i++]);
        text.append("\n");
      }
      text.append("}");
      text.append("\n");
 
    }  
    
    return text.toString();
  }

}

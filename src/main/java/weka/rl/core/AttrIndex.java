package weka.rl.core;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import weka.core.Attribute;
import weka.core.FastVector;

/**
 * Class AttrIndex keeps, for each existing value of each attribute
 * involved in foreign keys, the key or the class, the list of indices of
 * instances with this value.
 */

public class AttrIndex implements Serializable {

  /** Indices */
  protected Hashtable indices = new Hashtable();

  public AttrIndex() {}
  /**
   * Builds the indices immediately from rel.
   */
  public AttrIndex(Relation rel) {
    makeIndices(rel);
  }

  /**
   * Updates the indices after changes of the relation.
   */
  public void updateIndices(Relation rel) {

    makeIndices(rel);
  }

  /**
   * Creates the list of indices for each attribute involved in a foreign key,
   * for the key and for the class attribute.
   */
  public void makeIndices(Relation rel) {

    Attribute a;

    // Clearing first drops entries for attributes that are no longer keys, foreign keys or the
    // class.
    clearIndices();

    // Elaborate all foreign keys
    Enumeration e2 = rel.foreignKeys();
    while (e2.hasMoreElements()) {
      a = (Attribute)e2.nextElement();
      indices.put(a, makeIndicesForAttr(rel, a));
    }

    // Elaborate the key (if any)
    if (rel.isKeyDefined()) {
      a = rel.attribute(rel.getKeyIndex());
      indices.put(a, makeIndicesForAttr(rel, a));
    }

    // Elaborate the target attribute (if any)
    if (rel.classIndex() >= 0) {
      a = rel.classAttribute();
      indices.put(a, makeIndicesForAttr(rel, a));
    }
  }

  /**
   * Clears all the lists of indices of the relation.
   */
  public void clearIndices() {

    indices.clear();
  }

  /**
   * Makes the list of indices for the distinct values of attribute attr.
   * @param rel <code>Relation</code> the relation
   * @param attr <code>Attribute</code> the key attribute
   * @return <code>Hashtable</code> the list of instance indices
   */
  protected Hashtable makeIndicesForAttr(Relation rel, Attribute attr) {

    // The capacity is only a sizing hint. Values are keyed as Double, so equal values share one
    // list, and indices are stored in ascending order. Example: values 3, 5, 3 give {3.0: [0, 2],
    // 5.0: [1]}.
    Hashtable ht = new Hashtable(rel.numDistinctValues(
    attr));
    Double d;
    for (int i=0; i<rel.numInstances(); i++) {
      d = new Double(rel.instance(i).value(attr));
      if (ht.containsKey(d)) {
        ((FastVector)ht.get(d)).addElement(new Integer(i));
      }
      else {
        FastVector fv = new FastVector(1);
        fv.addElement(new Integer(i));
        ht.put(d, fv);
      }
    }
    d = null;
    // The second pass swaps each list for an int[]. Replacing the value under an existing key
    // leaves the key set unchanged.
    Enumeration e = ht.keys();
    while (e.hasMoreElements()) {
      d = (Double)e.nextElement();
      FastVector fv = (FastVector)ht.get(d);
      int fvSize = fv.size();
      int[] iTab = new int[fvSize];
      for (int i=0; i<fvSize; i++) {
        iTab[i] = ((Integer)fv.elementAt(i)).intValue();
      }
      ht.put(d, iTab);
    }
    return ht;
  }

  /**
   * Gets the indices of instances with value d in the attribute attr
   * @param attr <code>Attribute</code> the attribute
   * @param d <code>double</code> the value
   * @return <code>int[]</code> the list of indices
   */
  public int[] getIndices(Attribute attr, double d) {

    // Returns an empty array for a value no instance has. attr must be one that makeIndices
    // indexed.
    int[] indx = (int[])(((Hashtable)indices.get(attr)).get(new Double(d)));
    if (indx == null) return new int[0];
    return indx;
  }

  /**
   * Gets the Hashtable of indices for the attribute attr
   * @param attr <code>Attribute</code> the attribute
   * @return <code>Hashtable</code> the hashtable
   */
  public Hashtable getIndices(Attribute attr) {

    return (Hashtable)indices.get(attr);
  }

  /**
   * Gets the max cardinality of the values of the attribute
   * @param attr <code>Attribute</code> the attribute
   * @return <code>int</code> the max cardinality
   */
  public int getMaxCard(Attribute attr) {

    // Size of the largest group of instances sharing one value, and 0 when the relation has no
    // instances. In the example above it is 2.
    int maxCardinality = 0;
    Hashtable ht = (Hashtable)indices.get(attr);
    // Get the list of indices for each distinct value
    Enumeration e = ht.elements();
    while (e.hasMoreElements()) {
      int[] indexes = (int[])e.nextElement();
      // Check the cardinality
      if (indexes.length > maxCardinality) {
       maxCardinality  = indexes.length;
      }
    }
  return maxCardinality;
  }
}

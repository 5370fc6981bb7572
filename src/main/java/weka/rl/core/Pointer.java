package weka.rl.core;

import java.io.Serializable;

/**
 * Class Pointer which defines arcs between two relations. Base structure for
 * the schema graph.
 */

public class Pointer implements Serializable {


  /** The relation the pointer comes from */
  protected Relation fromRel = null;
  
  /** The name of the relation the pointer comes from */
  protected String fromRelName = null;
  
  /** The name of the attribute the pointer starts from */
  protected String fromAttrName = null;
  
  /** The index of the attribute the pointer starts from */
  protected int fromAttrIndex = -1;

  /** The relation the pointer goes to */
  protected Relation toRel = null;
  
  /** The name of the relation the pointer goes to */
  protected String toRelName = null;

  /** The index of the attribute the pointer ends at */
  protected int toAttrIndex = -1;

  /** The name of the attribute the pointer ends at */
  protected String toAttrName = null;

  /**
   * Construct a pointer based on the name of the relation it comes from 
   * and the name
   * of the relation the pointer points to, plus
   * the name of the attribute of the Foreign Key in the fromRelation
   * and the name of the attribute of the Foreign Key in the toRelation
   * @param fromRelName <code>String</code> the name of the from relation
   * @param toRelName <code>String</code> the name of the to relation
   * @param fromAttrName <code>String</code> the name of the from attribute
   * @param toAttrName <code>String</code> the name of the to attribute
   */
  public Pointer(String fromRelName, String toRelName,
                 String fromAttrName, String toAttrName) {
   // Only names are set here. The relation references stay null and both attribute indices stay -1
   // until setFromRel and setToRel resolve them.
   this.fromRelName = fromRelName;
   this.toRelName = toRelName;
   this.fromAttrName = fromAttrName;
   this.toAttrName = toAttrName;
  }

  /**
   * Copies field by field, so both pointers refer to the same Relation objects.
   */
  public Pointer (Pointer p){
    fromRel = p.fromRel;
    fromRelName = p.fromRelName;
    fromAttrName = p.fromAttrName;
    fromAttrIndex = p.fromAttrIndex;
    toRel = p.toRel;
    toRelName = p.toRelName;
    toAttrName = p.toAttrName;
    toAttrIndex = p.toAttrIndex;
  }

  /**
   * Set the "fromRel" field and fromAttrIndex
   * @param fromRel the relation the pointer comes from
   */
  public void setFromRel(Relation fromRel) {
    this.fromRel = fromRel;
    // fromAttrName must name an attribute of fromRel, since the index is resolved by name here.
    fromAttrIndex = this.fromRel.attribute(fromAttrName).index();
  }

  /**
   * Returns the relation the pointer comes from
   * @return relation
   */
  public Relation getFromRel() {
   return fromRel;
  }

  /**
   * Returns the name of the relation the pointer comes from
   * @return <code>String</code> the relation's name
   */
  public String getFromRelName() {
   return fromRelName;
  }

  /**
   * Set the relation pointed by the pointer
   * @param toRel relation pointed by the pointer
   */
  public void setToRel(Relation toRel) {
    this.toRel = toRel;
    // toAttrName must name an attribute of toRel, since the index is resolved by name here.
    toAttrIndex = this.toRel.attribute(toAttrName).index();
  }

  /**
   * Returns the relation pointed by the pointer
   * @return <code>Relation</code> the relation
   */
  public Relation getToRel() {
    return toRel;
  }

  /**
   * Returns the name of the relation pointed by the pointer
   * @return <code>String</code> the relation's name
   */
  public String getToRelName() {
    return toRelName;
  }

  /**
   * Returns the name of the attribute the pointer starts from
   * @return <code>String</code> name of attribute
   */
  public String getFromAttrName() {
    return fromAttrName;
  }

  /**
   * Returns the index of the from attribute
   * @return <code>int</code> the index
   */
  public int getFromAttrIndex() {
    return fromAttrIndex;
  }

  /**
   * Returns the name of the to attribute
   * @return <code>String</code> name of attribute
   */
  public String getToAttrName() {
    return toAttrName;
  }

  /**
   * Returns the index of the to attribute
   * @return <code>int</code> the index
   */
  public int getToAttrIndex() {
    return toAttrIndex;
  }

  /**
   * Returns the inverse of the pointer specified as argument.
   * @param p <code>Pointer</code>
   */
  public static Pointer inverse(Pointer p) {
    // Swaps relation names and attribute names, then resolves the indices. p must have both
    // relations set.
    Pointer pt = new Pointer(p.toRelName, p.fromRelName,p.toAttrName, p.fromAttrName);
    pt.setToRel(p.getFromRel());
    pt.setFromRel(p.getToRel());
    return pt;
  }

  /**
   * Equality method for pointers.
   * @param pt <code>Pointer</code> the pointer
   * @return <code>boolean</code> if equal true otherwise false
   */
  public boolean equalPointer(Pointer pt) {
    // Compares resolved attribute indices and relation names, not attribute names or relation
    // objects. Pointers not yet resolved all carry -1 and so match on names alone.
    if (this.fromAttrIndex != pt.getFromAttrIndex()) return false;
    if (this.toAttrIndex != pt.getToAttrIndex()) return false;
    if (!(this.fromRelName.equals(pt.getFromRelName()))) return false;
    if (!(this.toRelName.equals(pt.getToRelName()))) return false;
    return true;
  }

  /**
   * Equality method for inverse pointers.
   * @param pt <code>Pointer</code> the pointer
   * @return <code>boolean</code> if pt is the inverse of this true otherwise false
   */
  public boolean equalPointerInverse(Pointer pt) {
    // True when pt runs in the opposite direction between the same relations and attributes.
    if (this.toAttrIndex != pt.getFromAttrIndex()) return false;
    if (this.fromAttrIndex != pt.getToAttrIndex()) return false;
    if (!(this.toRelName.equals(pt.getFromRelName()))) return false;
    if (!(this.fromRelName.equals(pt.getToRelName()))) return false;
    return true;
  }

  /*
   * Return a textual description of a pointer.
   */
  @Override
  public String toString() {
    // Needs both relations set, since the attribute names are read from them.
    StringBuffer sb = new StringBuffer();
    sb.append("- ");
    sb.append(fromRelName); sb.append(":");
    sb.append(fromRel.attribute(fromAttrIndex).name()); sb.append("(" + fromAttrIndex + ")");
    sb.append(" -> ");
    sb.append(toRelName); sb.append(":");
    sb.append(toRel.attribute(toAttrIndex).name()); sb.append("(" + toAttrIndex + ")");
    sb.append("\n");
    return sb.toString();
  }
}

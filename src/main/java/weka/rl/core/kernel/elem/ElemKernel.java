package weka.rl.core.kernel.elem;

import java.io.Serializable;

import weka.core.Attribute;
import weka.core.Instance;
import weka.rl.core.Norm;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;
import weka.rl.core.kernel.KernelException;
import weka.rl.core.kernel.cache.ElemKernelCache;

/**
 * Implements an abstract class for an elementary relational kernel. Every other
 * elementary relational kernel used for any computation must inherit this
 * class.
 * 
 */
public abstract class ElemKernel
    implements Serializable {

  /** The default value for the normalization parameter. */
  public static final boolean FS_ELEM_KERNEL_NORM_DEFAULT = false;

  /** The default cache size for elementary kernels. */
  public static final int CACHE_SIZE_DEFAULT = 250007;

  /** The relational schema of the input data. */
  protected RelSchema relSchema = null;

  /** The normalization parameter. */
  protected Norm norm = null;

  /** The number of kernel evaluations made. */
  protected int kernelEvals = 0;

  /** Kernel cache object. */
  protected ElemKernelCache elemKernelCache = null;

  /**
   * Constructor.
   * 
   * @param cache
   *          The size of the cache.
   */
  public ElemKernel(int cache) {
    // Each kernel owns its cache, so cached values never mix between kernels.
    elemKernelCache = new ElemKernelCache(cache);
  }

  /**
   * Sets the relational schema that will be used by the kernel functions
   * throughout the object's life.
   * 
   * @param relSchema
   *          The relational schema.
   * @exception RelException
   *              If an error occurs.
   */
  public void setRelSchema(RelSchema relSchema)
    throws RelException {
    // Order matters: the cache's initCache needs the schema, and precompute then calls this
    // kernel's dotProd on every instance. Precomputing calls dotProd directly, so it adds nothing
    // to kernelEvals.
    this.relSchema = relSchema;
    elemKernelCache.setRelSchema(relSchema);
    elemKernelCache.precompute(this);

    kernelEvals = 0;
  }

  /**
   * Computes the kernel function between an instance and an instance in a
   * relation.
   * 
   * @param id1
   *          The id of the first instance. If set to -1, inst1 is the instance
   *          to be computed
   * @param id2
   *          The id of the second instance from rel.
   * @param inst1
   *          The first instance, if id1 == -1.
   * @param rel
   *          The second instance's relation
   * @exception RelException
   *              If an error occurs.
   * @return The kernel eval between an instance from the given relation.
   */
  public abstract double eval(int id1, int id2, Instance inst1, Relation rel)
    throws RelException, KernelException;

  /**
   * Used to compute the kernel function between two train instances.
   * 
   * @param inst1
   *          The first training instance
   * @param inst2
   *          The second training instance
   * @return The kernel function evaluation.
   * @throws RelException
   *           If an error occurs.
   * @throws KernelException
   *           If an error occurs.
   */
  public double eval(Instance inst1, Instance inst2)
    throws RelException, KernelException {
    Relation rel1 = (Relation) inst1.dataset();
    Relation rel2 = (Relation) inst2.dataset();

    // -1 marks inst1 as an instance without an id in the cache, so the pair is never cached. inst2
    // is found by its position in its own dataset.
    return eval(-1, rel2.indexOf(inst2), inst1, rel2);
  }

  /**
   * Computes the dot product between two instances for the standard attributes.
   * Note: WEKA's values for nominal attributes are indexes from zero to numVals
   * - 1.
   * 
   * @param firstInst
   *          First instance.
   * @param secondInst
   *          Second instance.
   * @return The dot product between the given instances for the standard
   *         attributes
   * @exception KernelException
   *              If this computation is not possible.
   */
  public double dotProd(Instance firstInst, Instance secondInst)
    throws KernelException {

    double result = 0.0;
    boolean stdAttrs = false;

    // the number of values that has to be checked
    int n1 = firstInst.numValues();
    int n2 = secondInst.numValues();

    // get the class index
    Relation trainRel = (Relation) secondInst.dataset();
    // Attribute types, key flags and the class index all come from secondInst's relation, so
    // firstInst must share its attribute layout.
    int classIndex = trainRel.classIndex();

    // the 2 pointers
    int p1 = 0;
    int p2 = 0;

    // Merge walk over the stored values of both instances in ascending attribute index. Only
    // indexes stored in both are compared: indexes {0,2,5} and {2,3,5} compare 2 and 5.
    while (p1 < n1 && p2 < n2) {
      // get indexes. Both are correct.
      int ind1 = firstInst.index(p1);
      int ind2 = secondInst.index(p2);

      double val1 = firstInst.valueSparse(p1);
      double val2 = secondInst.valueSparse(p2);

      // increment the value of the dot product
      if (ind1 == ind2) {
        int type = trainRel.attribute(ind1).type();

        // computing dot product on standard attributes
        if (ind1 != classIndex
          && !trainRel.isForeignKey(firstInst.attribute(ind1))
          && !trainRel.isKey(firstInst.attribute(ind1))) {
          stdAttrs = true;

          // compare the value if both are standard attributes and they are not
          // missing values
          if (!Instance.isMissingValue(val1) && !Instance.isMissingValue(val2)) {
            // if the atribute is nominal compare indexes
            if (type == Attribute.NOMINAL) {
              // Nominal values add 1 on an equal index: 2 and 2 add 1, 2 and 3 add 0.
              if ((int) val1 == (int) val2)
                result++;
            }

            // if the attribute is numeric increment the value with product
            else if (type == Attribute.NUMERIC) {
              // Numeric values add their product, or the product of their normalized values when a
              // norm is set: 2 and 3 add 6 without a norm.
              if (norm == null)
                result += val1 * val2;
              else
                result += (norm.norm(trainRel, val1, ind1) * norm.norm(
                  trainRel, val2, ind2));
            }
          }

          // and increment the value with 1 if only one of them is missing
          else if (Instance.isMissingValue(val1)
            && Instance.isMissingValue(val2))
            result += 0.0;
          else
            result += 1.0;

        }

        p1++;
        p2++;
      }

      else if (ind1 > ind2)
        p2++;

      else
        p1++;
    }

    // Raised when no standard attribute is stored in both instances. It is not a zero result.
    if (!stdAttrs)
      throw new KernelException("Not possible to compute the dot product "
        + "on standard attributes: there are no standard attributes");

    return result;
  }

  /**
   * Sets the norm parameter for elem kernels.
   * 
   * @param norm
   *          The norm parameter.
   */
  public void setNorm(Norm norm) {
    this.norm = norm;
  }

  /**
   * Gets the number of kernel evaluations made.
   * 
   * @return The number of kernel evaluations made.
   */
  public int numEvals() {
    return kernelEvals;
  }

  /**
   * Cleans the object from allocated memory if possible.
   * 
   * @exception RelException
   *              If an error occurs during the cleaning process.
   */
  public void clean()
    throws RelException {
    elemKernelCache.clean();
  }

  /**
   * Gets the description of this object.
   * 
   * @return The description of this object.
   */
  public String toString() {
    String s = "";

    s += "Elementary kernel name: \"" + getClass().getName() + "\"\n";
    s += "--\nInternal cache: \n";
    s += elemKernelCache.toString();
    s += "--\n";
    s += "Number of kernel evaluation: " + numEvals() + "\n";

    return s;
  }
}

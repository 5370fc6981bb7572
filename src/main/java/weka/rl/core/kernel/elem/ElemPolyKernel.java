package weka.rl.core.kernel.elem;

import weka.core.Instance;
import weka.rl.core.RelException;
import weka.rl.core.Relation;
import weka.rl.core.kernel.KernelException;

/**
 * Class implementing a polynomial kernel. Note: every relation MUST have at
 * least one standard attribute.
 * 
 */
public class ElemPolyKernel
    extends ElemKernel {

  /** The default lowerorder parameeter. */
  public static final boolean LOWER_ORDER_DEFAULT = false;

  /** The default exponent value. */
  public static final double EXPONENT_DEFAULT = 1.0;

  /** The low order parameter. */
  protected boolean lowerOrder = false;

  /** The exponent parameter. */
  protected double exponent = EXPONENT_DEFAULT;

  /**
   * Constructor.
   * 
   * @param exponent
   *          The exponent parameter.
   * @param cache
   *          The size of cache.
   * @param lowerOrder
   *          True if lover order terms in kernel function.
   */
  public ElemPolyKernel(double exponent, int cache, boolean lowerOrder) {
    super(cache);

    this.exponent = exponent;
    this.lowerOrder = lowerOrder;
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
   * @param firstInst
   *          The first instance, if id1 == -1.
   * @param rel
   *          The second instance's relation
   * @exception RelException
   *              If an error occurs.
   * @return The kernel eval between an instance from the given relation
   */
  public double eval(int id1, int id2, Instance firstInst, Relation rel)
    throws RelException, KernelException {
    double result = 0.0;

    if (relSchema == null)
      throw new RelException("\"" + getClass().getName()
        + "\" class was not fully initialized");

    // if element is cache, return it from cache
    if (elemKernelCache.isCache(rel, id1, id2))
      return elemKernelCache.getCache(rel);

    // same known instance: use its precomputed self dot product
    if ((id1 == id2) && (id1 != -1)) {
      // A known instance paired with itself reuses its precomputed dot product. This throws
      // KernelException if it has no standard attribute.
      result = elemKernelCache.getPrecomputed(rel, id1);
    }

    // otherwise compute the dot product on the standard attributes
    else {
      // Both ids -1 means the self kernel of a new instance; rel.instance(-1) is never called.
      if ((id1 == -1) && (id1 == id2))
        result = dotProd(firstInst, firstInst);

      else
        result = dotProd(firstInst, rel.instance(id2));
    }

    // if I add the result = 1 for lower order terms
    if (lowerOrder)
      result++;

    // if I compute the power
    if (exponent != 1.0)
      result = Math.pow(result, exponent);

    // increment the number of evaluations
    kernelEvals++;

    // set the value of the kernel function into cache
    elemKernelCache.setCache(rel, result);

    return result;
  }

  /**
   * Gets the description of this object.
   * 
   * @return The description of this object.
   */
  public String toString() {

    String s = super.toString();

    s += "Lower order terms: ";
    if (lowerOrder)
      s += "YES\n";
    else
      s += "NO\n";
    s += "Exponent parameter: " + exponent + "\n";

    return s;
  }
}

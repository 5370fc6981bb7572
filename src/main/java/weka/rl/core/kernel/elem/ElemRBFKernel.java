package weka.rl.core.kernel.elem;

import weka.core.Instance;
import weka.rl.core.RelException;
import weka.rl.core.Relation;
import weka.rl.core.kernel.KernelException;

/**
 * Class implementing an RBF kernel. Note: There must be at least one standard
 * attribute in every relation.
 * 
 */
public class ElemRBFKernel
    extends ElemKernel {

  /** The default value for the gamma parameter. */
  public static final double GAMMA_DEFAULT = 0.01;

  /** The gamma parameter. */
  protected double gamma = GAMMA_DEFAULT;

  /**
   * Constructor.
   * 
   * @param cache
   *          The size of cache.
   * @param gamma
   *          The gamma parameter.
   */
  public ElemRBFKernel(int cache, double gamma) {
    super(cache);

    this.gamma = gamma;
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
   *              If there is an error.
   * @exception KernelException
   *              If there is an error.
   * @return The value computed by the eval function for this kernel
   */
  public double eval(int id1, int id2, Instance inst1, Relation rel)
    throws RelException, KernelException {

    if (relSchema == null)
      throw new RelException("\"" + getClass().getName()
        + "\" class was not fully initialized");

    double result = 0.0;
    double dotProd1 = 0.0;
    double dotProd2 = 0.0;

    // initial second instance of the kernel
    Instance inst2 = rel.instance(id2);

    // if element is cache, return it from cache
    if (elemKernelCache.isCache(rel, id1, id2))
      return elemKernelCache.getCache(rel);

    // get the precalculated dot product
    dotProd2 = elemKernelCache.getPrecomputed(rel, id2);

    // compute the dot product for the new instance, if id1 == -1
    if (id1 < 0)
      dotProd1 = dotProd(inst1, inst1);
    // else get the precalculated dot product
    else
      dotProd1 = elemKernelCache.getPrecomputed(rel, id1);

    // compute the kernel function
    result = Math.exp(gamma * (2.0 * dotProd(inst1, inst2) - dotProd1 - dotProd2));

    // increment the number of kernel computations
    kernelEvals++;

    // cache the value of the kernel function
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

    s += "The gamma parameter: " + gamma + "\n";

    return s;
  }
}

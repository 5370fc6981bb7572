package weka.rl.core.kernel.elem;

import weka.core.Instance;
import weka.rl.core.RelException;
import weka.rl.core.Relation;
import weka.rl.core.kernel.KernelException;

/**
 * Class implementing a normalized polynomial kernel.
 * 
 */
public class ElemNormPolyKernel
    extends ElemPolyKernel {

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
  public ElemNormPolyKernel(double exponent, int cache, boolean lowerOrder) {
    super(exponent, cache, lowerOrder);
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
   * @return The kernel eval between an instance from the given relation
   */
  public double eval(int id1, int id2, Instance inst1, Relation rel)
    throws RelException, KernelException {

    // Normalizes as K(x,y) / sqrt(K(x,x) * K(y,y)): with K(x,y)=6, K(x,x)=4, K(y,y)=9 the result
    // is 6 / 6 = 1. The self term for inst1 uses its own dataset; for a new instance both ids are
    // -1.
    double div = Math.sqrt(super.eval(id1, id1, inst1, (Relation) inst1
      .dataset())
      * super.eval(id2, id2, rel.instance(id2), rel));

    // A zero divisor gives 0 rather than a NaN or infinite value.
    if (div != 0.0)
      return (super.eval(id1, id2, inst1, rel) / div);

    return 0.0;
  }
}

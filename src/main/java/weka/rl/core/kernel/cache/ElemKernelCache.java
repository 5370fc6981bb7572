package weka.rl.core.kernel.cache;

import java.util.Enumeration;
import java.util.HashMap;

import weka.rl.core.RelException;
import weka.rl.core.Relation;
import weka.rl.core.kernel.KernelException;
import weka.rl.core.kernel.elem.ElemKernel;

/**
 * Caches the values used for vertical relational kernels' computations. Each
 * elementary kernel has its own cache.
 * 
 */
public class ElemKernelCache
    extends KernelCache {

  /** The precalculated results for vertical kernels computations. */
  protected HashMap precalc = new HashMap();

  /** The cached values. */
  protected HashMap storage = new HashMap();

  /** The indexes of cached values. */
  protected HashMap keys = new HashMap();

  /** The current index of cached value. */
  protected long key = -1;

  /** The current location. */
  protected int location = -1;

  /** True, if precomputed those values. */
  protected boolean isPrecomputed = false;

  /**
   * Constructor.
   * 
   * @param cache
   *          The size of cache.
   */
  public ElemKernelCache(int cache) {
    // The size is the number of slots in each relation's value table and in its key table.
    super(cache);
  }

  /**
   * Used to initialize the cache.
   * 
   * @exception RelException
   *              If an error occurs.
   */
  protected void initCache()
    throws RelException {
    if (relSchema == null)
      throw new RelException("No relational schema defined.");

    storage.clear();
    keys.clear();

    key = -1;
    location = -1;
    isPrecomputed = false;

    // Each relation, looked up by name, gets its own value table and key table with cache slots
    // each. Key tables start at zero and stored markers are always key + 1, so an untouched slot
    // never reads as a hit.
    for (Enumeration e1 = relSchema.relations(); e1.hasMoreElements();) {
      Relation rel = (Relation) e1.nextElement();

      // A cache size of 0 means a full cache: one slot for every pair of instances.
      int size = (cache > 0) ? cache : rel.numInstances() * rel.numInstances();
      double[] tabStorage = new double[size];
      storage.put(rel.relationName(), tabStorage);

      long[] tabKeys = new long[size];
      keys.put(rel.relationName(), tabKeys);
    }
  }

  /**
   * Precompute the values of the dot products for the standard attributes.
   * 
   * @param elemRelKernel
   *          The elementary relational kernel over witch we compute these
   *          values.
   * @exception RelException
   *              If an error occurs.
   */
  public void precompute(ElemKernel elemRelKernel)
    throws RelException {
    if (relSchema == null)
      throw new RelException("Class not properly initialized.");

    precalc.clear();

    for (Enumeration e1 = relSchema.relations(); e1.hasMoreElements();) {
      Relation rel = (Relation) e1.nextElement();

      // precalc was just cleared, so this is only true when two relations share a name; the later
      // one then reuses the first one's array.
      if (precalc.get(rel.relationName()) == null) {
        double[] d = new double[rel.numInstances()];

        for (int i = 0; i < rel.numInstances(); i++) {
          try {
            d[i] = elemRelKernel.dotProd(rel.instance(i), rel.instance(i));

          } catch (KernelException e) {
            // NaN marks an instance with no standard attribute. getPrecomputed turns it into a
            // KernelException only when that value is asked for.
            d[i] = Double.NaN;
          }
        }

        precalc.put(rel.relationName(), d);
      }
    }

    isPrecomputed = true;
  }

  /**
   * Gets cache storage for a given relation.
   * 
   * @param rel
   *          The given relation.
   * @return The cache storage.
   */
  protected double[] getCacheStorage(Relation rel) {
    return (double[]) storage.get(rel.relationName());
  }

  /**
   * Gets the cache keys for a given relation.
   * 
   * @param rel
   *          The given relation.
   * @return The cache keys
   */
  protected long[] getCacheKeys(Relation rel) {
    return (long[]) keys.get(rel.relationName());
  }

  /**
   * Checks the cache for the values.
   * 
   * @param rel
   *          The corresponding relation.
   * @param id1
   *          The id of the first instance (if set to -1, instance is train
   *          instance)
   * @param id2
   *          The id of the second instance (train instance)
   * @exception RelException
   *              If there is an error.
   * @return True if it is cache.
   */
  public boolean isCache(Relation rel, int id1, int id2)
    throws RelException {

    long[] tabStoredKeys = getCacheKeys(rel);
    int numInsts = rel.numInstances();

    // The pending key and location are reset first, so a lookup that ends here leaves setCache
    // with nothing to store. New instances (id1 < 0) are never cached.
    this.key = -1;
    this.location = -1;

    if ((id1 < 0) || (tabStoredKeys == null))
      return false;

    // The key does not depend on argument order: with 10 instances, ids (3, 7) and (7, 3) both
    // give 7 * 10 + 3 = 73. The long cast keeps the product from wrapping as an int.
    if (id1 > id2)
      this.key = ((long) id1 * numInsts + id2);
    else
      this.key = ((long) id2 * numInsts + id1);

    if (key < 0)
      throw new RelException("Cache overflow detected!");

    // Slot is key modulo table length, e.g. 73 % 5 = 3. Different pairs can share a slot; the
    // stored key check tells them apart, and a later store overwrites.
    this.location = (int) (key % tabStoredKeys.length);

    if (tabStoredKeys[location] == key + 1)
      return true;

    return false;
  }

  /**
   * Returns the cached value.
   * 
   * @param rel
   *          The corresponding relation.
   * @return The cached value.
   */
  public double getCache(Relation rel) {

    // Only valid right after isCache returned true, since it reads the slot that call located.
    // Clearing the pending state makes a following setCache do nothing.
    int tmp = this.location;

    this.key = -1;
    this.location = -1;

    return getCacheStorage(rel)[tmp];
  }

  /**
   * Returns a precomputed value. Note: Must be called after calling setRelSchema
   * and precompute.
   * 
   * @param rel
   *          The corresponding relation.
   * @param id
   *          The id of the instance.
   * @exception RelException
   *              If there is an error.
   * @return The precomputed dot product.
   * @throws KernelException
   *           If an error occurs.
   */
  public double getPrecomputed(Relation rel, int id)
    throws KernelException, RelException {
    if (!isPrecomputed)
      throw new RelException("Dot products were not precomputed.");

    double[] d = (double[]) precalc.get(rel.relationName());
    // id must index an instance of rel, and precompute must have filled this relation's array.
    if (Double.isNaN(d[id]))
      throw new KernelException("Not possible to compute the dot product on "
        + "standard attributes: there are no standard attributes.");

    return d[id];
  }

  /**
   * Caches the value of a kernel product.
   * 
   * @param rel
   *          The corresponding relation.
   * @param val
   *          The value to be cahced.
   */
  public void setCache(Relation rel, double val) {

    // Stores only when the preceding isCache computed a key. There is one pending pair per object,
    // so no other lookup may run on this cache between isCache and setCache.
    if (this.key != -1) {
      getCacheStorage(rel)[location] = val;
      getCacheKeys(rel)[location] = this.key + 1;
    }

    this.key = -1;
    this.location = -1;
  }

  /**
   * Cleans the object from allocated memory if possible.
   * 
   * @exception RelException
   *              If an error occurs during the cleaning process.
   */
  public void clean()
    throws RelException {
    storage.clear();
    keys.clear();
  }
}

package weka.rl.core.kernel.cache;

import java.util.Enumeration;
import java.util.HashMap;

import weka.core.FastVector;
import weka.rl.core.RelException;
import weka.rl.core.Relation;

/**
 * Caches the values used for horizontal relational kernels' computations. Each
 * elementary kernel has its own cache.
 * 
 */
public class RelKernelCache
    extends KernelCache {

  /** The maximum depth allowed for horizontal kernels. */
  public static final int CACHE_MAX_DEPTH = 100;

  /** The cached values. */
  protected HashMap storage = new HashMap();

  /** The indexes of cached values. */
  protected HashMap keys = new HashMap();

  /** The current index of cached values. */
  protected HashMap tabKeys = new HashMap();

  /** The current location in cache storage. */
  protected HashMap tabLocations = new HashMap();

  /**
   * Constructor.
   * 
   * @param cache
   *          The size of cache.
   */
  public RelKernelCache(int cache) {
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
    FastVector fv = null;

    if (relSchema == null)
      throw new RelException("No relational schema defined.");

    storage.clear();
    keys.clear();
    tabKeys.clear();
    tabLocations.clear();

    // Per relation there are per-depth value and key tables, plus one pending key and location for
    // each depth. Depth must stay below CACHE_MAX_DEPTH.
    for (Enumeration e1 = relSchema.relations(); e1.hasMoreElements();) {
      Relation rel = (Relation) e1.nextElement();

      // Depth slots start empty; tables for a depth are allocated on first access through
      // getCacheStorage or getCacheKeys.
      fv = new FastVector(CACHE_MAX_DEPTH);
      storage.put(rel.relationName(), fv);

      fv = new FastVector(CACHE_MAX_DEPTH);
      keys.put(rel.relationName(), fv);

      long[] tk = new long[CACHE_MAX_DEPTH];
      int[] tl = new int[CACHE_MAX_DEPTH];

      // -1 in a pending key means no lookup is in progress at that depth, which setCache checks
      // before storing.
      for (int i = 0; i < CACHE_MAX_DEPTH; i++) {
        tk[i] = -1;
        tl[i] = -1;
      }

      tabKeys.put(rel.relationName(), tk);
      tabLocations.put(rel.relationName(), tl);
    }
  }

  /**
   * Used to initialize cache storage and cache keys for a specific relation.
   * 
   * @param rel
   *          The specific relation.
   * @param depth
   *          The current recursion depth.
   */
  protected void initCache(Relation rel, int depth) {
    FastVector fvStorage = (FastVector) storage.get(rel.relationName());
    // Value and key tables for a depth are allocated together, so either getter sees both. Any
    // tables already at that depth are replaced. A cache size of 0 means a full cache.
    int size = (cache > 0) ? cache : rel.numInstances() * rel.numInstances();
    fvStorage.setElementAt(new double[size], depth);

    FastVector fvKeys = (FastVector) keys.get(rel.relationName());
    fvKeys.setElementAt(new long[size], depth);
  }

  /**
   * Gets cache storage for a given relation and a specific depth.
   * 
   * @param rel
   *          The given relation.
   * @param depth
   *          The current depth.
   * @return The cache storage.
   */
  protected double[] getCacheStorage(Relation rel, int depth) {
    FastVector fvStorage = (FastVector) storage.get(rel.relationName());

    double[] tabStorage = (double[]) fvStorage.elementAt(depth);
    if (tabStorage == null) {
      initCache(rel, depth);
      tabStorage = (double[]) fvStorage.elementAt(depth);
    }

    return tabStorage;
  }

  /**
   * Gets the cache keys for a given relation.
   * 
   * @param rel
   *          The given relation.
   * @param depth
   *          The current depth.
   * @return The cache keys
   */
  protected long[] getCacheKeys(Relation rel, int depth) {
    FastVector fvKeys = (FastVector) keys.get(rel.relationName());

    long[] tabStoredKeys = (long[]) fvKeys.elementAt(depth);
    if (tabStoredKeys == null) {
      initCache(rel, depth);
      tabStoredKeys = (long[]) fvKeys.elementAt(depth);
    }

    return tabStoredKeys;
  }

  /**
   * Checks the cache for the values.
   * 
   * @param rel
   *          The corresponding relation.
   * @param depth
   *          The current recursion depth.
   * @param id1
   *          The id of the first instance (if set to -1, instance is train
   *          instance)
   * @param id2
   *          The id of the second instance (train instance)
   * @exception RelException
   *              If there is an error.
   * @return True if it is cache.
   */
  public boolean isCache(Relation rel, int depth, int id1, int id2)
    throws RelException {

    // Allocates this depth's tables if they are absent.
    long[] tabStoredKeys = getCacheKeys(rel, depth);

    int numInsts = rel.numInstances();

    int[] tl = (int[]) tabLocations.get(rel.relationName());
    long[] tk = (long[]) tabKeys.get(rel.relationName());

    // New instances (id1 < 0) are never looked up or stored.
    if ((id1 < 0) || (tabStoredKeys == null))
      return false;

    // Keeping a pending key per depth lets nested evaluations at different depths each hold a
    // lookup open until their own setCache. The key is order independent, e.g. ids (3, 7) with 10
    // instances give 73.
    if (id1 > id2)
      tk[depth] = ((long) (id1) * numInsts + id2);
    else
      tk[depth] = ((long) (id2) * numInsts + id1);

    if (tk[depth] < 0)
      throw new RelException("Cache overflow detected!");

    tl[depth] = (int) (tk[depth] % tabStoredKeys.length);

    // As in the elementary cache, slots hold key + 1, so zero-filled tables never give a false
    // hit.
    if (tabStoredKeys[tl[depth]] == tk[depth] + 1)
      return true;

    return false;
  }

  /**
   * Returns the cached value.
   * 
   * @param rel
   *          The corresponding relation.
   * @param depth
   *          The current recursion depth.
   * @return The cached value.
   */
  public double getCache(Relation rel, int depth) {

    double[] tabStorage = getCacheStorage(rel, depth);

    int[] tl = (int[]) tabLocations.get(rel.relationName());
    long[] tk = (long[]) tabKeys.get(rel.relationName());

    double val = tabStorage[tl[depth]];

    // Clearing the pending state makes a later setCache at this depth a no-op.
    tk[depth] = -1;
    tl[depth] = -1;

    return val;
  }

  /**
   * Caches the value of a kernel product.
   * 
   * @param rel
   *          The corresponding relation.
   * @param depth
   *          The current recursion depth.
   * @param val
   *          The value to be cahced.
   */
  public void setCache(Relation rel, int depth, double val) {
    double[] tabStorage = getCacheStorage(rel, depth);
    long[] tabStoredKeys = getCacheKeys(rel, depth);

    int[] tl = (int[]) tabLocations.get(rel.relationName());
    long[] tk = (long[]) tabKeys.get(rel.relationName());

    // tk is null for a relation name unknown to the schema, or after clean.
    if (tk == null)
      return;

    if (tk[depth] != -1) {
      tabStorage[tl[depth]] = val;
      tabStoredKeys[tl[depth]] = tk[depth] + 1;
    }

    tk[depth] = -1;
    tl[depth] = -1;
  }

  /**
   * Cleans the object from allocated memory if possible.
   * 
   * @exception RelException
   *              If an error occurs during the cleaning process.
   */
  public void clean()
    throws RelException {
    FastVector fvKeys;
    FastVector fvStorage;

    // clean drops the pending arrays and all per-depth tables, so setRelSchema must run again
    // before the cache is used. relSchema must already be set.
    tabKeys.clear();
    tabLocations.clear();

    for (Enumeration e1 = relSchema.relations(); e1.hasMoreElements();) {
      Relation rel = (Relation) e1.nextElement();

      fvKeys = (FastVector) keys.get(rel.relationName());
      fvStorage = (FastVector) storage.get(rel.relationName());

      fvKeys.removeAllElements();
      fvStorage.removeAllElements();
    }
  }
}

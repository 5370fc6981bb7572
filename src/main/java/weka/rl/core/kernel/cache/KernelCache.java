package weka.rl.core.kernel.cache;

import java.io.Serializable;

import weka.rl.core.RelException;
import weka.rl.core.RelSchema;

/**
 * Class implementing the cache of a relational kernel.
 * 
 */
public abstract class KernelCache
    implements Serializable {

  /** The default cache size. */
  public static final int CACHE_DEFAULT = 1000003;

  /** The relational schema of the data. */
  protected RelSchema relSchema = null;

  /** The size of the cache. */
  protected int cache;

  /**
   * Constructor.
   * 
   * @param cache
   *          The size of cache.
   */
  public KernelCache(int cache) {
    // Every per-relation table a subclass allocates has this many slots.
    this.cache = cache;
  }

  /**
   * Sets the relational schema to be used by the cache.
   * 
   * @param relSchema
   *          The given relational schema.
   * @exception RelException
   *              If an error occurs.
   */
  public void setRelSchema(RelSchema relSchema)
    throws RelException {

    // Must be called before any lookup. initCache runs on every call and drops values cached under
    // the previous schema.
    this.relSchema = relSchema;

    initCache();
  }

  /**
   * Used to initialize the cache.
   * 
   * @exception RelException
   *              If an error occurs.
   */
  protected abstract void initCache()
    throws RelException;

  /**
   * Cleans the object from allocated memory if possible.
   * 
   * @exception RelException
   *              If an error occurs during the cleaning process.
   */
  public abstract void clean()
    throws RelException;

  /**
   * Gets the parameters of this class.
   * 
   * @return The parameters of this class.
   */
  public String toString() {
    return ("Cache size: " + cache + "\n");
  }
}

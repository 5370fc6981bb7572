package weka.rl.filters;

import java.io.Serializable;

import weka.rl.core.RelException;
import weka.rl.core.RelSchema;

/**
 * Base of the relational filters: a filter reads its input schema and leaves
 * its result in the output schema.
 */
public abstract class RelFilter implements Serializable {

  /** The schema to be filtered. */
  protected RelSchema inputSchema;

  /** The filtered schema, set by filter(). */
  protected RelSchema outputSchema;

  /**
   * Filters the input schema into the output schema.
   * 
   * @throws RelException if the schema cannot be filtered
   */
  public abstract void filter() throws RelException;

  /**
   * Passes a relational schema through the given filter.
   * 
   * @param in the schema to be filtered
   * @param f the filter to use
   * @return the filtered schema
   * @throws RelException if the schema cannot be filtered
   */
  public static RelSchema useFilter(RelSchema in, RelFilter f) throws RelException {

    f.inputSchema = in;
    f.filter();
    return f.outputSchema;
  }
}

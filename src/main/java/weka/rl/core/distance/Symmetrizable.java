/*
 * Marker interface with no members, implemented by distances such as Surjections.
 */
package weka.rl.core.distance;

public interface Symmetrizable {

}

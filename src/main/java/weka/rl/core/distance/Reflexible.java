package weka.rl.core.distance;

/** 
 * An interface used just to distinguish those pair-set distances
 * which are reflexive. 
 */
public interface Reflexible {
}

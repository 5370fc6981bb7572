package weka.rl.metrics;

/**
 * Marker interface for the learning classes
 */
public interface ILearnable {
	
}

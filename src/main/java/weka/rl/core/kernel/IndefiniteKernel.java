package weka.rl.core.kernel;

/**
 * Marker interface for kernels that are not necessarily positive
 * semi-definite
*/

public interface IndefiniteKernel {
	
}

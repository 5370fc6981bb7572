package weka.rl.core.kernel;

/** Class extending Java exceptions.
 * 
 * 
 */
public class KernelException extends Exception {

	/** Sole constructor. (For invocation by subclass constructors, typically
	 * implicit.)
	 */
	public KernelException() {
		super();
	}

	/**
	 * Constructs a KernelException with message m
	 */
	public KernelException(String m) {
		// The message is passed to Exception and returned by getMessage().
		super(m);
	}

}

package weka.rl.core;

/**
 * Base class for all relational exceptions
 * 
 */

public class RelException extends Exception {

	/**
	 * Creates a new <code>RelException</code> instance.
	 */
	public RelException() {
		// Built this way, getMessage() returns null.
		super();
	}

	/**
	 * Creates a new <code>RelException</code> instance.
	 * 
	 * @param message a description of the exception
	 */
	public RelException(String message) {
		super(message);
	}	
}

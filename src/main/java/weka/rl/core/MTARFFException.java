package weka.rl.core;

/**
 * Thrown when an ARFF file does not correspond to the Multi-Type ARFF Format.
 */
public class MTARFFException
        extends Exception {

/**
 * Constructs the exception with an empty message
 */
public MTARFFException() {
  // Leaves the message null, so getMessage() returns null.
  super();
}


/**
 * Constructs the exception with the given error message.
 * @param s <code>String</code> the error message
 */
public MTARFFException(String s) {
  super(s);
}
}

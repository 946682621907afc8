/*
 * Stand-in for the Java Communications API's javax.comm.UnsupportedCommOperationException.
 */
package javax.comm;

public class UnsupportedCommOperationException extends Exception {
}

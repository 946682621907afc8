/*
 * Stand-in for the Java Communications API's javax.comm.NoSuchPortException.
 */
package javax.comm;

public class NoSuchPortException extends Exception {
}

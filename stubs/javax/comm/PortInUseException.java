/*
 * Stand-in for the Java Communications API's javax.comm.PortInUseException.
 */
package javax.comm;

public class PortInUseException extends Exception {
}

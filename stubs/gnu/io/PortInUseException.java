/*
 * Stand-in for RXTX's gnu.io.PortInUseException.
 */
package gnu.io;

public class PortInUseException extends Exception {
}

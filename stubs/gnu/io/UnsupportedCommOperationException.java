/*
 * Stand-in for RXTX's gnu.io.UnsupportedCommOperationException.
 */
package gnu.io;

public class UnsupportedCommOperationException extends Exception {
}

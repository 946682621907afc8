/*
 * Stand-in for RXTX's gnu.io.NoSuchPortException.
 */
package gnu.io;

public class NoSuchPortException extends Exception {
}

/*
 * Stand-in for RXTX's gnu.io.RXTXVersion: Settings looks for it to know that the gnu.io API is
 * there.
 */
package gnu.io;

public class RXTXVersion {
}

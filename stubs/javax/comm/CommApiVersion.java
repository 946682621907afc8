/*
 * Stand-in for the Java Communications API: Settings looks for javax.comm.CommApiVersion to know
 * that the javax.comm API is there.
 */
package javax.comm;

public class CommApiVersion {
}

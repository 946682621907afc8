package allevo.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * api layer for underlying Connection (Serial, Bt, USB, ...?)
 * since InputStream and OutputStream removes up the semantics on stream
 * for example: what's the criterion if a reading operation is "read whole packet"
 *  or "read only 1 byte" ?
 * this can be determinated by returned bitMask
 */
public interface ConnectionProvider {
	
	/**
	 * Bit flags OR-ed together in the getStreamProperties() result; test each one with a bitwise
	 * AND.
	 */
	public static final int AVAILABLE_IMPLEMENTED = 1;
	public static final int READ_NON_BLOCKING = 2;
	public static final int READ_NON_INTERRUPTIBLE = 4;
	
	public int getStreamProperties();
	public InputStream getInputStream();
	public OutputStream getOutputStream();
	/**
	 * A false return means the link did not open. ProtocolHandler still calls closeConnection
	 * afterwards.
	 */
	public boolean openConnection() throws IOException;
	public void closeConnection() throws IOException;

}

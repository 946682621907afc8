/*
 * Command byte codes placed in the third byte of each outgoing packet.
 */
package allevo.connection;

public interface Chunk {
	public static final byte SERVO = (byte)0x11;
	public static final byte ERROR = (byte)0xee;

	public static final byte CONNECT = (byte) 0xcc;
	public static final byte DISCONNECT = (byte) 0xdd;


}

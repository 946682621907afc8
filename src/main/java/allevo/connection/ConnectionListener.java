/*
 * Callbacks raised on ProtocolHandler's reader thread when it starts and when it ends.
 */
package allevo.connection;

public interface ConnectionListener {
	
	public void onConnection();
	
	public void onDisconnection();

}

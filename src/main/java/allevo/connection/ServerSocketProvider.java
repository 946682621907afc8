package allevo.connection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * ConnectionProvider that listens on a TCP port and serves the first client that connects.
 */
public class ServerSocketProvider extends SocketProvider {
	private final ServerSocket server;

	/**
	 * @param host the address to listen on; the empty string means every address
	 */
	public ServerSocketProvider(String host, int port) throws IOException {
		super(host, port);
		// made here, so that closing the provider before it listens makes it fail to listen
		server = new ServerSocket();
	}

	/**
	 * Binds the port and blocks until a client connects.
	 */
	public boolean openConnection() throws IOException {
		// Must come before bind. It lets the port be bound again right after an earlier listener
		// closed.
		server.setReuseAddress(true);
		server.bind(host.length() == 0 ? new InetSocketAddress(port) : new InetSocketAddress(host, port));
		// Only one client is accepted. The listening socket stays bound until closeConnection.
		socket = server.accept();
		return true;
	}

	/**
	 * Closes the client and the listening socket, which also releases a waiting accept.
	 */
	public void closeConnection() throws IOException {
		super.closeConnection();
		// Closing the server makes a blocked accept throw, so openConnection ends with an
		// exception instead of true.
		server.close();
	}
}

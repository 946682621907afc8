package allevo.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * ConnectionProvider that listens on a TCP port and serves the first client that connects.
 */
public class ServerSocketProvider implements ConnectionProvider {
	private String host;
	private int port;
	private volatile ServerSocket server;
	private volatile Socket client;

	/**
	 * @param host the address to listen on; the empty string means every address
	 */
	public ServerSocketProvider(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public int getStreamProperties() {
		return AVAILABLE_IMPLEMENTED | READ_NON_INTERRUPTIBLE;
	}

	public InputStream getInputStream() {
		try {
			return client.getInputStream();
		} catch (IOException e) {
			return null;
		}
	}

	public OutputStream getOutputStream() {
		try {
			return client.getOutputStream();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Binds the port and blocks until a client connects.
	 */
	public boolean openConnection() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(host.length() == 0 ? new InetSocketAddress(port) : new InetSocketAddress(host, port));
		client = server.accept();
		return true;
	}

	/**
	 * Closing the listening socket also releases a waiting accept.
	 */
	public void closeConnection() throws IOException {
		if (client != null) client.close();
		if (server != null) server.close();
	}
}

package allevo.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import allevo.Settings;

/**
 * ConnectionProvider over a TCP connection to a server, for example a ControlProxy.
 */
public class SocketProvider implements ConnectionProvider {
	protected String host;
	protected int port;
	/**
	 * volatile because closeConnection may run on a thread other than the one that opened the
	 * socket.
	 */
	protected volatile Socket socket;

	public SocketProvider(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public int getStreamProperties() {
		return AVAILABLE_IMPLEMENTED | READ_NON_INTERRUPTIBLE;
	}

	public InputStream getInputStream() {
		try {
			return socket.getInputStream();
		} catch (IOException e) {
			// Null when the socket is not connected or is already closed.
			return null;
		}
	}

	public OutputStream getOutputStream() {
		try {
			return socket.getOutputStream();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Waits at most the configured timeout for the server to answer.
	 */
	public boolean openConnection() throws IOException {
		socket = new Socket();
		// Seconds are turned into milliseconds, so 5 gives 5000. A timeout of 0 waits without
		// limit.
		socket.connect(new InetSocketAddress(host, port), Settings.getTimeout() * 1000);
		return true;
	}

	public void closeConnection() throws IOException {
		// socket is null before the first open. Closing an already closed Socket does nothing.
		if (socket != null) socket.close();
	}
}

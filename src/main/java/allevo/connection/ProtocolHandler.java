package allevo.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * implement communication protocol over Streams
 * delivered by a ConnectionProvider
 * 
 * 5bytes packets: header, sequence#, command, data(2bytes)
 *
 */
public class ProtocolHandler implements Runnable {
	public static boolean SUPPORT_THREAD_INTERRUPT = true;

	private ConnectionProvider provider;
	private Thread readerThread;
	private Vector connectionListeners;
	private volatile boolean connected;
	private volatile boolean cancelled;
	private volatile InputStream input;
	private volatile OutputStream output;
	/**
	 * Packet layout: header -1, sequence number, command, then two data bytes that start at 100.
	 * One buffer serves every send, so callers must not send concurrently.
	 */
	private final byte wbuffer[] = new byte [] { -1, 0, 0, 100, 100 };
	private final byte rbuffer[] = new byte[5];
	/**
	 * Written by the reader under the reply lock and echoed as byte 1 of the next packet.
	 */
	private byte msgIndex;
	private long timeout;
	private Event reply;

	private class Event {
		public boolean arrived = false;
	};

	public ProtocolHandler(ConnectionProvider provider) {
		this.provider = provider;
		timeout = 3000;
		reply = new Event();
		connectionListeners = new Vector(1);
	}
	
	/**
	 * notifies all listeners and updates the connected flag
	 * @param isConnected
	 */
	private void raiseConnectionEvent(boolean isConnected) {
		Enumeration iter = connectionListeners.elements();
		while (iter.hasMoreElements()) {
			if (isConnected)
				((ConnectionListener)iter.nextElement()).onConnection();
			else ((ConnectionListener)iter.nextElement()).onDisconnection();
		}
		// Set after the listeners run, so during onConnection/onDisconnection isConnected() still
		// reports the previous state.
		connected = isConnected;
	}

	/**
	 * these methods are synchronized on "this"
	 * wait()/notify() works on "reply"
	 */
	public synchronized void addConnectionListener(ConnectionListener listener) {
		if (listener == null) 
			throw new IllegalArgumentException("Connection <listener> cannot be null");
		connectionListeners.addElement(listener);  
	}

	public synchronized void removeConnectionListener(ConnectionListener listener) {
		if (listener == null)
			throw new IllegalArgumentException("Connection <listener> cannot be null");
		connectionListeners.removeElement(listener);
	}

	public synchronized boolean connect() {
		try {
			if (!provider.openConnection()) {
				provider.closeConnection();
				return false;
			}
			input = provider.getInputStream();
			output = provider.getOutputStream();
		} catch (IOException e) {
			terminate();
			return false;
		}
		connected = true;
		cancelled = false;
		// The reader must already be running before sendConnect, or its reply would never be seen.
		// A thread starts only once, so each connection gets a new reader.
		readerThread = new Thread(this);
		readerThread.start();
		try {
			if (!sendConnect()) throw new IOException();
			return true;
		} catch (IOException e) {
			terminate();
		}
		return false;
	}
	
	public synchronized void disconnect(boolean abort) {
		if (!connected) return;
		// With abort, no disconnect packet is sent.
		if (!abort) try {
			sendDisconnect();
		} catch (IOException e) {}
		cancelled = true;
		connected = false;
		// Closing the link ends a reader still waiting for a packet that may never come.
		terminate();
	}
	
	private void terminate() {
		try {
			provider.closeConnection();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isConnected() {
		return connected;
	}

	

	public void run() {
		raiseConnectionEvent(true);
		try {
			while (receive()) {
				synchronized (this) {
					if (cancelled) break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		/* wake up any waiting thread */
		synchronized (reply) { reply.notify(); }
		terminate();
		raiseConnectionEvent(false);
	}

	/**
	 * sends the current packet and waits for a reply, synchronized on <reply>
	 * @return true if a reply arrived before timeout
	 */
	protected boolean send() {
		if (!connected) return false;
		/* synchronized on reply */
		synchronized (reply) {
			reply.arrived = false;
			try {
				wbuffer[1] = msgIndex;
				/* repeat till arrive or timeout */
				for (int i = 0; i < timeout / 100;  i++) {
					output.write(wbuffer);
					output.flush();
					// An interrupt stops the send at once without retrying.
					try { reply.wait(100); } catch (InterruptedException e) {
						return false;
					}
					if (reply.arrived) break;
				}
			} catch (IOException e) {
				e.printStackTrace();
				cancelled = true;
				return false;
			}
			if (!reply.arrived) System.err.println("send timed out");
			return reply.arrived;
		}
	}
	
	/**
	 * fills the whole buffer from the input stream
	 * @return true when the buffer is full, false at end of stream
	 * @throws IOException
	 */
	private boolean readBytes(byte [] buf) throws IOException {
		int c = 0;
		while (c < buf.length) {
			int r = input.read(buf, c, buf.length - c);
			if (r < 0) return false;
			// A zero-length read just loops and tries again. Only a negative count means end of
			// stream.
			if (r > 0) c += r;
		}
		return true;
	}
	
	protected boolean receive() throws IOException {
		if (!readBytes(rbuffer)) return false;
		synchronized (reply) {
			// Any full packet counts as the reply, whatever its sequence number.
			msgIndex = rbuffer[1];
			reply.arrived = true;
			reply.notify();
		}
		return true;
	}
	
	protected boolean sendConnect() throws IOException {
		// The connect packet always starts at sequence 0.
		msgIndex = 0; // enforce initial message#
		wbuffer[2] = Chunk.CONNECT;
		return send();
	}

	protected boolean sendDisconnect() throws IOException {
		wbuffer[2] = Chunk.DISCONNECT;
		return send();
	}
	
	/**
	 * Holding the lock on this keeps connect/disconnect from overwriting the command and data
	 * bytes mid-send.
	 */
	public synchronized boolean sendServo(byte left, byte right) throws IOException {
		wbuffer[2] = Chunk.SERVO;
		wbuffer[3] = left;
		wbuffer[4] = right;
		return send();
	}
}

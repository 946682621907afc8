/*
 * Stand-in for RXTX's gnu.io.CommPortIdentifier: only the members that AlleVo calls, with the
 * real work handed on to jSerialComm. The real RXTX crashes the JVM on a pty when it flushes.
 */
package gnu.io;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {
	public static final int PORT_SERIAL = 1;

	private String name;

	private CommPortIdentifier(String name) {
		this.name = name;
	}

	/**
	 * Lists the machine's serial ports by their /dev/... names.
	 */
	public static Enumeration getPortIdentifiers() {
		Vector ids = new Vector();
		com.fazecast.jSerialComm.SerialPort[] ports = com.fazecast.jSerialComm.SerialPort.getCommPorts();
		for (int i = 0; i < ports.length; i++)
			ids.addElement(new CommPortIdentifier(ports[i].getSystemPortPath()));
		return ids.elements();
	}

	public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
		if (!new File(name).exists())
			throw new NoSuchPortException();
		return new CommPortIdentifier(name);
	}

	public String getName() {
		return name;
	}

	public int getPortType() {
		return PORT_SERIAL;
	}

	/**
	 * Tries to open the port until it is had or timeoutMs has passed.
	 */
	public SerialPort open(String owner, int timeoutMs) throws PortInUseException {
		// owner is never used here, unlike RXTX, which records it as the port's current owner.
		com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
		long end = System.currentTimeMillis() + timeoutMs;
		while (!port.openPort()) {
			if (System.currentTimeMillis() >= end)
				throw new PortInUseException();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new PortInUseException();
			}
		}
		// reads wait for the first byte, then return what has come
		port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
		return new SerialPort(port);
	}
}

package allevo.connection;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import allevo.Settings;

/**
 * ConnectionProvider over a serial port reached through the RXTX (gnu.io) API.
 * The port is opened with 8 data bits, 1 stop bit and no parity.
 */
public class SerialGnuIoProvider implements ConnectionProvider {
	private String portName;
	private int baudRate;
	private SerialPort port;

	public SerialGnuIoProvider(String portName, int baudRate) {
		this.portName = portName;
		this.baudRate = baudRate;
	}

	/**
	 * @return the names of the serial ports, unsorted
	 */
	public static Enumeration getPortList() {
		Vector names = new Vector();
		Enumeration ids = CommPortIdentifier.getPortIdentifiers();
		while (ids.hasMoreElements()) {
			CommPortIdentifier id = (CommPortIdentifier)ids.nextElement();
			// Parallel and other non-serial port types are left out.
			if (id.getPortType() == CommPortIdentifier.PORT_SERIAL)
				names.addElement(id.getName());
		}
		return names.elements();
	}

	public int getStreamProperties() {
		return AVAILABLE_IMPLEMENTED | READ_NON_INTERRUPTIBLE;
	}

	public InputStream getInputStream() {
		// Valid only between a successful openConnection and closeConnection; at other times port
		// is null.
		return port.getInputStream();
	}

	public OutputStream getOutputStream() {
		return port.getOutputStream();
	}

	/**
	 * Waits at most the configured timeout for the port; false when it can't be had.
	 */
	public boolean openConnection() throws IOException {
		try {
			CommPortIdentifier id = CommPortIdentifier.getPortIdentifier(portName);
			// open takes milliseconds and the timeout setting is in seconds, so 5 gives 5000 ms.
			// "AlleVo" is the owner name other programs see while this program holds the port.
			port = (SerialPort)id.open("AlleVo", Settings.getTimeout() * 1000);
			port.setSerialPortParams(baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
		} catch (NoSuchPortException e) {
			// A missing, busy or unconfigurable port is reported as false. Only IOException
			// reaches the caller.
			return false;
		} catch (PortInUseException e) {
			return false;
		} catch (UnsupportedCommOperationException e) {
			return false;
		}
		return true;
	}

	public synchronized void closeConnection() throws IOException {
		if (port != null) {
			// Clearing port makes a second close do nothing.
			port.close();
			port = null;
		}
	}
}

/*
 * Runs ControlProxy.main on the test's display and steers it through the tray menu, relying on
 * main returning once its shells are disposed. stuckAfter arms a timer that disposes every shell
 * after a given time, so a proxy that ignores Exit still returns but reports itself stuck. The
 * tests cover quitting with no client, quitting while a serial port is being opened, listening on
 * a changed port after the settings dialog closes, and relaying a client's packets to the robot
 * and its answers back.
 */
package allevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.swt.widgets.TypedListener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import allevo.connection.ProtocolHandler;
import allevo.connection.SocketProvider;

public class ControlProxyTest extends SwtTest {

	/** Picks an item in the tray menu as a user would: 0 is Settings, 1 is Exit. */
	private void clickMenu(int item) {
		try {
			TrayItem tray = display.getSystemTray().getItem(0);
			// The tray's first Selection listener is an inner-class instance; its this$0 field
			// holds the enclosing ControlProxy, whose private menu is then read.
			Object listener = ((TypedListener)tray.getListeners(SWT.Selection)[0]).getEventListener();
			Field outer = listener.getClass().getDeclaredField("this$0");
			outer.setAccessible(true);
			Field field = ControlProxy.class.getDeclaredField("menu");
			field.setAccessible(true);
			((Menu)field.get(outer.get(listener))).getItem(item).notifyListeners(SWT.Selection, new Event());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the proxy as its main does; true when it still runs after ms and has to be stopped. */
	private boolean stuckAfter(int ms) {
		// An array, so the timer lambda can write the flag.
		final boolean[] stuck = { false };
		display.timerExec(ms, () -> {
			stuck[0] = true;
			for (Shell shell : display.getShells()) shell.dispose();
		});
		ControlProxy.main(new String[0]);
		return stuck[0];
	}

	private int freePort() throws Exception {
		// Port 0 lets the system pick a free port; closing the socket frees it for the proxy.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	void quitsOnExitWhileNoClientIsConnected() throws Exception {
		Settings.setServerPort(freePort());
		// Exit is picked after 500 ms, so the 5000 ms limit is reached only when Exit fails to end
		// main.
		display.timerExec(500, () -> clickMenu(1));
		assertFalse(stuckAfter(5000));
	}

	@Test
	void quitsOnExitPickedWhileTheRobotsPortIsBeingOpened() throws Exception {
		// a file that is no serial port: opening it is tried until the timeout
		File notAPort = new File("not-a-port");
		// Opening a plain file as a serial port waits out the 2 second timeout set below.
		notAPort.createNewFile();
		Settings.setComPortName(notAPort.getAbsolutePath());
		Settings.setTimeout(2);
		Settings.setServerPort(freePort());
		Thread client = new Thread(() -> {
			// The client retries until the proxy listens. Once connected, it queues Exit on the UI
			// thread, then holds the socket for 3 s, so Exit arrives while the port is still being
			// opened.
			while (true) {
				try (Socket socket = new Socket("localhost", Settings.getServerPort())) {
					display.asyncExec(() -> clickMenu(1));
					Thread.sleep(3000);
					return;
				} catch (Exception e) {
				}
			}
		});
		client.setDaemon(true);
		client.start();
		assertFalse(stuckAfter(8000));
	}

	@Test
	void listensWithTheNewSettingsOnceTheSettingsDialogCloses() throws Exception {
		Settings.setServerPort(freePort());
		// A second free port, used as the new setting chosen in the dialog.
		final int port = freePort();
		final boolean[] served = { false };
		Thread client = new Thread(() -> {
			// Up to 50 tries 100 ms apart, about 5 s in all; Exit follows either way, so main
			// returns and served tells the result.
			for (int i = 0; i < 50 && !served[0]; i++) {
				try (Socket socket = new Socket("localhost", port)) {
					served[0] = true;
				} catch (Exception e) {
					try { Thread.sleep(100); } catch (InterruptedException e1) { }
				}
			}
			display.asyncExec(() -> clickMenu(1));
		});
		client.setDaemon(true);
		// After 500 ms: opens Settings, changes the port while the dialog is open, closes the
		// dialog found by its localized title, then starts the client.
		display.timerExec(500, () -> {
			clickMenu(0);
			Settings.setServerPort(port);
			for (Shell shell : display.getShells())
				if (Locale.getString("options.title").equals(shell.getText())) shell.close();
			client.start();
		});
		ControlProxy.main(new String[0]);
		assertTrue(served[0]);
	}

	@Test
	@Timeout(60)
	void passesAClientsPacketsToTheRobotAndBack() throws Exception {
		try (RobotPair pair = new RobotPair(true)) {
			Settings.setComPortName(pair.pcPort);
			Settings.setServerPort(freePort());
			final AtomicReference<String> result = new AtomicReference<String>();
			Thread client = new Thread(() -> {
				try {
					ProtocolHandler protocol;
					// Connecting is retried every 200 ms until the proxy accepts.
					while (!(protocol = new ProtocolHandler(new SocketProvider("localhost", Settings.getServerPort()))).connect())
						Thread.sleep(200);
					// CONNECT is sent again every 100 ms until the proxy has opened the robot's
					// port; the extra answers must have come before the next send
					Thread.sleep(1000);
					String line = pair.next();
					// Joins the robot's first line, sendServo's result and the robot's next line;
					// the expected SERVO 80 120 shows the two bytes arrive in the order given.
					result.set(line + ", " + protocol.sendServo((byte)80, (byte)120) + ", " + pair.next());
				} catch (Exception e) {
					result.set(e.toString());
				}
				display.asyncExec(() -> clickMenu(1));
			});
			client.setDaemon(true);
			client.start();
			ControlProxy.main(new String[0]);
			assertEquals("CONNECT, true, SERVO 80 120", result.get());
		}
	}
}

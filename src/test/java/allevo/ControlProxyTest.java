package allevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import java.net.ServerSocket;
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

	/** Picks the tray menu's item as a user would. */
	private void clickMenuItem(int index) throws Exception {
		TrayItem tray = display.getSystemTray().getItem(0);
		Object listener = ((TypedListener)tray.getListeners(SWT.Selection)[0]).getEventListener();
		Field outer = listener.getClass().getDeclaredField("this$0");
		outer.setAccessible(true);
		Field field = ControlProxy.class.getDeclaredField("menu");
		field.setAccessible(true);
		((Menu)field.get(outer.get(listener))).getItem(index).notifyListeners(SWT.Selection, new Event());
	}

	private int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	void quitsOnExitWhileNoClientIsConnected() throws Exception {
		Settings.setServerPort(freePort());
		final boolean[] stuck = { false };
		display.timerExec(500, () -> {
			try {
				clickMenuItem(1);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		display.timerExec(5000, () -> {
			stuck[0] = true;
			for (Shell shell : display.getShells()) shell.dispose();
		});
		ControlProxy.main(new String[0]);
		assertFalse(stuck[0]);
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
					ProtocolHandler protocol = new ProtocolHandler(new SocketProvider("localhost", Settings.getServerPort()));
					while (!protocol.connect()) {
						Thread.sleep(200);
						protocol = new ProtocolHandler(new SocketProvider("localhost", Settings.getServerPort()));
					}
					// CONNECT is sent again every 100 ms until the proxy has opened the robot's
					// port; the extra answers must have come before the next send
					Thread.sleep(1000);
					String line = pair.next();
					result.set(line + ", " + protocol.sendServo((byte)80, (byte)120) + ", " + pair.next());
				} catch (Exception e) {
					result.set(e.toString());
				}
				display.asyncExec(() -> {
					try {
						clickMenuItem(1);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
			});
			client.setDaemon(true);
			client.start();
			ControlProxy.main(new String[0]);
			assertEquals("CONNECT, true, SERVO 80 120", result.get());
		}
	}
}

/*
 * Drives the AlleVo main window through its own widgets. Before each test, the static display
 * field is pointed at the test's display, and the private createSShell and initSShell methods
 * build the shell, which is then opened. One test connects over a RobotPair pty and checks the
 * robot's printed line for each key. Another collapses the window and grows it back. A third
 * checks that a port that does not exist returns the window to idle.
 */
package allevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class AlleVoTest extends SwtTest {
	private AlleVo app;

	/** Builds the window as AlleVo.main does. */
	@BeforeEach
	void openWindow() throws Exception {
		// The field is static, so it is set on null, and it must be set before the constructor
		// runs.
		Field field = AlleVo.class.getDeclaredField("display");
		field.setAccessible(true);
		field.set(null, display);
		app = new AlleVo();
		for (String name : new String[] { "createSShell", "initSShell" }) {
			Method method = AlleVo.class.getDeclaredMethod(name);
			method.setAccessible(true);
			method.invoke(app);
		}
		app.sShell.open();
	}

	@AfterEach
	void closeWindow() {
		// lets the last updates posted by the connection threads reach the window first
		long end = System.currentTimeMillis() + 500;
		spinUntil(() -> System.currentTimeMillis() > end);
		app.sShell.dispose();
	}

	private boolean idle() {
		// Idle means the cool bar's stack shows its first child again, that child is enabled, and
		// no connection attempt is under way.
		Control top = ((StackLayout)app.coolBar.getLayout()).topControl;
		return top == app.coolBar.getChildren()[0] && top.isEnabled() && !app.isConnecting();
	}

	/**
	 * KeyDown and KeyUp carry the same event, so the app sees a single key held for holdMs.
	 */
	private void key(int keyCode, long holdMs) throws InterruptedException {
		Event event = new Event();
		event.keyCode = keyCode;
		app.canvasKeyboard.notifyListeners(SWT.KeyDown, event);
		Thread.sleep(holdMs);
		app.canvasKeyboard.notifyListeners(SWT.KeyUp, event);
	}

	@Test
	void keysDriveTheRobotUntilDisconnect() throws Exception {
		try (RobotPair pair = new RobotPair(true)) {
			Settings.setComPortName(pair.pcPort);
			Settings.setUseRxTx(true);
			app.startConnection();
			// The keyboard canvas is enabled only once the connection is up, so this is the wait
			// for it.
			spinUntil(() -> app.canvasKeyboard.isEnabled());
			assertTrue(app.isConnected());
			assertEquals("CONNECT", pair.next());

			key(SWT.ARROW_UP, 0);
			assertEquals("SERVO 120 80", pair.next());
			// a turn while going forward keeps the outer wheel fast
			key(SWT.KEYPAD_4, 0);
			assertEquals("SERVO 120 0", pair.next());
			key(' ', 0);
			// Space stops the robot and sends 100 to both servos; the other pairs differ from 100
			// by 20 at normal speed.
			assertEquals("SERVO 100 100", pair.next());
			// from a stop a turn spins in place
			key(SWT.ARROW_RIGHT, 0);
			assertEquals("SERVO 120 120", pair.next());
			// a key held for more than half a second selects the fast speed
			key(SWT.ARROW_DOWN, 600);
			assertEquals("SERVO 0 200", pair.next());

			app.stopConnection();
			// The canvas is disabled at once, before the robot has answered DISCONNECT.
			assertFalse(app.canvasKeyboard.isEnabled());
			spinUntil(this::idle);
			assertEquals("DISCONNECT", pair.next());
			assertFalse(app.isConnected());
		}
	}

	@Test
	void aWindowShrunkToNothingStillPaints() {
		app.sShell.setSize(app.sShell.getSize().x, 40);
		spinUntil(() -> app.canvasKeyboard.getSize().y == 0);
		app.sShell.setSize(app.sShell.getSize().x, 300);
		spinUntil(() -> app.canvasKeyboard.getSize().y > 0);
	}

	@Test
	void aWrongPortFailsBackToIdle() {
		// The path names no device, so opening it fails.
		Settings.setComPortName("/dev/no-such-port");
		app.startConnection();
		// The first cool bar child is disabled as soon as the attempt starts, before it fails.
		assertFalse(app.coolBar.getChildren()[0].isEnabled());
		spinUntil(this::idle);
		assertFalse(app.isConnected());
	}
}

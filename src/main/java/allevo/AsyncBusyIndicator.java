package allevo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Like SWT's BusyIndicator, shows the busy cursor on every shell while a runnable works, but runs
 * the runnable on its own thread, so the UI is not blocked meanwhile.
 */
public class AsyncBusyIndicator {

	private AsyncBusyIndicator() {
	}

	/**
	 * Must be called on the UI thread of the display.
	 */
	public static void exec(final Display display, final Runnable runnable) {
		// The wait cursor is set before the thread starts, so it shows even when the runnable ends
		// at once.
		setCursor(display, display.getSystemCursor(SWT.CURSOR_WAIT));
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					runnable.run();
				} finally {
					if (!display.isDisposed()) {
						// The reset goes through asyncExec because shells may only be touched on
						// the UI thread. The finally clause resets the cursor even when the
						// runnable throws.
						display.asyncExec(new Runnable() {
							public void run() {
								setCursor(display, null);
							}
						});
					}
				}
			}
		});
		// A daemon thread, so a runnable still working does not keep the JVM alive after the UI
		// exits.
		thread.setDaemon(true);
		thread.start();
	}

	private static void setCursor(Display display, Cursor cursor) {
		// Only the shells that exist at this moment are changed. A shell opened later keeps its
		// own cursor.
		Shell[] shells = display.getShells();
		for (int i = 0; i < shells.length; i++)
			shells[i].setCursor(cursor);
	}
}

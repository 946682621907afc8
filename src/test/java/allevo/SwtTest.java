package allevo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeEach;

/**
 * Runs the UI on the test thread and starts each test with no settings and no allevo.ini.
 */
public abstract class SwtTest {
	protected Display display;

	@BeforeEach
	void setUpSwt() {
		display = Display.getDefault();
		Settings.props.clear();
		new File("allevo.ini").delete();
		Locale.setLocale("en");
	}

	/** Dispatches UI events until the condition holds; fails after 15 seconds. */
	protected void spinUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!display.readAndDispatch()) {
				// The empty timer wakes sleep() within 20 ms, so the condition and the time limit
				// are checked again even when no event comes.
				display.timerExec(20, () -> { });
				display.sleep();
			}
		}
	}
}

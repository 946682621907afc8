/*
 * Checks that bounds saved for a window read back unchanged, that missing or incomplete entries
 * read as null, and that saving keeps allevo.ini's other keys.
 */
package allevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileWriter;

import org.eclipse.swt.graphics.Rectangle;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class SettingsTest {

	@BeforeEach
	void noFile() {
		new File("allevo.ini").delete();
	}

	@Test
	void windowBoundsRoundTripAndKeepTheOtherKeys() throws Exception {
		try (FileWriter out = new FileWriter("allevo.ini")) {
			out.write("connection.portName=/dev/ttyS1\nwindow.options=1,2\n");
		}
		assertNull(Settings.loadWindowBounds("options"));
		assertNull(Settings.loadWindowBounds("main"));

		Settings.saveWindowBounds("main", new Rectangle(10, 20, 300, 400));
		assertEquals(new Rectangle(10, 20, 300, 400), Settings.loadWindowBounds("main"));
		// Clearing the shared props makes loadOptions reread the file, so the port name shows the
		// save kept it.
		Settings.props.clear();
		Settings.loadOptions();
		assertEquals("/dev/ttyS1", Settings.getComPortName());
	}
}

package allevo.graphics;

import org.eclipse.swt.graphics.Color;

/**
 * The colours shared by the painters. They need no display and are never disposed.
 */
public class Palette {
	/**
	 * Made with the device-less constructor, so they exist before any Display does.
	 */
	public static final Color WHITE = new Color(255, 255, 255);
	public static final Color BLACK = new Color(0, 0, 0);
	public static final Color RED = new Color(255, 0, 0);
	/** fill of the arrow or centre of the current action */
	public static final Color ARROW_ON = new Color(255, 160, 0);
	/** fill of the other arrows */
	public static final Color ARROW_OFF = new Color(210, 210, 210);

	private Palette() {
	}
}

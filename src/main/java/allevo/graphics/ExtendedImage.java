package allevo.graphics;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Image helpers.
 */
public class ExtendedImage {

	private ExtendedImage() {
	}

	/**
	 * @param path a class-path resource, e.g. "/online.png"
	 * @return a new image on the default display, to be disposed by the caller
	 */
	public static Image loadImage(String path) {
		return new Image(Display.getDefault(), ExtendedImage.class.getResourceAsStream(path));
	}
}

package allevo.graphics;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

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
		// A leading slash resolves from the class-path root. The image is fully read in its
		// constructor, so the stream can be closed on return.
		try (InputStream in = ExtendedImage.class.getResourceAsStream(path)) {
			return new Image(Display.getDefault(), in);
		} catch (IOException e) {
			// only closing the stream throws this
			throw new UncheckedIOException(e);
		}
	}
}

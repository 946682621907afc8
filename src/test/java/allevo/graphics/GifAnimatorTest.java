/*
 * Plays cycle.gif on a canvas and checks that the animation keeps running past its last frame,
 * that stop halts it, and that disposing the canvas's shell ends it on its own.
 */
package allevo.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

public class GifAnimatorTest {

	@Test
	void theConnectingAnimationLoopsUntilStoppedOrTheCanvasGoes() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setSize(200, 200);
		Canvas canvas = new Canvas(shell, SWT.NONE);
		canvas.setSize(200, 200);
		shell.open();
		GifAnimator animator = new GifAnimator(canvas, Palette.WHITE, false);
		animator.load(getClass().getResourceAsStream("/cycle.gif"));
		assertEquals(new Point(48, 48), animator.getSize());

		// Drawn at 10,10, the 48 by 48 image spans 10 to 58, so it covers pixel 30,30, which the
		// loop samples.
		animator.start(10, 10);
		// plays on past the end of its frames
		long end = System.currentTimeMillis() + 1500;
		java.util.Set<RGB> seen = new java.util.HashSet<RGB>();
		while (System.currentTimeMillis() < end) {
			// When no event is pending, the canvas is copied and the color at 30,30 recorded; two
			// or more colors show that frames changed. The 50 ms timer wakes sleep so sampling
			// goes on.
			if (!display.readAndDispatch()) {
				Image image = new Image(display, 200, 200);
				GC gc = new GC(canvas);
				gc.copyArea(image, 0, 0);
				gc.dispose();
				seen.add(image.getImageData().palette.getRGB(image.getImageData().getPixel(30, 30)));
				image.dispose();
				display.timerExec(50, () -> { });
				display.sleep();
			}
		}
		assertTrue(animator.isRunning());
		assertTrue(seen.size() >= 2, seen.toString());
		animator.stop();
		assertFalse(animator.isRunning());

		animator.start(10, 10);
		shell.dispose();
		// Spins events until the animator notices the canvas is gone.
		while (animator.isRunning()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		assertFalse(animator.isRunning());
		animator.dispose();
	}
}

package allevo.graphics;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;

/**
 * Plays the frames of an animated GIF on a canvas, each for its own delay, following the GIF's
 * repeat count and disposal methods. The frames are put together on an image of the GIF's size,
 * which is then drawn on the canvas; the timers run on the UI thread.
 */
public class GifAnimator implements Runnable {
	private Canvas canvas;
	private Color background;
	private boolean useGifBackground;

	private ImageLoader loader;
	private Image[] frames;
	private Image screen;
	private Image previous;
	private int x;
	private int y;
	private int frame;
	private int repeats;
	private boolean running;

	/**
	 * @param background the colour behind the frames
	 * @param useGifBackground true to use the GIF's own background colour instead
	 */
	public GifAnimator(Canvas canvas, Color background, boolean useGifBackground) {
		this.canvas = canvas;
		this.background = background;
		this.useGifBackground = useGifBackground;
	}

	public void load(InputStream stream) {
		byte[] gif;
		// the stream is read whole and closed here
		try (stream) {
			// Read whole because the bytes are used twice: once by SWT's loader and once to search
			// for the loop block.
			gif = stream.readAllBytes();
		} catch (IOException e) {
			throw new SWTException(SWT.ERROR_IO, e.getMessage());
		}
		loader = new ImageLoader();
		ImageData[] data = loader.load(new ByteArrayInputStream(gif));
		// SWT's loader on GTK leaves the repeat count at 1, so it is read from the GIF's
		// NETSCAPE2.0 block: "NETSCAPE2.0", 3, 1, then the count, low byte first
		String text = new String(gif, StandardCharsets.ISO_8859_1);
		int pos = text.indexOf("NETSCAPE2.0");
		if (pos >= 0 && pos + 15 < gif.length)
			loader.repeatCount = (gif[pos + 14] & 0xff) | (gif[pos + 15] & 0xff) << 8;
		frames = new Image[data.length];
		for (int i = 0; i < data.length; i++)
			frames[i] = new Image(canvas.getDisplay(), data[i]);
		// backgroundPixel is negative when the GIF names no background, and then the constructor's
		// colour stays.
		if (useGifBackground && loader.backgroundPixel >= 0)
			background = new Color(data[0].palette.getRGB(loader.backgroundPixel));
	}

	public Point getSize() {
		if (loader.logicalScreenWidth > 0 && loader.logicalScreenHeight > 0)
			return new Point(loader.logicalScreenWidth, loader.logicalScreenHeight);
		// Falls back to the first frame's size when the logical screen size is missing or zero.
		return new Point(loader.data[0].width, loader.data[0].height);
	}

	/**
	 * Starts playing at (x, y) on the canvas, from the first frame.
	 */
	public void start(int x, int y) {
		// Cancels any pending timer first, so calling start twice never schedules two chains of
		// run.
		stop();
		this.x = x;
		this.y = y;
		Point size = getSize();
		if (screen != null) screen.dispose();
		// Frames are composed on this image rather than on the canvas, so a partial frame builds
		// on the earlier ones.
		screen = new Image(canvas.getDisplay(), size.x, size.y);
		GC gc = new GC(screen);
		gc.setBackground(background);
		gc.fillRectangle(0, 0, size.x, size.y);
		gc.dispose();
		frame = 0;
		repeats = 0;
		running = true;
		run();
	}

	public boolean isRunning() {
		return running;
	}

	public void stop() {
		if (running) {
			running = false;
			// A delay of -1 cancels the timer queued for this runnable.
			canvas.getDisplay().timerExec(-1, this);
		}
	}

	public void dispose() {
		stop();
		if (frames != null) {
			for (int i = 0; i < frames.length; i++)
				frames[i].dispose();
			frames = null;
		}
		if (screen != null) screen.dispose();
		if (previous != null) previous.dispose();
		screen = null;
		previous = null;
	}

	/**
	 * Draws the current frame and schedules the next one.
	 */
	public void run() {
		// Returns at once when stopped, so a direct call after stop draws nothing.
		if (!running) return;
		// The canvas can be disposed between ticks. Stopping here ends the chain of timers.
		if (canvas.isDisposed()) {
			running = false;
			return;
		}
		ImageData data = loader.data[frame];
		GC gc = new GC(screen);
		// keep what lies under the frame when it must be put back afterwards
		if (data.disposalMethod == SWT.DM_FILL_PREVIOUS) {
			if (previous != null) previous.dispose();
			// Only this frame's rectangle is kept, e.g. 20x10 at (5,5), not the whole screen.
			previous = new Image(canvas.getDisplay(), data.width, data.height);
			gc.copyArea(previous, data.x, data.y);
		}
		gc.drawImage(frames[frame], data.x, data.y);
		// The whole composed image is drawn each tick, so a frame smaller than the GIF still shows
		// everything around it.
		GC canvasGC = new GC(canvas);
		canvasGC.drawImage(screen, x, y);
		canvasGC.dispose();

		// clear the frame's place as its disposal method asks, ready for the next one
		if (data.disposalMethod == SWT.DM_FILL_BACKGROUND) {
			gc.setBackground(background);
			gc.fillRectangle(data.x, data.y, data.width, data.height);
		} else if (data.disposalMethod == SWT.DM_FILL_PREVIOUS) {
			gc.drawImage(previous, data.x, data.y);
		}
		gc.dispose();

		frame++;
		if (frame == frames.length) {
			frame = 0;
			// repeats counts full passes. With repeatCount 3, playing stops after the third pass
			// and the last frame stays shown.
			repeats++;
			// a repeat count of 0 means for ever
			if (loader.repeatCount > 0 && repeats >= loader.repeatCount) {
				running = false;
				return;
			}
		}
		// SWT's loader on GTK gives the delay in milliseconds
		canvas.getDisplay().timerExec(data.delayTime > 0 ? data.delayTime : 100, this);
	}
}

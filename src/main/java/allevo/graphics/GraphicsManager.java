package allevo.graphics;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;

import allevo.Settings;

public class GraphicsManager implements GraphicsEnum {
	
	private int flagUpdate;
	/**
	 * Dirty bits, one per screen area. calcLayout sets every bit (~0) to force a full redraw, and
	 * each painter clears its own bit once drawn.
	 */
	private static final int UPDATE_ACTIONSTRING = 1<<0;
	private static final int UPDATE_ACTION        = 1<<1;
	private static final int UPDATE_MSGACTION     = 1<<3;
	private static final int UPDATE_CURRENTMESSAGE = 1<<5;
	private static final int UPDATE_LIGHTS        = 1<<6;
	private static final int UPDATE_BATTERYLOGIC  = 1<<7;
	private static final int UPDATE_BATTERYMOTORS = 1<<8;
	private static final int UPDATE_TEMPERATURE   = 1<<9;

	private int currentMessage;
	private int msgAction;   /* action associated to currentMessage */
	private int action;      /* last action */
	private String actionString;
	
	private int screenWidth;
	private int screenHeight;
	private int footer;
	private int header;
	private int arrowStep; /* side of unit square which define the size of arrows */

	/* fonts */
	private Font fontTemp;
	private Font fontMsg;
	private Font fontFlag;

	private int lightArea;
	private Color[] arrowColors = new Color [5];

	/* lights images */
	private Image luceA;
	private Image luceS;
	private boolean stateLights;
	
	private int stateBattLogic;
	private int stateBattMotors;
	
	private int stateTemperature;
	
	private int fontHeight;

	/**
	 * construct Drawable object and load the lights images
	 */
	public GraphicsManager() {
		// stateTemperature -1 and currentMessage 1 are the initial values the setters compare
		// against.
		currentMessage = 1;
		msgAction = 0;
		action = 0;
		actionString = "";
		stateLights = false;
		stateBattLogic = 0;
		stateBattMotors = 0;
		stateTemperature = -1;
		luceA = ExtendedImage.loadImage("/lights-on.png");
		luceS = ExtendedImage.loadImage("/lights-off.png");
	}
	
	
	/**
	 * should be called before disposing resource
	 */
	public void dispose() {
		// The fonts exist only once calcFixedLayout has run, so calling this earlier fails on
		// null.
		fontTemp.dispose();
		fontMsg.dispose();
		fontFlag.dispose();
		luceA.dispose();
		luceS.dispose();
		if (offScreenImageGC != null) offScreenImageGC.dispose();
		if (offScreenImage != null) offScreenImage.dispose();
	}

	/**
	 * to be called for each new canvas
	 * @param canvas
	 */
	public synchronized void calcFixedLayout(Canvas canvas) {
		Display display = canvas.getShell().getDisplay();
        GC g = new GC(display);

		FontData [] fd = display.getSystemFont().getFontData();
		// the fonts of an earlier canvas are released before they are replaced
		if (fontTemp != null) {
			fontTemp.dispose();
			fontMsg.dispose();
			fontFlag.dispose();
		}
		fontTemp = new Font(display, fd[0].getName(), Settings.FONT_SMALL, SWT.ITALIC);
		fontMsg = new Font(display, fd[0].getName(), Settings.FONT_SMALL, SWT.NONE);
		fontFlag = new Font(display, fd[0].getName(), Settings.FONT_SMALL, SWT.BOLD);
		
        g.setFont(fontTemp);
        // Sample text with both tall letters and descenders measures the full line height.
        fontHeight = g.stringExtent("MTqp").y;
        
		// Width reserved at the top right: the lights image plus a 3 px margin.
		lightArea = luceA.getBounds().width + 3;
		
        g.dispose();
	}
	
	/**
	 * to be called for each resize
	 * @param canvas
	 */
	public synchronized void calcLayout(Canvas canvas) {
        // Every bit set makes drawBackground clear the whole image and every painter redraw.
        flagUpdate = ~0;

        screenWidth = canvas.getClientArea().width;
		screenHeight = canvas.getClientArea().height;
		
        // The back buffer is rebuilt to the new size, so the old image and GC are released first.
        if (offScreenImage != null && !offScreenImage.isDisposed()) offScreenImage.dispose();
        if (offScreenImageGC != null && !offScreenImageGC.isDisposed()) offScreenImageGC.dispose();
		
		Display display = canvas.getShell().getDisplay();
		// An image needs at least one pixel each way; a canvas shrunk to nothing still gets one.
		offScreenImage = new Image(display, Math.max(1, screenWidth), Math.max(1, screenHeight));
		offScreenImageGC = new GC(offScreenImage);

		footer = 8 + 24;
		header = luceA.getBounds().height;
		// Example: a 400x300 client area with header 20 and footer 32 gives min(400, 248)/12 = 20.
		arrowStep = Math.min(screenWidth, screenHeight - header - footer) / 12;
		// Clearing the low bit makes the step even, so 21 becomes 20 and half-steps stay whole
		// pixels.
		arrowStep &= ~0x01;
	}

	private void updateArrowColors() {
		for (int i = 0; i < 5; i++)
			arrowColors[i] = Palette.ARROW_OFF;
		// action must lie in 0..4, or this index is out of bounds.
		arrowColors[action] = Palette.ARROW_ON;
	}

	
	private void drawBackground(GC g) {
		/* only clear the whole area on a full redraw */
		if (flagUpdate != ~0) return;
		g.setBackground(Palette.WHITE);
		g.fillRectangle(0, 0, screenWidth, screenHeight);
	}


	
	
	/**
	 * draw the arrows around the center of the paint area
	 * @param g gc to draw on
	 */
	private void paintArrows(GC g) {
		/* update and draw if action current changed */
		if ((flagUpdate & UPDATE_ACTION) == 0) return;
		flagUpdate &= ~UPDATE_ACTION;

		updateArrowColors();
		
		int cx = screenWidth / 2;
		// Vertical midpoint between the header and the footer: (header + (screenHeight - footer))
		// / 2.
		int cy = (screenHeight - footer + header) / 2;
		int step = arrowStep;
		int vLen = 3, hLen = 3;
		// The outer octagon is 6 px wider than the inner one and forms its black border.
		int outerDia = 2 * step + 7;
		int innerDia = 2 * step + 1;
		
		ExtendedGraphics eg = new ExtendedGraphics(g);  
		
		/* eight side polygon */
		eg.setLineColor(Palette.BLACK);
		eg.setFillColor(Palette.WHITE);
		eg.drawOctagon(cx, cy, outerDia, step + 1);

		/* inner octagon */
		eg.setFillColor(arrowColors[0]);
		eg.setLineColor(arrowColors[0]);
		eg.drawOctagon(cx, cy, innerDia, step - 1);
		eg.setLineColor(Palette.BLACK);
		
		/* side arrows */
		eg.setFillColor(arrowColors[2]);
		// Colour indices: 0 centre, 1 right, 2 left, 3 up, 4 down.
		eg.drawArrowLeft(cx - 2 * step, cy, 2 * step + 1, hLen * step, 4 * step + 1, step);
		eg.setFillColor(arrowColors[1]);
		eg.drawArrowRight(cx + 2 * step - 1, cy, 2 * step + 1, hLen * step, 4 * step + 1, step);
		eg.setFillColor(arrowColors[3]);
		eg.drawArrowUp(cx, cy - 2 * step, 2 * step + 1, vLen * step, 4 * step + 1, step);
		eg.setFillColor(arrowColors[4]);
		eg.drawArrowDown(cx, cy + 2 * step - 1, 2 * step + 1, vLen * step, 4 * step + 1, step);
	}

	/**
	 * draw actionString (area of body text)
	 * @param g
	 */
	private void paintBodyFlag(GC g) {
		if ((flagUpdate & UPDATE_ACTIONSTRING) == 0) return;
		flagUpdate &= ~UPDATE_ACTIONSTRING;
		
		final int x = 3;
		final int h = fontHeight;
		final int y = screenHeight - 12 - h / 2;
		g.setBackground(Palette.WHITE);
		// Clears a 48 px wide strip so shorter or empty text hides the previous string.
		g.fillRectangle(0, y - h, 8 * 6, h);
		if (actionString.length() > 0) {
			g.setForeground(Palette.RED);
			g.setFont(fontFlag);
			g.drawString(actionString, x, y - h, true);
		}
	}

	/**
	 * draw lights in right top of screen
	 * @param g
	 */
	private void paintLights(GC g) {
		if ((flagUpdate & UPDATE_LIGHTS) == 0) return;
		flagUpdate &= ~UPDATE_LIGHTS;
        final int x = screenWidth - lightArea;
        final int y = 0;
        if (stateLights) {
        	g.drawImage(luceA, x, y);
        } else {
        	g.drawImage(luceS, x, y);
        }
	}

	
	/**
	 * paint current frame of GraphicsManger: before that, it draws all on offScreenImage
	 * @param g
	 */
	public synchronized void paint(GC g) {
        /* should be enclosed in synchronized method: use of external gc */
		drawBackground(offScreenImageGC);
		// drawBackground must run first, while flagUpdate is still all ones. The following
		// painters clear their own bits.
		paintBodyFlag(offScreenImageGC);
		paintLights(offScreenImageGC);
		paintArrows(offScreenImageGC);
		
		// Only the finished back buffer reaches the screen, which avoids flicker.
		g.drawImage(offScreenImage, 0, 0);
	}
	
	public synchronized void setActionString(String text) {
		// Compares references, so an equal string held in a different object still triggers a
		// redraw.
		if (actionString != text) {
			actionString = text;
			flagUpdate |= UPDATE_ACTIONSTRING;
		}
	}

	public synchronized void setAction(int act) {
		if (action != act) {
			action = act;
			flagUpdate |= UPDATE_ACTION;
		}
	}
	
	public synchronized void setMsgAction(int msg) {
		if (msgAction != msg) {
			msgAction = msg;
			flagUpdate |= UPDATE_MSGACTION;
		}
	}

	public synchronized int getCurrentMessage() {
		return currentMessage;
	}

	public synchronized void setCurrentMessage(int message) {
		if (currentMessage != message) {
			currentMessage = message;
			flagUpdate |= (UPDATE_CURRENTMESSAGE | 
			                UPDATE_MSGACTION);
		}
	}

	public synchronized void setLights(boolean on) {
		if (stateLights != on) {
			stateLights = on;
			flagUpdate |= UPDATE_LIGHTS;
		}
	}

	public synchronized void setBatteryLogic(int level) {
		if (stateBattLogic != level) {
			stateBattLogic = level;
			flagUpdate |= UPDATE_BATTERYLOGIC;
		}
	}
	
	public synchronized void setBatteryMotors(int level) {
		if (stateBattMotors != level) {
			stateBattMotors = level;
			flagUpdate |= UPDATE_BATTERYMOTORS;
		}
	}
	
	public synchronized void setTemperature(int temp) {
		if (stateTemperature != temp) {
			stateTemperature = temp;
			flagUpdate |= UPDATE_TEMPERATURE;
		}
	}
	
	private Image offScreenImage;
	private GC offScreenImageGC;

}

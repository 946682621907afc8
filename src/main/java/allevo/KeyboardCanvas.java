/*
 * Paints the robot's state and turns arrow, keypad and space keys into wheel commands sent through
 * the ProtocolHandler given by setProtocol. While the canvas is disabled, it shows a splash screen
 * or a looping animation, chosen by setOfflineMode. setOnlineMode enables it and switches painting
 * to the GraphicsManager view. A key's press-to-release time picks the slow or fast wheel values,
 * and turns are shaped by the last forward, backward or stop key.
 */
package allevo;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import allevo.connection.ProtocolHandler;
import allevo.graphics.GifAnimator;
import allevo.graphics.GraphicsEnum;
import allevo.graphics.GraphicsManager;
import allevo.graphics.Palette;

/**
 * KeyboardCanvas is a painted canvas displaying the state of the robot. 
 * Additionally, the class listens for key events and sends commands to 
 * the connection provided.
 *
 */
public class KeyboardCanvas extends Canvas implements GraphicsEnum, KeyListener, PaintListener, ControlListener, 
													  DisposeListener {
		
	/**
	 * The three offline modes: the splash shows no animator, while connecting and disconnecting
	 * show one.
	 */
	public static final int MODE_SPLASH = 0;
	public static final int MODE_CONNECTING = 1;
	public static final int MODE_DISCONNECTING = 2;
	private int offlineMode = MODE_SPLASH;
	/**
	 * Guards the swap of offlineMode in setOfflineMode and the check in setOnlineMode's runnable,
	 * so the two cannot interleave.
	 */
	private Object syncMode = new Object();
	
	private GraphicsManager gm;
	// action code of the last forward/backward/stop key
	private int baseDirection = 0;
	private int[] maxMessage = new int[1];
	/**
	 * Zero means no key is timed; repeated keyPressed events for a held key keep the first press
	 * time until keyReleased clears it.
	 */
	private long timePressed;	
	private SplashScreen splashScreen;
	private GifAnimator animator;
	private Display display;
	
	public void setProtocol(ProtocolHandler protocol)
	{
		this.protocol = protocol;
	}
	
	/**
	 * Creates a Canvas object that listens for key events.
	 * 
	 * @param parent a widget which will be the parent of the new instance 
	 *               (cannot be <code>null</code>)
	 * @param style the style of widget to construct
	 */
	public KeyboardCanvas(Composite parent, int style) {
		
		// NO_BACKGROUND stops SWT from clearing the area before each paint, so paintControl must
		// cover it.
		super(parent, style|SWT.NO_BACKGROUND);
		
		display = getShell().getDisplay();
		
		addKeyListener(this);
		addPaintListener(this);
		addDisposeListener(this);
		addControlListener(this);		
		
		// Reads the version from the jar manifest; when not running from a jar it falls back to a
		// local allevo.mf file, and any error leaves the version null.
		String progVersion = Package.getPackage("allevo").getImplementationVersion(); 
		if (progVersion==null)
		{
			try (FileInputStream in = new FileInputStream("allevo.mf")) {
				Properties prop = new Properties();
				prop.load(in);
				progVersion = prop.getProperty("Implementation-Version");			
			} catch (Exception e) {				
			}
		}
		splashScreen = new SplashScreen(Locale.getLocale(), progVersion);
			
		ledState[0] = 0;
		maxMessage[0] = 10;
		gm = new GraphicsManager();
		gm.calcFixedLayout(this);
		

	}
	
	/**
	 * Disables the canvas and redraws it in the given offline mode. An animator is dropped only
	 * when the mode changes, so setting the same mode twice keeps the running animation.
	 */
	public void setOfflineMode(int mode)
	{	
		int origMode;
		synchronized (syncMode)
		{
			origMode = offlineMode;
			offlineMode = mode;
		}
		// The old animator is torn down only on a real mode change, and a new one is made only
		// when none is left.
		if (origMode!=mode)
		{
			if (animator!=null)
			{
				animator.stop();
				animator.dispose();
				animator = null;
			}			
		}
		this.setEnabled(false);
		this.redraw();
		// From connecting to disconnecting, the old animator is disposed and a new one is loaded,
		// which brings the new message. From either of them back to the splash, none is left.
		if (animator==null && (mode==MODE_CONNECTING||mode==MODE_DISCONNECTING))
		{
			animator = new GifAnimator(this, Palette.WHITE, false);
			animator.load(this.getClass().getResourceAsStream("/cycle.gif"));			
		}	
	}
	
	/**
	 * Enables the canvas, recomputes the layout and asks for the per-connection updates.
	 */
	public void setOnlineMode()
	{
		if (animator!=null) animator.dispose();
		animator = null;
		this.setEnabled(true);
		gm.calcLayout(this);
		AsyncBusyIndicator.exec(display, new Runnable(){
			@Override
			public void run() {
				// The mode is read again under syncMode when the runnable runs, so a switch to
				// disconnecting made earlier skips the updates.
				synchronized (syncMode)
				{
					if (offlineMode!=MODE_DISCONNECTING)
						doOncePerConnection();
				}
			}});
		this.redraw();
	}
	
	/**
	 * Both updates it calls have empty bodies here.
	 */
	public void doOncePerConnection()
	{
		updateTemperature();
		updateBatteries();
	}
	
	public void updateTemperature() {
	}
	
	public void updateBatteries()
	{		
		
	}	

	@Override
	public void paintControl(PaintEvent e) {		
					
		GC g = e.gc;
		
		// The enabled flag, set only by the two mode methods, picks between the offline screens
		// and the live view.
		if (!this.isEnabled()) 
		{
			if (offlineMode==MODE_SPLASH)
			{
				splashScreen.calcLayout(this.getClientArea().width, this.getClientArea().height);				
				splashScreen.paint(g);
			}
			else
				paintAnimation(g);
			
		}
		else
			gm.paint(g);		
	}
	
	public void paintAnimation(GC g)
	{
		int screenWidth = this.getClientArea().width;
		int screenHeight = this.getClientArea().height;
		String msg = offlineMode==MODE_CONNECTING?Locale.getString("gui.label.connecting"):Locale.getString("gui.label.disconnecting");
		g.setBackground(Palette.WHITE);
		g.fillRectangle(0,0,screenWidth,screenHeight);		
		Point p = animator.getSize();
		int cx = g.stringExtent(msg).x;
		// The text's top sits at (height+animHeight)/2, and the animation starts 10 pixels above
		// centre. With a height of 300 and an animation 40 high, the animation covers 120 to 160
		// and the text starts at 170.
		g.drawString(msg, (screenWidth - cx)/2, (screenHeight+p.y)/2, true);
		// The animation starts on the first paint, when the client size for centring it is known.
		if (!animator.isRunning())
			animator.start((screenWidth-p.x)/2, (screenHeight-p.y)/2 - 10);
	}


	@Override
	public void keyPressed(KeyEvent e) {
		
		if (timePressed==0)
		{
			timePressed = System.currentTimeMillis();
		}		
	}
			
	@Override
	public void keyReleased(KeyEvent e) {
		
		// a key held for more than half a second selects the fast speed
		keyPushed(e, System.currentTimeMillis()>(timePressed+Settings.TIME_HOLD));
		timePressed = 0;
		
	}
	
	private void keyPushed(KeyEvent e, boolean longKey)
	{	
		keyPushedBase(e, longKey);		
		this.redraw();
	}
	
	public void botStop() {		
		try {
			protocol.sendServo(STOP, STOP);
		} catch (IOException e) {			
			e.printStackTrace();
		}
	}	
		
	public void botMove(byte left, byte right) {		
		try {
			protocol.sendServo(left, right);
		} catch (IOException e) {			
			e.printStackTrace();
		}
	}
	
	private ProtocolHandler protocol;
			
	/**
	 * The two wheels use mirrored values: 120 is slow forward on the left but slow backward on the
	 * right, and 80 the reverse. STOP (100) halts either wheel.
	 */
	public static final byte LEFT_FWD_SLOW = 120;
	public static final byte LEFT_FWD_FAST = -56;
	public static final byte LEFT_BWD_SLOW = 80;
	public static final byte LEFT_BWD_FAST = 0;	
	public static final byte STOP = 100;	
	public static final byte RIGHT_BWD_SLOW = 120;
	public static final byte RIGHT_BWD_FAST = -56;	
	public static final byte RIGHT_FWD_SLOW = 80;
	public static final byte RIGHT_FWD_FAST = 0;	
	
	private void keyPushedBase(KeyEvent e, boolean longKey)
	{	

		// Keys not listed send nothing, but keyPushed still redraws.
		switch(e.keyCode)
		{
			case ' ':
			{
				gm.setActionString("STOP");
				gm.setAction(0);
				baseDirection = 0;
				botStop();
				break;
			}			
			case SWT.ARROW_UP:
			case SWT.KEYPAD_8:
			{
				gm.setActionString("");
				// Action codes are 0 stop, 1 right, 2 left, 3 forward and 4 backward;
				// baseDirection keeps only 0, 3 or 4, so turns never change it.
				gm.setAction(3);
				if (longKey)
					botMove(LEFT_FWD_FAST, RIGHT_FWD_FAST);
				else
					botMove(LEFT_FWD_SLOW, RIGHT_FWD_SLOW);
				baseDirection = 3;
				break;
			}
			case SWT.ARROW_DOWN:
			case SWT.KEYPAD_2:
			{
				gm.setActionString("");
				gm.setAction(4);			
				if (longKey)
					botMove(LEFT_BWD_FAST, RIGHT_BWD_FAST);
				else
					botMove(LEFT_BWD_SLOW, RIGHT_BWD_SLOW);		
				baseDirection = 4;
				break;
			}
			case SWT.ARROW_LEFT:
			case SWT.KEYPAD_4:
			{
				gm.setActionString("");	
				gm.setAction(2);
				// A turn depends on the last straight key. When stopped, the robot spins in place.
				// When moving forward or backward, the right wheel runs fast while the left slows
				// or, on a long press, stops. For example, ARROW_UP and then a short ARROW_LEFT
				// sends 120 and 0, a left curve.
				if (baseDirection==0)
				{					
					if (longKey)
						botMove(LEFT_BWD_FAST, RIGHT_FWD_FAST);
					else
						botMove(LEFT_BWD_SLOW, RIGHT_FWD_SLOW);
				}
				else if (baseDirection==3) 
				{
					if (longKey)
						botMove(STOP, RIGHT_FWD_FAST);
					else
						botMove(LEFT_FWD_SLOW, RIGHT_FWD_FAST);
				}
				else
				{
					if (longKey)
						botMove(STOP, RIGHT_BWD_FAST);
					else
						botMove(LEFT_BWD_SLOW, RIGHT_BWD_FAST);				
				}				
				break;
			}
			case SWT.ARROW_RIGHT:
			case SWT.KEYPAD_6:
			{
				gm.setActionString("");
				gm.setAction(1);
				// Mirrors the left-turn cases, with the roles of the two wheels swapped.
				if (baseDirection==0)
				{
					if (longKey)
						botMove(LEFT_FWD_FAST, RIGHT_BWD_FAST);
					else
						botMove(LEFT_FWD_SLOW, RIGHT_BWD_SLOW);
				}
				else if (baseDirection==3) 
				{
					if (longKey)
						botMove(LEFT_FWD_FAST, STOP);
					else
						botMove(LEFT_FWD_FAST, RIGHT_FWD_SLOW);
				}
				else
				{
					if (longKey)
						botMove(LEFT_BWD_FAST, STOP);
					else
						botMove(LEFT_BWD_FAST, RIGHT_BWD_SLOW);
				}
				break;
			}
						
		}		
	}
	
	// an array of led states
	private int[] ledState = new int[1];
		
	@Override
	public void controlMoved(ControlEvent e) {
	}
	
	@Override
	public void controlResized(ControlEvent e) {
		// The layout is recomputed for the new size before repainting.
		gm.calcLayout(this);
		this.redraw();
	}

	@Override
	public void widgetDisposed(DisposeEvent e) {
		// Releases the graphics resources held by the manager, the splash and any animator.
		gm.dispose();
		splashScreen.dispose();
		if (animator!=null) animator.dispose();
	}


}

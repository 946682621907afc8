/*
 * Runs the desktop client: it builds an SWT shell with a cool bar, a keyboard canvas and a status
 * label, and drives a ProtocolHandler over a serial or socket link. main loads the settings,
 * creates one AlleVo and rebuilds the shell for as long as restart is set when the shell closes.
 * startConnection and stopConnection run the blocking connect and disconnect calls on daemon
 * threads. Those threads post their outcome back through display.asyncExec to switchToConnected or
 * switchToDisconnected, which swap the visible toolbar. The closing flag is shared by the shell
 * close handler and those threads, so a close requested while the link is busy waits until the
 * thread ends.
 */
package allevo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import allevo.connection.ConnectionListener;
import allevo.connection.ConnectionProvider;
import allevo.connection.ProtocolHandler;
import allevo.connection.SerialGnuIoProvider;
import allevo.connection.SerialJavaxCommProvider;
import allevo.connection.SocketProvider;
import allevo.graphics.ExtendedImage;

/**
 * The main application class with UI and protocol interaction.
 */
public class AlleVo implements ConnectionListener {
    /**
     * Shared by all UI code and the worker threads' asyncExec calls; main must assign it before
     * the constructor runs, since the gray images are built on it.
     */
    private static Display display;
    /**
     * Checked by main after the event loop ends, and by shellActivated, which closes the shell at
     * once while it is set so that main builds a new one.
     */
    public static boolean restart;
    Shell sShell = null;
    CoolBar coolBar = null;
    private ToolBar mainToolbar = null;
    private ToolBar robotToolbar = null;
    KeyboardCanvas canvasKeyboard = null;
    private CLabel statusLabel = null;
    
    private ProtocolHandler protocol;
    /**
     * Set when a close request is vetoed during a connect or disconnect; the worker threads read
     * it to close the shell instead of updating it, and startConnection clears it.
     */
    boolean closing;
    /**
     * isConnecting and isDisconnecting test whether these threads are alive, so a finished thread
     * counts as idle even though the field still holds it.
     */
    private Thread connectionThread;
    private Thread disconnectionThread;
    private Image imageOnline;
    private Image imageOffline;
    private Image imageConnect;
    private Image imageConnectDis;
    private Image imageDisconnect;
    private Image imageDisconnectDis;
    private Image imageSettings;
    private Image imageSettingsDis;
    private Image imageBehaviors;
    private Image imageBehaviorsDis;
    private Image imageRecord;
    private Image imageRecordDis;
    private Image imagePause;
    private Image imagePauseDis;
    private Image imageIcon;

    public AlleVo() {
        super();
        imageConnect = ExtendedImage.loadImage( "/connection.png" );
        // SWT.IMAGE_GRAY derives a grayed copy of the loaded image, which the toolbars show as the
        // disabled image of each button.
        imageConnectDis = new Image( display, imageConnect,  SWT.IMAGE_GRAY );
        imageDisconnect = ExtendedImage.loadImage( "/disconnection.png" );
        imageDisconnectDis = new Image( display, imageDisconnect,  SWT.IMAGE_GRAY );
        imageSettings = ExtendedImage.loadImage( "/settings.png" );
        imageSettingsDis = new Image( display, imageSettings,  SWT.IMAGE_GRAY );
        imageBehaviors = ExtendedImage.loadImage( "/behaviors.png" );
        imageBehaviorsDis = new Image( display, imageBehaviors,  SWT.IMAGE_GRAY );
        imageRecord = ExtendedImage.loadImage( "/record.png" );
        imageRecordDis = new Image( display, imageRecord,  SWT.IMAGE_GRAY );
        imagePause = ExtendedImage.loadImage( "/pause.png" );
        imagePauseDis = new Image( display, imagePause,  SWT.IMAGE_GRAY );
        imageOnline = ExtendedImage.loadImage( "/online.png" );
        imageOffline = ExtendedImage.loadImage( "/offline.png" );
        imageIcon = ExtendedImage.loadImage( "/robot.ico" );
    }

    /**
     * Releases only the images built in the constructor, the shell icon among them; the widgets are
     * freed with the shell and display.
     */
    private void dispose() {
        imageConnect.dispose();
        imageConnectDis.dispose();
        imageDisconnect.dispose();
        imageDisconnectDis.dispose();
        imageSettings.dispose();
        imageSettingsDis.dispose();
        imageBehaviors.dispose();
        imageBehaviorsDis.dispose();
        imageRecord.dispose();
        imageRecordDis.dispose();
        imagePause.dispose();
        imagePauseDis.dispose();
        imageOnline.dispose();
        imageOffline.dispose();
        imageIcon.dispose();
    }
    
    /**
     * A StackLayout shows one child at a time, so only the main or the robot toolbar is visible;
     * switchToConnected and switchToDisconnected pick it through topControl.
     */
    private void createCoolBar() {
        StackLayout layout = new StackLayout();
        layout.marginWidth = 2;
        layout.marginHeight = 2;
        GridData gridData = new GridData();
        gridData.verticalAlignment = SWT.BEGINNING;
        gridData.grabExcessHorizontalSpace = true;
        // Starting height only; initSShell replaces it with the measured toolbar height plus the
        // layout margins.
        gridData.heightHint = 50;
        gridData.horizontalAlignment = SWT.FILL;

        coolBar = new CoolBar(sShell, SWT.NONE);
        coolBar.setLayout(layout);
        coolBar.setLayoutData(gridData);
        
        // Both toolbars must exist before the cool items below, because setControl takes the
        // finished toolbar.
        createMainToolBar();
        createRobotToolBar();

        CoolItem coolItemMain = new CoolItem(coolBar, SWT.NONE);
        coolItemMain.setControl(mainToolbar);
        CoolItem coolItemRobot = new CoolItem(coolBar, SWT.NONE);
        coolItemRobot.setControl(robotToolbar);
    }
    
    private void createMainToolBar() {
        GridData gridData = new GridData();
        gridData.verticalAlignment = GridData.FILL;
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;

        mainToolbar = new ToolBar(coolBar, SWT.FLAT);
        // Stays disabled until switchToDisconnected enables it, which initSShell calls before the
        // shell opens.
        mainToolbar.setEnabled( false );
        mainToolbar.setLayoutData(gridData);
        
        ToolItem toolItemConnect = new ToolItem(mainToolbar, SWT.PUSH);
        // The flag is read only while the toolbar is built, so changing it takes effect when the
        // shell is rebuilt on restart.
        if( Settings.getShowToolbarText() ) {
            toolItemConnect.setText(Locale.getString("gui.label.connect"));
        } else {
            toolItemConnect.setToolTipText(Locale.getString("gui.label.connect"));
        }
        toolItemConnect.setImage(imageConnect);
        toolItemConnect.setDisabledImage( imageConnectDis );
        toolItemConnect.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                startConnection();
            }
        });

        ToolItem toolItemSettings = new ToolItem(mainToolbar, SWT.PUSH);
        if( Settings.getShowToolbarText() ) {
            toolItemSettings.setText(Locale.getString("gui.label.settings"));
        } else {
            toolItemSettings.setToolTipText(Locale.getString("gui.label.settings"));
        }
        toolItemSettings.setImage( imageSettings );
        toolItemSettings.setDisabledImage( imageSettingsDis );
        toolItemSettings.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                showSettings();
            }
        });
    }
    
    private void createRobotToolBar() {
        GridData gridData = new GridData();
        gridData.verticalAlignment = GridData.FILL;
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;

        robotToolbar = new ToolBar(coolBar, SWT.FLAT | SWT.WRAP);
        robotToolbar.setEnabled( false );
        robotToolbar.setLayoutData(gridData);

        ToolItem toolItemDisconnect = new ToolItem(robotToolbar, SWT.PUSH);
        if( Settings.getShowToolbarText() ) {
            toolItemDisconnect.setText(Locale.getString("gui.label.disconnect"));
        } else {
            toolItemDisconnect.setToolTipText(Locale.getString("gui.label.disconnect"));
        }
        toolItemDisconnect.setImage( imageDisconnect );
        toolItemDisconnect.setDisabledImage( imageDisconnectDis );
        toolItemDisconnect.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                stopConnection();
            }
        });
    }
    
    private void createCanvasKeyboard() {
        GridData gridData1 = new GridData();
        gridData1.grabExcessHorizontalSpace = true;
        gridData1.horizontalAlignment = GridData.FILL;
        gridData1.verticalAlignment = GridData.FILL;
        gridData1.grabExcessVerticalSpace = true;

        canvasKeyboard = new KeyboardCanvas(sShell, SWT.BORDER);
        canvasKeyboard.setLayoutData(gridData1);
        // The canvas shows the splash screen until a connection succeeds.
        canvasKeyboard.setOfflineMode( KeyboardCanvas.MODE_SPLASH );
    }

    /**
     * The same AlleVo instance and its images are reused across restarts; only the shell is
     * rebuilt, so setting restart and closing the shell rebuilds the UI with current settings.
     */
    public static void main(String[] args) {
        Settings.loadOptions();
		Locale.setLocale( Settings.getLocale() );
		
		// Must come before the constructor, which builds the gray images on this display.
		display = Display.getDefault();
        AlleVo thisClass = new AlleVo();
		// Each pass builds a fresh shell from the current settings but reuses the same instance
		// and images.
		do {
		    restart = false;
		    
            thisClass.createSShell();
            thisClass.initSShell();
            thisClass.sShell.open();
        
        	// Standard SWT event loop: it dispatches pending events and sleeps when there are
        	// none, until the shell is disposed.
        	while (!thisClass.sShell.isDisposed()) {
        		if (!display.readAndDispatch())
        			display.sleep();
        	}
		} while( restart );
		
    	// Images are released before the display that owns them.
    	thisClass.dispose();
		display.dispose();
		// Ends the JVM at once, along with any other threads still running.
		System.exit(0);
	}
    
	private void initSShell() {
	    // Enables the main toolbar and makes it the top control, so the size measured below is the
	    // size of the visible toolbar.
	    switchToDisconnected();
	    
	    // adjust toolbar height automatically
	    Point pt = mainToolbar.computeSize(SWT.DEFAULT, SWT.DEFAULT);
	    StackLayout coolbarLayout = (StackLayout)coolBar.getLayout();
	    GridData gridData = (GridData)coolBar.getLayoutData();
	    // For example, a toolbar measured 40 pixels high with a margin of 2 gives a height hint of
	    // 40 + 4 = 44.
	    gridData.heightHint = pt.y + (2 * coolbarLayout.marginHeight);
	    coolBar.setLayoutData( gridData );
	    
	    sShell.layout();

	    // Uses the bounds saved in the ini file when present and readable; otherwise the canvas
	    // gets about 200 by 250 pixels.
	    Rectangle rect = Settings.loadWindowBounds( "main" );
	    if( rect != null ) {
	        sShell.setBounds(rect);
	    } else {
	        // auto adjust size if nothing could be loaded
	        Point outer = sShell.getSize();
	        Point inner = canvasKeyboard.getSize();

	        // outer minus inner is the space taken by the frame, cool bar and status label; for
	        // example, outer 300x400 and inner 280x300 give 220x350.
	        sShell.setSize(new Point(outer.x - inner.x + 200, outer.y
	                        - inner.y + 250));
	    }
	}

    /**
     * Children are added in the order cool bar, canvas, status label, and the single-column
     * GridLayout stacks them top to bottom in that order.
     */
    private void createSShell() {
    	GridLayout gridLayout = new GridLayout();
    	gridLayout.marginWidth = 0;
    	gridLayout.marginHeight = 0;
    	gridLayout.makeColumnsEqualWidth = true;
    	gridLayout.verticalSpacing = 0;
    	gridLayout.horizontalSpacing = 0;
        sShell = new Shell( SWT.SHELL_TRIM );
        sShell.setText( Locale.getString("app.name") );
        sShell.setImage( imageIcon );
        createCoolBar();
        sShell.setLayout( gridLayout );
        createCanvasKeyboard();
        sShell.addShellListener( new ShellAdapter() {
            public void shellActivated(ShellEvent e) {
                // Focus goes to the canvas only when it accepts input; otherwise to the cool bar
                // so the toolbar buttons can be reached by keyboard.
                if( canvasKeyboard.isEnabled() ) 
                    canvasKeyboard.setFocus();
                else
                    coolBar.setFocus();

                // Closing on activation ends the current event loop, so main rebuilds the shell
                // with the new settings.
                if( restart ) {
                    sShell.close();
                }
            }
            
            public void shellClosed(ShellEvent e) {
                // Only the first close request while a link is busy is vetoed; closing is set so
                // the connection or disconnection thread closes the shell later, and a second close
                // request passes straight through.
                if( !closing
                    && ( isConnected() || isConnecting() || isDisconnecting() ) ) {
                    // wait for connection/disconnection to finish before exit
                    e.doit = false;
                    closing = true;
                    stopConnection();
                } else {
                    // Window bounds are saved only when the close is allowed to go through.
                    Settings.saveWindowBounds( "main", sShell.getBounds() );
                }
            }
        } );
        
        GridData gridData2 = new GridData();
        gridData2.horizontalAlignment = GridData.FILL;
        gridData2.verticalAlignment = GridData.CENTER;
        statusLabel = new CLabel(sShell, SWT.SHADOW_NONE);
        statusLabel.setText(Locale.getString("gui.status.disconnected"));
        statusLabel.setImage( imageOffline );
        statusLabel.setLayoutData(gridData2);
    }

    /**
     * Builds a provider and handler from the current settings and starts the connect thread; the
     * UI stays locked until that thread posts its result.
     */
    final void startConnection() {
		// Ignores repeated requests while a connect thread is still alive.
		if( isConnecting() )
			return;

		// Cleared so that the outcome of this attempt updates the UI rather than closing the
		// shell.
		closing = false;
		// create appropriate connection provider
		final ConnectionProvider provider;
		switch( Settings.getConnectionType() ) {
			case Settings.USE_COM_CONNECTION:
				// getUseRxTx also returns true when javax.comm is absent, so the RXTX provider is
				// chosen in that case.
				if( Settings.getUseRxTx() )
					provider = new SerialGnuIoProvider( Settings.getComPortName(), Settings.getBaudRate() );
				else
					provider = new SerialJavaxCommProvider( Settings.getComPortName(), Settings.getBaudRate() );
				break;
				
			case Settings.USE_NET_CONNECTION:
				provider = new SocketProvider( Settings.getServerAddress(), Settings.getServerPort() );
				break;
				
			// Returns before any UI change, so the main toolbar stays enabled.
			default:
				// unknown connection type
				return;
		}
		
		// set up a new protocol handler for the provider; the worker keeps its own reference, since
		// a cancelled attempt may end after the field holds the next attempt's handler
		final ProtocolHandler handler = new ProtocolHandler( provider );
		protocol = handler;
		// Registers this object so that link drops reach onDisconnection.
		protocol.addConnectionListener( this );
		canvasKeyboard.setProtocol(protocol);
		
		// update UI
		canvasKeyboard.setOfflineMode( KeyboardCanvas.MODE_CONNECTING );
		// Prevents a second connect or a settings change during the attempt; switchToDisconnected
		// enables it again.
		mainToolbar.setEnabled( false );

		// connect
		connectionThread = new Thread( new Runnable() {
		    public void run() {
		        // Blocks on the worker thread so the UI thread keeps handling events.
		        final boolean connected = handler.connect();
		        
		        if( !connected ) {
		            // make sure connection is really closed
		            handler.disconnect( true );
		        }
		        
		        // SWT widgets may only be touched on the UI thread, so the result is posted there.
		        display.asyncExec( new Runnable() {
		            public void run() {
		                // closing is set by a close request vetoed while connecting
		                if( closing ) {
		                    sShell.close();
		                } else if( connected ) {
        		            switchToConnected();
        		        } else {
        		            switchToDisconnected();
        		        }
		            }
		        } );
		    }
		} );
		// Daemon threads do not keep the JVM alive after the UI ends.
		connectionThread.setDaemon( true );
		connectionThread.start();
	}

	/**
	 * Chooses among three cases: cancel a running disconnect, cancel a running connect, or start
	 * an orderly disconnect on a new thread.
	 */
	final void stopConnection() {
		if( isDisconnecting() ) {
			// disconnection thread is active
			disconnectionThread.interrupt();
			disconnectionThread = null;

			// no waiting -- just close
			protocol.disconnect( true );

			// .. and update GUI
			switchToDisconnected();
		} else if( isConnecting() ) {
			// connection thread is active
			connectionThread.interrupt();
			connectionThread = null;

			protocol.disconnect( true );
			switchToDisconnected();
		} else {
			// disconnect normally
			canvasKeyboard.setOfflineMode( KeyboardCanvas.MODE_DISCONNECTING );
			// lock UI
			robotToolbar.setEnabled( false );

			disconnectionThread = new Thread( new Runnable() {
				public void run() {
					// Uses the false form, unlike the immediate true form used when cancelling,
					// and runs off the UI thread.
					protocol.disconnect( false );

					// just exit or go back to idle if was disconnecting in the background
					display.asyncExec( new Runnable() {
						public void run() {
							// A close vetoed while disconnecting is completed here once the link
							// is down.
							if( closing ) {
								sShell.close();
							} else {
								switchToDisconnected();
							}
						}
					} );
				}
			} );
			disconnectionThread.setDaemon( true );
			disconnectionThread.start();
		}
	}
	
    /**
     * True only while the connect thread is running.
     */
    final boolean isConnecting() {
		// is connect/disconnect current or finished?
		if( connectionThread != null && connectionThread.isAlive() )
			return true;
		else
			return false;
	}
	
	/**
	 * True only while the orderly disconnect thread is running.
	 */
	final boolean isDisconnecting() {
		// is connect/disconnect current or finished?
		if( disconnectionThread != null && disconnectionThread.isAlive() )
			return true;
		else
			return false;
	}

	/**
	 * Only logs; the connected state is applied by the connect thread through switchToConnected.
	 */
	public void onConnection() {
	    System.out.println("onConnection()");
	}

	/**
	 * May be called from a non-UI thread, so the UI change is posted with asyncExec. It is skipped
	 * during a user disconnect or a vetoed close, whose own thread updates the UI or closes it.
	 */
	public void onDisconnection() {
	    System.out.println("onDisconnection()");
		// check if we're busy disconnecting or closing and don't mess around
		if( isDisconnecting() || closing )
			return;
		
		// switch to idle -- disconnection error or socket error
		// run in GUI thread
		display.asyncExec( new Runnable() {
			public void run() {
				switchToDisconnected();
			}
		} );
	}
	
	/**
	 * Opens the options dialog; the toolbar layout built from settings is refreshed only when the
	 * shell is rebuilt.
	 */
	final void showSettings() {
		new OptionsDialog().open();
	}
	
    /**
     * The status text names the COM port for serial links and the server address otherwise.
     */
    private void switchToConnected() {
        // update status label and top toolbar
        statusLabel.setText( Locale.getFormattedString("gui.status.connected", new Object[]{Settings.getConnectionType() == Settings.USE_COM_CONNECTION ? Settings.getComPortName(): Settings.getServerAddress()} ) );
        statusLabel.setImage( imageOnline );
        canvasKeyboard.setOnlineMode();
        canvasKeyboard.setFocus();
        
        robotToolbar.setEnabled( true );
        robotToolbar.redraw();
        StackLayout coolbarLayout = (StackLayout)coolBar.getLayout();
        // Brings the robot toolbar with the disconnect button to the front.
        coolbarLayout.topControl = robotToolbar;
        // The StackLayout shows the new topControl only after this forced relayout.
        coolBar.layout( true );
    }
    
    /**
     * Also called on start, after failed attempts and after link drops, so it resets every part of
     * the UI that startConnection and stopConnection lock.
     */
    private void switchToDisconnected() {
        // update status label and top toolbar
        statusLabel.setText(Locale.getString("gui.status.disconnected"));
        statusLabel.setImage( imageOffline );
        canvasKeyboard.setOfflineMode( KeyboardCanvas.MODE_SPLASH );

        // update toolbar
        mainToolbar.setEnabled( true );
        mainToolbar.redraw();
        StackLayout coolbarLayout = (StackLayout)coolBar.getLayout();
        coolbarLayout.topControl = mainToolbar;
        coolBar.layout( true );
        // Focus goes to the cool bar because the splash canvas takes no input.
        coolBar.setFocus();
    }
    
    /**
     * False before the first connection attempt, when no handler exists yet.
     */
    final boolean isConnected() {
        return protocol != null ? protocol.isConnected() : false;
    }
}

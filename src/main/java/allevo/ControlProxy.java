package allevo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TrayItem;

import allevo.connection.ConnectionProvider;
import allevo.connection.SerialGnuIoProvider;
import allevo.connection.SerialJavaxCommProvider;
import allevo.connection.ServerSocketProvider;

/**
 * ControlProxy is a serial-to-network proxy server.
 * It listens for TCP/IP connections on the configured port and transmits 
 * all received data to a local serial port, as well as receives data from 
 * the local serial port and sends it to the TCP/IP client program.
 * 
 */
public class ControlProxy implements Runnable {

	private static Display display;
	
	private ConnectionProvider socketProvider;
	private InputStream inS;
	private OutputStream outS;
	
	/**
	 * Copies serial input to the TCP client one byte at a time. A negative read is skipped rather
	 * than ending the loop, so only an IOException or cancel stops it.
	 */
	private final class ComToSocket implements Runnable {		
		@Override
		public void run() {			
			while (true)
			{
				try
				{										
					// Blocking read; the loop checks cancel only after a read returns, so an
					// interrupt alone does not unblock it.
					int charC = inC.read();
					if (charC >= 0)
					synchronized (outS)
					{
						outS.write(charC);
					}
				}
				catch (IOException e)
				{
					cancel = true;
					e.printStackTrace();
				}
				if (cancel) break;
			}
			// Wakes proxyLoop from its timed wait so a dropped link is noticed at once instead of
			// after the next 100 ms tick.
			synchronized (exit)
			{
				exit.notifyAll();
			}
		}
	}
	
	private final class SocketToCom implements Runnable {		
		@Override
		public void run() {			
			while (true)
			{
				try
				{
					// End of stream from the socket means the client disconnected, which ends this
					// session.
					int charS = inS.read();
					if (charS<0)
					{
						cancel = true;
						break;
					}
					synchronized (outC)
					{
						outC.write(charS);						
					}					
				}
				catch (IOException e)
				{
					cancel = true;
					e.printStackTrace();
				}
				if (cancel) break;
			}
			synchronized (exit)
			{
				exit.notifyAll();
			}
		}
	}
	
	/**
	 * Shared between the GUI thread, the worker and both copy threads, so they are volatile.
	 */
	volatile boolean cancel = false;
	volatile boolean connected = false;
	volatile boolean restart = false;
	
	/**
	 * Monitor for waking proxyLoop; flag is set only by Exit in the menu and makes the proxy quit
	 * for good.
	 */
	class Exit
	{
		private Exit() {}
		
		volatile boolean flag = false;
	}
	
	Exit exit = new Exit();
	
	private Shell sShell;
	
	private TrayItem trayItem;

	private Menu menu;

	/**
	 * Main program entry point. 
	 * @param args
	 */
	public static void main(String[] args) {
						
		Settings.loadOptions();
		Locale.setLocale(Settings.getLocale());
		
		display = Display.getDefault();
		
		final ControlProxy proxy = new ControlProxy();
		
		proxy.createTrayItem();
		proxy.createTrayMenu();
		
		// Daemon thread so it cannot keep the JVM alive once the SWT loop ends.
		Thread worker = new Thread(proxy);
		worker.setDaemon(true);
		worker.start();
			
		// SWT event loop; it runs until run() disposes the shell through asyncExec after the proxy
		// quits.
		while (!proxy.sShell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}	
		
		proxy.trayItem.dispose();
		display.dispose();
		
	}
	
	private void createTrayItem()
	{		
		sShell = new Shell(SWT.SHELL_TRIM);
		
		trayItem = new TrayItem(display.getSystemTray(), SWT.NONE);
		trayItem.setText(Locale.getString("proxy.name"));
				
		trayItem.setImage(new Image(Display.getCurrent(), this.getClass().getResourceAsStream("/robot.ico")));
		trayItem.addSelectionListener(new SelectionListener(){
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				
			}
			@Override
			public void widgetSelected(SelectionEvent event) {
				
					Point p = display.getCursorLocation();
					menu.setLocation(p.x, p.y);
					menu.setVisible(true);
				
			}});
	}
	
	private void setStatusText(final String status)
	{
		// Tray updates must run on the display thread; this is called from the worker thread.
		display.asyncExec(new Runnable(){
			@Override
			public void run() {
				trayItem.setToolTipText(Locale.getString("proxy.name") + "\n" + status);
			}});
	}
	
	private void setStatusText(String comm, String desc)
	{
		setStatusText(Locale.getString("gui.proxy.local") + comm + "\n" + Locale.getString("gui.proxy.remote") + desc);
	}
	
	private void createTrayMenu()
	{
		menu = new Menu(sShell, SWT.POP_UP);
		MenuItem miLaunchGUI = new MenuItem(menu, SWT.NONE);
		miLaunchGUI.setText(Locale.getString("gui.label.settings"));
		miLaunchGUI.addSelectionListener(new SelectionListener(){
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
			@Override
			public void widgetSelected(SelectionEvent event) {
				OptionsDialog dialog = new OptionsDialog();
				dialog.open();
				dialog.addShellListener(new ShellAdapter(){
					@Override
					public void shellClosed(ShellEvent e) {
						// Restart ends the loop without quitting. If no client is connected yet,
						// closing the listening socket releases the waiting accept; a live session
						// picks up restart when it ends.
						restart = true;
						if (connected==false)
						{
							cancel = true;
							synchronized (exit)
							{
								exit.notify();
							}
							closeSock();
						}
					}});
			}});
		MenuItem miExit = new MenuItem(menu, SWT.NONE);
		miExit.setText(Locale.getString("gui.label.exit"));
		miExit.addSelectionListener(new SelectionListener(){
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Exit clears restart so the do-while in run() stops after this pass.
				restart = false;
				cancel = true;
				synchronized (exit)
				{
					exit.flag = true;
					exit.notify();
				}
				// while no client is connected the worker waits in accept, which this releases
				if (connected==false) closeSock();
			}});
	}

	@Override
	public void run() {
		
		boolean ret;
		
		// proxyLoop returns true when the proxy should quit
		do
		{			
			System.out.println("Proxy Loop");
			// restart is cleared before each pass so a request made during this pass is seen
			// afterwards.
			restart = false;
			ret = proxyLoop();
		}			
		while (ret==false || restart==true);
		
		System.out.println("Proxy Quit");
		display.asyncExec(new Runnable(){
			@Override
			public void run() {
				sShell.dispose();
			}});
		
	}
	
	private boolean proxyLoop()
	{				
		setStatusText(Locale.getString("gui.status.disconnected"), Locale.getFormattedString("gui.status.listening", new Object[]{String.valueOf(Settings.getServerPort())}));
		
		connected = false;
		
		try {			
			System.out.println("Waiting for client connection on port " + Settings.getServerPort() + "...");
			// A failed listen is treated as fatal and returns true, so the proxy quits instead of
			// retrying; so does Exit or a restart picked before the listen, and run() loops again
			// on the restart.
			if (!openSock(Settings.getServerPort())) return true;
			connected = true;
			System.out.println("Client connected.");
		} 
		catch (IOException e1) {
			return true;
		}
		
		setStatusText(Locale.getFormattedString("gui.status.connecting", new Object[]{Settings.getComPortName()}), Locale.getString("gui.status.served"));
		
		try {
			System.out.println("Connecting to robot on " + Settings.getComPortName() + "..." );
            // A serial failure closes only the client socket and, unless Exit was picked
            // meanwhile, returns false, so the proxy listens again.
            if (!openCom())
            {
            	closeSock();
            	return exit.flag;
            }
            System.out.println("Robot connected.");
        } 
		catch (IOException e) {            
            closeSock();
            return exit.flag;
        }
					
		setStatusText(Locale.getFormattedString("gui.status.connected", new Object[]{Settings.getComPortName()}), Locale.getString("gui.status.served"));
		
		Thread threadS2C = new Thread(new SocketToCom());	
		Thread threadC2S = new Thread(new ComToSocket());
		
		// Cleared before the copy threads start; otherwise a value left set by an earlier session
		// would stop them at once.
		cancel = false;
		
		threadS2C.setDaemon(true);
		threadS2C.start();		
		threadC2S.setDaemon(true);
		threadC2S.start();
		
		boolean ret = false;
		System.out.println("Proxy Started");
		// Every 100 ms this flushes both buffered outputs, since the copy threads write single
		// bytes without flushing.
		while(!cancel)
		{			
			synchronized (exit)
			{
				try {
					exit.wait(100);
					ret = exit.flag;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (ret)
				break;
			try {								
				synchronized (outC)
				{
					outC.flush();
				}
				synchronized (outS)
				{
					outS.flush();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();				
				break;		
			}
		}		
		System.out.println("Proxy Stopped");
		// Set again so copy threads still running stop after their next read; interrupt does not
		// break a blocking stream read.
		cancel = true;
		threadS2C.interrupt();
		threadC2S.interrupt();
		
        
        // Closing the streams unblocks any copy thread still waiting in read().
        closeCom();
		closeSock();	
		return ret;
		
	}
	
	private ConnectionProvider serialProvider;
	private InputStream inC;
	private OutputStream outC;
    
	private void closeCom() {
		try {
            serialProvider.closeConnection();
        } catch (IOException e) {            
            e.printStackTrace();
        }
		
	}
	
	final void closeSock() {
		try {
            socketProvider.closeConnection();
        } catch (IOException e) {            
            e.printStackTrace();
        }
		
	}


	private boolean openCom() throws IOException {
		
		if (Settings.getUseRxTx())
			serialProvider = new SerialGnuIoProvider(Settings.getComPortName(), Settings.getBaudRate());
		else
			serialProvider = new SerialJavaxCommProvider(Settings.getComPortName(), Settings.getBaudRate());
		
		if (!serialProvider.openConnection()) {
			serialProvider.closeConnection();
			return false;
		}
		
		inC = new BufferedInputStream(serialProvider.getInputStream());
        outC = new BufferedOutputStream(serialProvider.getOutputStream());
		
		return true;
		
    }

	private boolean openSock(int tcpPort) throws IOException {
		
		// An empty host string is handed to ServerSocketProvider along with the configured port.
		// Exit and a restart picked since this pass began end it before it listens; picked
		// afterwards, they find this provider to close.
		synchronized (exit)
		{
			if (exit.flag || restart) return false;
			socketProvider = new ServerSocketProvider("", tcpPort);
		}
		
		if (!socketProvider.openConnection()) {
			socketProvider.closeConnection();
			return false;
		}
		
		inS = new BufferedInputStream(socketProvider.getInputStream());
        outS = new BufferedOutputStream(socketProvider.getOutputStream());
		
		return true;
	}
	
}

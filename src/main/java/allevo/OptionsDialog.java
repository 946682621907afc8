/*
 * Builds a modal SWT options window with a connection tab and a tab for other settings, and moves
 * values between its widgets and the static Settings store. open() calls createSShell, which makes
 * the tab folder and its pages, then the message and button row, and sets a minimum size. open()
 * then restores saved bounds, shows the shell, disables serial controls when a serial API is
 * missing, and fills the widgets from Settings in load(). save() parses the numeric fields first
 * and writes every value back only when all three parse; Apply calls it, and OK also closes on
 * success. fillComPortCombo lists serial ports from one of two providers, chosen by a checkbox,
 * and sorts them so numbered names run in numeric order.
 */
package allevo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import allevo.connection.SerialGnuIoProvider;
import allevo.connection.SerialJavaxCommProvider;
import allevo.graphics.ExtendedImage;

public class OptionsDialog
{
	/**
	 * Null until open() runs createSShell, so addShellListener and every other method must wait
	 * until open() has built the shell.
	 */
	Shell sShell;
	private CTabFolder cTabFolder;
	private Composite pageConnection;
	Group groupCom;
	private Label labelComPort;
	private Combo comboComPort;
	private Label labelBaudRate;
	private Combo comboBaudRate;
	Button radioSerial;
	Button radioSocket;
	Group groupNet;
	private Label labelAddress;
	private Label labelPort;
	private Text textAddress;
	private Text textPort;
	private Button buttonOk;
	private Button checkRxTx;
	private Composite pageOthers;
	private Group groupUI;
	private Label labelLanguage;
	Combo comboLanguage;
	private Group groupAdv;
	private Composite lowerPanel;
	private Button buttonApply;
	/**
	 * Status text at the lower left: the number error from save, or the port-listing notice from
	 * fillComPortCombo. Both clear it with setText(null).
	 */
	private CLabel message;
	Button checkButtonText;
	private Label labelTimeout;
	private Text textTimeout;

	public void open()
	{
		// Every widget field is created here, so it must run before any call that touches a
		// widget.
		createSShell();

		// The shellClosed listener stores bounds under the same "options" key; null means none are
		// stored, so the 205x300 size from createSShell stays.
		Rectangle rect = Settings.loadWindowBounds("options");
		if(rect != null) sShell.setBounds(rect);

		sShell.open();
		// Both calls run after the shell is shown, so the busy cursor and "getting ports" message
		// from fillComPortCombo, reached through load, appear on a visible window.
		updateEnabled();
		load();
	}

	public void addShellListener(ShellListener listener)
	{
		sShell.addShellListener(listener);
	}

	private void updateEnabled()
	{
		// With neither library present, the whole serial choice is disabled. With exactly one
		// present, only the checkbox that picks between libraries is disabled, since there is
		// nothing to choose.
		if(!Settings.hasJavaCommApi && !Settings.hasGnuCommApi)
		{
			radioSerial.setEnabled(false);
			groupCom.setEnabled(false);
		}
		else if(!Settings.hasJavaCommApi || !Settings.hasGnuCommApi)
			checkRxTx.setEnabled(false);
	}

	private void load()
	{
		// connection
		checkRxTx.setSelection(Settings.getUseRxTx());
		// The stored port name is shown as typed text in the editable combo, so it appears even
		// when that port is not in the list.
		comboComPort.setText(Settings.getComPortName());
		comboBaudRate.setText(String.valueOf(Settings.getBaudRate()));
		textAddress.setText(Settings.getServerAddress());
		textPort.setText(String.valueOf(Settings.getServerPort()));

		// others
		comboLanguage.select(Locale.indexFromLocale(Settings.getLocale()));
		// Locale here is the same-package class, not java.util.Locale, which is not imported. The
		// combo position must match the indexes that indexFromLocale returns.
		checkButtonText.setSelection(Settings.getShowToolbarText());
		textTimeout.setText(String.valueOf(Settings.getTimeout()));
		sShell.update();

		// Only the two known constants are handled. Any other stored type selects neither radio
		// and disables neither group. The port list is filled only for a serial connection.
		switch(Settings.getConnectionType())
		{
			case Settings.USE_COM_CONNECTION:
				radioSerial.setSelection(true);
				groupNet.setEnabled(false);
				fillComPortCombo();
				break;

			case Settings.USE_NET_CONNECTION:
				radioSocket.setSelection(true);
				groupCom.setEnabled(false);
				break;
		}
	}

	/**
	 * @return false, with nothing changed, when baud rate, port or timeout is not a number
	 */
	final boolean save()
	{
		// The numbers are read before any setting changes, so a bad one leaves them all as they were.
		int baudRate, serverPort, timeout;
		// All three texts go through Integer.parseInt, so an empty field, spaces or a value beyond
		// int range is rejected like any other non-number.
		try
		{
			baudRate = Integer.parseInt(comboBaudRate.getText());
			serverPort = Integer.parseInt(textPort.getText());
			timeout = Integer.parseInt(textTimeout.getText());
		}
		catch(NumberFormatException e)
		{
			message.setText(Locale.getString("options.label.notanumber"));
			return false;
		}
		// Clears an earlier "not a number" message once all three values parse.
		message.setText(null);

		// connection
		if(radioSerial.getSelection()) Settings.setConnectionType(Settings.USE_COM_CONNECTION);
		// When neither radio is selected, the stored connection type stays unchanged.
		if(radioSocket.getSelection()) Settings.setConnectionType(Settings.USE_NET_CONNECTION);
		// The port name is saved as typed, with no check against the listed ports.
		Settings.setComPortName(comboComPort.getText());
		Settings.setBaudRate(baudRate);
		Settings.setUseRxTx(checkRxTx.getSelection());
		Settings.setServerAddress(textAddress.getText());
		Settings.setServerPort(serverPort);

		// others
		Settings.setLocale(Locale.localeFromIndex(comboLanguage.indexOf(comboLanguage.getText())));
		// indexOf returns the first item equal to the shown text, and -1 when none matches; that
		// value is passed on to localeFromIndex unchanged.
		Settings.setShowToolbarText(checkButtonText.getSelection());
		Settings.setTimeout(timeout);
		// Called after all setters, so the values are written out together.
		Settings.saveOptions();
		return true;
	}

	private void createSShell()
   {
		Display display = Display.getCurrent();

      // APPLICATION_MODAL blocks input to the other windows of the application while the options
      // are open.
      sShell = new Shell(SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE | SWT.APPLICATION_MODAL);
      sShell.addTraverseListener(new TraverseListener()
		{
			public void keyTraversed(TraverseEvent e)
			{
				// Escape closes through sShell.close(), which fires shellClosed, so the bounds are
				// saved on this path too.
				if(e.detail == SWT.TRAVERSE_ESCAPE) sShell.close();
			}
      });
		sShell.addShellListener(new ShellAdapter()
		{
			public void shellClosed(ShellEvent e)
			{
				// OK and Escape both close through sShell.close(), so the bounds are stored on
				// either path for open() to restore.
				Settings.saveWindowBounds("options", sShell.getBounds());
			}
		});
		sShell.setText(Locale.getString("options.title"));
		// The icon resource must be on the classpath root; the image is created fresh each time
		// the dialog opens and released with the dialog.
		final Image icon = ExtendedImage.loadImage("/options.ico");
		// The dispose listener below releases the icon, because an SWT Image holds a system
		// resource that the shell does not free.
		sShell.setImage(icon);
		sShell.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e)
			{
				icon.dispose();
			}
		});
      sShell.setLayout(new GridLayout());
      // Starting size. open() replaces it when saved bounds exist.
      sShell.setSize(new Point(205, 300));

      createCTabFolder();
      createLowerPanel();

		// calc min window size
		sShell.layout();
		// layout() must run first, so that cTabFolder.getSize() below reflects the real size of
		// the folder inside the shell.
		CTabItem[] items = cTabFolder.getItems();
		int w = 0, h = 0;
      for(int i = 0; i < items.length; i++)
      {
      	// Every tab needs a control here, which createCTabFolder guarantees by calling setControl
      	// on both items.
      	Point point = items[i].getControl().computeSize(SWT.DEFAULT, SWT.DEFAULT);
			if(point.x > w) w = point.x;
			if(point.y > h) h = point.y;
      }
		// computeTrim adds the tab row and border to the largest page size, giving the folder size
		// needed to show any page whole.
		Rectangle rect = cTabFolder.computeTrim(0, 0, w, h);
		Point outer = sShell.getSize();
		Point inner = cTabFolder.getSize();
		// The shell size minus the folder size is the space taken by the shell trim, margins and
		// button row. For example, a 205x300 shell, a 189x240 folder and a 176x228 trim give a
		// minimum of 205-189+176 = 192 by 300-240+228 = 288.
		sShell.setMinimumSize(new Point(outer.x - inner.x + rect.width, outer.y - inner.y + rect.height));
   }

	private void createLowerPanel()
   {
		// Three columns: the message label takes all spare width, and Apply and OK follow at 80
		// pixels each.
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.CENTER;
      lowerPanel = new Composite(sShell, SWT.NONE);
      lowerPanel.setLayoutData(gridData);
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		lowerPanel.setLayout(gridLayout);

		gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		message = new CLabel(lowerPanel, SWT.LEFT);
		message.setLayoutData(gridData);

		gridData = new GridData();
		gridData.horizontalAlignment = GridData.END;
		gridData.widthHint = 80;
		gridData.verticalAlignment = GridData.CENTER;
		buttonApply = new Button(lowerPanel, SWT.NONE);
		buttonApply.setText(Locale.getString("options.button.apply"));
		buttonApply.setLayoutData(gridData);
		buttonApply.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// The result is ignored, so a failed Apply only shows the message and leaves the
				// dialog open.
				save();
			}
		});

		// 2nd button aligned to right
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.END;
		gridData.widthHint = 80;
		gridData.verticalAlignment = GridData.CENTER;
		buttonOk = new Button(lowerPanel, SWT.NONE);
		buttonOk.setText(Locale.getString("options.button.ok"));
		buttonOk.setLayoutData(gridData);
		buttonOk.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// A value that save() refuses leaves the dialog open.
				if(save()) sShell.close();
			}
		});
		// Makes Enter in a field act as OK, running save() and closing on success.
		sShell.setDefaultButton(buttonOk);
   }

	private void createCTabFolder()
   {
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.FILL;

      cTabFolder = new CTabFolder(sShell, SWT.MULTI | SWT.BORDER);
		cTabFolder.setSelectionBackground(new Color(Display.getCurrent(), 130, 150, 255));
		cTabFolder.setSelectionForeground(new Color(Display.getCurrent(), 255, 255, 255));
      cTabFolder.setSimple(false);
      cTabFolder.setTabHeight(20);
      cTabFolder.setLayoutData(gridData);

		// manually create each tab
      createPageConnection();
		// Each page composite is a child of the folder and is created before its tab item, then
		// attached with setControl. Tab order is Connection, then Others.
		CTabItem cTabItem = new CTabItem(cTabFolder, SWT.NONE);
		cTabItem.setText(Locale.getString("options.tab.connection"));
		cTabItem.setControl(pageConnection);

		createPageOthers();
		cTabItem = new CTabItem(cTabFolder, SWT.NONE);
		cTabItem.setText(Locale.getString("options.tab.others"));
		cTabItem.setControl(pageOthers);
   }

	private void createPageOthers()
	{
		// One column, so the interface group and the advanced group stack vertically.
		GridLayout pageLayout = new GridLayout();
		pageLayout.numColumns = 1;
		pageLayout.marginHeight = 10;
		pageLayout.verticalSpacing = 10;
		pageLayout.makeColumnsEqualWidth = false;
		pageLayout.marginWidth = 10;

		// create tab page
      pageOthers = new Composite(cTabFolder, SWT.NONE);
      pageOthers.setLayout(pageLayout);

		// create components
      createGroupUI();
      // The groups are added in call order, so interface settings appear above the timeout.
      createGroupAdvanced();
 	}

	private void createGroupUI()
	{
		// Two columns: the language label and combo share a row, and the checkbox below spans both
		// columns.
		GridData gridDataGroup = new GridData();
		gridDataGroup.verticalAlignment = GridData.CENTER;
		gridDataGroup.grabExcessHorizontalSpace = true;
		gridDataGroup.horizontalAlignment = GridData.FILL;

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.horizontalSpacing = 10;
		gridLayout.marginWidth = 15;
		gridLayout.marginHeight = 10;
		gridLayout.makeColumnsEqualWidth = false;

		groupUI = new Group(pageOthers, SWT.NONE);
		groupUI.setText(Locale.getString("options.group.interface"));
		groupUI.setLayoutData(gridDataGroup);
		groupUI.setLayout(gridLayout);

		// label - language
		GridData gridDataLabel = new GridData();
		gridDataLabel.horizontalAlignment = GridData.FILL;
		gridDataLabel.heightHint = SWT.DEFAULT;
		gridDataLabel.verticalAlignment = GridData.CENTER;
		labelLanguage = new Label(groupUI, SWT.NONE);
		labelLanguage.setText(Locale.getString("options.label.lang"));
		labelLanguage.setLayoutData(gridDataLabel);

		// box - language
		createComboLanguage();

		// checkbox - show button text
		GridData gridDataCheck = new GridData();
		gridDataCheck.horizontalAlignment = GridData.FILL;
		gridDataCheck.heightHint = SWT.DEFAULT;
		gridDataCheck.verticalAlignment = GridData.CENTER;
		gridDataCheck.horizontalSpan = 2;
		checkButtonText = new Button(groupUI, SWT.CHECK);
		checkButtonText.setText(Locale.getString("options.label.buttontext"));
		checkButtonText.setLayoutData(gridDataCheck);
		checkButtonText.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Recomputes the restart flag on every toggle, so toggling back clears it.
				updateRestart();
			}
		});
	}

	/**
	 * A restart is pending while the language or the toolbar text differs from the stored value,
	 * so choosing both back clears it again.
	 */
	private void updateRestart()
	{
		// For example, with English stored and German chosen, the indexes differ and restart
		// becomes true. Choosing English again with the toolbar setting unchanged sets it back to
		// false.
		AlleVo.restart = comboLanguage.indexOf(comboLanguage.getText()) != Locale.indexFromLocale(Settings.getLocale())
			|| checkButtonText.getSelection() != Settings.getShowToolbarText();
	}

	private void createComboLanguage()
	{
		GridData gridData3 = new GridData();
		gridData3.widthHint = 80;
		comboLanguage = new Combo(groupUI, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboLanguage.setLayoutData(gridData3);

		// Combo positions must follow the order retrieveLocaleNames gives, because load and save
		// map positions to locales through indexFromLocale and localeFromIndex.
		ArrayList list = new ArrayList();
		Locale.retrieveLocaleNames(list);
		for(int i = 0; i < list.size(); i++)
		{
			String name = (String)list.get(i);
			// Capitalizes only the first letter, for example "english" becomes "English". An empty
			// name would make charAt(0) throw.
			comboLanguage.add(name.toUpperCase().charAt(0) + name.substring(1));
		}
		// A read-only combo, so the user can only pick listed names, and each change re-checks the
		// restart flag.
		comboLanguage.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				updateRestart();
			}
		});
	}

	private void createGroupAdvanced()
	{
		GridData gridDataGroup = new GridData();
		gridDataGroup.verticalAlignment = GridData.CENTER;
		gridDataGroup.grabExcessHorizontalSpace = true;
		gridDataGroup.horizontalAlignment = GridData.FILL;

		GridLayout gridLayout = new GridLayout();
		// One column, so the timeout label sits above its text field.
		gridLayout.numColumns = 1;
		gridLayout.horizontalSpacing = 10;
		gridLayout.marginWidth = 15;
		gridLayout.marginHeight = 10;
		gridLayout.makeColumnsEqualWidth = false;

		groupAdv = new Group(pageOthers, SWT.NONE);
		groupAdv.setText(Locale.getString("options.group.advanced"));
		groupAdv.setLayoutData(gridDataGroup);
		groupAdv.setLayout(gridLayout);

		// label
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.heightHint = SWT.DEFAULT;
		gridData.verticalAlignment = GridData.CENTER;
		labelTimeout = new Label(groupAdv, SWT.NONE);
		labelTimeout.setText(Locale.getString("options.label.timeout"));
		labelTimeout.setLayoutData(gridData);

		// text - timeout
		gridData = new GridData();
		// Timeout text is parsed as an int only in save(), which rejects a non-number.
		gridData.horizontalAlignment = GridData.BEGINNING;
		gridData.widthHint = 50;
		gridData.verticalAlignment = GridData.FILL;
		textTimeout = new Text(groupAdv, SWT.BORDER);
		textTimeout.setLayoutData(gridData);
	}

	private void createPageConnection()
   {
		GridLayout pageLayout = new GridLayout();
		// One column: serial radio, serial group, socket radio, socket group, each on its own row.
		pageLayout.numColumns = 1;
		pageLayout.marginHeight = 10;
		pageLayout.verticalSpacing = 10;
		pageLayout.makeColumnsEqualWidth = false;
		pageLayout.marginWidth = 10;

   	// create tab page
      pageConnection = new Composite(cTabFolder, SWT.NONE);
      pageConnection.setLayout(pageLayout);

      // create components
		GridData gridDataSerial = new GridData();
		gridDataSerial.horizontalAlignment = GridData.FILL;
		gridDataSerial.verticalAlignment = GridData.CENTER;
		radioSerial = new Button(pageConnection, SWT.RADIO);
		radioSerial.setText(Locale.getString("options.label.serial"));
		radioSerial.setLayoutData(gridDataSerial);
      createGroupCom();

		GridData gridDataSocket = new GridData();
		gridDataSocket.horizontalAlignment = GridData.FILL;
		gridDataSocket.verticalAlignment = GridData.CENTER;
		radioSocket = new Button(pageConnection, SWT.RADIO);
		radioSocket.setText(Locale.getString("options.label.socket"));
		radioSocket.setLayoutData(gridDataSocket);
      createGroupNet();
		// socket connection is disabled and hidden
		radioSocket.setEnabled(false);
		// Hidden and disabled after the group exists, so the group still has its layout data and
		// listener wiring.
		radioSocket.setVisible(false);
		groupNet.setVisible(false);

		// now register the component listeners
		radioSerial.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// SWT sends a selection event to the radio losing selection as well as to the one
				// gaining it, so only the newly selected radio acts.
				if(radioSerial.getSelection())
				{
					groupCom.setEnabled(true);
					groupNet.setEnabled(false);
					// The port list is fetched again each time serial is chosen, so newly attached
					// ports appear.
					fillComPortCombo();
				}
			}
		});

		radioSocket.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Same check as for the serial radio: the deselection event is ignored.
				if(radioSocket.getSelection())
				{
					groupCom.setEnabled(false);
					groupNet.setEnabled(true);
				}
			}
		});
   }

	private void createGroupCom()
	{
		GridData gridDataGroup = new GridData();
		gridDataGroup.horizontalIndent = 15;
		gridDataGroup.verticalAlignment = GridData.CENTER;
		gridDataGroup.grabExcessHorizontalSpace = true;
		gridDataGroup.horizontalAlignment = GridData.FILL;

		// Two columns filled row by row: the two labels created first form the top row, the two
		// combos the second row, and the checkbox spans both.
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.horizontalSpacing = 10;
		gridLayout.marginWidth = 15;
		gridLayout.marginHeight = 10;
		gridLayout.makeColumnsEqualWidth = false;

		groupCom = new Group(pageConnection, SWT.NONE);
		groupCom.setText(Locale.getString("options.group.serial"));
		groupCom.setLayoutData(gridDataGroup);
		groupCom.setLayout(gridLayout);

		// label - COM port
		GridData gridDataComLabel = new GridData();
		gridDataComLabel.horizontalAlignment = GridData.FILL;
		gridDataComLabel.heightHint = SWT.DEFAULT;
		gridDataComLabel.verticalAlignment = GridData.CENTER;
		labelComPort = new Label(groupCom, SWT.NONE);
		labelComPort.setText(Locale.getString("options.label.comport"));
		labelComPort.setLayoutData(gridDataComLabel);

		// label - baud rate
		GridData gridDataBaudLabel = new GridData();
		gridDataBaudLabel.horizontalAlignment = GridData.FILL;
		gridDataBaudLabel.heightHint = SWT.DEFAULT;
		gridDataBaudLabel.verticalAlignment = GridData.CENTER;
		labelBaudRate = new Label(groupCom, SWT.NONE);
		labelBaudRate.setText(Locale.getString("options.label.baudrate"));
		labelBaudRate.setLayoutData(gridDataBaudLabel);

		// box - COM port
		createComboComPort();

		// box - baud rate
		createComboBaudRate();

		// checkbox - use alternative library
		GridData gridDataCheck = new GridData();
		gridDataCheck.horizontalAlignment = GridData.FILL;
		gridDataCheck.heightHint = SWT.DEFAULT;
		gridDataCheck.verticalAlignment = GridData.CENTER;
		gridDataCheck.horizontalSpan = 2;
		checkRxTx = new Button(groupCom, SWT.CHECK);
		checkRxTx.setText(Locale.getString("options.label.alternativelib"));
		checkRxTx.setLayoutData(gridDataCheck);
		// Switching library lists the ports again through the other provider.
		checkRxTx.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				fillComPortCombo();
			}
		});
	}
	
	// fill comPort combo with new values
	final void fillComPortCombo()
	{
		// clear combo content
		int count = comboComPort.getItemCount();
		// Removes every item; the guard skips the call on an empty combo, where the range 0 to -1
		// would be invalid.
		if(count > 0) comboComPort.remove(0, count - 1);

		message.setText(Locale.getString("options.label.gettingports"));
		// Forces the message to paint now, since port listing blocks the UI thread until it
		// returns.
		message.update();

		// Read once as a final local so the inner Runnable can use it. True selects the GNU IO
		// provider, false the javax.comm one.
		final boolean alt = checkRxTx.getSelection();
		// showWhile runs the Runnable on this thread with a busy cursor and returns only after the
		// combo is filled.
		BusyIndicator.showWhile(Display.getCurrent(), new Runnable()
		{
			public void run()
			{
				Enumeration iter = alt ? SerialGnuIoProvider.getPortList() : SerialJavaxCommProvider.getPortList();

				// sort the strings
				ArrayList list = Collections.list(iter);
				// The comparator first checks both names against the pattern, so every branch
				// below depends on that result.
				Collections.sort(list, new Comparator()
				{
					// The whole name must be non-digits followed by digits, e.g. "COM12" splits
					// into "COM" and "12", and "ttyS0" into "ttyS" and "0"; "port1a" does not
					// match.
					Pattern p = Pattern.compile("(\\D*)(\\d+)");
					public int compare(Object name0, Object name1)
					{
						Matcher m0 = p.matcher((String)name0);
						Matcher m1 = p.matcher((String)name1);
						if(m0.matches() && m1.matches())
						{
							// Prefixes compare ignoring case, so "com3" and "COM10" go on to the
							// numbers, and 3 - 10 < 0 gives -1.
							int ret = m0.group(1).compareToIgnoreCase(m1.group(1));
							if(ret != 0) return ret;
							// Only names made of non-digits followed by at least one digit
							// compare by number, e.g. "COM2" before "COM10"; the subtraction is
							// reduced to -1, 0 or 1.
							ret = Integer.parseInt(m0.group(2)) - Integer.parseInt(m1.group(2));
							// A digit run too long for an int makes parseInt throw here. Both
							// numbers are non-negative, so the subtraction itself cannot overflow.
							return ret < 0 ? -1 : (ret > 0 ? 1 : 0);
						}
						// names ending in digits come before the others, which keeps the order consistent
						// across any three names
						else if(m0.matches() != m1.matches())
							return m0.matches() ? -1 : 1;
						else
							return ((String)name0).compareToIgnoreCase((String)name1);
					}
				});

				// convert the list into a combo array
				String[] ports = (String[])list.toArray(new String[list.size()]);
				// Items are added in sorted order, so the combo shows, for example, COM1, COM2,
				// COM10.
				for(int i = 0; i < ports.length; i++) comboComPort.add(ports[i]);

				message.setText(null);
				sShell.setEnabled(true);
			}
		});
	}

	private void createComboComPort()
	{
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.horizontalIndent = 0;
		// Editable combo (style NONE), so a port name not in the list can be typed and save()
		// stores it as entered.
		gridData.heightHint = 14;
		gridData.widthHint = 80;
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		comboComPort = new Combo(groupCom, SWT.NONE);
		comboComPort.setLayoutData(gridData);
	}

	private void createComboBaudRate()
	{
		GridData gridData3 = new GridData();
		gridData3.widthHint = 80;
		// Editable, so rates beyond the four presets can be typed; save() accepts any text that
		// parses as an int.
		comboBaudRate = new Combo(groupCom, SWT.NONE);
		comboBaudRate.setLayoutData(gridData3);
		comboBaudRate.add("9600");
		comboBaudRate.add("57600");
		comboBaudRate.add("115200");
		comboBaudRate.add("230400");
	}

	private void createGroupNet()
	{
		GridData gridDataGroup = new GridData();
		gridDataGroup.horizontalIndent = 15;
		gridDataGroup.verticalAlignment = GridData.CENTER;
		gridDataGroup.grabExcessHorizontalSpace = true;
		gridDataGroup.horizontalAlignment = GridData.FILL;

		// Two columns filled row by row: address and port labels on top, their text fields below.
		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 10;
		gridLayout.marginHeight = 10;
		gridLayout.marginWidth = 15;
		gridLayout.numColumns = 2;
		gridLayout.makeColumnsEqualWidth = false;

		groupNet = new Group(pageConnection, SWT.NONE);
		groupNet.setText(Locale.getString("options.group.socket"));
		groupNet.setLayoutData(gridDataGroup);
		groupNet.setLayout(gridLayout);

		// label 1
		GridData gridDataAddressLabel = new GridData();
		gridDataAddressLabel.horizontalAlignment = GridData.FILL;
		gridDataAddressLabel.heightHint = SWT.DEFAULT;
		gridDataAddressLabel.verticalAlignment = GridData.CENTER;
		labelAddress = new Label(groupNet, SWT.NONE);
		labelAddress.setText(Locale.getString("options.label.address"));
		labelAddress.setLayoutData(gridDataAddressLabel);

		// label 2
		GridData gridDataPortLabel = new GridData();
		gridDataPortLabel.horizontalAlignment = GridData.FILL;
		gridDataPortLabel.heightHint = SWT.DEFAULT;
		gridDataPortLabel.verticalAlignment = GridData.CENTER;
		labelPort = new Label(groupNet, SWT.NONE);
		labelPort.setText(Locale.getString("options.label.port"));
		labelPort.setLayoutData(gridDataPortLabel);

		// text 1
		GridData gridDataAddress = new GridData();
		gridDataAddress.horizontalAlignment = GridData.FILL;
		gridDataAddress.heightHint = 14;
		gridDataAddress.horizontalIndent = 0;
		gridDataAddress.widthHint = 80;
		gridDataAddress.grabExcessHorizontalSpace = true;
		gridDataAddress.verticalAlignment = GridData.FILL;
		textAddress = new Text(groupNet, SWT.BORDER);
		textAddress.setLayoutData(gridDataAddress);

		// text 2
		GridData gridDataPort = new GridData();
		gridDataPort.horizontalAlignment = GridData.FILL;
		gridDataPort.widthHint = 50;
		gridDataPort.verticalAlignment = GridData.FILL;
		// Port text is parsed as an int in save() together with baud rate and timeout, so a bad
		// value here blocks saving everything.
		textPort = new Text(groupNet, SWT.BORDER);
		textPort.setLayoutData(gridDataPort);
	}
}

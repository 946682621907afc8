/*
 * Keeps the application settings as static state in one Properties object, read from and written
 * to allevo.ini in the working directory. Typed getters parse the stored strings and supply
 * defaults, some of which depend on which serial libraries the static initializer found on the
 * classpath; setters store string forms. Window bounds use their own read, change and write of the
 * file, apart from the shared props. A getter throws NumberFormatException when a numeric key
 * holds text that is not a number.
 */
package allevo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Properties;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Use only static methods to ensure only one 'instance' exists.
 */
public class Settings {
    /**
     * Point sizes used for the splash screen fonts.
     */
    public static final int FONT_LARGE = 14;
    public static final int FONT_SMALL = 10;

    public static final int TIME_HOLD = 500;

    public static final int ENVELOPE_WIDTH = 24;
    public static final int ENVELOPE_HEIGHT = 12;

    public static final int DEFAULT_TEMP = 21;

    public static final int MIN_ARROW_STEP = 4;

    public static final int AUDIO_BUFFER_SIZE = 16000;
    public static final int AUDIO_BUFFER_MAX = 40000;
    public static final int AUDIO_BUFFER_NUMBER = 2;

	/** Application properties, only static access is allowed. */
	public static Properties props = new Properties();

	// constants
	public static final int USE_COM_CONNECTION = 0;
	public static final int USE_NET_CONNECTION = 1;
	
	public static boolean hasJavaCommApi;
	public static boolean hasGnuCommApi;
	
	// other data
	private static final MessageFormat wndBoundsFmt = new MessageFormat( "{0,number,integer},{1,number,integer},{2,number,integer},{3,number,integer}" );
	
	static {
		// Without grouping, the commas between the numbers are never read as thousands separators.
		for( int i = 0; i < 4; i++ )
			( (java.text.NumberFormat)wndBoundsFmt.getFormatsByArgumentIndex()[i] ).setGroupingUsed( false );

		try {
			// Probing with Class.forName detects whether each serial library is on the classpath
			// without linking to it.
			Class.forName( "javax.comm.CommApiVersion" );
			hasJavaCommApi = true;
		} catch( ClassNotFoundException ex ) {
			hasJavaCommApi = false;
		}
		
		try {
			Class.forName( "gnu.io.RXTXVersion" );
			hasGnuCommApi = true;
		} catch( ClassNotFoundException ex ) {
			hasGnuCommApi = false;
		}
	}

	private Settings() {
		// avoid instantiation
	}
	
	public static void loadOptions() {
		loadOptions( props );
	}
	
	/**
	 * A missing file leaves the properties untouched, so every getter falls back to its default.
	 */
	public static void loadOptions( Properties properties ) {
		// open file
		InputStream is;
		try {
			is = new FileInputStream( "allevo.ini" );
		} catch( FileNotFoundException e ) {
			is = null;
		}
		
		// load, but only when file was found
		if( is != null ) {
			try {
				// Properties.load adds or overwrites keys, so keys missing from the file keep
				// their current values.
				properties.load( is );
				is.close();
			} catch( IOException e ) {
				e.printStackTrace();
			}
		}
	}
	
	public static void saveOptions() {
		saveOptions( props );
	}
	
	public static void saveOptions( Properties properties ) {
		// open file
		OutputStream os;
		try {
			// FileOutputStream truncates the file, so the whole file is replaced by the given
			// properties.
			os = new FileOutputStream( "allevo.ini" );
		} catch( FileNotFoundException e ) {
			os = null;
		}
		
		// save, but only when file was created
		if( os != null ) {
			try {
				// The second argument is written as a comment line at the top of the file.
				properties.store( os, "AlleVo" );
				os.close();
			} catch( IOException e ) {
				e.printStackTrace();
			}
		}
	}

	/* *** Connection Settings *** */
	
	public static boolean getUseRxTx() {
		// && binds tighter than ||: RXTX is used when it is present and enabled, or whenever
		// javax.comm is missing. With both libraries present and the key unset, the result is
		// false.
		return hasGnuCommApi && Boolean.parseBoolean( props.getProperty( "connection.useRxTx", String.valueOf( false ) ) )
			|| !hasJavaCommApi;
	}
	
	public static void setUseRxTx( boolean flag ) {
		props.setProperty( "connection.useRxTx", String.valueOf( flag ) );
	}
	
	public static String getComPortName() {
		// Defaults to an empty string when no port was configured.
		return props.getProperty( "connection.portName", "" );
	}
	
	public static void setComPortName( String name ) {
		props.setProperty( "connection.portName", name );
	}

	public static int getBaudRate() {
		return Integer.parseInt( props.getProperty( "connection.baudRate", "9600" ) );
	}
	
	public static void setBaudRate( int rate ) {
		props.setProperty( "connection.baudRate", String.valueOf( rate ) );
	}
	
	public static String getServerAddress() {
		return props.getProperty( "connection.serverAddress", "" );
	}
	
	public static void setServerAddress( String addr ) {
		props.setProperty( "connection.serverAddress", addr );
	}
	
	public static int getServerPort() {
		return Integer.parseInt( props.getProperty( "connection.serverPort", "4001" ) );
	}
	
	public static void setServerPort( int port ) {
		props.setProperty( "connection.serverPort", String.valueOf( port ) );
	}
	
	public static int getConnectionType() {
		// Defaults to the network link only when neither serial library was found.
		return Integer.parseInt( props.getProperty( "connection.type", String.valueOf( !hasJavaCommApi && !hasGnuCommApi ? USE_NET_CONNECTION : USE_COM_CONNECTION ) ) );
	}
	
	public static void setConnectionType( int type ) {
		props.setProperty( "connection.type", String.valueOf( type ) );
	}
	
	public static int getTimeout() {
		// The default depends on the link type: 10 seconds for serial, 30 otherwise.
		return Integer.parseInt( props.getProperty( "connection.timeout", String.valueOf( getConnectionType() == USE_COM_CONNECTION ? 10 : 30 ) ) );
	}
	
	public static void setTimeout( int seconds ) {
		props.setProperty( "connection.timeout", String.valueOf( seconds ) );
	}

	/* *** GUI Settings *** */

    public static String getLocale() {
        // Without a stored code, the default is the best supported match for the current locale.
        return props.getProperty( "interface.locale", Locale.getMatchingLocale( Locale.getLocale() ) );
    }
    
    public static void setLocale( String code ) {
        // Applies the matched locale at once but stores the code exactly as given.
        Locale.setLocale( Locale.getMatchingLocale( code ) );
        props.setProperty( "interface.locale", code );
    }

    public static boolean getUseLargeBuffers() {
		return Boolean.parseBoolean( props.getProperty( "video.largebuffer", String.valueOf( false ) ) );
	}
	
	public static void setUseLargeBuffers( boolean mode ) {
		props.setProperty( "video.largebuffer", String.valueOf( mode ) );
	}
	
	public static boolean getShowToolbarText() {
		return Boolean.parseBoolean( props.getProperty( "interface.buttonText", String.valueOf( true ) ) );
	}
	
	public static void setShowToolbarText( boolean mode ) {
		props.setProperty( "interface.buttonText", String.valueOf( mode ) );
	}
	
	/* *** Common Settings Routines *** */
	
	public static Rectangle loadWindowBounds( String windowName ) {
		// Reads the file into a separate Properties, so keys changed in props but not yet saved
		// play no part.
		Properties tmp = new Properties();
		loadOptions( tmp );
		String value = tmp.getProperty( "window." + windowName, null );
		
		// process if loaded successfully
		if( value != null ) {
			try {
				// For example, "10,20,640,480" parses into four numbers; text in any other shape
				// throws ParseException and the method returns null.
				Object[] objs = wndBoundsFmt.parse( value );
				
				// got four
				return new Rectangle(
						Integer.parseInt( objs[0].toString() ),
						Integer.parseInt( objs[1].toString() ),
						Integer.parseInt( objs[2].toString() ),
						Integer.parseInt( objs[3].toString() )
					);
			} catch( ParseException e ) {
				// do nothing
			}
		}
		
		// nothing to return properly at this point
		return null;
	}
	
	public static void saveWindowBounds( String windowName, Rectangle rect ) {
		// With grouping turned off, a width of 1024 is written as 1024 rather than 1,024, whose
		// extra comma could not be parsed back.
		String value = wndBoundsFmt.format( new Object[] { rect.x, rect.y, rect.width, rect.height } );
		
		Properties tmp = new Properties();
		// Reloads the file first so the other stored keys survive the rewrite; props itself is not
		// changed.
		loadOptions( tmp );
		tmp.setProperty( "window." + windowName, value );
		saveOptions( tmp );
	}
}

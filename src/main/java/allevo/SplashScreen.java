package allevo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

import allevo.graphics.ExtendedImage;
import allevo.graphics.Palette;

public class SplashScreen {
	private int screenWidth;
	private int screenHeight;
	
	private Image logoRT;
	private Image robot;
	
    private static final String TITLE = "PC Control";
    private static final String COPY = "Copyright 2009";
    private static final int SPACING = 4;
    private Font fontTitle;
    private Font fontSmall;
    private String versionString;
    private String localeString;
    
	private int titleHeight;
	private int robotHeight;
	private int logoHeight;
	private int smallHeight;

	private int copyWidth;
	private int logoWidth;
	private int titleWidth;
	private int robotWidth;
	
	private boolean hasLogo;
	private boolean hasCopy;
	private boolean hasTitle;
	private int cy;

	public SplashScreen( String locale, String version ) {
		super();

		localeString = locale;
		versionString = "Ver " + version;
		
        logoRT = ExtendedImage.loadImage( "/robotech-logo.png" );
        robot = ExtendedImage.loadImage( "/robot-intro.png" );
        robotHeight = robot.getBounds().height;
        robotWidth = robot.getBounds().width;
        logoHeight = logoRT.getBounds().height;
        logoWidth = logoRT.getBounds().width;

        Display display = Display.getCurrent();
        // The GC serves only to measure text and is disposed at the end of the constructor.
        GC g = new GC( display );
        
		// init fonts & metrics
        FontData[] fd = display.getSystemFont().getFontData();
        // Both fonts use the system font's face and belong to this object, which releases them in
        // dispose.
        fontTitle = new Font( display, fd[0].getName(), Settings.FONT_LARGE, SWT.BOLD );
        fontSmall = new Font( display, fd[0].getName(), Settings.FONT_SMALL, SWT.NORMAL );

        g.setFont( fontTitle );
        Point p = g.stringExtent( TITLE );
        titleHeight = p.y;
        titleWidth = p.x;
        
        g.setFont( fontSmall );
        // A sample that has both tall and descending letters gives the full line height of the
        // small font.
        smallHeight = g.stringExtent( "MTqp" ).y;
        copyWidth = g.stringExtent( COPY ).x;
        g.dispose();
	}

	protected void dispose() {
        fontSmall.dispose();
        fontTitle.dispose();
        
        robot.dispose();
        logoRT.dispose();
	}

	public void calcLayout( int w, int h ) {
	    this.screenWidth = w;
	    this.screenHeight = h;
	    
		cy = screenHeight - robotHeight;

		hasTitle = false;
		if( cy >= SPACING + titleHeight ) {
			cy -= SPACING + titleHeight;
			hasTitle = true;
		}
		
		hasLogo = false;
		hasCopy = false;
		if( cy >= SPACING + logoHeight ) {
			cy -= SPACING + logoHeight;
			hasLogo = true;
			hasCopy = true;
		} else if( cy >= SPACING + smallHeight ) {
			cy -= SPACING + smallHeight;
			hasCopy = true;
		}
		
		// Half of what is left becomes the top offset, centering the content. For example, h=300,
		// robot 150, title 20, logo 40, spacing 4 gives 150, then 126, then 82, then a top offset
		// of 41.
		cy /= 2;
	}
	
	public void paint( GC g ) {
	    g.setBackground( Palette.WHITE );
	    g.fillRectangle( 0, 0, screenWidth, screenHeight );
	    
        g.setForeground( Palette.BLACK );

		int cx = screenWidth / 2;
        int y = cy;
		g.drawImage( robot, cx - robotWidth / 2, y );
		y += robotHeight + SPACING;
		
		if( hasTitle ) {
			g.setFont( fontTitle );
			g.drawString( TITLE, cx - titleWidth / 2, y, true );
			y += titleHeight + SPACING;
		}
		
		// Starts at the center and moves left by half of each part's width plus spacing. For
		// example, cx=200, copy 80 and logo 40 give x=158, then 136; the logo is drawn at 136 and
		// the text at 180.
		int x = cx;
        if( hasCopy )
            x -= ( copyWidth + SPACING ) / 2;
		
		if( hasLogo ) {
			x -= ( logoWidth + SPACING ) / 2;
			g.drawImage( logoRT, x, y );
			
			x += logoWidth + SPACING;
			y += ( logoHeight - smallHeight ) / 2;
        }
        
        if( hasCopy ) {
	        g.setFont( fontSmall );
	        g.drawString( COPY, x, y, true );
	    }

        g.setFont( fontSmall );
        // The version is right-aligned in the top-right corner; the locale sits in the top-left.
        g.drawText( versionString, screenWidth - SPACING - g.stringExtent( versionString ).x, SPACING, true );
        g.drawString( localeString, SPACING, SPACING, true );
	}
}

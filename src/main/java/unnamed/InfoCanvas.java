/*
 * Runs a full-screen portal browser on a MIDP Canvas: a header with the title, a download counter
 * and a clock, a body image, and a footer of soft-key labels, all drawn off screen and copied in
 * by paint. Requests go out through the Downloader, and the reply bytes come back into
 * onDataReceived. That method splits them into typed records, appends pages to a cache, and sets
 * currentPage to either a cache index or a negative view code (-2 menu, -3 quiz data, -4 uncached
 * page, -5 generated segment list). refreshView hands the matching byte range to ScrollBar,
 * QuizEngine or ScriptPage. keyPressed and handleAction pass keys to that same view and act on the
 * result code it returns. The images and the animation thread exist only after initLayout has run.
 */
package unnamed;

import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Serves as the screen, the command listener for both forms, and the Runnable behind the 100 ms
 * animation thread.
 */
public final class InfoCanvas extends
        Canvas implements
        CommandListener,
        Runnable {

    /**
     * Size in bytes of the page cache; initLayout also uses the same array as the read buffer for
     * the font resource, so the font file can be at most this long.
     */
    public int bufferCapacity = 8000;
    /**
     * Cached pages sit back to back in this array; pageStarts and pageLengths give each page's
     * slice.
     */
    public byte[] pageData = new byte[ bufferCapacity ];
    /**
     * Next free byte in pageData; goBack can rewind it to loadedBytes, which drops pages appended
     * after that point.
     */
    public int pageDataLength = 0;
    /**
     * The constructor fills this with a 4-byte header and 99 entries of 20 bytes (1984 bytes in
     * all). refreshView passes only the first 4 + itemCount * 20 bytes.
     */
    public byte[] recordBuffer = new byte[ 2100 ]; // generated segment list page
    /**
     * Number of segment entries shown in view -5. It is parsed from the digits after "d=" in a
     * link and clamped to 99.
     */
    public int itemCount = 0;
    /**
     * Set while a page asked for by id is being fetched. During that fetch, onDataReceived makes
     * the matching page current instead of the first new one, and it also refreshes
     * loadedPageCount and loadedBytes.
     */
    public boolean requestPending = false;
    public int pendingPageId = -1;
    public byte[] menuData = null; // menu record data
    public int menuStart = 0; // menu start offset
    public int menuEnd = 0; // menu end offset
    public byte[] pageResponse = null; // data directly from pageresponse
    public int responseStart = 0;
    public int responseEnd = 0;
    public byte[] fileData = null; // data directly from fileresponse
    public int fileStart = 0;
    public int fileEnd = 0;
    /**
     * pageStarts, pageLengths and pageIds are parallel arrays indexed by cache slot;
     * onDataReceived skips page records once all 100 slots are used.
     */
    public int[] pageStarts = new int[ 100 ]; // start of each page
    public int[] pageLengths = new int[ 100 ]; // length of each page
    /**
     * Holds earlier currentPage values, which may be negative view codes; goBack pops them.
     */
    public int[] historyStack = new int[ 100 ]; // page history
    public int[] pageIds = new int[ 100 ]; // id of each page
    public int pageCount = 0; // number of pages in memory
    public int historyDepth = 0; // stack depth
    public int currentPage = -1; // current displayed page
    /**
     * Number of cache slots that survive back navigation. goBack cuts pageCount back to this when
     * it leaves a page stored at or past this index.
     */
    public int loadedPageCount = 0; // page count from server
    /**
     * Value of pageDataLength taken at the same moment as loadedPageCount.
     */
    public int loadedBytes = 0;
    public int width; // screen width in pixels
    public int height; // screen height
    /**
     * userId and userStatus are appended to every request as usid and usst. A type-5 record
     * replaces them, and record store 2 keeps the id between runs.
     */
    public String userId = "0"; // initial user id
    public String userStatus = "0"; // user status
    /**
     * Last URL built from a type-1 link; a segment choice in view -5 rewrites its "d=" number and
     * sends it again.
     */
    public String currentUrl = ""; // current request url
    public MIDlet midlet = null;
    public Display display = null;
    /**
     * Holds exactly one text field at a time; handleAction deletes item 0 and appends either
     * wordField or numberField before showing it.
     */
    public Form inputForm = new Form( "Input data" ); // word input
    public TextField wordField = new TextField( "Word",
            "",
            20,
            TextField.ANY );
    public TextField numberField = new TextField( "Number",
            "",
            20,
            TextField.NUMERIC );
    /**
     * Added to both forms; commandAction tells the forms apart by the displayable, not by the
     * command.
     */
    public Command okCommand = new Command( "Ok", Command.OK, 1 ); // ok action
    public Command cancelCommand = new Command( "Cancel", Command.CANCEL, 2 );
    public Form instructionForm = new Form( "Instruction" );
    /**
     * Downloader status copied at the last loading frame; it is reset to -1 after each request.
     */
    public int lastStatus = -1;
    /**
     * Each label starts with a byte equal to the count of characters after it, e.g. 8 for the
     * eight letters of InfoCell. Every drawText call here passes the whole array from offset 0.
     */
    public byte[] labelInfoCell = { 8, 'I', 'n', 'f', 'o', 'C', 'e', 'l', 'l' };
    public byte[] labelConnecting = { 12, 'C', 'o', 'n',
          'n', 'e', 'c', 't', 'i',
          'n', 'g', '.', '.' };
    public byte[] labelReading = { 9, 'R', 'e', 'a', 'd',
          'i', 'n', 'g', '.', '.' };
    public byte[] labelSelect = { 6, 'S', 'e', 'l', 'e', 'c', 't' };
    public byte[] labelBack = { 4, 'B', 'a', 'c', 'k' };
    public byte[] labelExit = { 4, 'E', 'x', 'i', 't' };
    public byte[] labelStop = { 4, 'S', 't', 'o', 'p' };
    /**
     * Counts down the left soft presses on page 0. From the idle value 2, the first press only
     * decrements it. The second press redraws the footer with Exit no longer dimmed, and the third
     * calls exit. Any other key resets it to 2.
     */
    public int backPressCount = 2;
    /**
     * Header (16 px), body (height - 30 px) and footer (14 px) are drawn into these images and
     * stacked by paint.
     */
    public Graphics headerGraphics;
    public Image headerImage;
    public Graphics bodyGraphics;
    public Image bodyImage;
    public Graphics footerGraphics;
    public Image footerImage;
    public Downloader downloader = new Downloader( this, 6000 );
    /**
     * Running total of response bytes across all requests; the header shows it divided by 1000.
     */
    public int bytesReceived = 0;
    /**
     * Counts 100 ms ticks while the downloader is busy. A loading frame is drawn on every fourth
     * tick, and sendRequest resets it to 0 so the first tick draws at once.
     */
    public int animationTick = 0; // animation tick
    /**
     * Paired by index with rightSoftKeys. setSoftKeys looks up the first unrecognised key code in
     * either table to learn both soft keys.
     */
    public int[] leftSoftKeys = { -6, -1, -202, -21, 21, 105, -20 };
    public int[] rightSoftKeys = { -7, -4, -203, -22, 22, 106, -21 };
    /**
     * Chooses the footer layout: when true, Select is drawn on the right and Back/Exit on the
     * left; when false, the sides are reversed.
     */
    public boolean showingMenu = false;
    /**
     * A value of 256 means not yet learned. keyPressed calls setSoftKeys only while leftSoftKey is
     * still 256 or more.
     */
    public int leftSoftKey = 256;
    public int rightSoftKey = 256;
    /**
     * Minute last drawn by drawClock; tickAnimation redraws the clock as soon as the current
     * minute differs.
     */
    public int lastMinute = -1;

    /**
     * Turns a signed Java byte into 0..255, e.g. -14 becomes 242 and 18 stays 18.
     */
    private static int toUnsigned( byte b1 ) {
        if ( b1 < 0 ) {
            return 256 + b1;
        }
        return b1;
    }

    /**
     * Pushes past 100 entries are dropped rather than overwriting, so the newest history is lost
     * when the stack is full.
     */
    private void pushHistory( int aPage ) {
        if ( historyDepth < historyStack.length ) {
            historyStack[ historyDepth++ ] = aPage;
        }
    }

    /**
     * Builds the generated segment list once; only the label digits and the last byte differ
     * between entries.
     */
    public InfoCanvas( Display display,
            MIDlet midlet ) {
        this.display = display;
        this.midlet = midlet;
        int pos = 0;
        // Four header bytes of zero come before the first entry.
        recordBuffer[ pos++ ] = 0;
        recordBuffer[ pos++ ] = 0;
        recordBuffer[ pos++ ] = 0;
        recordBuffer[ pos++ ] = 0;
        byte[] segmentLabel = { 'S', 'e', 'g',
             'm',
             'e',
             'n',
             't',
             ' ' };
        // Each entry is 20 bytes: seven fixed bytes, the 8-byte label "Segment ", two ASCII
        // digits, then the bytes 2, 3 and the zero-based index.
        for ( int i = 0; i < 99; i++ ) {
            recordBuffer[ pos++ ] = -14;
            recordBuffer[ pos++ ] = -72;
            recordBuffer[ pos++ ] = 18;
            recordBuffer[ pos++ ] = 0;
            recordBuffer[ pos++ ] = 0;
            recordBuffer[ pos++ ] = 11;
            recordBuffer[ pos++ ] = 10;
            System.arraycopy( segmentLabel, 0, recordBuffer, pos, 8 );
            pos += 8;
            // The number is one-based and written as two digits: i = 0 gives "01", i = 56 gives
            // "57", and i = 98 gives "99".
            recordBuffer[ pos++ ] =
                ( byte ) ( 48 + ( i + 1 ) / 10 );
            recordBuffer[ pos++ ] =
                ( byte ) ( 48 + ( i + 1 ) % 10 );
            recordBuffer[ pos++ ] = 2;
            recordBuffer[ pos++ ] = 3;
            recordBuffer[ pos++ ] = ( byte ) i;
        }

    }

    /**
     * Resets the page cache and history, creates the three images, prepares the forms, loads the
     * font and themes, starts the animation thread, and sends the first request. For a 176x208
     * screen the body is 176x178 at y = 16 and the footer starts at y = 194.
     */
    public final void initLayout() {
        width = getWidth();
        height = getHeight();
        loadedBytes = 0;
        loadedPageCount = 0;
        historyDepth = 0;
        pageCount = 0;
        pageDataLength = 0;
        currentPage = -1;
        this.headerImage = Image.createImage( width,
                16 );
        this.bodyImage = Image.createImage( width,
                height - 30 );
        this.footerImage = Image.createImage( width,
                14 );
        this.headerGraphics = headerImage.getGraphics();
        this.bodyGraphics = bodyImage.getGraphics();
        this.footerGraphics = footerImage.getGraphics();
        // wordField is appended here so the form always has an item 0 for handleAction to delete
        // later.
        inputForm.append( wordField );
        inputForm.addCommand( okCommand );
        inputForm.addCommand( cancelCommand );
        inputForm.setCommandListener( this );
        instructionForm.addCommand( okCommand );
        instructionForm.setCommandListener( this );
        // Reads the whole resource into pageData until read returns 0 or less. A full buffer makes
        // read return 0 and ends the loop. A missing resource gives a null stream, and the
        // exception is only logged.
        try {
            InputStream is = getClass()
                    .getResourceAsStream(
                            "/hello/unicode_font.vtmf" );
            int fontSize = 0;
            int n;
            while ( ( n = is.read( pageData,
                    fontSize,
                    pageData.length - fontSize ) ) > 0 ) {
                fontSize += n;
            }
            is.close();
            FontRenderer.loadFont( pageData,
                    fontSize );
        }
        catch ( Exception e1 ) {
            System.out.println( "Problem loading font" );
        }
        // body size is height - 30 because the 16 px header and the 14 px footer take the rest of
        // the screen.
        bodyGraphics.setColor( 55,
                255,
                255 ); // clear background
        bodyGraphics.fillRect( 0,
                0,
                width,
                height - 30 );
        UiTheme.setSize( width,
                height - 30 );
        // Palettes 0 to 5 are registered with 19 values each; selectPalette later chooses which
        // one is active.
        UiTheme.setPaletteEntry( 0,
                1024192,
                16777215,
                9453568,
                16777215,
                12632256,
                13680832,
                1024192,
                14712896,
                6316176,
                16777215,
                6316176,
                9474240,
                12628144,
                16777215,
                14737648,
                12628144,
                6316176,
                16777215,
                9474240 );
        UiTheme.setPaletteEntry( 1,
                4811916,
                12632256,
                12632256,
                16777215,
                11579568,
                10197913,
                4811916,
                14712896,
                12632256,
                16777215,
                4210816,
                5263440,
                8421504,
                16777215,
                14737648,
                12628144,
                6316176,
                16777215,
                9474240 );
        UiTheme.setPaletteEntry( 2,
                8502248,
                4210752,
                4210752,
                16777215,
                10526880,
                15132643,
                8502248,
                16744512,
                4210816,
                16777215,
                4210816,
                9474240,
                10526912,
                16777215,
                14737648,
                12628144,
                6316176,
                16777215,
                9474240 );
        UiTheme.setPaletteEntry( 3,
                14518340,
                8421504,
                4210816,
                16777215,
                12632256,
                8962765,
                14518340,
                11475980,
                16512,
                13684944,
                4210816,
                9474240,
                10526912,
                16777215,
                14737648,
                12628144,
                6316176,
                16777215,
                9474240 );
        UiTheme.setPaletteEntry( 4,
                8421440,
                8437888,
                12632256,
                16777215,
                12632256,
                10145995,
                8421440,
                13469764,
                12632256,
                16777215,
                4210816,
                9474240,
                10526912,
                16777215,
                14737648,
                12628144,
                6316176,
                16777215,
                9474240 );
        UiTheme.setPaletteEntry( 5,
                32768,
                11579584,
                12632256,
                16777215,
                10526880,
                14462982,
                32768,
                14694440,
                12632256,
                16777215,
                4210816,
                9474240,
                10526912,
                16777215,
                14737648,
                12628144,
                6316176,
                16777215,
                9474240 );
        userStatus = "0";
        try {
            // userId is assigned before the palette record is parsed, so a saved id survives even
            // when record 1 is absent or not a number and the palette falls back to 0.
            userId = RecordStorage.loadRecord( 2 ); // load saved id
            int paletteIndex = Integer.parseInt(
                        RecordStorage.loadRecord( 1 ) );
            UiTheme.selectPalette( paletteIndex );
        }
        catch ( Exception e1 ) {
            UiTheme.selectPalette( 0 );
        }
        UiTheme.setFocused( false );
        UiTheme.paintBackground( bodyGraphics );
        drawHeader();
        drawFooter( false );
        ScrollBar.setTarget( bodyGraphics,
                height - 30 ); // setup scroll bar position
        ScriptPage.setViewport( bodyGraphics,
                height - 30 );
        // The animation thread starts before the first request, so the loading frame is drawn
        // while that request runs.
        new Thread( this ).start();
        // The first request reports the screen as height * 1000 + width (208 * 1000 + 176 =
        // 208176) along with three MIDP system properties.
        String url = "http://portal.example/st.php?V=1";
        url = url + "&p1=" + String.valueOf(
                height * 1000 + width );
        url = url
                + "&p2=" + System.getProperty(
                        "microedition.platform" );
        url = url
                + "&p3=" + System.getProperty(
                        "microedition.profiles" );
        url = url
                + "&p4=" + System.getProperty(
                        "microedition.configuration" );
        sendRequest( url );
        repaintAll();
    }

    /**
     * If the code appears at index i in either table, rightSoftKey becomes leftSoftKeys[i] and
     * leftSoftKey becomes rightSoftKeys[i]. Any other code is stored only as leftSoftKey, and
     * rightSoftKey keeps 256. Either way leftSoftKey drops below 256, which ends learning.
     */
    private void setSoftKeys( int aKeyCode ) {
        for ( int i = 0; i < leftSoftKeys.length; i++ ) {
            if ( aKeyCode == leftSoftKeys[ i ]
                    || aKeyCode == rightSoftKeys[ i ] ) {
                rightSoftKey = leftSoftKeys[ i ];
                leftSoftKey = rightSoftKeys[ i ];
                return;
            }
        }
        leftSoftKey = aKeyCode;
        return;
    }

    /**
     * Fills the 16 px strip, draws a border line at y = 15 inset 7 px on each side, and writes the
     * title from x = 30, limited to width - 60. The timer and clock then repaint their 30 px
     * corners over it.
     */
    private void drawHeader() {
        headerGraphics.setColor( UiTheme.getColorTop() );
        headerGraphics.fillRect( 0,
                0,
                width,
                16 );
        headerGraphics.setColor( UiTheme.getColorBorder() );
        headerGraphics.drawLine( 7,
                15,
                width - 8,
                15 );
        headerGraphics.setColor( UiTheme.getColorAccent() );
        FontRenderer.drawText( headerGraphics,
                labelInfoCell,
                0,
                labelInfoCell.length,
                30,
                -2,
                width - 60,
                true );
        drawTimer( bytesReceived / 1000 );
        drawClock();
    }

    /**
     * Rebuilds the footer from downloader.busy, showingMenu, currentPage and backPressCount. With
     * aFlush true it also repaints just the bottom 14 px strip; with false the caller repaints
     * later.
     */
    private void drawFooter( boolean aFlush ) {
        footerGraphics.setColor( UiTheme.getColorTop() );
        footerGraphics.fillRect( 0,
                0,
                width,
                14 );
        footerGraphics.setColor( UiTheme.getColorBorder() );
        footerGraphics.drawLine( 7,
                0,
                width - 8,
                0 );
        footerGraphics.setColor( UiTheme.getColorHighlight() );
        // While a download runs, both sides show Stop, matching handleAction, where either code 0
        // or -6 cancels.
        if ( downloader.busy ) {
            FontRenderer.drawText( footerGraphics,
                    labelStop,
                    0,
                    labelStop.length,
                    width - 50,
                    -2,
                    width - 5,
                    false );
            FontRenderer.drawText( footerGraphics,
                    labelStop,
                    0,
                    labelStop.length,
                    5,
                    -2,
                    40,
                    false );
        }
        else {
            if ( showingMenu ) {
                FontRenderer.drawText( footerGraphics,
                        labelSelect,
                        0,
                        labelSelect.length,
                        width - 50,
                        -2,
                        width - 5,
                        false );
                // On page 0 the back side reads Exit and is drawn in the panel colour while
                // backPressCount is above 1; otherwise it keeps the highlight colour.
                if ( currentPage == 0 ) {
                    if ( backPressCount > 1 ) {
                        footerGraphics.setColor( UiTheme.getColorPanel() );
                    }
                    FontRenderer.drawText( footerGraphics,
                            labelExit,
                            0,
                            labelExit.length,
                            5,
                            -2,
                            40,
                            false );
                }
                else {
                    FontRenderer.drawText( footerGraphics,
                            labelBack,
                            0,
                            labelBack.length,
                            5,
                            -2,
                            40,
                            false );
                }
            }
            else {
                FontRenderer.drawText( footerGraphics,
                        labelSelect,
                        0,
                        labelSelect.length,
                        5,
                        -2,
                        50,
                        false );
                if ( currentPage == 0 ) {
                    if ( backPressCount > 1 ) {
                        footerGraphics.setColor( UiTheme.getColorPanel() );
                    }
                    FontRenderer.drawText( footerGraphics,
                            labelExit,
                            0,
                            labelExit.length,
                            width - 40,
                            -2,
                            width - 5,
                            false );
                }
                else {
                    FontRenderer.drawText( footerGraphics,
                            labelBack,
                            0,
                            labelBack.length,
                            width - 40,
                            -2,
                            width - 5,
                            false );
                }
            }
        }
        if ( aFlush ) {
            repaint( 0,
                    height - 14,
                    width,
                    14 );
        }
    }

    /**
     * Calendar.HOUR is 0..11, so two digits always fit; 9:05 is drawn as 0, 9, 0, 5 at x = 0, 7,
     * 17 and 23, and only the 35x15 clock corner is repainted.
     */
    private void drawClock() {
        int h = Calendar.getInstance().get( Calendar.HOUR );
        lastMinute = Calendar.getInstance()
                .get( Calendar.MINUTE );
        headerGraphics.setColor( UiTheme.getColorTop() );
        headerGraphics.fillRect( 0,
                0,
                30,
                15 );
        headerGraphics.setColor( UiTheme.getColorAccent() );
        FontRenderer.graphics = headerGraphics;
        FontRenderer.drawChar( 48 + h / 10,
                0,
                -2 );
        FontRenderer.drawChar( 48 + h % 10,
                7,
                -2 );
        FontRenderer.drawChar( 48 + lastMinute / 10,
                17,
                -2 );
        FontRenderer.drawChar( 48 + lastMinute % 10,
                23,
                -2 );
        repaint( 0,
                0,
                35,
                15 );
    }

    /**
     * Once a page is on screen this only clears requestPending and redraws. Before that it shows
     * the instruction form, and its OK command exits the application through commandAction.
     */
    public final void showInstructions() {
        requestPending = false;
        if ( currentPage != -1 ) {
            refreshView( true );
            return;
        }
        String txt = "";
        // An id of four characters or fewer, such as the initial "0", is treated as a first run
        // and gets the subscription setup text; a longer saved id gets the connection error text.
        if ( userId.length() <= 4 ) {
            txt = "If you have not subscribed internet,"
                    + " please subscribe to use this program. "
                    + "\r\nFor GP(Post paid and Prepaid):"
                    + " Send \"P1\" to 5000"
                    + " and save replied message with pin 1234. Or,"
                    + " send like \"INTERNET NOKIA 3220\" to 8080"
                    + " and save replied message with pin 1234,"
                    + " or go to internet settings option and set"
                    + " \"Profile/Settings name=GP-INTERNET\" and"
                    + " \"APN or ACCESS POINT=gpinternet\"";
            txt += "\n\nFor AKTEL(postpaid): Dial *140*7# and"
                    + " follow instructions, or call to 123."
                    + " Select AKTEL-INTERNET when you run InfoCell";
            txt += "\n\nFor BanglaLink(postpaid):"
                    + " Go to internet settings and set "
                    + "\"Profile/Settings name = Banglalink WEB\" "
                    + "and \"APN = blweb\""
                    + " and \"Protocol = http\""
                    + " or call customer care";
        }
        else {
            txt = "Error accessing internet.\nPlease restart the"
                    + " application and try again.\nIf you still"
                    + " find error, please check your balance.\n"
                    + "You may have to have a minimum balance "
                    + "depending on mobile operators to use GPRS/EDGE";
        }
        // The text is appended, not replaced, so each call adds another block to the form.
        instructionForm.append( txt );
        display.setCurrent( instructionForm );
    }

    /**
     * Writes four characters with ASCII codes. Under 100 it shows two digits and KB, so 42 gives
     * "42KB". From 100 to 999 it shows a dot, the hundreds digit and MB, so 350 gives ".3MB". From
     * 1000 up it shows the ten-thousands and thousands digits and MB, so 12345 gives "12MB" and
     * 1500 gives "01MB".
     */
    private void drawTimer( int aKilobytes ) {
        headerGraphics.setColor( UiTheme.getColorTop() );
        headerGraphics.fillRect( width - 30,
                0,
                30,
                15 );
        headerGraphics.setColor( UiTheme.getColorAccent() );
        FontRenderer.graphics = headerGraphics;
        if ( aKilobytes < 100 ) {
            FontRenderer.drawChar( 48 + aKilobytes / 10,
                    width - 30,
                    -2 );
            FontRenderer.drawChar( 48 + aKilobytes % 10,
                    width - 22,
                    -2 );
            FontRenderer.drawChar( 75,
                    width - 16,
                    -2 );
            FontRenderer.drawChar( 66,
                    width - 8,
                    -2 );
        }
        else if ( aKilobytes < 1000 ) {
            FontRenderer.drawChar( 46,
                    width - 30,
                    -2 );
            FontRenderer.drawChar( 48 + aKilobytes / 100,
                    width - 22,
                    -2 );
            FontRenderer.drawChar( 77,
                    width - 16,
                    -2 );
            FontRenderer.drawChar( 66,
                    width - 8,
                    -2 );
        }
        else {
            FontRenderer.drawChar( 48 + aKilobytes / 10000,
                    width - 30,
                    -2 );
            FontRenderer.drawChar( 48 + ( aKilobytes % 10000 ) / 1000,
                    width - 22,
                    -2 );
            FontRenderer.drawChar( 77,
                    width - 16,
                    -2 );
            FontRenderer.drawChar( 66,
                    width - 8,
                    -2 );
        }
        repaint( width - 30,
                0,
                30,
                15 );
    }

    /**
     * Every displayable except the instruction form sends the display back to this canvas first.
     * On the input form, OK writes the typed text into item GameConfig.inputKey and Cancel only
     * repaints; the instruction form exits the application.
     */
    public final void commandAction( Command aCommand,
            Displayable aDisplayable ) {
        if ( aDisplayable != instructionForm ) {
            display.setCurrent( this );
        }
        if ( aDisplayable == inputForm ) {
            String s = wordField.getString();
            // In numeric mode the number field holds the input, since handleAction appended that
            // field instead of wordField.
            if ( GameConfig.numericInput ) {
                s = numberField.getString();
            }
            if ( aCommand == okCommand ) {
                byte[] bytes = s.getBytes();
                ScriptPage.fillItemText( GameConfig.inputKey,
                        bytes,
                        0,
                        bytes.length );
                ScriptPage.paint();
            }
            repaintAll();
            return;
        }
        if ( aDisplayable == instructionForm ) {
            exit();
        }

    }

    /**
     * Any exception in a tick is swallowed so the loop keeps running; the loop never ends on its
     * own.
     */
    public final void run() {
        while ( true ) {
            try {
                Thread.sleep( 100 );
                tickAnimation();
            }
            catch ( Exception e2 ) {
            }
        }
    }

    /**
     * Appends usid, usst and a tm stamp to the URL, using "?" when the URL has no query yet and
     * "&" otherwise. The stamp fields are not zero-padded, so 14:05 on day 7 of month 3 gives
     * "<year>-3-7-14-5".
     */
    private void sendRequest( String aUrl ) {
        String url = "";
        url = url + Calendar.getInstance().get( Calendar.YEAR );
        url = url + "-" + String.valueOf(
                Calendar.getInstance().get( Calendar.MONTH ) + 1 );
        url = url + "-" + String.valueOf(
                Calendar.getInstance().get( Calendar.DATE ) );
        url = url + "-" + String.valueOf(
                Calendar.getInstance().get( Calendar.HOUR_OF_DAY ) );
        url = url + "-" + String.valueOf(
                Calendar.getInstance().get( Calendar.MINUTE ) );
        if ( aUrl.indexOf( "?" ) < 0 ) {
            aUrl = aUrl + "?";
        }
        else {
            aUrl = aUrl + "&";
        }
        aUrl = aUrl + "usid=" + userId;
        aUrl = aUrl + "&usst=" + userStatus;
        aUrl = aUrl + "&tm=" + url;
        // Resetting the tick makes the next animation tick draw a loading frame at once, and the
        // footer is redrawn so it shows the Stop labels while downloader.busy is set.
        animationTick = 0;
        downloader.request( aUrl );
        drawFooter( true );
        lastStatus = -1;
        System.out.println( "URL : " + aUrl );

    }

    /**
     * Passes the data of the current view to its renderer, then rebuilds the footer and repaints
     * everything. A currentPage outside every case, such as the initial -1, only refreshes the
     * footer.
     */
    private void refreshView( boolean aRedraw ) {
        if ( currentPage == -2 ) {
            ScrollBar.setContent( menuData,
                    menuStart,
                    menuEnd );
        }
        else if ( currentPage == -3 ) {
            QuizEngine.load( fileData,
                    fileStart,
                    fileEnd );
        }
        else if ( currentPage == -4 ) {
            ScriptPage.parsePage(
                pageResponse,
                responseStart,
                responseEnd,
                false,
                aRedraw );
        }
        else if ( currentPage == -5 ) {
            ScriptPage.parsePage(
                recordBuffer,
                0,
                4 + itemCount * 20,
                false,
                aRedraw );
        }
        else if ( currentPage >= 0 && currentPage < pageCount ) {
            // Page 0 is the only one parsed with the fourth argument true.
            ScriptPage.parsePage(
                pageData,
                pageStarts[ currentPage ],
                pageStarts[ currentPage ] + pageLengths[ currentPage ],
                currentPage == 0,
                aRedraw );
        }
        drawFooter( false );
        repaintAll();
    }

    /**
     * Does nothing when the history is empty, which is why left on page 0 with no history only
     * counts toward exit.
     */
    private void goBack() {
        if ( historyDepth <= 0 ) {
            return;
        }
        int cv = currentPage;
        historyDepth--;
        currentPage = historyStack[ historyDepth ];
        // leaving pages loaded later drops them from memory
        if ( cv >= loadedPageCount
             && currentPage < loadedPageCount ) {
            pageCount = loadedPageCount;
            pageDataLength = loadedBytes;
        }
        refreshView( true );
    }

    /**
     * Clears the display and ends the MIDlet straight away; there is no confirmation step here.
     */
    private void exit() {
        Display.getDisplay( midlet ).setCurrent( null );
        midlet.notifyDestroyed();
    }

    /**
     * The null checks allow painting before initLayout has created the images.
     */
    public final void paint( Graphics aGraphics ) {
        if ( headerImage != null ) {
            aGraphics.drawImage( headerImage,
                    0,
                    0,
                    Graphics.TOP | Graphics.LEFT );
        }
        if ( bodyImage != null ) {
            aGraphics.drawImage( bodyImage,
                    0,
                    16,
                    Graphics.TOP | Graphics.LEFT );
        }
        if ( footerImage != null ) {
            aGraphics.drawImage( footerImage,
                    0,
                    height - 14,
                    Graphics.TOP | Graphics.LEFT );
        }
    }

    private void repaintAll() {
        repaint();
    }

    /**
     * Called every 100 ms by run. While downloading, it redraws the body every fourth tick, so
     * every 400 ms. The lit dot among the six advances one place per frame, a full cycle taking
     * 2.4 s.
     */
    private void tickAnimation() {
        int minute = Calendar.getInstance().get( Calendar.MINUTE );
        if ( minute != lastMinute ) {
            drawClock();
        }
        if ( downloader.busy ) {
            if ( animationTick % 4 == 0 ) {
                bodyGraphics.setColor( 14737648 );
                bodyGraphics.fillRect( 0,
                        0,
                        width,
                        height - 30 );
                bodyGraphics.setColor( 8421504 );
                bodyGraphics.drawRect( width / 2 - 50,
                        height / 2 - 30,
                        100,
                        25 );
                UiTheme.paintCorners( bodyGraphics );
                int activeDot =
                    ( animationTick / 4 ) % 6;
                for ( int i = 0; i < 6; i++ ) {
                    if ( i == activeDot ) {
                        bodyGraphics.setColor( 16740464 );
                    }
                    else {
                        bodyGraphics.setColor( 12632256 );
                    }
                    bodyGraphics.fillRect( width / 2 - 35 + 12 * i,
                            height / 2 - 25,
                            10,
                            10 );
                }
                // Status 0 shows "Connecting..", status 1 shows no label, and any other status
                // shows "Reading..".
                lastStatus = downloader.status;
                bodyGraphics.setColor( 8421631 );
                FontRenderer.graphics = bodyGraphics;
                if ( lastStatus == 0 ) {
                    FontRenderer.drawText( bodyGraphics,
                            labelConnecting,
                            0,
                            labelConnecting.length,
                            width / 2 - 45,
                            height / 2,
                            80,
                            true );
                }
                else if ( lastStatus != 1 ) {
                    FontRenderer.drawText( bodyGraphics,
                            labelReading,
                            0,
                            labelReading.length,
                            width / 2 - 45,
                            height / 2,
                            80,
                            true );
                }
                repaint( 0,
                        16,
                        width,
                        height - 30 );
            }
            animationTick++;
        }
    }

    /**
     * Codes come from keyPressed: 0 select, 2 down, -2 up, -1 back, -6 left soft key and -5 any
     * other key. The current view's key handler returns a result code, and each branch below acts
     * on one value: 0, 5, 6, 2, 4 or 1. Any other result does nothing.
     */
    private void handleAction(
            int aKeyCode ) {
        // During a download only 0 or -6 does anything: it closes the downloader, drops any
        // pending page request and redraws the current view. Every other key is ignored.
        if ( downloader.busy ) {
            if ( aKeyCode == 0 || aKeyCode == -6 ) {
                requestPending = false;
                downloader.close();
                refreshView( true );
                repaintAll();
            }
            return;
        }
        if ( aKeyCode == -6 ) { // left pressed
            if ( currentPage != 0 ) {
                backPressCount = 2;
            }
            else {
                if ( backPressCount == 1 ) {
                    drawFooter( true );
                }
                else if ( backPressCount <= 0 ) {
                    exit();
                }
                backPressCount--;
            }
            // After the exit count is updated, the left soft key acts as a plain back key.
            aKeyCode = -1;
        }
        else {
            if ( backPressCount != 2 ) {
                int previous =
                    backPressCount;
                backPressCount = 2;
                if ( previous <= 1 ) {
                    drawFooter( true );
                }
            }
        }
        // The quiz view receives back as a key instead of leaving the view.
        if ( aKeyCode == -1 && currentPage != -3 ) { // go back
            goBack();
            return;
        }
        int aResult = -1;
        if ( currentPage == -2 ) {
            aResult = ScrollBar.onKey( aKeyCode );
        }
        else if ( currentPage == -3 ) {
            aResult = QuizEngine.handleKey( aKeyCode );
        }
        else if ( currentPage == -4 ) {
            aResult = ScriptPage.handleKey( aKeyCode );
        }
        else if ( currentPage == -5 ) {
            aResult = ScriptPage.handleKey( aKeyCode );
        }
        else if ( currentPage >= 0 ) {
            aResult = ScriptPage.handleKey( aKeyCode );
        }
        if ( aResult == 0 ) {
            repaintAll();
            return;
        }
        if ( aResult == 5 ) { // back function
            if ( currentPage == 0 ) {
                exit();
            }
            else {
                goBack();
            }
            return;
        }
        if ( aResult == 6 ) {
            if ( currentPage == -5 ) {
                // GameConfig.buffer[0] is the chosen entry. It is clamped to 0..itemCount and then
                // made one-based, so a choice of 4 requests segment 5.
                int si =
                    GameConfig.buffer[ 0 ];
                if ( si < 0 ) {
                    si = 0;
                }
                if ( si >= itemCount ) {
                    si = itemCount;
                }
                si++;
                // With "...d=12&x" and segment 5, the loop below stops at "&", and the rebuilt URL
                // is "...d=5&x".
                int inx = currentUrl.indexOf( "d=" );
                int end = inx + 3; // the one character after d=, or all of its digits
                while ( end < currentUrl.length()
                        && Character.isDigit( currentUrl.charAt( end - 1 ) )
                        && Character.isDigit( currentUrl.charAt( end ) ) ) {
                    end++;
                }
                currentUrl = currentUrl.substring( 0,
                            inx + 2 )
                                + String.valueOf( si )
                                + currentUrl.substring( end );
                sendRequest( currentUrl );
                return;
            }
            // In any other view, result 6 is a palette choice: it is applied, the screen is
            // redrawn, and the index is saved in record store 1 for the next start.
            int paletteIndex =
                toUnsigned( GameConfig.buffer[ 0 ] );
            UiTheme.selectPalette( paletteIndex );
            drawHeader();
            drawFooter( false );
            ScriptPage.paint();
            repaintAll();
            RecordStorage.saveRecord( 1,
                    String.valueOf( paletteIndex ) );
            return;
        }
        if ( aResult == 2 ) { // show input
            // Item 0 is the field appended last time, so after this call the form again holds
            // exactly one field.
            inputForm.delete( 0 );
            if ( GameConfig.numericInput ) {
                numberField.setMaxSize( GameConfig.inputMaxSize );
                // MIDP TextField rejects text that does not fit its NUMERIC constraint, so invalid
                // default text leaves the number field empty.
                try {
                    numberField.setString( GameConfig.inputText );
                }
                catch ( Exception e ) {
                    numberField.setString( "" );
                }
                inputForm.append( numberField );
            }
            else {
                wordField.setMaxSize( GameConfig.inputMaxSize );
                wordField.setString( GameConfig.inputText );
                inputForm.append( wordField );
            }
            display.setCurrent( inputForm );
            return;
        }
        if ( aResult == 4 ) // select function
        {
            // The menu reads GameConfig.buffer directly, so menuData and that buffer are one and
            // the same array.
            menuData = GameConfig.buffer;
            menuStart = 0;
            menuEnd = GameConfig.bufferLength;
            if ( currentPage >= 0 ) {
                pushHistory( currentPage );
            }
            currentPage = -2;
            refreshView( false );
            return;
        }
        if ( aResult == 1 ) {
            int b1 =
                0;
            // The first buffer byte gives the link type: 1 is a URL or a segment list, 0 is a
            // cached page id, and any other value is ignored.
            int ty =
                toUnsigned( GameConfig.buffer[ b1++ ] );
            if ( ty == 1 ) { // send request
                currentUrl = "";
                int y = 0;
                // With ".1", ".2" or ".3" after the type byte, the URL starts on the matching host
                // and the path begins at index 3. With any other character after the dot, b1 steps
                // back so that character starts the path on the default host. Without the dot, the
                // bytes from index 1 form the whole URL.
                if ( GameConfig.buffer[ 1 ] == '.' ) {
                    b1++;
                    y = GameConfig.buffer[ b1++ ];
                    if ( y == '1' ) {
                        currentUrl = "http://portal-m1.example/";
                    }
                    else if ( y == '2' ) {
                        currentUrl = "http://portal-m2.example/";
                    }
                    else if ( y == '3' ) {
                        currentUrl = "http://portal-m3.example/";
                    }
                    else {
                        b1--;
                        currentUrl = "http://portal.example/";
                    }
                }
                // Each byte is cast straight to a char, so only single-byte text comes through
                // unchanged.
                while ( b1 < GameConfig.bufferLength ) {
                    currentUrl = currentUrl
                            + ( char ) GameConfig.buffer[ b1++ ];
                }
                // A link with "d=" sends no request; it opens the generated segment list in view
                // -5 instead. "d=15" gives 15 entries, and a value with no digits gives 20. A
                // letter, as in "d=k", sends the count lookup to the digits after "k=". Counts
                // above 99 become 99.
                if ( currentUrl.indexOf( "d=" ) >= 0 ) {
                    int aRef = currentUrl.indexOf( "d=" ) + 2;
                    char txt = currentUrl.charAt( aRef );
                    itemCount = 20;
                    if ( txt >= '0' && txt <= '9' ) {
                        itemCount = txt - 48;
                        if ( aRef < currentUrl.length() - 1 ) {
                            txt = currentUrl.charAt( aRef + 1 );
                        }
                        else {
                            txt = 0;
                        }
                        if ( txt >= '0' && txt <= '9' ) {
                            itemCount = itemCount * 10 + txt - 48;
                        }
                    }
                    else {
                        String key = "" + txt;
                        key = key + "=";
                        aRef = currentUrl.indexOf( key );
                        if ( aRef >= 0 ) {
                            txt = currentUrl.charAt( aRef + 2 );
                            if ( txt >= '0' && txt <= '9' ) {
                                itemCount = txt - 48;
                                if ( aRef < currentUrl.length() - 3 ) {
                                    txt = currentUrl.charAt( aRef + 3 );
                                }
                                else {
                                    txt = 0;
                                }
                                if ( txt >= '0' && txt <= '9' ) {
                                    itemCount = itemCount * 10 + txt - 48;
                                }
                            }
                        }
                    }
                    if ( itemCount < 0 || itemCount >= 100 ) {
                        itemCount = 99;
                    }
                    if ( currentPage >= 0 ) {
                        pushHistory( currentPage );
                    }
                    currentPage = -5;
                    refreshView( false );
                    return;
                }
                sendRequest( currentUrl );
                return;
            }
            if ( ty != 0 ) {
                return;
            }
            // The id is searched from the newest slot down, so the latest copy of a repeated id is
            // the one used.
            int pageId =
                toUnsigned( GameConfig.buffer[ 1 ] );
            boolean found = false;
            for ( int idx = pageCount - 1; idx >= 0; idx-- ) {
                if ( pageIds[ idx ] == pageId ) {
                    found = true;
                    pageId = idx;
                    break;
                }
            }
            // A page that is not cached is fetched by id; onDataReceived then makes the page with
            // pendingPageId current.
            if ( !found ) {
                pendingPageId = pageId;
                requestPending = true;
                sendRequest( "http://portal.example/st.php?V=1&f=1" );
                return;
            }
            if ( currentPage >= 0 && currentPage != pageId ) {
                pushHistory( currentPage );
            }
            currentPage = pageId;
            refreshView( false );
            if ( GameConfig.buffer[ 2 ] == '?' ) {
                // parse "key=value&key=value" pairs into page items
                int valueStart =
                    3;
                b1 = 3;
                // Each pair's key is the single byte before "=", and its value runs up to the next
                // "&" or the buffer end. For "?a=5&b=hi", item 'a' gets "5" and item 'b' gets
                // "hi".
                while ( b1 <= GameConfig.bufferLength ) {
                    byte ch = GameConfig.buffer[ b1 ];
                    if ( b1 == GameConfig.bufferLength ) {
                        ch = '&';
                    }
                    if ( ch == '&' ) {
                        ScriptPage.fillItemText(
                            GameConfig.buffer[ valueStart - 1 ],
                            GameConfig.buffer,
                            valueStart + 1,
                            b1 );
                        valueStart = b1 + 1;
                    }
                    else {
                        if ( ch == '=' ) {
                            valueStart = b1;
                        }

                    }
                    b1++;
                }
                ScriptPage.paint();
                repaintAll();
            }
            return;
        }
    }

    /**
     * Game actions take priority: RIGHT and FIRE both become 0 and LEFT becomes back. Other keys
     * are compared with the learned soft keys, and any key that matches neither becomes -5.
     */
    public final void keyPressed( int aKeyCode ) {
        int aAction = getGameAction( aKeyCode );
        switch ( aAction ) {
        case RIGHT:
        case FIRE:
            handleAction( 0 );
            break;
        case DOWN:
            handleAction( 2 );
            break;
        case UP:
            handleAction( -2 );
            break;
        case LEFT:
            handleAction( -1 );
            break;
        default:
            // Codes 9 to 12, digits, # and * are never learned as soft keys.
            if ( leftSoftKey >= 256 &&
                 ( aKeyCode < 9 || aKeyCode > 12 )
                 && ( aKeyCode < KEY_NUM0 || aKeyCode > KEY_NUM9 )
                 && aKeyCode != KEY_POUND && aKeyCode != KEY_STAR
                 ) {
                setSoftKeys( aKeyCode );
            }
            if ( aKeyCode == leftSoftKey ) {
                handleAction( -6 );
            }
            else if ( aKeyCode == rightSoftKey ) {
                handleAction( 0 );
            }
            else {
                handleAction( -5 );
            }
        }
    }

    /**
     * Called with each response. aStatus below 0 marks a failure, which only redraws the current
     * view; the byte count is still added to the total.
     */
    public final void onDataReceived( int aStatus,
            byte[] aData,
            int aLength ) {
        System.out.println(
                "Data received : " + aLength );
        bytesReceived += aLength;
        drawTimer( bytesReceived / 1000 );
        if ( aStatus < 0 ) { // error
            refreshView( false );
            repaintAll();
            return;
        }
        int pos =
            0;
        int pageAdded = 0;
        int oldPage = currentPage;
        // Each record is a type byte, a two-byte big-endian length and a payload; bytes 1, 0, 5
        // start a type-1 record with 5 payload bytes. A record that runs past aLength ends the
        // loop.
        while ( pos + 3 <= aLength ) {
            // The type is read as a signed byte, so types from 128 upward come out negative and
            // match no branch.
            int recordType = aData[ pos++ ];
            int cnt = toUnsigned( aData[ pos++ ] ) * 256 + toUnsigned( aData[ pos++ ] );
            int recStart = pos;
            int recEnd = pos + cnt;
            if ( recEnd > aLength ) {
                break;
            }
            pos += cnt;
            if ( recordType == 1 ) {
                if ( recStart >= recEnd ) {
                    continue;
                }
                int pageId = toUnsigned( aData[ recStart++ ] );
                // Page ids 200 and above are shown at once as view -4 and are not cached;
                // responseStart and responseEnd point into aData.
                if ( pageId >= 200 ) {
                    pageResponse = aData;
                    responseStart = recStart;
                    responseEnd = recEnd;
                    if ( pageCount > 0
                            && currentPage >= 0 ) {
                        pushHistory( currentPage );
                    }
                    currentPage = -4;
                    refreshView( false );
                    continue;
                }
                // A page that does not fit the free slots or the free bytes of pageData is skipped
                // without notice.
                if ( pageCount >= pageIds.length
                        || recEnd - recStart > pageData.length - pageDataLength ) {
                    continue;
                }
                pageIds[ pageCount ] = pageId;
                pageStarts[ pageCount ] = pageDataLength;
                pageLengths[ pageCount ] = recEnd - recStart;
                System.arraycopy( aData,
                        recStart,
                        pageData,
                        pageDataLength,
                        recEnd - recStart );
                pageDataLength += recEnd - recStart;
                // Without a pending request, the first page stored from this response becomes
                // current. With one pending, only the page whose id matches pendingPageId becomes
                // current.
                if ( pageAdded == 0 && !requestPending ) {
                    if ( pageCount > 0
                            && currentPage >= 0 ) {
                        pushHistory( currentPage );
                    }
                    currentPage = pageCount;
                }
                else if ( requestPending
                          && pageId == pendingPageId ) {
                    if ( pageCount > 0
                            && currentPage >= 0 ) {
                        pushHistory( currentPage );
                    }
                    currentPage = pageCount;
                }
                pageCount++;
                pageAdded = 1;
                continue;
            }
            // A type-13 record becomes the menu and a type-14 record becomes the quiz data. Both
            // are read in place from aData, and refreshView after the loop displays them.
            if ( recordType == 13 ) {
                menuStart = recStart;
                menuEnd = recEnd;
                menuData = aData;
                if ( currentPage >= 0 ) {
                    pushHistory( currentPage );
                }
                currentPage = -2;
                continue;
            }
            if ( recordType == 14 ) {
                fileStart = recStart;
                fileEnd = recEnd;
                fileData = aData;
                // History is also pushed from the segment list, so back from the quiz data returns
                // to view -5.
                if ( currentPage >= 0
                        || currentPage == -5 ) {
                    pushHistory( currentPage );
                }
                currentPage = -3;
                continue;
            }
            // The payload is "id:status" or just "id". "12345:1" stores id 12345 in record store 2
            // and status 1; an empty part leaves the old value in place.
            if ( recordType == 5 ) {
                int idx =
                    recStart;
                String str = "";
                while ( idx < recEnd ) {
                    str = str + ( char ) aData[ idx++ ];
                }
                String idString;
                String stateString = "";
                if ( str.indexOf( ":" ) >= 0 ) {
                    int colon = str.indexOf( ":" );
                    idString = str.substring( 0,
                            colon ).trim();
                    stateString = str.substring( colon + 1 ).trim();
                }
                else {
                    idString = str.trim();
                }
                if ( idString != null && idString.length() > 0 ) {
                    RecordStorage.saveRecord( 2,
                            idString );
                    userId = idString;
                }
                if ( stateString != null
                        && stateString.length() > 0 ) {
                    userStatus = stateString;
                }
                System.out.println( "User ID = " + idString
                        + "\nUser status = " + userStatus );
                continue;
            }
            // The first two bytes are a big-endian time in milliseconds and are only printed.
            if ( recordType == 6 ) { // time
                if ( recEnd - recStart < 2 ) {
                    continue;
                }
                int tms = toUnsigned( aData[ recStart++ ] ) * 256 + toUnsigned( aData[ recStart++ ] );
                System.out.println(
                        "Response time in ms : " + tms );
                continue;
            }
            // The first payload byte is the palette index; the rest of the record from the next
            // byte is passed to UiTheme.loadPalette.
            if ( recordType == 2 ) {
                int paletteIndex =
                    toUnsigned( aData[ recStart++ ] );
                UiTheme.loadPalette( paletteIndex,
                        aData,
                        recStart );
            }
        }
        // loadedPageCount and loadedBytes mark the cache that goBack keeps. They are set by the
        // first response that brings pages and by the reply to any pending request.
        if ( ( ( loadedPageCount <= 0 ) && pageCount > 0 )
                || requestPending ) {
            loadedPageCount = pageCount;
            loadedBytes = pageDataLength;
            requestPending = false;
        }
        // An unchanged cache index needs no redraw, but a negative code always refreshes. This way
        // a new menu or page of the same view code is still parsed from the new bytes.
        if ( oldPage != currentPage || oldPage < 0 ) {
            refreshView( false );
        }
    }
}

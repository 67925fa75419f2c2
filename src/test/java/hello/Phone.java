package hello;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.InfoCanvas;
import unnamed.QuizEngine;
import unnamed.ScriptPage;

/**
 * Test helper: the portal stand-in as a process on a free loopback port, and HelloMidlet started
 * by MicroEmulator's Headless mode in this JVM, with Java's proxy settings pointing at the stand-in.
 */
public final class Phone {
    /**
     * One portal process serves every test of this JVM.
     */
    static Process portal;
    public static int port;
    public static HelloMidlet midlet;
    public static InfoCanvas canvas;
    /** The requests the stand-in has seen. */
    public static final List<String> requests = new ArrayList<>();
    static File home;

    /**
     * The port is free once closed, but another process may take it before it is used.
     */
    public static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    /** Starts the stand-in once for this JVM; returns its port. */
    public static int portal() throws Exception {
        if (portal == null) {
            port = freePort();
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // Runs the portal as a single-file Java program relative to the working folder, with
            // its errors merged into its output.
            portal = new ProcessBuilder(java, "stubs/Portal.java", String.valueOf(port)).redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(portal.getInputStream()));
            // Blocks until the portal prints its first line, which is not kept as a request.
            out.readLine();
            Thread drain = new Thread(() -> {
                try {
                    // Every later line is kept as a request. The lock is needed because tests read
                    // the list from their own thread.
                    for (String line; (line = out.readLine()) != null; ) {
                        synchronized (requests) {
                            requests.add(line);
                        }
                    }
                } catch (Exception e) {
                }
            });
            drain.setDaemon(true);
            drain.start();
            // Kills the portal when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(portal::destroy));
        }
        return port;
    }

    /**
     * Starts the MIDlet proxied to proxyPort and waits until its first request has an answer. The
     * record store is kept in files under a home folder of this JVM's; fresh empties it first.
     */
    public static InfoCanvas start(int proxyPort, boolean fresh) throws Exception {
        if (home == null) {
            // Creating a temp file, then deleting it, reserves a unique name for the home folder.
            // user.home then points the file record store there.
            home = File.createTempFile("phone", "");
            home.delete();
            System.setProperty("user.home", home.getPath());
        }
        if (fresh) {
            // Removing the folder clears the record store between starts.
            delete(home);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxyPort));
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "hello.HelloMidlet"});
        // The footer graphics being set means the canvas is up and drawing.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof HelloMidlet
                && ((HelloMidlet) MIDletBridge.getCurrentMIDlet()).canvas != null
                && ((HelloMidlet) MIDletBridge.getCurrentMIDlet()).canvas.footerGraphics != null);
        midlet = (HelloMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        // Ready once pages have loaded or the app shows another screen. The short sleep lets the
        // first paint finish.
        waitFor(() -> canvas.pageCount > 0 || current() != canvas);
        Thread.sleep(300);
        return canvas;
    }

    public static InfoCanvas start() throws Exception {
        return start(portal(), true);
    }

    static void delete(File f) {
        File[] in = f.listFiles();
        for (int i = 0; in != null && i < in.length; i++) {
            delete(in[i]);
        }
        f.delete();
    }

    public static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    public static String lastRequest() {
        synchronized (requests) {
            // Throws if no request has been seen yet.
            return requests.get(requests.size() - 1);
        }
    }

    /** A private static field of the app, read as a test may. */
    public static Object field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // The null target limits this to static fields.
        return f.get(null);
    }

    public static int focus() throws Exception {
        return (Integer) field(ScriptPage.class, "focusIndex");
    }

    /** Moves the focus to the item, as up and down do. */
    public static void focusOn(int item) throws Exception {
        // At most 80 steps. If the item cannot be reached, the focus is left where it stopped
        // without an error.
        for (int i = 0; i < 80 && focus() != item; i++) {
            pressGame(focus() < item ? DOWN : UP);
        }
    }

    public static void select(int item) throws Exception {
        focusOn(item);
        pressGame(FIRE);
    }

    /** The bytes of what is on screen: the page script, or the text of the text view. */
    public static String screen() throws Exception {
        int page = canvas.currentPage;
        if (page == -2) {
            // ISO-8859-1 maps each byte to one char, so run headers like \3 survive for matching.
            return new String(canvas.menuData, canvas.menuStart, canvas.menuEnd - canvas.menuStart, "ISO-8859-1");
        }
        byte[] data = (byte[]) field(ScriptPage.class, "scriptData");
        int start = (Integer) field(ScriptPage.class, "dataStart");
        // Pages end at their stored length, the answer view at responseEnd, and the quiz at
        // QuizEngine's bufferPos. Anything else ends at 4 plus 20 bytes per item.
        int end = page >= 0 ? start + canvas.pageLengths[page] : page == -4 ? canvas.responseEnd
                : page == -3 ? (Integer) field(QuizEngine.class, "bufferPos") : 4 + canvas.itemCount * 20;
        return new String(data, start, end - start, "ISO-8859-1");
    }

    public static boolean shows(String text) throws Exception {
        return screen().contains(text);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static boolean waitFor(Check check) throws Exception {
        // Polls for about 15 seconds, then returns false instead of throwing, so callers assert on
        // the result.
        for (int i = 0; i < 150; i++) {
            if (check.ok()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** Waits until no request runs. */
    public static void idle() throws Exception {
        // Waits only if a request is running when called. The sleep lets the answer's screen draw.
        if (canvas.downloader.busy) {
            waitFor(() -> !canvas.downloader.busy);
            Thread.sleep(300);
        }
    }

    public static void press(int key) throws Exception {
        canvas.keyPressed(key);
        idle();
    }

    public static int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    public static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, FIRE = Canvas.FIRE;

    public static void pressGame(int gameAction) throws Exception {
        press(key(gameAction));
    }

    /** First and last column within [from, to) where the colour stands, off the border rows. */
    public static int[] columns(Image image, int rgb, int from, int to) {
        int[] px = new int[image.getWidth() * image.getHeight()];
        image.getRGB(px, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int first = -1, last = -1;
        for (int i = 0; i < px.length; i++) {
            int x = i % image.getWidth(), y = i / image.getWidth();
            // Skips the top row and the bottom two rows, and compares without alpha.
            if ((px[i] & 0xFFFFFF) == rgb && x >= from && x < to && y > 0 && y < image.getHeight() - 2) {
                first = first < 0 || x < first ? x : first;
                last = Math.max(last, x);
            }
        }
        return new int[] {first, last};
    }

    /** One text run: a header byte that counts the glyphs, then the glyphs. */
    public static byte[] run(String s) {
        byte[] b = new byte[s.length() + 1];
        // The header is the bare length, so this holds only for up to 31 first-set glyphs.
        // run("Mid") is {3, 'M', 'i', 'd'}.
        b[0] = (byte) s.length();
        System.arraycopy(s.getBytes(), 0, b, 1, s.length());
        return b;
    }

    /** Number of pixels of the image in the colour. */
    public static int count(Image image, int rgb) {
        int[] px = new int[image.getWidth() * image.getHeight()];
        image.getRGB(px, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int n = 0;
        for (int p : px) {
            if ((p & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }
}

/*
 * Tests the downloader: a slow answer shows progress and can be stopped, then the framing rules (a
 * marker, a two-byte length, the 6000-byte read cap, streams that end early or lack the marker)
 * and the record rules fed straight into onDataReceived. serve runs a one-shot socket server that
 * skips the request head and writes raw bytes. framed and page build those bytes. The app is
 * restarted with an empty record store before each test.
 */
package hello;

import static hello.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;

import unnamed.UiTheme;

/** Job 12, and the framing and record rules that every answer rests on. */
public class DownloadTest {

    @Before
    public void startApp() throws Exception {
        // A fresh start empties the record store, so page counts begin from the portal's first
        // answer alone.
        start();
    }

    @Test
    public void job12DownloadShowsProgressAndStopCancelsIt() throws Exception {
        // Only the right 50 columns of the footer are searched for the highlight colour.
        int w = canvas.getWidth();
        select(9); // Services
        focusOn(8); // Slow download
        canvas.keyPressed(key(FIRE));
        assertTrue(canvas.downloader.busy);
        assertTrue(columns(canvas.footerImage, UiTheme.getColorHighlight(), w - 50, w)[0] < w - 40); // Stop
        assertTrue(waitFor(() -> canvas.downloader.status >= 2 && count(canvas.bodyImage, 8421631) > 0)); // Reading..
        // Half a second later the progress pixels must still be there, so the slow answer has not
        // ended yet.
        Thread.sleep(500);
        assertTrue(count(canvas.bodyImage, 8421631) > 0);
        canvas.keyPressed(key(FIRE)); // Stop
        // Stopping clears busy at once, without waiting for the stream.
        assertFalse(canvas.downloader.busy);
        // The pause gives a late answer time to arrive; the page must still be Services, id 5,
        // afterwards.
        Thread.sleep(3000);
        assertEquals(5, canvas.pageIds[canvas.currentPage]);
        int before = canvas.bytesReceived;
        select(8);
        assertTrue(shows("This answer came slowly."));
        // The count grows by the shown answer's span plus four more bytes.
        assertEquals(before + canvas.responseEnd - canvas.responseStart + 4, canvas.bytesReceived);
    }

    /** Serves one answer from a socket of the test's own, as raw bytes after an HTTP/1.0 head. */
    static String serve(byte[] body) throws Exception {
        // Port 0 lets the system pick a free port.
        ServerSocket server = new ServerSocket(0);
        Thread t = new Thread(() -> {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                // Reads until a '\r' follows a '\n', the start of the blank line that closes the
                // request head; the final '\n' is left unread.
                for (int last = 0, c; (c = in.read()) >= 0 && !(last == '\n' && c == '\r'); ) {
                    last = c;
                }
                OutputStream out = s.getOutputStream();
                // The head has no length header, so the answer ends only when the socket closes.
                out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
                out.write(body);
                server.close();
            } catch (Exception e) {
            }
        });
        // A daemon thread cannot keep the JVM alive while it waits in accept.
        t.setDaemon(true);
        t.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    static ByteArrayOutputStream framed(int length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Byte 7, the marker 0xBC 0x19, then the length high byte first: framed(7000) writes 7,
        // 0xBC, 0x19, 27, 88.
        out.write(7);
        out.write(0xBC);
        out.write(0x19);
        out.write(length >> 8);
        out.write(length & 255);
        return out;
    }

    /** A record of a page with one text row; its length is declared, its bytes as they come. */
    static void page(ByteArrayOutputStream out, int id, String text, int declared) {
        // Four zero bytes, a 0xF4 row, then the last two bytes: the row's length and the run
        // header from Phone.run. For "kept" those are 5 and 4.
        byte[] script = {0, 0, 0, 0, (byte) 0xF4, 0, 0, 0, 0, 0, 0, (byte) (text.length() + 1), (byte) text.length()};
        // Record type 1, then the declared length, which may differ from the bytes written, then
        // the page id.
        out.write(1);
        out.write(declared >> 8);
        out.write(declared & 255);
        out.write(id);
        out.write(script, 0, script.length);
        out.write(text.getBytes(), 0, text.length());
    }

    static int size(String text) {
        // The id byte, the 13 script bytes and the text; size("kept") is 18.
        return 1 + 13 + text.length();
    }

    @Test
    public void framingReadsAtMost6000BytesAndKeepsWhatCameBeforeABreak() throws Exception {
        ByteArrayOutputStream out = framed(7000);
        page(out, 200, "clamped", size("clamped"));
        out.write(9); // a record that runs past the 6000 bytes read
        out.write(7000 >> 8);
        out.write(7000 & 255);
        // Pads the answer to 7005 bytes, the framed length plus its five head bytes. At this point
        // out holds 32 bytes, so 6973 zeros follow.
        out.write(new byte[7000], 0, 7000 - out.size() + 5);
        int before = canvas.bytesReceived;
        canvas.downloader.request(serve(out.toByteArray()));
        idle();
        // The count stops at 6000 even though 7000 bytes were declared.
        assertEquals(before + 6000, canvas.bytesReceived);
        assertTrue(shows("clamped"));
        out = framed(100);
        page(out, 201, "broken", size("broken")); // then the stream ends
        before = canvas.bytesReceived;
        canvas.downloader.request(serve(out.toByteArray()));
        idle();
        // Only the bytes that arrived are counted, and the one whole record is still shown.
        assertEquals(before + 3 + size("broken"), canvas.bytesReceived); // only the bytes that came
        assertTrue(shows("broken"));
        // No other screen replaced the canvas after the early end.
        assertSame(canvas, current());
        canvas.downloader.request(serve(new byte[] {(byte) 0xBC, 0x19, 1})); // ends inside the length
        idle();
        // An answer that ends inside its length adds nothing to the count.
        assertEquals(before + 3 + size("broken"), canvas.bytesReceived);
        canvas.downloader.request(serve("no marker here".getBytes()));
        idle();
        assertTrue(shows("broken"));
        assertSame(canvas, current());
    }

    @Test
    public void recordsStopAtATruncatedOneAndSkipAPagePastTheBuffer() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int past = 8000 - canvas.pageDataLength + 2; // the id, then one byte more than is free
        page(out, 30, "too long", past);
        // Pads record 30 to exactly its declared length, so the parser can step over it to record
        // 31.
        out.write(new byte[past], 0, past - size("too long"));
        page(out, 31, "kept", size("kept"));
        // Declares one byte more than is written, so record 32 is cut off at the end of the data.
        page(out, 32, "cut", size("cut") + 1);
        canvas.onDataReceived(1, out.toByteArray(), out.size());
        assertEquals(6, canvas.pageCount);
        // Record 31 becomes the current page.
        assertEquals(31, canvas.pageIds[canvas.currentPage]);
        assertTrue(shows("kept"));
    }
}

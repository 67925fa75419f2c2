/*
 * Stand-in for the portal (portal.example and its mirrors portal-m1..m3.example), which can't be
 * had: a small HTTP server the app reaches through Java's proxy settings. It answers every request
 * in the framing and record format that InfoCanvas and Downloader parse (see shared PROTOCOL.md),
 * computing each answer from the request. Run: java stubs/Portal.java <port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Portal {

    static final Map<String, String> users = new HashMap<>(); // user id -> status
    static int nextUser = 100000 + (int) (System.currentTimeMillis() / 1000 % 800000);

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 16);
        server.createContext("/", Portal::handle);
        server.start();
        System.out.println("portal stand-in on 127.0.0.1:" + args[0]);
    }

    // ---- the portal's content: pages in the page format ----

    static byte[] home() {
        return new Page().title("Portal home")
                .row(0, "Welcome to the portal. Pick a page below; back returns.")
                .box(10, 4, 80, 6, 200, 80, 40).space(12)
                .line(10, 0, 80, 0, 80, 80, 160).space(4)
                .ellipse(40, 2, 20, 14, 40, 160, 40).space(18)
                .button("Long page", 0, 2)
                .button("Form", 0, 3)
                .button("Form sample", 0, 3, '?', "n=Ann&a=42")
                .button("Themes", 0, 4)
                .button("Services", 0, 5)
                .button("Further page", 0, 20)
                .compact("Quick themes", action(0, 4))
                .bytes();
    }

    static byte[] longPage() {
        Page p = new Page().title("Long page").button("Home", 0, 1);
        for (int i = 1; i <= 12; i++) {
            p.row(i % 2, "Row " + i + ": a text row that wraps within the width of the screen.");
        }
        return p.button("Services", 0, 5).bytes();
    }

    static byte[] form() {
        return new Page().title("Form")
                .row(0, "Your name, then a number:")
                .input('n', false, 12, "").input('a', true, 3, "")
                .hidden('h', 8, "form1").block(1, '.', "form.php?via=block")
                .button("Send", 1, '.', "form.php")
                .button("Send to mirror 1", 1, '.', "1form.php")
                .button("Send by block", '*', "&s=1")
                .bytes();
    }

    static byte[] themes() {
        Page p = new Page().title("Themes");
        for (int i = 0; i <= 5; i++) {
            p.choice("Theme " + i + (i == 5 ? " (from the portal)" : ""), 3, i);
        }
        return p.bytes();
    }

    static byte[] services() {
        return new Page().title("Services")
                .button("News (mirror 1)", 1, '.', "1news.php")
                .button("Read text", 1, '.', "text.php")
                .button("Show text", text("Shown text: this text came in the link itself."))
                .button("Segments", 1, '.', "2seg.php?d=14")
                .button("Segments (n=)", 1, "http://portal-m3.example/seg.php?d=n&n=12")
                .button("Quiz", 1, '.', "quiz.php?s=0")
                .button("Quiz (totals)", 1, '.', "quiz.php?s=1")
                .button("Slow download", 1, '.', "slow.php")
                .button("Broken answer", 1, '.', "plain.php")
                .bytes();
    }

    static byte[] further(int id) {
        Page p = new Page().title("Further page " + id).row(0, "This page came with the rest of the pages (f=1).");
        return (id == 20 ? p.button("Next further page", 0, 21) : p.button("Home", 0, 1)).bytes();
    }

    static byte[] answer(String title, String... lines) {
        Page p = new Page().title(title);
        for (String line : lines) {
            p.row(0, line);
        }
        return p.bytes();
    }

    static final String[][] QUESTIONS = {
        {"2 + 3 = ?", "5", "6", "23", "1", ""},
        {"Capital of France?", "Paris", "Rome", "Berlin", "Oslo", "Paris has been the capital of France for centuries."},
        {"Largest planet?", "Jupiter", "Mars", "Venus", "Earth", "", "Mars is smaller.", "Venus is smaller.", "Earth is smaller."},
    };

    static byte[] quiz(int style) {
        Rec r = new Rec();
        r.b(style);
        byte[] submit = concat(new byte[] {1, '.', '2'}, ascii("quiz.php?s=" + style));
        r.b(0xF4).b(submit.length).add(submit);
        for (String[] q : QUESTIONS) {
            byte[][] seg = new byte[q.length][];
            for (int i = 0; i < q.length; i++) {
                seg[i] = runs(q[i]);
            }
            Rec body = new Rec();
            for (int i = 0; i < 5; i++) {
                body.b(seg[i].length);
            }
            if (q.length > 6) { // notes on the wrong answers: segments 5..7
                body.b(seg[6].length).b(seg[7].length).b(seg[8].length);
                for (int i = 0; i < 5; i++) body.add(seg[i]);
                body.add(seg[6]).add(seg[7]).add(seg[8]);
            } else { // an empty segment 5, then the reason's length in two bytes
                byte[] reason = q[5].isEmpty() ? new byte[0] : seg[5];
                body.b(0).b(reason.length >> 8).b(reason.length & 255);
                for (int i = 0; i < 5; i++) body.add(seg[i]);
                body.add(reason);
            }
            r.b(0xF3).b(body.size() >> 8).b(body.size() & 255).add(body.toByteArray());
        }
        return r.toByteArray();
    }

    static byte[] text(String s) {
        return concat(new byte[] {2}, runs(s));
    }

    // ---- requests ----

    static void handle(HttpExchange ex) throws IOException {
        long start = System.nanoTime();
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String host = ex.getRequestURI().getHost() == null ? "portal.example" : ex.getRequestURI().getHost();
        System.out.println("GET " + ex.getRequestURI());
        Rec out = new Rec();
        if (path.endsWith("/plain.php")) {
            send(ex, ascii("Service unavailable"), 0);
            return;
        }
        if (path.endsWith("/st.php") && "1".equals(q.get("f"))) {
            record(out, 1, concat(new byte[] {20}, further(20)));
            record(out, 1, concat(new byte[] {21}, further(21)));
        } else if (path.endsWith("/st.php")) {
            String id = q.getOrDefault("usid", "0");
            synchronized (users) {
                if (id.equals("0")) {
                    id = String.valueOf(nextUser++);
                }
                users.putIfAbsent(id, "1");
                record(out, 5, ascii(id + ":" + users.get(id)));
            }
            record(out, 6, new byte[] {(byte) (elapsed(start) >> 8), (byte) elapsed(start)});
            Rec theme = new Rec().b(5);
            for (int i = 0; i < 19; i++) {
                theme.b(40 + i * 10).b(20 + i * 5).b(120 + i * 6);
            }
            record(out, 2, theme.toByteArray());
            record(out, 1, concat(new byte[] {1}, home()));
            record(out, 1, concat(new byte[] {2}, longPage()));
            record(out, 1, concat(new byte[] {3}, form()));
            record(out, 1, concat(new byte[] {4}, themes()));
            record(out, 1, concat(new byte[] {5}, services()));
        } else if (path.endsWith("/form.php")) {
            record(out, 1, concat(new byte[] {(byte) 200}, answer("Form received",
                    "Name: " + q.getOrDefault("n", "-"), "Number: " + q.getOrDefault("a", "-"),
                    "Hidden: " + q.getOrDefault("h", "-"), "Server: " + host)));
        } else if (path.endsWith("/news.php")) {
            record(out, 1, concat(new byte[] {30}, answer("News", "News from " + host + ".")));
        } else if (path.endsWith("/text.php")) {
            StringBuilder sb = new StringBuilder("Text from the portal for user " + q.get("usid") + ".");
            for (int i = 1; i <= 10; i++) {
                sb.append(" Paragraph ").append(i).append(" of the text that the view scrolls.");
            }
            record(out, 13, runs(sb.toString()));
        } else if (path.endsWith("/seg.php")) {
            String d = q.getOrDefault("d", "?");
            record(out, 1, concat(new byte[] {(byte) 202}, answer("Segment " + d, "Segment " + d + " from " + host + ".")));
        } else if (path.endsWith("/quiz.php") && q.containsKey("c")) {
            record(out, 1, concat(new byte[] {(byte) 201}, answer("Quiz result",
                    "Correct: " + Integer.parseInt(q.get("c")), "Wrong: " + Integer.parseInt(q.get("w")),
                    "Fetched: " + Integer.parseInt(q.get("f")))));
        } else if (path.endsWith("/quiz.php")) {
            record(out, 14, quiz(Integer.parseInt(q.getOrDefault("s", "0"))));
        } else if (path.endsWith("/slow.php")) {
            record(out, 1, concat(new byte[] {(byte) 204}, answer("Slow page", "This answer came slowly.")));
            send(ex, frame(out.toByteArray()), 300);
            return;
        } else {
            record(out, 1, concat(new byte[] {(byte) 205}, answer("Not found", path)));
        }
        send(ex, frame(out.toByteArray()), 0);
    }

    static int elapsed(long start) {
        return (int) Math.min(65535, (System.nanoTime() - start) / 1000000);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.ISO_8859_1));
                }
            }
        }
        return q;
    }

    static byte[] frame(byte[] payload) {
        return concat(ascii("OK"), new byte[] {(byte) 0xBC, 0x19, (byte) (payload.length >> 8), (byte) payload.length}, payload);
    }

    /** Sends the body; with a pause, a few bytes at a time with that many ms between. */
    static void send(HttpExchange ex, byte[] body, int pauseMs) throws IOException {
        if (pauseMs == 0) {
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        try {
            for (int i = 0; i < body.length; i += 8) {
                os.write(body, i, Math.min(8, body.length - i));
                os.flush();
                Thread.sleep(pauseMs);
            }
        } catch (IOException | InterruptedException gone) {
            // the app stopped the download
        }
        ex.close();
    }

    static void record(Rec out, int type, byte[] body) {
        out.b(type).b(body.length >> 8).b(body.length & 255).add(body);
    }

    // ---- encoding ----

    /** Text runs: a header byte (glyph count, at most 31) and the glyphs, as many runs as needed. */
    static byte[] runs(String s) {
        Rec r = new Rec();
        byte[] b = ascii(s);
        for (int i = 0; i < b.length; i += 31) {
            int n = Math.min(31, b.length - i);
            r.b(n).add(java.util.Arrays.copyOfRange(b, i, i + n));
        }
        return r.toByteArray();
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    static byte[] concat(byte[]... parts) {
        Rec r = new Rec();
        for (byte[] p : parts) r.add(p);
        return r.toByteArray();
    }

    /** Action bytes from numbers (kinds, ids, chars) and strings. */
    static byte[] action(Object... parts) {
        Rec r = new Rec();
        for (Object o : parts) {
            if (o instanceof byte[]) r.add((byte[]) o);
            else if (o instanceof String) r.add(ascii((String) o));
            else if (o instanceof Character) r.b((Character) o);
            else r.b((Integer) o);
        }
        return r.toByteArray();
    }

    static class Rec extends ByteArrayOutputStream {
        Rec b(int v) { write(v); return this; }
        Rec add(byte[] v) { write(v, 0, v.length); return this; }
    }

    /** A page script: [flags][focus][scroll hi][scroll lo] and its items. */
    static class Page {
        final Rec r = new Rec().b(0).b(0).b(0).b(0);

        Page title(String s) {
            byte[] t = runs(s);
            r.b(0xF1).b(t.length).add(t).b(4).b(6);
            return this;
        }

        Page row(int style, String s) {
            byte[] t = runs(s);
            r.b(0xF4).b(0).b(0).b(0).b(style).b(4).b(6).b(t.length).add(t);
            return this;
        }

        Page choice(String s, Object... act) {
            byte[] t = runs(s), a = action(act);
            r.b(0xF6).b(0).b(0).b(0).b(3).b(5).b(t.length).add(t).b(a.length).add(a);
            return this;
        }

        Page button(String s, Object... act) {
            byte[] t = runs(s), a = action(act);
            r.b(0xF2).b(80).b(18).b(0).b(0).b(t.length).add(t).b(a.length).add(a);
            return this;
        }

        Page compact(String s, byte[] act) {
            r.b(0xE0).b(s.length() << 4 | act.length).add(ascii(s)).add(act);
            return this;
        }

        Page input(char key, boolean number, int max, String value) {
            r.b(0xF3).b(80).b(20).b(key).b(number ? 1 : 0).b(max).b(value.length());
            r.add(java.util.Arrays.copyOf(ascii(value), max));
            return this;
        }

        Page hidden(char key, int max, String value) {
            r.b(0xF5).b(key).b(max).b(value.length()).add(java.util.Arrays.copyOf(ascii(value), max));
            return this;
        }

        Page block(Object... act) {
            byte[] a = action(act);
            r.b(0xF0).b(a.length).add(a);
            return this;
        }

        Page space(int dy) {
            r.b(0xF7).b(dy & 255);
            return this;
        }

        Page box(int x, int dy, int w, int h, int red, int green, int blue) {
            r.b(0xF8).b(x).b(dy).b(w).b(h).b(red).b(green).b(blue);
            return this;
        }

        Page line(int x, int dy, int w, int h, int red, int green, int blue) {
            r.b(0xF9).b(x).b(dy).b(w).b(h).b(red).b(green).b(blue);
            return this;
        }

        Page ellipse(int x, int dy, int w, int h, int red, int green, int blue) {
            r.b(0xFE).b(x).b(dy).b(w).b(h).b(red).b(green).b(blue);
            return this;
        }

        byte[] bytes() {
            return r.toByteArray();
        }
    }
}

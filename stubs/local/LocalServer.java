// Stand-in for the network the app's resource URLs name (http://127.0.0.1:8765/...): a small HTTP
// server on the JDK's com.sun.net.httpserver, started by tests and tries, never by the app. It serves
//   /7.html        the SHOUTcast v1 status page (to a "Mozilla" User-Agent; others get the stream),
//   /stream/NN     live stream audio bytes (audio/mpeg),
//   /tracks/X.wav  a generated 1 s, 8 kHz mono 16-bit tone (audio/wav),
//   /feed/NN.xml   an RSS 2.0 podcast feed with two items whose enclosures are /tracks/NN-1|2.wav.
// Any path can be set to give a fixed answer instead, and the requests per path are counted.
package local;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LocalServer {

    /** A fixed answer for one path. */
    private record Answer(int status, String contentType, byte[] body) {}

    private static final byte[] WAV = tone(8000, 440);

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private volatile String statusPage = "<html><body>12,1,40,100,30,128,Artist - Song, with comma</body></html>";

    private LocalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port; the app's resources use 8765). */
    public static LocalServer start(int port) throws IOException {
        LocalServer s = new LocalServer(port);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The port the server listens on. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Sets the body served as /7.html (e.g. "<html><body>1,1,2,3,4,128,Song</body></html>"). */
    public void setStatusPage(String html) {
        statusPage = html;
    }

    /** Makes path answer with this status, content type and body, until stop. */
    public void answer(String path, int status, String contentType, String body) {
        answers.put(path, new Answer(status, contentType, body.getBytes(StandardCharsets.UTF_8)));
    }

    /** How many requests were made for path (query string not counted as part of it). */
    public int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        hits.merge(path, 1, Integer::sum);
        Answer a = answers.get(path);
        if (a == null) {
            a = route(path, ex.getRequestHeaders().getFirst("User-Agent"));
        }
        ex.getResponseHeaders().set("Content-Type", a.contentType);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(a.status, head || a.body.length == 0 ? -1 : a.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) {
                out.write(a.body);
            }
        }
    }

    private Answer route(String path, String userAgent) {
        if (path.equals("/7.html") && userAgent != null && userAgent.contains("Mozilla")) {
            return new Answer(200, "text/html", statusPage.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/7.html") || path.matches("/stream/\\w+")) {
            return new Answer(200, "audio/mpeg", WAV);  // SHOUTcast v1 sends others the stream
        } else if (path.matches("/tracks/[\\w-]+\\.wav")) {
            return new Answer(200, "audio/wav", WAV);
        } else if (path.matches("/feed/\\w+\\.xml")) {
            String nn = path.substring(6, path.length() - 4);
            return new Answer(200, "application/rss+xml", feed(nn).getBytes(StandardCharsets.UTF_8));
        }
        return new Answer(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    /** The RSS 2.0 feed of screen nn: channel metadata and two items with WAV enclosures. */
    private String feed(String nn) {
        String base = "http://127.0.0.1:" + port();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n"
                + "<title>Podcast " + nn + "</title>\n"
                + "<description>Test podcast of screen " + nn + "</description>\n"
                + "<link>" + base + "/feed/" + nn + ".html</link>\n"
                + "<itunes:author>Local Author " + nn + "</itunes:author>\n"
                + "<itunes:image href=\"" + base + "/images/" + nn + ".png\"/>\n"
                + "<category>Music</category>\n");
        for (int i = 1; i <= 2; i++) {
            sb.append("<item>\n<title>Episode ").append(i).append(" of ").append(nn).append("</title>\n")
                    .append("<description>Episode ").append(i).append(", a 440 Hz tone</description>\n")
                    .append("<itunes:author>Local Author ").append(nn).append("</itunes:author>\n")
                    .append("<enclosure url=\"").append(base).append("/tracks/").append(nn).append('-').append(i)
                    .append(".wav\" type=\"audio/wav\" length=\"").append(WAV.length).append("\"/>\n</item>\n");
        }
        return sb.append("</channel>\n</rss>\n").toString();
    }

    /** A one-second sine tone as a WAV file: rate Hz, mono, 16-bit PCM. */
    private static byte[] tone(int rate, int hz) {
        ByteBuffer b = ByteBuffer.allocate(44 + rate * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + rate * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(rate * 2);
        for (int i = 0; i < rate; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        return b.array();
    }
}

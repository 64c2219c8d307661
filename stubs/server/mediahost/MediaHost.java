/*
 * Stand-in for the remote media host of the playlists (tracks, RSS feeds and the live stream), which can't be had here.
 * A small HTTP server on localhost that serves the files under stubs/media/ as they are, and a SHOUTcast-like live
 * stream: /stream sends stubs/media/live.wav over and over at the stream's bitrate, and /7.html (to a browser's
 * User-Agent; other agents get the stream, as from a SHOUTcast v1 server) reports the stream's own counters.
 * Run it with the README's start command, or start it from a test with MediaHost.start(...).
 */
package mediahost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public final class MediaHost {
    public static final int DEFAULT_PORT = 8095;
    public static final String STREAM_PATH = "/stream";
    public static final String STREAM_FILE = "live.wav";
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 64; // kbit/s: live.wav is 8 kHz, 8-bit mono

    private final HttpServer server;
    private final File root;
    private final Set<String> clients = new HashSet<>();
    private int listeners;
    private int peakListeners;

    private MediaHost(HttpServer server, File root) {
        this.server = server;
        this.root = root;
    }

    /** Starts serving the files under root on localhost:port. */
    public static MediaHost start(int port, File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        MediaHost host = new MediaHost(server, root);
        server.createContext("/", host::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return host;
    }

    /**
     * Serves root on localhost:port in place of the server that this JVM already runs there, if any
     * (tests run in several class loaders, so the running one is found through the system properties).
     */
    public static synchronized MediaHost serve(int port, File root) throws IOException {
        Object running = System.getProperties().remove("mediahost.stop." + port);
        if (running instanceof Runnable) {
            ((Runnable) running).run();
        }
        MediaHost host = start(port, root);
        System.getProperties().put("mediahost.stop." + port, (Runnable) host::stop);
        return host;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String agent = exchange.getRequestHeaders().getFirst("User-Agent");
        if ("/7.html".equals(path) && agent != null && agent.startsWith("Mozilla")) {
            serveStatus(exchange);
        } else if ("/7.html".equals(path) || STREAM_PATH.equals(path)) {
            serveStream(exchange);
        } else {
            serveFile(exchange);
        }
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        File file = new File(root, STREAM_FILE);
        synchronized (this) {
            if (!file.isFile() || listeners >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(file.isFile() ? 503 : 404, -1);
                exchange.close();
                return;
            }
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try (exchange) {
            byte[] audio = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(STREAM_FILE));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[BITRATE * 1000 / 8 / 10]; // a tenth of a second of audio
            for (int pos = 0; ; ) {
                for (int i = 0; i < buffer.length; i++, pos = (pos + 1) % audio.length) {
                    buffer[i] = audio[pos];
                }
                out.write(buffer);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        String body;
        synchronized (this) {
            int status = new File(root, STREAM_FILE).isFile() ? 1 : 0;
            body = "<html><body>" + listeners + "," + status + "," + peakListeners + "," + MAX_LISTENERS + ","
                    + clients.size() + "," + BITRATE + "," + STREAM_FILE + "</body></html>";
        }
        byte[] bytes = body.getBytes("UTF-8");
        try (exchange) {
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        try (exchange) {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.isFile() || !file.getPath().startsWith(root.getCanonicalPath())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head ? -1 : file.length());
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
        }
    }

    static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if (lower.endsWith(".xml") || lower.endsWith(".rss")) return "application/rss+xml";
        if (lower.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File root = new File(args.length > 1 ? args[1] : "stubs/media");
        start(port, root);
        System.out.println("Media stand-in serving " + root + " on http://localhost:" + port + "/");
    }
}

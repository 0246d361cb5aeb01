// Stand-in for the app's remote audio server (streams, stats page, remote playlists), local only.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioServer {
    public static final int DEFAULT_PORT = 8765;
    private static final int RATE = 8000;
    private static final int BITRATE = 128;
    private static final int MAX_LISTENERS = 100;
    private static final String SONG_TITLE = "Stray Radio - Live";

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final AtomicInteger uniqueListeners = new AtomicInteger();
    private final byte[] song1 = wav(440);
    private final byte[] song2 = wav(660);

    private AudioServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.setExecutor(pool);
        server.start();
    }

    public static AudioServer start(int port) {
        try {
            return new AudioServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on port " + port, e);
        }
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("AudioServer listening on http://localhost:" + port + "/");
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "localhost:" + server.getAddress().getPort()) + "/";
        if (path.equals("/song1.wav")) {
            send(exchange, 200, "audio/x-wav", song1);
        } else if (path.equals("/song2.wav")) {
            send(exchange, 200, "audio/x-wav", song2);
        } else if (path.equals("/list.m3u")) {
            send(exchange, 200, "audio/x-mpegurl", text("#EXTM3U\n#EXTINF:1,Song One\n" + base + "song1.wav\n"
                    + "#EXTINF:1,Song Two\n" + base + "song2.wav\n"));
        } else if (path.equals("/list.pls")) {
            send(exchange, 200, "audio/x-scpls", text("[playlist]\nFile1=" + base + "song1.wav\nTitle1=Song One\n"
                    + "File2=" + base + "song2.wav\nTitle2=Song Two\nNumberOfEntries=2\nVersion=2\n"));
        } else if (path.equals("/live")) {
            live(exchange);
        } else if (path.equals("/7.html")) {
            // The stream status field is always 1, and the bitrate and title never change, whereas
            // a real Shoutcast server fills these from its connected source.
            send(exchange, 200, "text/html", text("<html><body>" + listeners.get() + ",1," + peakListeners.get() + ","
                    + MAX_LISTENERS + "," + uniqueListeners.get() + "," + BITRATE + "," + SONG_TITLE + "</body></html>"));
        } else if (path.equals("/page.html")) {
            send(exchange, 200, "text/html", text("<html><head><title>Stray Radio</title></head>"
                    + "<body><h1>Stray Radio</h1><p>Listen live.</p></body></html>"));
        } else {
            send(exchange, 404, "text/plain", text("Not found"));
        }
    }

    /** Streams silence-like MPEG-ish bytes in chunks until the client goes or ~30 s pass. */
    private void live(HttpExchange exchange) throws IOException {
        int now = listeners.incrementAndGet();
        // Every connection counts as a new unique listener, unlike Shoutcast, which counts
        // distinct clients.
        uniqueListeners.incrementAndGet();
        synchronized (peakListeners) {
            if (now > peakListeners.get()) {
                peakListeners.set(now);
            }
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", "Stray Radio");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] chunk = new byte[1024];
            chunk[0] = (byte) 0xFF;
            chunk[1] = (byte) 0xFB;
            // The stream stops after 30 seconds and never sends ICY metadata, even when a client
            // asks for it, whereas a live Shoutcast stream runs until the client leaves.
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end) {
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // client went away
        } finally {
            listeners.decrementAndGet();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** 0.5 s of an 8 kHz 8-bit mono tone as a WAV file. */
    private static byte[] wav(int pitch) {
        int samples = RATE / 2;
        byte[] b = new byte[44 + samples];
        String[] tags = {"RIFF", "WAVE", "fmt ", "data"};
        int[] at = {0, 8, 12, 36};
        for (int t = 0; t < tags.length; t++) {
            byte[] tag = tags[t].getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(tag, 0, b, at[t], 4);
        }
        putInt(b, 4, 36 + samples);
        putInt(b, 16, 16);
        b[20] = 1;                  // PCM
        b[22] = 1;                  // mono
        putInt(b, 24, RATE);
        putInt(b, 28, RATE);        // bytes per second
        b[32] = 1;                  // block align
        b[34] = 8;                  // bits per sample
        putInt(b, 40, samples);
        for (int i = 0; i < samples; i++) {
            b[44 + i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * pitch * i / RATE));
        }
        return b;
    }

    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }
}

/*
 * Stand-in for the stations' SHOUTcast servers, which can't be had here. It is not part of the app.
 *
 * Start:  java stubs/server/station/StationServer.java 8765 ["song title"]
 * It listens on 127.0.0.1 only and serves, for the port it was given:
 *   /stream, /stream2  a live stream: an endless 8 kHz mono 8-bit WAV tone (64 kbps), sent at real time;
 *                      each open connection counts as a listener while it lasts
 *   /7.html            the SHOUTcast v1 status line, from the real state above:
 *                      current listeners,stream status,peak,max,unique listeners,bitrate,song title
 *   /playlist.pls      a PLS playlist naming the two streams
 *   /playlist.m3u      an extended M3U playlist naming the two streams
 *   /track.wav         a small audio file (two seconds of tone) to download
 * Tests may start it in their own JVM with new StationServer(0, title).start().
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StationServer {
    public static final int SAMPLE_RATE = 8000;
    public static final int BITRATE_KBPS = SAMPLE_RATE * 8 / 1000;
    public static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final ExecutorService executor;
    private final String songTitle;
    private final Set<String> uniqueAddresses = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    public StationServer(int port, String songTitle) throws IOException {
        this.songTitle = songTitle;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "station-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/stream", this::stream);
        server.createContext("/stream2", this::stream);
        server.createContext("/7.html", this::status);
        server.createContext("/playlist.pls", exchange -> send(exchange, "audio/x-scpls", pls(baseUrl(exchange))));
        server.createContext("/playlist.m3u", exchange -> send(exchange, "audio/x-mpegurl", m3u(baseUrl(exchange))));
        server.createContext("/track.wav", exchange -> send(exchange, "audio/wav", wav(2 * SAMPLE_RATE)));
    }

    public StationServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    public synchronized int getCurrentListeners() {
        return currentListeners;
    }

    private void stream(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().matches("/stream2?")) {
            send404(exchange);
            return;
        }
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", songTitle);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader(Integer.MAX_VALUE - 44));
            byte[] second = tone(SAMPLE_RATE);
            while (true) {
                // Quarter-second chunks at real time.
                for (int i = 0; i < 4; i++) {
                    out.write(second, i * SAMPLE_RATE / 4, SAMPLE_RATE / 4);
                    out.flush();
                    Thread.sleep(250);
                }
            }
        } catch (IOException | InterruptedException disconnected) {
            // The listener went away, or the server stops.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            line = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + uniqueAddresses.size() + "," + BITRATE_KBPS + "," + songTitle;
        }
        send(exchange, "text/html", "<html><body>" + line + "</body></html>");
    }

    private static String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        }
        return "http://" + host;
    }

    private static String pls(String base) {
        return "[playlist]\nNumberOfEntries=2\n"
                + "File1=" + base + "/stream\nTitle1=Stand-in stream one\nLength1=-1\n"
                + "File2=" + base + "/stream2\nTitle2=Stand-in stream two\nLength2=-1\n"
                + "Version=2\n";
    }

    private static String m3u(String base) {
        return "#EXTM3U\n"
                + "#EXTINF:-1,Stand-in stream one\n" + base + "/stream\n"
                + "#EXTINF:-1,Stand-in stream two\n" + base + "/stream2\n";
    }

    private static void send(HttpExchange exchange, String contentType, String body) throws IOException {
        send(exchange, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void send404(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }

    /** A whole WAV file of the given number of samples. */
    static byte[] wav(int samples) {
        byte[] header = wavHeader(samples);
        byte[] data = tone(samples);
        byte[] file = new byte[header.length + data.length];
        System.arraycopy(header, 0, file, 0, header.length);
        System.arraycopy(data, 0, file, header.length, data.length);
        return file;
    }

    private static byte[] wavHeader(int dataBytes) {
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        putInt(h, 4, dataBytes + 36);
        put(h, 8, "WAVEfmt ");
        putInt(h, 16, 16);               // fmt chunk size
        h[20] = 1;                       // PCM
        h[22] = 1;                       // mono
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, SAMPLE_RATE);      // byte rate
        h[32] = 1;                       // block align
        h[34] = 8;                       // bits per sample
        put(h, 36, "data");
        putInt(h, 40, dataBytes);
        return h;
    }

    /** 8-bit unsigned samples of a 440 Hz tone. */
    private static byte[] tone(int samples) {
        byte[] data = new byte[samples];
        for (int i = 0; i < samples; i++) {
            data[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
        }
        return data;
    }

    private static void put(byte[] b, int at, String ascii) {
        byte[] s = ascii.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(s, 0, b, at, s.length);
    }

    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >>> (8 * i));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String title = args.length > 1 ? args[1] : "Stand-in tone, 440 Hz";
        StationServer station = new StationServer(port, title).start();
        System.out.println("Station stand-in on http://127.0.0.1:" + station.getPort() + "/ (7.html, stream, stream2, playlist.pls, playlist.m3u, track.wav)");
    }
}

/*
 * Stand-in for the station's metadata server, which can't be had here. It is not the real
 * service: it "plays" a playlist file of "Artist - Title" lines, one track every N seconds from
 * its start (given, or now), and answers the two API calls that the app makes, from that playlist and the clock:
 *   GET /NowPlaying  {"current_track":{"title":...,"artwork_url_large":...}}
 *   GET /History     {"tracks":[{"title":...,"artwork_url":...},...]}, the played tracks, newest first
 * It serves every *.png that it names (the tracks' artwork, the logo) as a small solid-colour PNG
 * made when asked. It serves no audio stream.
 *
 * Run: java stubs/station/StationServer.java PLAYLIST [SECONDS_PER_TRACK [PORT]]
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.imageio.ImageIO;

public class StationServer {

    /** The port that the app's settings name. */
    public static final int PORT = 8765;
    /** History lists at most this many played tracks. */
    private static final int HISTORY_SIZE = 10;

    private final HttpServer server;
    private final List<String> playlist;
    private final long millisPerTrack;
    private final long startMillis;

    public StationServer(int port, List<String> playlist, long secondsPerTrack, long startMillis)
            throws IOException {
        this.playlist = playlist;
        this.millisPerTrack = secondsPerTrack * 1000;
        this.startMillis = startMillis;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** How many tracks have ended since the start; the one playing now has this number. */
    private int played() {
        return (int) ((System.currentTimeMillis() - startMillis) / millisPerTrack);
    }

    private String track(int number, String artworkKey, String artworkSize) {
        String artwork = "http://127.0.0.1:" + server.getAddress().getPort() + "/art/"
                + number % playlist.size() + artworkSize + ".png";
        return "{\"title\":" + quote(playlist.get(number % playlist.size())) + ",\""
                + artworkKey + "\":" + quote(artwork) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/json";
        if (path.equals("/NowPlaying")) {
            body = ("{\"current_track\":" + track(played(), "artwork_url_large", "-large") + "}")
                    .getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/History")) {
            StringBuilder tracks = new StringBuilder();
            for (int number = played() - 1; number >= 0 && number >= played() - HISTORY_SIZE; number--) {
                tracks.append(tracks.length() == 0 ? "" : ",").append(track(number, "artwork_url", ""));
            }
            body = ("{\"tracks\":[" + tracks + "]}").getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith(".png")) {
            body = image(path);
            type = "image/png";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A 64 x 64 PNG of one colour, which the path chooses. */
    private static byte[] image(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(Color.HSBtoRGB((path.hashCode() & 0xff) / 256f, 0.6f, 0.8f)).getRGB();
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        long secondsPerTrack = args.length > 1 ? Long.parseLong(args[1]) : 30;
        int port = args.length > 2 ? Integer.parseInt(args[2]) : PORT;
        new StationServer(port, Files.readAllLines(Paths.get(args[0])), secondsPerTrack,
                System.currentTimeMillis());
        System.out.println("Station stand-in on http://127.0.0.1:" + port + "/");
    }
}

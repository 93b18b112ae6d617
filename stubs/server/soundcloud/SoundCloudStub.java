/*
 * Stand-in for the SoundCloud web API, which can't be reached here (see README). It serves its own
 * catalogue (catalogue.tsv beside this file) on loopback, with only the calls the app makes:
 *   GET /tracks?genres=G            the tracks of genre G
 *   GET /tracks?q=Q                 the tracks whose title or user name contains Q (any case)
 *   GET /tracks/{id}/stream         the track's audio (stream.wav)
 *   GET /artworks/{id}-large.png    its artwork, and -t500x500.png for the large one
 * Start: java stubs/server/soundcloud/SoundCloudStub.java PORT (from the project folder).
 */
package soundcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SoundCloudStub {
    static final Path DIR = Paths.get("stubs/server/soundcloud");

    public static HttpServer start(int port) throws IOException {
        List<String[]> catalogue = new ArrayList<>();
        for (String line : Files.readAllLines(DIR.resolve("catalogue.tsv"))) {
            if (!line.startsWith("#")) catalogue.add(line.split("\t"));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/tracks", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            if (path.length == 4 && path[3].equals("stream") && find(catalogue, path[2]) != null) {
                // The stream is answered with the audio itself, one shared file for every known
                // id, whereas SoundCloud's stream endpoint redirects to the audio's location.
                send(exchange, 200, "audio/wav", Files.readAllBytes(DIR.resolve("stream.wav")));
                return;
            }
            // Query parameters other than genres and q are ignored, a client_id among them,
            // whereas the SoundCloud API turns away requests that carry no client credentials.
            String genre = param(exchange, "genres"), query = param(exchange, "q");
            if (path.length != 2 || (genre == null) == (query == null)) {
                send(exchange, 404, "application/json", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            StringBuilder json = new StringBuilder("[");
            for (String[] t : catalogue) {
                boolean match = genre != null ? t[1].equalsIgnoreCase(genre)
                        : (t[2] + "\n" + t[3]).toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
                if (match) {
                    if (json.length() > 1) json.append(',');
                    json.append(String.format(Locale.ROOT, "{\"id\":%s,\"genre\":%s,\"title\":%s,\"duration\":%s,"
                                    + "\"playback_count\":%s,\"likes_count\":%s,\"artwork_url\":\"%s/artworks/%s-large.png\","
                                    + "\"stream_url\":\"%s/tracks/%s/stream\",\"user\":{\"username\":%s}}",
                            t[0], quote(t[1]), quote(t[2]), t[4], t[5], t[6], base, t[0], base, t[0], quote(t[3])));
                }
            }
            send(exchange, 200, "application/json", json.append(']').toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/artworks/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/artworks/".length());
            int dash = name.indexOf('-');
            String size = dash < 0 ? "" : name.substring(dash);
            if (find(catalogue, name.substring(0, Math.max(dash, 0))) != null
                    && (size.equals("-large.png") || size.equals("-t500x500.png"))) {
                send(exchange, 200, "image/png", Files.readAllBytes(DIR.resolve("artwork" + size)));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        });
        server.start();
        return server;
    }

    static String[] find(List<String[]> catalogue, String id) {
        for (String[] t : catalogue) {
            if (t[0].equals(id)) return t;
        }
        return null;
    }

    static String param(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("SoundCloud stand-in listening on port " + server.getAddress().getPort());
    }
}

/*
 * Stand-in for the music-information web service that the app's MusicLookup asks (the real one
 * can't be had here). JDK only; start it from the project's folder with
 * `java stubs/MusicInfoServer.java [port [catalogue]]` (port 8471 by default, the one the string
 * resource music_lookup_url names). It answers from the catalogue, stubs/music-catalogue.tsv by
 * default (one track a line: title, artist, album, year, genre, separated by tabs; '#' starts a
 * comment):
 *   GET /track?title=T           -> {"title", "artist", "album"} of the track titled T
 *   GET /album?artist=A&album=B  -> {"artist", "album", "year", "genre"} of that album
 * and 404 for what the catalogue does not hold.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MusicInfoServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8471;
        Path catalogue = Path.of(args.length > 1 ? args[1] : "stubs/music-catalogue.tsv");
        List<String[]> tracks = new ArrayList<>();
        for (String line : Files.readAllLines(catalogue, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                tracks.add(line.split("\t"));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/track", exchange -> {
            Map<String, String> query = query(exchange);
            for (String[] t : tracks) {
                if (t[0].equalsIgnoreCase(query.getOrDefault("title", ""))) {
                    answer(exchange, json("title", t[0], "artist", t[1], "album", t[2]));
                    return;
                }
            }
            answer(exchange, null);
        });
        server.createContext("/album", exchange -> {
            Map<String, String> query = query(exchange);
            for (String[] t : tracks) {
                if (t[1].equalsIgnoreCase(query.getOrDefault("artist", "")) && t[2].equalsIgnoreCase(query.getOrDefault("album", ""))) {
                    answer(exchange, json("artist", t[1], "album", t[2], "year", t[3], "genre", t[4]));
                    return;
                }
            }
            answer(exchange, null);
        });
        server.start();
        System.out.println("MusicInfoServer: " + tracks.size() + " tracks from " + catalogue + " on http://127.0.0.1:" + port + "/");
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String json(String... keysAndValues) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.append(i == 0 ? "" : ", ").append('"').append(keysAndValues[i]).append("\": \"")
                    .append(keysAndValues[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return json.append('}').toString();
    }

    /** 200 with the JSON body, or 404 when it is null. */
    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = (body != null ? body : "not found").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body != null ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

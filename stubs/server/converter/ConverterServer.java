// Stand-in for the converter server at https://api.converter.example, which can't be had here: a
// small HTTPS server on this machine that computes its answers from the request and the video
// catalogue in stubs/server/catalogue.tsv. Tests and the start run it; the JVM's hosts file
// stubs/server/hosts points the converter's name at 127.0.0.1 and converter.p12 is its key and trust store.
//   POST /api/convert (url, format)  -> {"statusId", "directUrl", "title"}; 400 for a url with no
//                                        video id or an unknown format, 404 for a video not listed
//   GET  /api/status?id=              -> {"progress": N}, N growing by 25 each poll up to 100
//   GET  /api/related?videoId=        -> the catalogue's videos but that one
//   GET  /api/search?q=               -> the catalogue's videos whose title holds a word of q
package converter;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ConverterServer {
    private static final String HOST = "https://api.converter.example";
    private static final Pattern VIDEO_ID = Pattern.compile("(?:youtu\\.be/|[?&]v=)([A-Za-z0-9_-]{11})");
    private static final Set<String> FORMATS = Set.of("MP3", "MP4", "MP4HD");
    private static HttpsServer server;

    private final List<Map<String, Object>> catalogue = new ArrayList<>();
    private final Map<String, Integer> progress = new ConcurrentHashMap<>();

    /** Starts the server on 127.0.0.1:443 once per JVM. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = "converter".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream("stubs/server/converter.p12"), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ConverterServer converter = new ConverterServer();
        server.createContext("/api/", converter::handle);
        server.start();
    }

    ConverterServer() throws IOException {
        List<String> lines = Files.readAllLines(Paths.get("stubs/server/catalogue.tsv"));
        for (String line : lines.subList(1, lines.size())) {
            String[] fields = line.split("\t");
            Map<String, Object> video = new LinkedHashMap<>();
            video.put("videoId", fields[0]);
            video.put("duration", Integer.parseInt(fields[1]));
            video.put("title", fields[2]);
            video.put("thumbnailUrl", HOST + "/thumbnails/" + fields[0] + ".jpg");
            catalogue.add(video);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        String path = exchange.getRequestURI().getPath();
        Object answer;
        switch (path) {
            case "/api/convert":
                answer = convert(params.getOrDefault("url", ""), params.getOrDefault("format", ""));
                break;
            case "/api/status":
                Integer done = progress.computeIfPresent(params.getOrDefault("id", ""), (id, old) -> Math.min(100, old + 25));
                answer = done == null ? 404 : Map.of("progress", done);
                break;
            case "/api/related":
                answer = videos(video -> !video.get("videoId").equals(params.get("videoId")));
                break;
            case "/api/search":
                String[] words = params.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("\\s+");
                answer = videos(video -> {
                    String title = ((String) video.get("title")).toLowerCase(Locale.ROOT);
                    for (String word : words) {
                        if (!word.isEmpty() && title.contains(word)) {
                            return true;
                        }
                    }
                    return false;
                });
                break;
            default:
                answer = 404;
        }
        byte[] body = answer instanceof Integer ? new byte[0] : new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer instanceof Integer ? (Integer) answer : 200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Object convert(String url, String format) {
        Matcher matcher = VIDEO_ID.matcher(url);
        if (!matcher.find() || !FORMATS.contains(format.toUpperCase(Locale.ROOT))) {
            return 400;
        }
        List<Map<String, Object>> found = videos(video -> video.get("videoId").equals(matcher.group(1)));
        if (found.isEmpty()) {
            return 404;
        }
        String statusId = "c" + (progress.size() + 1);
        progress.put(statusId, 0);
        String extension = format.toLowerCase(Locale.ROOT).startsWith("mp3") ? "mp3" : "mp4";
        return Map.of("statusId", statusId, "directUrl", HOST + "/files/" + statusId + "." + extension,
                "title", found.get(0).get("title"));
    }

    private List<Map<String, Object>> videos(java.util.function.Predicate<Map<String, Object>> wanted) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> video : catalogue) {
            if (wanted.test(video)) {
                found.add(video);
            }
        }
        return found;
    }
}

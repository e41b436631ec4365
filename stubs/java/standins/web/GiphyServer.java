/*
 * Stand-in for the Giphy API (GIF search), which can't be had here: a small HTTP server on
 * loopback that answers GET v1/gifs/search?api_key=&q=&limit=&offset= by searching the tags of the
 * GIFs in standins/giphy.json, in the JSON that the app's GiphyApi reads (data[].images with the
 * original, fixed_width, fixed_height and preview_gif renditions, pagination, meta), and serves the
 * GIFs those results point at (/media/<id>/<rendition>.gif, drawn at the rendition's size). A
 * search is answered only with the api_key given to the constructor (the app's giphy_api_key).
 */
package standins.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import standins.StandIns;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GiphyServer extends LoopbackHttpServer<GiphyServer> {

    private static final int DEFAULT_LIMIT = 25;
    private static final int MAX_LIMIT = 50;
    /** Width of fixed_width, height of fixed_height, as Giphy makes them. */
    private static final int FIXED_SIZE = 200;
    private static final int PREVIEW_WIDTH = 100;
    private static final String[] RENDITIONS = {"original", "fixed_width", "fixed_height", "preview_gif"};
    private static final Pattern MEDIA = Pattern.compile("/media/([^/]+)/([a-z_]+)\\.gif");

    private final String apiKey;
    private final JsonArray gifs = Http.loadArray("giphy.json");
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public GiphyServer(int port, String apiKey) throws IOException {
        super(port);
        this.apiKey = apiKey;
        server.createContext("/v1/gifs/search", this::search);
        server.createContext("/media/", this::media);
    }

    private void search(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = Http.queryParams(exchange);
            String key = params.get("api_key");
            if (key == null || key.isEmpty()) {
                Http.sendJson(exchange, 401, message("No API key found in request"));
                return;
            }
            if (!key.equals(apiKey)) {
                Http.sendJson(exchange, 403, message("Invalid authentication credentials"));
                return;
            }
            String query = params.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim();
            int limit = Math.min(Math.max(Http.intParam(params, "limit", DEFAULT_LIMIT), 1), MAX_LIMIT);
            int offset = Math.max(Http.intParam(params, "offset", 0), 0);

            // Best score first; equal scores keep the data set's order (the sort is stable).
            List<JsonObject> found = new ArrayList<>();
            Map<JsonObject, Integer> scores = new IdentityHashMap<>();
            for (JsonElement element : gifs) {
                JsonObject gif = element.getAsJsonObject();
                int score = score(gif, query);
                if (score > 0) {
                    found.add(gif);
                    scores.put(gif, score);
                }
            }
            found.sort(Comparator.comparingInt(gif -> -scores.get(gif)));

            String origin = Http.origin(exchange);
            JsonArray data = new JsonArray();
            for (int i = offset; i < found.size() && data.size() < limit; i++) {
                data.add(result(found.get(i), origin));
            }
            JsonObject pagination = new JsonObject();
            pagination.addProperty("total_count", found.size());
            pagination.addProperty("count", data.size());
            pagination.addProperty("offset", offset);
            JsonObject meta = new JsonObject();
            meta.addProperty("status", 200);
            meta.addProperty("msg", "OK");
            JsonObject body = new JsonObject();
            body.add("data", data);
            body.add("pagination", pagination);
            body.add("meta", meta);
            Http.sendJson(exchange, 200, body);
        } finally {
            exchange.close();
        }
    }

    /**
     * Two points when the whole query is one of the tags, one for each query word that begins a
     * word of a tag; 0 leaves the GIF out.
     */
    private static int score(JsonObject gif, String query) {
        if (query.isEmpty()) {
            return 0;
        }
        int score = 0;
        List<String> tagWords = new ArrayList<>();
        for (JsonElement tag : gif.getAsJsonArray("tags")) {
            String text = tag.getAsString().toLowerCase(Locale.ROOT);
            if (text.equals(query)) {
                score += 2;
            }
            for (String word : text.split("\\s+")) {
                tagWords.add(word);
            }
        }
        for (String word : query.split("\\s+")) {
            for (String tagWord : tagWords) {
                if (tagWord.startsWith(word)) {
                    score++;
                    break;
                }
            }
        }
        return score;
    }

    private JsonObject result(JsonObject gif, String origin) {
        String id = gif.get("id").getAsString();
        JsonObject images = new JsonObject();
        for (String rendition : RENDITIONS) {
            int[] size = size(gif, rendition);
            JsonObject image = new JsonObject();
            image.addProperty("url", origin + "/media/" + id + "/" + rendition + ".gif");
            // Giphy sends the numbers as strings.
            image.addProperty("width", String.valueOf(size[0]));
            image.addProperty("height", String.valueOf(size[1]));
            image.addProperty("size", String.valueOf(file(gif, rendition).length));
            images.add(rendition, image);
        }
        JsonObject result = new JsonObject();
        result.addProperty("type", "gif");
        result.addProperty("id", id);
        result.addProperty("title", gif.get("title").getAsString());
        result.add("images", images);
        return result;
    }

    /** Width and height of a rendition, from the original's. */
    private static int[] size(JsonObject gif, String rendition) {
        int width = gif.get("width").getAsInt();
        int height = gif.get("height").getAsInt();
        switch (rendition) {
            case "fixed_width":
                return new int[]{FIXED_SIZE, Math.max(1, Math.round((float) FIXED_SIZE * height / width))};
            case "fixed_height":
                return new int[]{Math.max(1, Math.round((float) FIXED_SIZE * width / height)), FIXED_SIZE};
            case "preview_gif":
                return new int[]{PREVIEW_WIDTH, Math.max(1, Math.round((float) PREVIEW_WIDTH * height / width))};
            default:
                return new int[]{width, height};
        }
    }

    private byte[] file(JsonObject gif, String rendition) {
        return files.computeIfAbsent(gif.get("id").getAsString() + "/" + rendition, k -> {
            int[] size = size(gif, rendition);
            return Http.image("gif", size[0], size[1], Color.decode(gif.get("color").getAsString()));
        });
    }

    private void media(HttpExchange exchange) throws IOException {
        try {
            Matcher m = MEDIA.matcher(exchange.getRequestURI().getPath());
            JsonObject gif = m.matches() ? find(m.group(1)) : null;
            if (gif == null || !List.of(RENDITIONS).contains(m.group(2))) {
                Http.sendText(exchange, 404, "Not found");
                return;
            }
            Http.send(exchange, 200, "image/gif", file(gif, m.group(2)));
        } finally {
            exchange.close();
        }
    }

    private JsonObject find(String id) {
        for (JsonElement element : gifs) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject message(String text) {
        JsonObject body = new JsonObject();
        body.addProperty("message", text);
        return body;
    }

    /** main [port [api key]]; by default the port and key of the app's settings. */
    public static void main(String[] args) throws IOException {
        GiphyServer giphy = new GiphyServer(args.length > 0 ? Integer.parseInt(args[0]) : StandIns.GIPHY_PORT,
                args.length > 1 ? args[1] : StandIns.GIPHY_API_KEY).start();
        System.out.println("Giphy stand-in on 127.0.0.1:" + giphy.getPort());
    }
}

/*
 * Stand-in for the YouTube Data API v3 video list: a small HTTP server on loopback that answers
 * GET youtube/v3/videos?part=snippet,contentDetails,statistics&(chart=mostPopular|id=a,b)
 * [&maxResults=] from the videos in standins/youtube.json, in the JSON that the YouTube client's
 * VideoListResponse parses (items[] with id and the parts asked for), and serves their thumbnails
 * (vi/<id>/hqdefault.jpg).
 */
package standins.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standins.StandIns;

/**
 * Serves a video list, filtered by id or taken in file order for the popular chart and capped by
 * maxResults, and a solid-colour thumbnail for each video, whose URLs point back at this server.
 */
public class YouTubeServer extends LoopbackHttpServer<YouTubeServer> {

    private static final int DEFAULT_MAX_RESULTS = 5;

    private final JsonArray videos = Http.loadArray("youtube.json");

    public YouTubeServer(int port) throws IOException {
        super(port);
        server.createContext("/youtube/v3/videos", this::videos);
        server.createContext("/vi/", this::thumbnail);
    }

    private void videos(HttpExchange exchange) throws IOException {
        try {
            // The key parameter that the YouTube Data API requires is ignored.
            Map<String, String> params = Http.queryParams(exchange);
            List<String> parts = Arrays.asList(params.getOrDefault("part", "").split(","));
            List<String> ids = params.containsKey("id") ? Arrays.asList(params.get("id").split(",")) : null;
            if (parts.get(0).isEmpty() || (ids == null && !"mostPopular".equals(params.get("chart")))) {
                JsonObject error = new JsonObject();
                error.addProperty("code", 400);
                error.addProperty("message", "No filter selected. Expected one of: id, chart, myRating");
                JsonObject body = new JsonObject();
                body.add("error", error);
                Http.sendJson(exchange, 400, body);
                return;
            }
            int max = Math.min(Math.max(Http.intParam(params, "maxResults", DEFAULT_MAX_RESULTS), 1), 50);
            String origin = Http.origin(exchange);
            JsonArray items = new JsonArray();
            for (JsonElement element : videos) {
                JsonObject data = element.getAsJsonObject();
                if (items.size() < max && (ids == null || ids.contains(data.get("id").getAsString()))) {
                    items.add(video(data, parts, origin));
                }
            }
            // No nextPageToken is ever sent, and totalResults counts only the returned items,
            // unlike the API, where it counts the whole result set.
            JsonObject pageInfo = new JsonObject();
            pageInfo.addProperty("totalResults", items.size());
            pageInfo.addProperty("resultsPerPage", max);
            JsonObject body = new JsonObject();
            body.addProperty("kind", "youtube#videoListResponse");
            body.add("pageInfo", pageInfo);
            body.add("items", items);
            Http.sendJson(exchange, 200, body);
        } finally {
            exchange.close();
        }
    }

    /** A video as the API sends it, with the parts asked for. */
    private static JsonObject video(JsonObject data, List<String> parts, String origin) {
        String id = data.get("id").getAsString();
        JsonObject video = new JsonObject();
        video.addProperty("kind", "youtube#video");
        video.addProperty("id", id);
        if (parts.contains("snippet")) {
            // Only the default and high sizes are listed, while the API also gives medium and
            // other sizes when they exist.
            JsonObject thumbnails = new JsonObject();
            thumbnails.add("default", thumbnail(origin + "/vi/" + id + "/default.jpg", 120, 90));
            thumbnails.add("high", thumbnail(origin + "/vi/" + id + "/hqdefault.jpg", 480, 360));
            JsonObject snippet = new JsonObject();
            snippet.addProperty("publishedAt", data.get("publishedAt").getAsString());
            snippet.addProperty("title", data.get("title").getAsString());
            snippet.addProperty("channelTitle", data.get("channelTitle").getAsString());
            snippet.add("thumbnails", thumbnails);
            video.add("snippet", snippet);
        }
        if (parts.contains("contentDetails")) {
            JsonObject details = new JsonObject();
            details.addProperty("duration", data.get("duration").getAsString());
            video.add("contentDetails", details);
        }
        if (parts.contains("statistics")) {
            JsonObject statistics = new JsonObject();
            statistics.addProperty("viewCount", data.get("viewCount").getAsString());
            statistics.addProperty("likeCount", data.get("likeCount").getAsString());
            video.add("statistics", statistics);
        }
        return video;
    }

    private static JsonObject thumbnail(String url, int width, int height) {
        JsonObject thumbnail = new JsonObject();
        thumbnail.addProperty("url", url);
        thumbnail.addProperty("width", width);
        thumbnail.addProperty("height", height);
        return thumbnail;
    }

    /** vi/<id>/default.jpg (120x90) or vi/<id>/hqdefault.jpg (480x360) in the video's colour. */
    private void thumbnail(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            for (JsonElement element : videos) {
                JsonObject data = element.getAsJsonObject();
                if (path.length == 4 && data.get("id").getAsString().equals(path[2])) {
                    boolean high = path[3].equals("hqdefault.jpg");
                    Http.send(exchange, 200, "image/jpeg", Http.image("jpg", high ? 480 : 120, high ? 360 : 90, Color.decode(data.get("color").getAsString())));
                    return;
                }
            }
            Http.sendText(exchange, 404, "Not found");
        } finally {
            exchange.close();
        }
    }

    /** main [port]; by default the port of the app's youtube_base_url. */
    public static void main(String[] args) throws IOException {
        new YouTubeServer(args.length > 0 ? Integer.parseInt(args[0]) : StandIns.YOUTUBE_PORT).start();
        System.out.println("YouTube stand-in on 127.0.0.1:" + (args.length > 0 ? args[0] : StandIns.YOUTUBE_PORT));
    }
}

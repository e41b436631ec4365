/*
 * Stand-in for the Foursquare venue search API, which can't be had here: a small HTTP server on
 * loopback that answers GET v2/venues/search?client_id=&client_secret=&v=&ll=lat,lng[&query=]
 * [&limit=][&radius=] from the venues in standins/foursquare.json within the radius (by default
 * Foursquare's largest, 100 km), nearest to ll first and, with a query, only those whose name or
 * category holds every word of it, in the JSON that the app's
 * FetchFoursquareIntentService.parseFoursquareJson reads (response.venues[] with id, name,
 * location, categories[] with icon and primary). It also serves the category icons the venues
 * point at (icon prefix + e.g. "bg_88.png", drawn as a PNG of that size).
 */
package standins.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standins.StandIns;

public class FoursquareServer extends LoopbackHttpServer<FoursquareServer> {

    private static final int DEFAULT_LIMIT = 30;
    private static final int MAX_LIMIT = 50;
    private static final int MAX_RADIUS_METERS = 100000;
    private static final double EARTH_RADIUS_METERS = 6371000;
    private static final Pattern LL = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*");
    private static final Pattern ICON_SIZE = Pattern.compile("(\\d+)\\.png$");

    private final JsonArray venues = Http.loadArray("foursquare.json");

    public FoursquareServer(int port) throws IOException {
        super(port);
        server.createContext("/v2/venues/search", this::search);
        server.createContext("/img/", this::icon);
    }

    private void search(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = Http.queryParams(exchange);
            // Only presence is checked: any non-empty client_id and client_secret pass, whereas
            // Foursquare rejects credentials it did not issue.
            if (isEmpty(params.get("client_id")) || isEmpty(params.get("client_secret"))) {
                Http.sendJson(exchange, 400, error(400, "invalid_auth", "Missing access credentials."));
                return;
            }
            Matcher ll = LL.matcher(params.getOrDefault("ll", ""));
            if (!ll.matches()) {
                Http.sendJson(exchange, 400, error(400, "param_error", "Must provide parameter ll as lat,lng"));
                return;
            }
            double lat = Double.parseDouble(ll.group(1));
            double lng = Double.parseDouble(ll.group(2));
            String[] words = params.getOrDefault("query", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
            int limit = Math.min(Math.max(Http.intParam(params, "limit", DEFAULT_LIMIT), 1), MAX_LIMIT);
            int radius = Http.intParam(params, "radius", MAX_RADIUS_METERS);

            List<JsonObject> found = new ArrayList<>();
            Map<JsonObject, Long> distances = new IdentityHashMap<>();
            for (JsonElement element : venues) {
                JsonObject venue = element.getAsJsonObject();
                long distance = Math.round(distance(lat, lng, venue.get("lat").getAsDouble(), venue.get("lng").getAsDouble()));
                if (distance <= radius && matches(venue, words)) {
                    found.add(venue);
                    distances.put(venue, distance);
                }
            }
            found.sort(Comparator.comparingLong(distances::get));

            String origin = Http.origin(exchange);
            JsonArray result = new JsonArray();
            for (JsonObject venue : found.subList(0, Math.min(limit, found.size()))) {
                result.add(venue(venue, distances.get(venue), origin));
            }
            JsonObject response = new JsonObject();
            response.add("venues", result);
            // Foursquare's meta also carries a requestId, which is left out here.
            JsonObject meta = new JsonObject();
            meta.addProperty("code", 200);
            JsonObject body = new JsonObject();
            body.add("meta", meta);
            body.add("response", response);
            Http.sendJson(exchange, 200, body);
        } finally {
            exchange.close();
        }
    }

    /** Every word of the query is in the venue's name or the name of one of its categories. */
    private static boolean matches(JsonObject venue, String[] words) {
        StringBuilder text = new StringBuilder(venue.get("name").getAsString());
        for (JsonElement category : venue.getAsJsonArray("categories")) {
            text.append(' ').append(category.getAsJsonObject().get("name").getAsString());
        }
        String haystack = text.toString().toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (!word.isEmpty() && !haystack.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** A venue as Foursquare sends it; the first category is the primary one. */
    private static JsonObject venue(JsonObject data, long distance, String origin) {
        JsonObject location = new JsonObject();
        location.addProperty("address", data.get("address").getAsString());
        location.addProperty("lat", data.get("lat").getAsDouble());
        location.addProperty("lng", data.get("lng").getAsDouble());
        location.addProperty("distance", distance);
        location.addProperty("city", data.get("city").getAsString());
        location.addProperty("cc", data.get("cc").getAsString());
        JsonArray formattedAddress = new JsonArray();
        formattedAddress.add(data.get("address").getAsString());
        formattedAddress.add(data.get("city").getAsString());
        location.add("formattedAddress", formattedAddress);

        JsonArray categories = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("categories")) {
            JsonObject category = element.getAsJsonObject();
            JsonObject icon = new JsonObject();
            icon.addProperty("prefix", origin + "/" + category.get("icon").getAsString());
            icon.addProperty("suffix", ".png");
            JsonObject out = new JsonObject();
            out.addProperty("id", category.get("id").getAsString());
            out.addProperty("name", category.get("name").getAsString());
            out.add("icon", icon);
            out.addProperty("primary", categories.size() == 0);
            categories.add(out);
        }

        // Only these fields are sent; Foursquare's venues also carry others, such as contact,
        // stats and a verified flag.
        JsonObject venue = new JsonObject();
        venue.addProperty("id", data.get("id").getAsString());
        venue.addProperty("name", data.get("name").getAsString());
        venue.add("location", location);
        venue.add("categories", categories);
        return venue;
    }

    /** The icon of a category of the data set: its prefix, then e.g. "bg_88.png" or "88.png". */
    private void icon(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            Matcher size = ICON_SIZE.matcher(path);
            String category = categoryWithIcon(path);
            if (category == null || !size.find()) {
                Http.sendText(exchange, 404, "Not found");
                return;
            }
            // Any size is drawn, clamped to 1 to 512 pixels, whereas Foursquare hosts category
            // icons only in a few fixed sizes such as 32, 44, 64 and 88.
            int pixels = Math.min(Math.max(Integer.parseInt(size.group(1)), 1), 512);
            // The icon is a plain square in one colour with a lighter band, and the colour depends
            // only on the category id, unlike Foursquare's drawn pictograms.
            Http.send(exchange, 200, "image/png", Http.image("png", pixels, pixels, new Color(category.hashCode() & 0x7f7f7f)));
        } finally {
            exchange.close();
        }
    }

    private String categoryWithIcon(String path) {
        for (JsonElement venue : venues) {
            for (JsonElement element : venue.getAsJsonObject().getAsJsonArray("categories")) {
                JsonObject category = element.getAsJsonObject();
                if (path.startsWith(category.get("icon").getAsString())) {
                    return category.get("id").getAsString();
                }
            }
        }
        return null;
    }

    private static JsonObject error(int code, String type, String detail) {
        JsonObject meta = new JsonObject();
        meta.addProperty("code", code);
        meta.addProperty("errorType", type);
        meta.addProperty("errorDetail", detail);
        JsonObject body = new JsonObject();
        body.add("meta", meta);
        body.add("response", new JsonObject());
        return body;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** main [port]; by default the port of the app's foursquare_base_url. */
    public static void main(String[] args) throws IOException {
        FoursquareServer foursquare = new FoursquareServer(args.length > 0 ? Integer.parseInt(args[0]) : StandIns.FOURSQUARE_PORT).start();
        System.out.println("Foursquare stand-in on 127.0.0.1:" + foursquare.getPort());
    }
}

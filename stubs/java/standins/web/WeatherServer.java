/*
 * Stand-in for the OpenWeatherMap current weather API: a small HTTP server on loopback that answers
 * GET data/2.5/weather?lat=&lon=[&units=imperial|metric] with the weather of the nearest city in
 * standins/weather.json, in the JSON that the app's MagicWordsPopupFragment reads (weather[0].id,
 * name, main.temp; Kelvin by default, as OpenWeatherMap).
 */
package standins.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import standins.StandIns;

/**
 * Answers the weather path with the nearest city in the loaded list, by squared distance with
 * longitude scaled by the cosine of the latitude, and converts that city's stored Fahrenheit
 * reading to the requested units.
 */
public class WeatherServer extends LoopbackHttpServer<WeatherServer> {

    private final JsonArray cities = Http.loadArray("weather.json");

    public WeatherServer(int port) throws IOException {
        super(port);
        server.createContext("/data/2.5/weather", this::weather);
    }

    private void weather(HttpExchange exchange) throws IOException {
        try {
            // The appid key that OpenWeatherMap requires is never read here, so a request without
            // it succeeds instead of getting 401.
            Map<String, String> params = Http.queryParams(exchange);
            double lat;
            double lon;
            try {
                lat = Double.parseDouble(params.get("lat"));
                lon = Double.parseDouble(params.get("lon"));
            } catch (NullPointerException | NumberFormatException e) {
                JsonObject error = new JsonObject();
                error.addProperty("cod", "400");
                error.addProperty("message", "Nothing to geocode");
                Http.sendJson(exchange, 400, error);
                return;
            }
            JsonObject city = null;
            double best = Double.MAX_VALUE;
            for (JsonElement element : cities) {
                JsonObject candidate = element.getAsJsonObject();
                double dLat = candidate.get("lat").getAsDouble() - lat;
                double dLon = (candidate.get("lon").getAsDouble() - lon) * Math.cos(Math.toRadians(lat));
                if (dLat * dLat + dLon * dLon < best) {
                    best = dLat * dLat + dLon * dLon;
                    city = candidate;
                }
            }
            double f = city.get("tempF").getAsDouble();
            String units = params.getOrDefault("units", "standard");
            double temp = units.equals("imperial") ? f : units.equals("metric") ? (f - 32) * 5 / 9 : (f - 32) * 5 / 9 + 273.15;

            JsonObject coord = new JsonObject();
            coord.addProperty("lon", city.get("lon").getAsDouble());
            coord.addProperty("lat", city.get("lat").getAsDouble());
            JsonObject condition = new JsonObject();
            condition.addProperty("id", city.get("code").getAsInt());
            condition.addProperty("main", city.get("main").getAsString());
            condition.addProperty("description", city.get("description").getAsString());
            condition.addProperty("icon", city.get("icon").getAsString());
            JsonArray weather = new JsonArray();
            weather.add(condition);
            JsonObject main = new JsonObject();
            main.addProperty("temp", Math.round(temp * 100) / 100.0);
            main.addProperty("humidity", city.get("humidity").getAsInt());
            JsonObject sys = new JsonObject();
            sys.addProperty("country", city.get("country").getAsString());

            // The body carries fewer fields than OpenWeatherMap, which also sends wind, clouds,
            // dt, timezone and more.
            JsonObject body = new JsonObject();
            body.add("coord", coord);
            body.add("weather", weather);
            body.add("main", main);
            body.add("sys", sys);
            body.addProperty("id", city.get("id").getAsInt());
            body.addProperty("name", city.get("name").getAsString());
            body.addProperty("cod", 200);
            Http.sendJson(exchange, 200, body);
        } finally {
            exchange.close();
        }
    }

    /** main [port]; by default the port of the app's weather_base_url. */
    public static void main(String[] args) throws IOException {
        new WeatherServer(args.length > 0 ? Integer.parseInt(args[0]) : StandIns.WEATHER_PORT).start();
        System.out.println("Weather stand-in on 127.0.0.1:" + (args.length > 0 ? args[0] : StandIns.WEATHER_PORT));
    }
}

/*
 * Stand-in for the weather service behind ApiConstants.BASE_WEATHER_URL, which can't be reached
 * here: a small HTTP server on the loopback port of the weather.url system property, answering
 * the app's two calls, search.ashx and weather.ashx, from places.csv beside it. A query that names
 * no place is answered as the service answers it: with an error in place of the data.
 */
package weatherstub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class WeatherStub {

    private static final Gson GSON = new Gson();
    /** Each place: areaName, region, country, latitude, longitude, temp_C (may be empty). */
    private static final List<String[]> PLACES = new ArrayList<>();
    private static HttpServer server;

    private WeatherStub() {
    }

    /** Starts the server unless it runs already. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        if (PLACES.isEmpty()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    WeatherStub.class.getResourceAsStream("places.csv"), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    if (!line.startsWith("#")) {
                        PLACES.add(line.split(",", -1));
                    }
                }
            }
        }
        int port = URI.create(System.getProperty("weather.url")).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/search.ashx", WeatherStub::search);
        server.createContext("/weather.ashx", WeatherStub::weather);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Sets the current temperature of the place named areaName. */
    public static synchronized void setTemperature(String areaName, int celsius) {
        for (String[] place : PLACES) {
            if (place[0].equals(areaName)) {
                place[5] = String.valueOf(celsius);
            }
        }
    }

    private static synchronized void search(HttpExchange exchange) throws IOException {
        String query = parameters(exchange).getOrDefault("query", "").toLowerCase(Locale.ROOT);
        List<Map<String, Object>> result = new ArrayList<>();
        for (String[] place : PLACES) {
            if (place[0].toLowerCase(Locale.ROOT).contains(query)) {
                Map<String, Object> location = new HashMap<>();
                location.put("areaName", values(place[0]));
                location.put("region", values(place[1]));
                location.put("country", values(place[2]));
                location.put("latitude", place[3]);
                location.put("longitude", place[4]);
                result.add(location);
            }
        }
        answer(exchange, 200, result.isEmpty() ? noPlace() : Map.of("search_api", Map.of("result", result)));
    }

    private static synchronized void weather(HttpExchange exchange) throws IOException {
        String[] q = parameters(exchange).getOrDefault("q", "").split(",");
        double latitude = Double.NaN;
        double longitude = Double.NaN;
        try {
            if (q.length == 2) {
                latitude = Double.parseDouble(q[0]);
                longitude = Double.parseDouble(q[1]);
            }
        } catch (NumberFormatException e) {
            // answered below as no place
        }
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude)) {
            answer(exchange, 200, noPlace());
            return;
        }
        String[] nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (String[] place : PLACES) {
            double dLatitude = Double.parseDouble(place[3]) - latitude;
            double dLongitude = Double.parseDouble(place[4]) - longitude;
            double distance = dLatitude * dLatitude + dLongitude * dLongitude;
            if (distance < nearestDistance) {
                nearest = place;
                nearestDistance = distance;
            }
        }
        List<Object> conditions = nearest[5].isEmpty() ? List.of() : List.of(Map.of("temp_C", nearest[5]));
        answer(exchange, 200, Map.of("data", Map.of("current_condition", conditions)));
    }

    private static Map<String, Object> noPlace() {
        return Map.of("data", Map.of("error",
                List.of(Map.of("msg", "Unable to find any matching weather location to the query submitted!"))));
    }

    private static List<Map<String, String>> values(String value) {
        return List.of(Map.of("value", value));
    }

    private static Map<String, String> parameters(HttpExchange exchange) {
        Map<String, String> parameters = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            parameters.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length == 2 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return parameters;
    }

    private static void answer(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

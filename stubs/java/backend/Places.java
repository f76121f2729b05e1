// Part of the stand-in server (see StubServer): Google Places web service, nearbysearch and
// textsearch (/maps/api/place/{nearbysearch|textsearch}/json), answered from stubs/data/places.json
// in the JSON shape Places returns (html_attributions, results, status). A key is required.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class Places {

    static final int MAX_RESULTS = 20;

    private final StubServer server;
    private final List<JsonObject> places = new ArrayList<>();

    Places(StubServer server) {
        this.server = server;
        for (JsonElement e : server.readDataJson("places.json").getAsJsonArray("places")) places.add(e.getAsJsonObject());
    }

    void handle(StubServer.Request req) throws Exception {
        boolean nearby = req.path.equals("/maps/api/place/nearbysearch/json");
        boolean text = req.path.equals("/maps/api/place/textsearch/json");
        if (!nearby && !text) {
            req.send(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (Backend.empty(req.param("key"))) {
            req.sendJson(200, reply(new JsonArray(), "REQUEST_DENIED", "This request is missing a key."));
            return;
        }
        double[] at = point(req.param("location"));
        double radius = number(req.param("radius"), -1);
        String query = Backend.lower(req.param("query")).trim();
        if (nearby ? at == null || radius <= 0 || radius > 50000 : query.isEmpty()) {
            req.sendJson(200, reply(new JsonArray(), "INVALID_REQUEST", nearby ? "location and radius are required" : "query is required"));
            return;
        }
        String types = Backend.lower(req.param("types") != null ? req.param("types") : req.param("type"));
        String keyword = Backend.lower(req.param("keyword")).trim();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : places) {
            if (nearby && (distance(at, p) > radius || !hasType(p, types) || !matches(p, keyword))) continue;
            if (text && !matches(p, query)) continue;
            found.add(p);
        }
        // Both searches sort by distance from location here, and rankby is ignored, whereas Google
        // ranks nearbysearch by prominence unless rankby=distance is given, and text search only
        // biases by location.
        if (at != null) found.sort(Comparator.comparingDouble(p -> distance(at, p)));
        JsonArray results = new JsonArray();
        // At most 20 results come back here and never a next_page_token, unlike Google, which
        // pages up to 60 results through next_page_token.
        for (JsonObject p : found.subList(0, Math.min(MAX_RESULTS, found.size()))) results.add(result(p, nearby));
        req.sendJson(200, reply(results, results.size() == 0 ? "ZERO_RESULTS" : "OK", null));
    }

    private JsonObject result(JsonObject p, boolean nearby) {
        JsonObject location = Backend.obj("lat", p.get("lat").getAsDouble(), "lng", p.get("lng").getAsDouble());
        String address = Backend.s(p, "address"), city = Backend.s(p, "city");
        // Here id and reference both repeat place_id, whereas Google gave each of them a value of
        // its own.
        return Backend.obj("geometry", Backend.obj("location", location), "icon", icon(p), "id", Backend.s(p, "place_id"),
                "place_id", Backend.s(p, "place_id"), "reference", Backend.s(p, "place_id"), "name", Backend.s(p, "name"),
                "types", p.get("types"), nearby ? "vicinity" : "formatted_address",
                nearby ? address + ", " + city : address + ", " + city + " " + Backend.s(p, "postal_code") + ", " + Backend.s(p, "country"));
    }

    private String icon(JsonObject p) {
        for (JsonElement t : p.getAsJsonArray("types")) {
            if (new File(server.dataDir, "icons/" + t.getAsString() + ".png").isFile()) return server.dataUrl("icons/" + t.getAsString() + ".png");
        }
        return server.dataUrl("icons/generic.png");
    }

    private static JsonObject reply(JsonArray results, String status, String error) {
        return Backend.obj("html_attributions", new JsonArray(), "results", results, "status", status, "error_message", error);
    }

    private static boolean hasType(JsonObject p, String types) {
        if (types.isEmpty()) return true;
        for (String t : types.split("\\|")) {
            for (JsonElement pt : p.getAsJsonArray("types")) if (pt.getAsString().equals(t.trim())) return true;
        }
        return false;
    }

    /** Every word of the query is in the name, address, city or types. */
    private static boolean matches(JsonObject p, String query) {
        String hay = Backend.lower(Backend.s(p, "name") + " " + Backend.s(p, "address") + " " + Backend.s(p, "city") + " " + p.get("types"));
        for (String word : query.split("\\s+")) if (!word.isEmpty() && !hay.contains(word)) return false;
        return true;
    }

    private static double[] point(String s) {
        try {
            String[] parts = s.split(",");
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double number(String s, double def) {
        try {
            return Double.parseDouble(s);
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** Metres between the point and the place (haversine). */
    static double distance(double[] at, JsonObject p) {
        double lat1 = Math.toRadians(at[0]), lat2 = Math.toRadians(p.get("lat").getAsDouble());
        double dLat = lat2 - lat1, dLng = Math.toRadians(p.get("lng").getAsDouble() - at[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }
}

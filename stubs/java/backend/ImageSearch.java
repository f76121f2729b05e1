// Part of the stand-in server (see StubServer): Bing image search as the Azure Marketplace served it
// (GET /Bing/Search/v1/Image?Query='words'&$top=&$skip=&$format=json, HTTP Basic auth with the
// account key), answered from stubs/data/pictures.json. Every query word must be in a picture's
// title, caption or tags; "filterui:imagesize-small|medium|large" keeps widths <200, 200-399, >=400.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

class ImageSearch {

    static final int DEFAULT_TOP = 50, MAX_TOP = 50;

    private final StubServer server;
    private final List<JsonObject> pictures = new ArrayList<>();

    ImageSearch(StubServer server) {
        this.server = server;
        for (JsonElement e : server.readDataJson("pictures.json").getAsJsonArray("pictures")) pictures.add(e.getAsJsonObject());
    }

    void handle(StubServer.Request req) throws Exception {
        if (!req.path.equals("/Bing/Search/v1/Image")) {
            req.send(404, "text/plain", "Resource not found for the segment.".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!authorized(req.header("Authorization"))) {
            req.ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"\"");
            req.send(401, "text/plain", "The authorization type you provided is not supported.  Only Basic and OAuth are supported"
                    .getBytes(StandardCharsets.UTF_8));
            return;
        }
        String query = req.param("Query") == null ? "" : req.param("Query").trim().replaceAll("^'|'$", "");
        int top = number(req.param("$top"), DEFAULT_TOP), skip = number(req.param("$skip"), 0);
        if (query.isEmpty() || top < 1 || top > MAX_TOP || skip < 0) {
            req.send(400, "text/plain", "Query, $top (1-50) and $skip are invalid".getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<String> words = new ArrayList<>();
        String size = null;
        for (String w : Backend.lower(query).split("\\s+")) {
            if (w.startsWith("filterui:imagesize-")) size = w.substring("filterui:imagesize-".length());
            else if (!w.isEmpty()) words.add(w);
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : pictures) {
            String hay = Backend.lower(Backend.s(p, "title") + " " + Backend.s(p, "caption") + " " + p.get("tags"));
            boolean match = true;
            for (String w : words) match &= hay.contains(w);
            int width = p.get("width").getAsInt();
            if (size != null) match &= size.equals("small") ? width < 200 : size.equals("medium") ? width >= 200 && width < 400 : !size.equals("large") || width >= 400;
            if (match) found.add(p);
        }
        JsonArray results = new JsonArray();
        for (int k = skip; k < found.size() && k < skip + top; k++) results.add(result(found.get(k), req));
        JsonObject d = Backend.obj("results", results);
        if (skip + top < found.size()) d.addProperty("__next", url(req, query, top, skip + top));
        req.sendJson(200, Backend.obj("d", d));
    }

    private JsonObject result(JsonObject p, StubServer.Request req) {
        String file = Backend.s(p, "file"), thumb = Backend.s(p, "thumbnail");
        String source = Backend.s(p, "source_url");
        JsonObject thumbnail = Backend.obj("__metadata", Backend.obj("type", "Bing.Thumbnail"), "MediaUrl", server.dataUrl(thumb),
                "ContentType", "image/png", "Width", p.get("thumbnail_width").getAsString(), "Height", p.get("thumbnail_height").getAsString(),
                "FileSize", String.valueOf(new File(server.dataDir, thumb).length()));
        // ContentType is fixed as image/png for every picture and thumbnail, whatever the stored
        // file really is, while the real service reported each image's own type.
        return Backend.obj("__metadata", Backend.obj("type", "ImageResult"),
                "ID", Backend.s(p, "id"), "Title", Backend.s(p, "title"), "MediaUrl", server.dataUrl(file), "SourceUrl", source,
                "DisplayUrl", source.replaceFirst("^https?://", ""), "Width", p.get("width").getAsString(), "Height", p.get("height").getAsString(),
                "FileSize", String.valueOf(new File(server.dataDir, file).length()), "ContentType", "image/png", "Thumbnail", thumbnail);
    }

    private String url(StubServer.Request req, String query, int top, int skip) throws Exception {
        return server.baseUrl + req.path + "?Query=" + URLEncoder.encode("'" + query + "'", "UTF-8") + "&$top=" + top + "&$skip=" + skip + "&$format=json";
    }

    /** Basic credentials carrying a non-empty account key (as user or password). */
    private static boolean authorized(String header) {
        // Any key is accepted here, unlike the real service, which rejected keys not tied to a
        // subscribed account: the stub only checks that the decoded user:password pair, with
        // colons removed, is not blank, and refuses a header that is not valid Base64.
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        try {
            String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            return !pair.replace(":", "").trim().isEmpty();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static int number(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}

// Part of the stand-in server (see StubServer): Instagram's legacy v1 API and its OAuth page,
// answered from stubs/data/pictures.json. GET /oauth/authorize/?client_id=&redirect_uri=&response_type=token
// shows a sign-in page; its Authorize button redirects to redirect_uri#access_token=<new token>
// (implicit grant), Cancel to redirect_uri?error=access_denied. The API (/v1/tags/<tag>/media/recent,
// /v1/users/search, /v1/users/<id>/media/recent) wants one of those tokens and answers HTTP 400 with
// an OAuthAccessTokenException meta otherwise; media pages follow pagination.next_url.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Instagram {

    static final int DEFAULT_COUNT = 20, MAX_COUNT = 33;
    private static final Pattern TAG_MEDIA = Pattern.compile("^/v1/tags/([^/]+)/media/recent/?$");
    private static final Pattern USER_MEDIA = Pattern.compile("^/v1/users/([^/]+)/media/recent/?$");

    private final StubServer server;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final List<JsonObject> posts = new ArrayList<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    Instagram(StubServer server) {
        this.server = server;
        JsonObject data = server.readDataJson("pictures.json");
        for (JsonElement e : data.getAsJsonArray("instagram_users")) users.put(Backend.s(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("pictures")) posts.add(e.getAsJsonObject());
        posts.sort((a, b) -> Long.compare(b.get("created_time").getAsLong(), a.get("created_time").getAsLong()));
    }

    void handle(StubServer.Request req) throws Exception {
        if (req.path.startsWith("/oauth/authorize")) {
            authorize(req);
            return;
        }
        // A token here is a bare random string that stays valid until the server stops and is
        // bound to no user or scope, whereas Instagram tied each access token to the account that
        // signed in.
        if (!tokens.contains(String.valueOf(req.param("access_token")))) {
            req.sendJson(400, Backend.obj("meta", Backend.obj("error_type", "OAuthAccessTokenException", "code", 400,
                    "error_message", "The access_token provided is invalid.")));
            return;
        }
        Matcher tag = TAG_MEDIA.matcher(req.path), user = USER_MEDIA.matcher(req.path);
        if (tag.matches()) {
            String name = Backend.lower(java.net.URLDecoder.decode(tag.group(1), "UTF-8"));
            req.sendJson(200, mediaPage(req, "max_tag_id", p -> contains(p.getAsJsonArray("tags"), name)));
        } else if (req.path.matches("^/v1/users/search/?$")) {
            String q = Backend.lower(req.param("q")).trim();
            JsonArray data = new JsonArray();
            for (JsonObject u : users.values()) {
                if (data.size() >= count(req)) break;
                if (!q.isEmpty() && (Backend.lower(Backend.s(u, "username")).contains(q) || Backend.lower(Backend.s(u, "full_name")).contains(q))) data.add(user(u));
            }
            req.sendJson(200, Backend.obj("meta", Backend.obj("code", 200), "data", data));
        } else if (user.matches() && users.containsKey(user.group(1))) {
            String id = user.group(1);
            req.sendJson(200, mediaPage(req, "max_id", p -> id.equals(Backend.s(p, "owner"))));
        } else {
            req.sendJson(404, Backend.obj("meta", Backend.obj("error_type", "APINotFoundError", "code", 404,
                    "error_message", "this resource could not be found")));
        }
    }

    /** One page of the matching posts, newest first, after the cursor; next_url when more follow. */
    private JsonObject mediaPage(StubServer.Request req, String cursorName, Predicate<JsonObject> filter) throws Exception {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : posts) if (filter.test(p)) list.add(p);
        int from = 0;
        String cursor = req.param(cursorName);
        for (int k = 0; cursor != null && k < list.size(); k++) if (Backend.s(list.get(k), "id").equals(cursor)) from = k + 1;
        int to = Math.min(list.size(), from + count(req));
        JsonArray data = new JsonArray();
        for (JsonObject p : list.subList(Math.min(from, to), to)) data.add(post(p));
        JsonObject pagination = new JsonObject();
        if (to < list.size()) {
            String last = Backend.s(list.get(to - 1), "id");
            pagination.addProperty("next_" + cursorName, last);
            pagination.addProperty("next_url", server.baseUrl + req.path + "?access_token=" + req.param("access_token")
                    + "&count=" + count(req) + "&" + cursorName + "=" + last);
        }
        return Backend.obj("pagination", pagination, "meta", Backend.obj("code", 200), "data", data);
    }

    private JsonObject post(JsonObject p) {
        JsonObject owner = user(users.get(Backend.s(p, "owner")));
        String standard = server.dataUrl(Backend.s(p, "file")), thumb = server.dataUrl(Backend.s(p, "thumbnail"));
        int w = p.get("width").getAsInt(), h = p.get("height").getAsInt(), tw = p.get("thumbnail_width").getAsInt(), th = p.get("thumbnail_height").getAsInt();
        // Here low_resolution points at the same full-size file and dimensions as
        // standard_resolution, unlike Instagram, which served a separate, smaller rendition for
        // it.
        JsonObject images = Backend.obj("low_resolution", Backend.obj("url", standard, "width", w, "height", h),
                "thumbnail", Backend.obj("url", thumb, "width", tw, "height", th),
                "standard_resolution", Backend.obj("url", standard, "width", w, "height", h));
        String id = Backend.s(p, "id") + "_" + Backend.s(owner, "id");
        JsonObject caption = Backend.obj("created_time", Backend.s(p, "created_time"), "text", Backend.s(p, "caption"), "id", id + "_c",
                "from", Backend.obj("username", Backend.s(owner, "username"), "profile_picture", Backend.s(owner, "profile_picture"),
                        "id", Backend.s(owner, "id"), "full_name", Backend.s(owner, "full_name")));
        // Here type is always image, filter is always Normal, likes.data and users_in_photo are
        // always empty and the comment count is always 0, whereas Instagram filled these from the
        // real post.
        return Backend.obj("id", id, "type", "image", "filter", "Normal", "tags", p.get("tags"), "link", Backend.s(p, "link"),
                "created_time", Backend.s(p, "created_time"), "images", images, "caption", caption, "user", owner,
                "likes", Backend.obj("count", p.get("likes").getAsInt(), "data", new JsonArray()),
                "comments", Backend.obj("count", 0, "data", new JsonArray()), "users_in_photo", new JsonArray(), "user_has_liked", false);
    }

    private JsonObject user(JsonObject u) {
        return Backend.obj("id", Backend.s(u, "id"), "username", Backend.s(u, "username"), "full_name", Backend.s(u, "full_name"),
                "bio", Backend.s(u, "bio"), "website", Backend.s(u, "website"), "profile_picture", server.dataUrl(Backend.s(u, "profile_picture")));
    }

    private void authorize(StubServer.Request req) throws Exception {
        String clientId = req.param("client_id"), redirect = req.param("redirect_uri");
        // Any non-empty client_id and redirect_uri are accepted here, unlike Instagram, which
        // rejected unregistered client ids and redirect URIs that didn't match the app's
        // registered ones.
        if (Backend.empty(clientId) || Backend.empty(redirect) || !"token".equals(req.param("response_type"))) {
            req.sendJson(400, Backend.obj("code", 400, "error_type", "OAuthException",
                    "error_message", "You must include a valid client_id, response_type (token) and redirect_uri parameters"));
            return;
        }
        String decision = req.param("decision");
        if ("Authorize".equals(decision)) {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.add(token);
            req.redirect(redirect + "#access_token=" + token);
        } else if ("Cancel".equals(decision)) {
            req.redirect(redirect + "?error_reason=user_denied&error=access_denied&error_description=The+user+denied+your+request.");
        } else {
            String hidden = hidden("client_id", clientId) + hidden("redirect_uri", redirect) + hidden("response_type", "token");
            String page = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Authorization Request</title></head>"
                    + "<body style=\"font-family:sans-serif;text-align:center\"><h2>Instagram</h2>"
                    + "<p>The app <b>" + esc(clientId) + "</b> asks to see your photos and your profile.</p>"
                    + "<form method=\"get\" action=\"" + esc(req.path) + "\">" + hidden
                    + "<button name=\"decision\" value=\"Authorize\">Authorize</button> "
                    + "<button name=\"decision\" value=\"Cancel\">Cancel</button></form></body></html>";
            req.send(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    private int count(StubServer.Request req) {
        try {
            return Math.max(1, Math.min(MAX_COUNT, Integer.parseInt(req.param("count"))));
        } catch (RuntimeException e) {
            return DEFAULT_COUNT;
        }
    }

    private static boolean contains(JsonArray tags, String tag) {
        for (JsonElement t : tags) if (t.getAsString().equalsIgnoreCase(tag)) return true;
        return false;
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

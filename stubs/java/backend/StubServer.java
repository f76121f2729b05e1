// Stand-in for the app's outside servers: one small HTTP server (JDK HttpServer + Gson) that answers
// the app's backend (Backend: WhichitService and the two multipart posts of ServerAPI), Google
// Places (Places), Instagram's v1 API and OAuth page (Instagram) and Bing image search (ImageSearch),
// and serves uploaded and shipped pictures. State lives in memory; shipped data is read from
// stubs/data (system property backend.data_dir). Start: backend.StubServer [port] (default 8080, or
// system property backend.port); the app is pointed at it through the whichit.* system properties.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService pool;
    final String baseUrl;
    final File dataDir;
    final Pictures pictures;
    final Backend backend;
    final Places places;
    final Instagram instagram;
    final ImageSearch imageSearch;

    private StubServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        dataDir = findDataDir();
        pictures = new Pictures(this);
        backend = new Backend(this);
        places = new Places(this);
        instagram = new Instagram(this);
        imageSearch = new ImageSearch(this);
        http = HttpServer.create(new InetSocketAddress(port), 0);
        baseUrl = System.getProperty("backend.public_url", "http://127.0.0.1:" + http.getAddress().getPort()).replaceAll("/+$", "");
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on the port (0 = any free port). */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server can't listen on port " + port, e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("backend.port", "8080"));
        StubServer server = start(port);
        System.out.println("Stand-in server listening on " + server.getBaseUrl());
        System.out.println("  -Dwhichit.base_url=" + server.getBaseUrl());
        System.out.println("  -Dwhichit.places_url=" + server.getBaseUrl() + "/maps/api/place");
        System.out.println("  -Dwhichit.instagram_api_url=" + server.getBaseUrl() + "/v1");
        System.out.println("  -Dwhichit.instagram_auth_url=" + server.getBaseUrl() + "/oauth/authorize/?client_id=");
        System.out.println("  -Dwhichit.bing_url=" + server.getBaseUrl() + "/Bing/Search/v1/Image");
    }

    private static File findDataDir() {
        String prop = System.getProperty("backend.data_dir");
        if (prop != null) return new File(prop);
        File dir = new File("stubs/data").getAbsoluteFile();
        if (dir.isDirectory()) return dir;
        // compiled classes sit under <project>/target/...; look upwards from them
        try {
            File f = new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; f != null; f = f.getParentFile()) {
                File d = new File(f, "stubs/data");
                if (d.isDirectory()) return d;
            }
        } catch (Exception ignored) {
        }
        return dir;
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            Request req = new Request(ex, path);
            String lower = path.toLowerCase();
            // Every service is answered from this one plain-HTTP host and port, whereas Google
            // Places, Instagram and Bing each answer on their own HTTPS host.
            if (lower.startsWith("/api/")) {
                backend.handle(req);
            } else if (path.startsWith("/maps/api/place/")) {
                places.handle(req);
            } else if (path.startsWith("/v1/") || path.startsWith("/oauth/")) {
                instagram.handle(req);
            } else if (path.startsWith("/Bing/")) {
                imageSearch.handle(req);
            } else if (path.startsWith("/images/") || path.startsWith("/avatars/") || path.startsWith("/covers/")) {
                pictures.serve(req);
            } else if (path.startsWith("/data/")) {
                serveDataFile(req, path.substring("/data/".length()));
            } else {
                req.send(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            byte[] msg = ("server error: " + e).getBytes(StandardCharsets.UTF_8);
            try {
                ex.sendResponseHeaders(500, msg.length);
                ex.getResponseBody().write(msg);
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private void serveDataFile(Request req, String rel) throws IOException {
        File f = new File(dataDir, URLDecoder.decode(rel, "UTF-8")).getCanonicalFile();
        if (!f.getPath().startsWith(dataDir.getCanonicalPath()) || !f.isFile()) {
            req.send(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] bytes = Files.readAllBytes(f.toPath());
        req.send(200, Pictures.contentType(bytes), bytes);
    }

    String dataUrl(String rel) {
        return baseUrl + "/data/" + rel;
    }

    JsonObject readDataJson(String name) {
        try {
            byte[] bytes = Files.readAllBytes(new File(dataDir, name).toPath());
            return new JsonParser().parse(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("can't read " + new File(dataDir, name) + " (set -Dbackend.data_dir)", e);
        }
    }

    /** One HTTP exchange: path, query, body and the reply. */
    static class Request {
        final HttpExchange ex;
        final String path;
        final Map<String, String> query;
        private byte[] body;

        Request(HttpExchange ex, String path) {
            this.ex = ex;
            this.path = path;
            this.query = parseQuery(ex.getRequestURI().getRawQuery());
        }

        String method() {
            return ex.getRequestMethod();
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String param(String name) {
            return query.get(name);
        }

        byte[] body() throws IOException {
            if (body == null) {
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                body = out.toByteArray();
            }
            return body;
        }

        JsonObject jsonBody() throws IOException {
            String text = new String(body(), StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) return new JsonObject();
            JsonElement e = new JsonParser().parse(text);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        void sendJson(int status, Object value) throws IOException {
            String text = value instanceof JsonElement ? GSON.toJson((JsonElement) value) : GSON.toJson(value);
            send(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        void redirect(String location) throws IOException {
            ex.getResponseHeaders().set("Location", location);
            send(302, "text/html; charset=utf-8", ("<a href=\"" + location + "\">continue</a>").getBytes(StandardCharsets.UTF_8));
        }

        void send(int status, String contentType, byte[] bytes) throws IOException {
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                OutputStream os = ex.getResponseBody();
                os.write(bytes);
            }
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                map.put(k, v);
            }
        }
        return map;
    }
}

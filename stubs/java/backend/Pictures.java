// Part of the stand-in server (see StubServer): the picture store of the app's stand-in backend.
// Uploaded pictures (whichit frames, comment pictures) are kept in memory in two sizes, large as
// sent and small scaled down, and served at /images/<id>_<large|small>.<ext>; every user gets a
// drawn default profile picture (/avatars/<userId>_<large|small>.png) and cover (/covers/<userId>.png).
package backend;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class Pictures {

    static final int SMALL_SIDE = 150;

    private final StubServer server;
    private final Map<String, byte[]> stored = new ConcurrentHashMap<>();

    Pictures(StubServer server) {
        this.server = server;
    }

    /** Stores an uploaded picture and a scaled-down copy; returns its id. */
    String store(byte[] original) {
        String id = UUID.randomUUID().toString();
        byte[] small = original;
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(original));
            if (img != null) {
                double scale = Math.min(1.0, SMALL_SIDE / (double) Math.max(img.getWidth(), img.getHeight()));
                small = png(scaled(img, (int) Math.max(1, Math.round(img.getWidth() * scale)), (int) Math.max(1, Math.round(img.getHeight() * scale))));
            }
        } catch (IOException | RuntimeException e) {
            // not a picture the JDK can read: the small size is the upload itself
        }
        stored.put(id + "_large", original);
        stored.put(id + "_small", small);
        return id;
    }

    /** URL of a stored picture in the size asked for ("large" or "small"). */
    String url(String id, String size) {
        if (id == null) return null;
        byte[] bytes = stored.get(id + "_" + size);
        return server.baseUrl + "/images/" + id + "_" + size + extension(bytes);
    }

    String avatarUrl(String userId, String size) {
        return server.baseUrl + "/avatars/" + userId + "_" + size + ".png";
    }

    String coverUrl(String userId) {
        return server.baseUrl + "/covers/" + userId + ".png";
    }

    void serve(StubServer.Request req) throws IOException {
        String name = req.path.substring(req.path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String key = dot > 0 ? name.substring(0, dot) : name;
        byte[] bytes = null;
        if (req.path.startsWith("/images/")) {
            bytes = stored.get(key);
        } else if (req.path.startsWith("/avatars/")) {
            int us = key.lastIndexOf('_');
            if (us > 0 && server.backend.userExists(key.substring(0, us))) {
                bytes = stored.computeIfAbsent("avatar_" + key, k -> drawAvatar(key.substring(0, key.lastIndexOf('_')), key.endsWith("_small") ? 100 : 300));
            }
        } else if (req.path.startsWith("/covers/") && server.backend.userExists(key)) {
            bytes = stored.computeIfAbsent("cover_" + key, k -> drawCover(key));
        }
        if (bytes == null) {
            req.send(404, "text/plain", "no such picture".getBytes(StandardCharsets.UTF_8));
        } else {
            req.send(200, contentType(bytes), bytes);
        }
    }

    static String contentType(byte[] b) {
        if (b != null && b.length > 4) {
            if ((b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
            if ((b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) return "image/jpeg";
            if (b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
            if (b.length > 12 && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') return "image/webp";
            if (b[0] == '{' || b[0] == '[') return "application/json; charset=utf-8";
        }
        return "application/octet-stream";
    }

    private static String extension(byte[] b) {
        String type = contentType(b);
        return type.startsWith("image/") ? "." + type.substring(6).replace("jpeg", "jpg") : "";
    }

    private static Color colorFor(String seed) {
        float hue = (seed.hashCode() & 0xffff) / 65536f;
        return Color.getHSBColor(hue, 0.45f, 0.75f);
    }

    private static byte[] drawAvatar(String userId, int side) {
        BufferedImage img = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(colorFor(userId));
        g.fillRect(0, 0, side, side);
        g.setColor(new Color(255, 255, 255, 200));
        g.fillOval(side * 3 / 10, side / 6, side * 2 / 5, side * 2 / 5);
        g.fillOval(side / 6, side * 3 / 5, side * 2 / 3, side * 3 / 5);
        g.dispose();
        return png(img);
    }

    private static byte[] drawCover(String userId) {
        BufferedImage img = new BufferedImage(480, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color c = colorFor(userId);
        g.setColor(c.darker());
        g.fillRect(0, 0, 480, 200);
        g.setColor(c);
        for (int i = 0; i < 6; i++) g.fillOval(i * 90 - 30, 120 - (i % 2) * 40, 140, 140);
        g.dispose();
        return png(img);
    }

    private static BufferedImage scaled(BufferedImage src, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

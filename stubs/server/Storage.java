// Part of the replacement of the app's servers (stubs/server; README), not the real service.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.linecorp.moments.api.ApiResultCode;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import server.MomentsServer.Call;
import server.MomentsServer.Reply;
import server.Store.Blob;
import server.Store.Feed;

/**
 * Part of the replacement of the app's servers (not the real service): the object storage (uploads to
 * /obs/{f,p,a}/name answered with x-obs-hash and x-obs-oid, downloads from /cdn/{hash}, with Range), the web
 * share page (/web/{id}/{feedId}), the notice, help and terms pages (/lan/...) and the tracking collector
 * (/tracking/event, /tracking/error).
 */
final class Storage {

    static void register(MomentsServer s) {
        s.prefix("/obs/", Storage::upload);
        s.prefix("/cdn/", Storage::download);
        s.prefix("/web/", Storage::sharePage);
        s.prefix("/lan/", Storage::lanPage);
        s.prefix("/tracking/", Storage::track);
    }

    // ---- object storage

    /**
     * POST /obs/{f|p|a}/{name}, the body being the file. x-obs-params is base64 JSON {"ver","name","type"}:
     * the name must be the path's and the type the folder's (f video, p image, a file). The uploader needs a
     * session or a registration temp key. The hash is the content's SHA-1; each upload gets its own oid.
     */
    private static Object upload(Call c) {
        if (!"POST".equals(c.method)) {
            return plain(405, "POST only");
        }
        Store s = c.store;
        String[] parts = c.rest.split("/", 2);
        String type = parts[0].equals("f") ? "video" : parts[0].equals("p") ? "image" : parts[0].equals("a") ? "file" : null;
        if (type == null || parts.length < 2 || parts[1].isEmpty()) {
            return plain(404, "no such folder");
        }
        String token = c.header("X-Mom-AccessToken");
        String tempKey = c.header("X-Mom-T-Token");
        if ((token == null || !s.sessions.containsKey(token)) && (tempKey == null || !s.tempKeys.containsKey(tempKey))) {
            return plain(401, "session or temp key required");
        }
        JsonObject params;
        try {
            params = JsonParser.parseString(new String(Base64.getDecoder().decode(c.header("x-obs-params")),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return plain(400, "bad x-obs-params");
        }
        if (!parts[1].equals(Accounts.str(params, "name")) || !type.equals(Accounts.str(params, "type"))) {
            return plain(400, "x-obs-params do not match the path");
        }
        if (c.body.length == 0) {
            return plain(400, "empty file");
        }
        Blob b = new Blob();
        b.hash = sha1(c.body);
        b.oid = "o" + (s.nextObjectId++);
        b.type = type;
        b.contentType = type.equals("video") ? "video/mp4" : type.equals("image") ? "image/jpeg" : "application/octet-stream";
        b.bytes = c.body;
        s.blobs.put(b.hash, b);
        JsonObject jo = new JsonObject();
        jo.addProperty("hash", b.hash);
        jo.addProperty("oid", b.oid);
        Reply r = Reply.json(200, jo);
        r.headers.put("x-obs-hash", b.hash);
        r.headers.put("x-obs-oid", b.oid);
        return r;
    }

    /**
     * GET /cdn/{hash}: the file as uploaded; /cdn/{hash}/mp4: the video (one quality is kept);
     * /cdn/{hash}/c.360x640: the still of a video, which is the first frame of the sprite posted with it
     * (the uploaded file when no feed names one). A Range of bytes gets 206.
     */
    private static Object download(Call c) {
        if (!"GET".equals(c.method) && !"HEAD".equals(c.method)) {
            return plain(405, "GET only");
        }
        Store s = c.store;
        String[] parts = c.rest.split("/", 2);
        Blob b = s.blobs.get(parts[0]);
        String variant = parts.length > 1 ? parts[1] : "";
        if (b == null || !(variant.isEmpty() || variant.equals("mp4") || variant.equals("c.360x640"))
                || (variant.equals("mp4") && !b.type.equals("video"))) {
            return plain(404, "no such object");
        }
        byte[] bytes = b.bytes;
        String contentType = b.contentType;
        if (variant.equals("c.360x640")) {
            byte[] frame = still(s, b);
            if (frame != null) {
                bytes = frame;
                contentType = "image/jpeg";
            }
        }
        return ranged(c, contentType, bytes);
    }

    /**
     * The first JPEG of the sprite posted with the video. A sprite is big-endian ints frame count, duration,
     * type, 0, then per frame time, size and the JPEG bytes.
     */
    private static byte[] still(Store s, Blob video) {
        for (Feed f : s.feeds.values()) {
            if (video.hash.equals(f.string("video_obs_hash"))) {
                Blob sprite = s.blobs.get(f.string("thumbnail_obs_hash"));
                if (sprite == null || sprite.bytes.length < 24) {
                    return null;
                }
                ByteBuffer bb = ByteBuffer.wrap(sprite.bytes);
                if (bb.getInt(0) < 1) {
                    return null;
                }
                int size = bb.getInt(20);
                if (size <= 0 || 24 + size > sprite.bytes.length) {
                    return null;
                }
                return Arrays.copyOfRange(sprite.bytes, 24, 24 + size);
            }
        }
        return null;
    }

    private static Reply ranged(Call c, String contentType, byte[] bytes) {
        Reply r;
        String range = c.header("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] se = range.substring(6).split("-", -1);
            long start, end;
            try {
                if (se[0].isEmpty()) {
                    start = Math.max(0, bytes.length - Long.parseLong(se[1]));
                    end = bytes.length - 1;
                } else {
                    start = Long.parseLong(se[0]);
                    end = se[1].isEmpty() ? bytes.length - 1 : Math.min(bytes.length - 1, Long.parseLong(se[1]));
                }
            } catch (NumberFormatException e) {
                start = -1;
                end = -1;
            }
            if (start < 0 || start > end || start >= bytes.length) {
                r = Reply.bytes(416, contentType, new byte[0]);
                r.headers.put("Content-Range", "bytes */" + bytes.length);
                return r;
            }
            r = Reply.bytes(206, contentType, Arrays.copyOfRange(bytes, (int) start, (int) end + 1));
            r.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
        } else {
            r = Reply.bytes(200, contentType, bytes);
        }
        r.headers.put("Accept-Ranges", "bytes");
        if ("HEAD".equals(c.method)) {
            r.body = new byte[0];
        }
        return r;
    }

    private static String sha1(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- web

    /** GET /web/{author id}/{feedId}: the page a shared link opens, for a public feed of that author. */
    private static Object sharePage(Call c) {
        Store s = c.store;
        String[] parts = c.rest.split("/");
        Feed f = null;
        if (parts.length == 2) {
            try {
                f = s.feeds.get(Long.parseLong(parts[1]));
            } catch (NumberFormatException e) {
                f = null;
            }
        }
        Store.Account author = f == null ? null : s.accounts.get(f.authorId);
        if (f == null || f.status != 1 || !author.handle.equalsIgnoreCase(parts[0])) {
            return Reply.html(404, page("Not found", "<p>This moment is not available.</p>"));
        }
        String video = "/cdn/" + f.string("video_obs_hash");
        String title = f.string("title");
        StringBuilder body = new StringBuilder();
        body.append("<video src=\"").append(esc(video)).append("\" poster=\"").append(esc(video)).append("/c.360x640\" controls loop></video>");
        body.append("<p><b>").append(esc(author.displayName)).append("</b> @").append(esc(author.handle)).append("</p>");
        if (title != null) {
            body.append("<p>").append(esc(title)).append("</p>");
        }
        if (f.string("placeName") != null) {
            body.append("<p>").append(esc(f.string("placeName"))).append("</p>");
        }
        body.append("<p>").append(f.likes.size()).append(" likes · ").append(s.commentCount(f)).append(" comments · ")
                .append(f.views).append(" views</p>");
        return Reply.html(200, page(title != null ? title : author.displayName, body.toString()));
    }

    /** GET /lan/{notice|help|terms|legal|privacy}[?lang=..]: the settings and registration web pages. */
    private static Object lanPage(Call c) {
        switch (c.rest) {
            case "notice":
                StringBuilder posts = new StringBuilder();
                for (Store.Bulletin b : c.store.boardPosts) {
                    if (b.type.equals("notice")) {
                        posts.insert(0, "<h2>" + esc(b.title) + "</h2><p>" + esc(b.body) + "</p>");
                    }
                }
                return Reply.html(200, page("Notice", posts.length() > 0 ? posts.toString() : "<p>There are no notices.</p>"));
            case "help":
                return Reply.html(200, page("Help", "<h2>Posting</h2><p>Record a moment, choose a place and post it. "
                        + "Private moments are seen only by you.</p><h2>Map</h2><p>Your public moments appear on the map "
                        + "when location is on. Turn the map off in Settings to hide it from others.</p>"));
            case "terms":
                return Reply.html(200, page("Terms of Use", "<p>By using the service you agree to post only content "
                        + "you have the right to share, and to respect other users.</p>"));
            case "legal":
                return Reply.html(200, page("Rules", "<p>Content that is violent, sexual, hateful or infringes the "
                        + "rights of others is removed. Accounts that break the rules may be blocked from posting.</p>"));
            case "privacy":
                return Reply.html(200, page("Privacy Policy", "<p>The service keeps your profile, your moments with "
                        + "their place and location, and your likes, comments and follows, to run the service.</p>"));
            default:
                return Reply.html(404, page("Not found", "<p>No such page.</p>"));
        }
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>" + esc(title) + "</title></head><body><h1>" + esc(title)
                + "</h1>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- tracking

    /**
     * POST /tracking/event or /tracking/error: a JSON object, deflated (Content-Encoding: deflate) when it was
     * large. Kept in order; answered 200 with {} (the default tracking settings).
     */
    private static Object track(Call c) {
        if (!"POST".equals(c.method) || !(c.rest.equals("event") || c.rest.equals("error"))) {
            return plain(404, "no such path");
        }
        byte[] body = c.body;
        if ("deflate".equalsIgnoreCase(c.header("Content-Encoding"))) {
            body = inflate(body);
        }
        JsonElement je = null;
        try {
            je = body == null ? null : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            je = null;
        }
        if (je == null || !je.isJsonObject()) {
            return plain(400, "JSON object expected");
        }
        c.store.tracked.computeIfAbsent(c.rest, k -> new ArrayList<>()).add(je.toString());
        return Reply.json(200, new JsonObject());
    }

    /** zlib, else raw deflate; null when neither. */
    private static byte[] inflate(byte[] data) {
        for (boolean raw : new boolean[]{false, true}) {
            Inflater inflater = new Inflater(raw);
            try {
                inflater.setInput(data);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                while (!inflater.finished()) {
                    int n = inflater.inflate(buf);
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                        break;
                    }
                    out.write(buf, 0, n);
                }
                if (inflater.finished()) {
                    return out.toByteArray();
                }
            } catch (DataFormatException e) {
                // try the other form
            } finally {
                inflater.end();
            }
        }
        return null;
    }

    private static Reply plain(int status, String message) {
        JsonObject jo = new JsonObject();
        ApiResultCode code = status == 404 ? ApiResultCode.NOT_FOUND : status == 401 ? ApiResultCode.AUTH_FAIL : ApiResultCode.BAD_REQUEST;
        jo.addProperty("code", code.getCode());
        jo.addProperty("message", message);
        return Reply.json(status, jo);
    }
}

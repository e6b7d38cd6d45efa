/*
 * Seed registers a fresh person on the shared MomentsServer through two login.json round trips,
 * then, for each post, uploads the app's intro.mp4 asset and a drawn sprite to the storage
 * endpoint and posts a GeoJSON Feature to createFeed. Every request goes through call, which POSTs
 * with a JSON content type, copies three known response headers into a caller's reply map and
 * throws on any status other than 200 or 422. act and lineFriends reuse call for single requests.
 * The static mid is overwritten by each posts call, so it names only the most recently registered
 * person.
 */
package com.linecorp.moments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import server.MomentsServer;

/**
 * Host side, for the start command and tests: a second person's device that posts moments through the server
 * replacement's own API (register over login.json, upload a clip, a real MP4: the app's own intro, and a thumbnail
 * sprite to the storage, createFeed), so that the app has posts from the server to show.
 */
public final class Seed {

    private static final String[] PLACES = {"Tokyo Tower", "Shibuya Crossing", "Ueno Park", "Odaiba Beach"};

    /** The LINE mid of the person posts registered last. */
    public static String mid;

    /** Registers a new person and makes n public posts; returns that person's session key. */
    public static String posts(int n) throws Exception {
        String url = MomentsServer.shared().url();
        // "%032x" zero-pads the nanoTime long to 32 hex digits, so mid is always 33 characters:
        // "U" plus those digits.
        mid = "U" + String.format("%032x", System.nanoTime());
        String line = "LT." + mid + "." + System.currentTimeMillis();
        JsonObject user = new JsonObject();
        user.addProperty("accountId", mid);
        user.addProperty("accountProvider", "Line");
        user.addProperty("platform", "Android");
        Map<String, String> headers = new HashMap<>();
        headers.put("X-AC-AccessToken", line);
        Map<String, String> reply = new HashMap<>();
        // The first login carries no id and its reply must hold X-Mom-T-Token, which the second
        // login sends alongside the access token; the same reply map collects the session key from
        // the second call.
        call(url + "/login.json", headers, user.toString().getBytes(StandardCharsets.UTF_8), reply);
        headers.put("X-Mom-T-Token", reply.get("X-Mom-T-Token"));
        // substring(25) of the 33-character mid keeps its last 8 hex digits, so the id is "seed"
        // followed by 8 characters.
        user.addProperty("id", "seed" + mid.substring(25));
        user.addProperty("displayName", "Moments Seed");
        user.addProperty("agreementVersion", "1");
        user.addProperty("countryCode", "jp");
        call(url + "/login.json", headers, user.toString().getBytes(StandardCharsets.UTF_8), reply);
        String session = reply.get("X-Mom-AccessToken");
        Map<String, String> auth = new HashMap<>();
        auth.put("X-Mom-AccessToken", session);
        byte[] clip;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("intro.mp4")) {
            clip = in.readAllBytes();
        }
        // Each post uploads the clip again, so n posts make 2n uploads and n createFeed calls;
        // with n of zero or less the person is still registered but has no posts.
        for (int i = 0; i < n; i++) {
            String video = upload(url, auth, "f", "video", clip);
            String sprite = upload(url, auth, "a", "file", sprite(i));
            JsonObject props = new JsonObject();
            props.addProperty("video_obs_hash", video);
            props.addProperty("thumbnail_obs_hash", sprite);
            // The index cycles over the four places: i = 5 gives "Moment 6 at Shibuya Crossing
            // #seed" and placeId "seed-1".
            props.addProperty("title", "Moment " + (i + 1) + " at " + PLACES[i % PLACES.length] + " #seed");
            props.addProperty("status", 1);
            props.addProperty("countryCode", "jp");
            props.addProperty("placeId", "seed-" + (i % PLACES.length));
            props.addProperty("placeName", PLACES[i % PLACES.length]);
            props.addProperty("placeAddress", "Tokyo");
            props.addProperty("placeX", 139.70 + i * 0.01);
            props.addProperty("placeY", 35.66 + i * 0.01);
            JsonArray point = new JsonArray();
            // Coordinates step by 0.01 per post (i = 2 gives about 139.72, 35.68) and go longitude
            // first, matching placeX and placeY.
            point.add(139.70 + i * 0.01);
            point.add(35.66 + i * 0.01);
            JsonObject geometry = new JsonObject();
            geometry.addProperty("type", "Point");
            geometry.add("coordinates", point);
            JsonObject feature = new JsonObject();
            feature.addProperty("type", "Feature");
            feature.add("geometry", geometry);
            feature.add("properties", props);
            call(url + "/api/feed/createFeed.json", auth, feature.toString().getBytes(StandardCharsets.UTF_8), reply);
        }
        return session;
    }

    /**
     * Another party's act through the server's own API (the notice service's operator, LINE, another person's device):
     * POSTs the JSON body (or none) to the path, with the given header name and value pairs.
     */
    public static void act(String path, String json, String... headers) throws Exception {
        Map<String, String> h = new HashMap<>();
        // Arguments are read as name and value pairs; an odd trailing name is dropped, so five
        // arguments give two headers.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            h.put(headers[i], headers[i + 1]);
        }
        // An empty json string sends an empty body; the reply headers are collected into a
        // throwaway map and discarded.
        call(MomentsServer.shared().url() + path, h, json.getBytes(StandardCharsets.UTF_8), new HashMap<String, String>());
    }

    /** The LINE account mid makes friendMid its LINE friend, on LINE. */
    public static void lineFriends(String mid, String friendMid) throws Exception {
        // The access token is built the same way as in posts, with a fresh timestamp.
        act("/line/friends", "{\"mid\":\"" + friendMid + "\"}", "X-AC-ID", mid,
                "X-AC-AccessToken", "LT." + mid + "." + System.currentTimeMillis());
    }

    private static String upload(String url, Map<String, String> auth, String folder, String type, byte[] body)
            throws Exception {
        // The same generated name goes into both the Base64 JSON of x-obs-params and the URL path;
        // the returned hash is null if the reply lacks x-obs-hash.
        String name = "seed" + System.nanoTime();
        Map<String, String> headers = new HashMap<>(auth);
        headers.put("x-obs-params", Base64.getEncoder().encodeToString(
                ("{\"ver\":\"2.0\",\"name\":\"" + name + "\",\"type\":\"" + type + "\"}").getBytes(StandardCharsets.UTF_8)));
        Map<String, String> reply = new HashMap<>();
        call(url + "/obs/" + folder + "/" + name, headers, body, reply);
        return reply.get("x-obs-hash");
    }

    /** A thumbnail sprite of one JPEG frame: ints frame count, duration, type, 0, then time, size and the JPEG. */
    private static byte[] sprite(int i) {
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The hue steps 67 degrees per post and wraps at 360: i = 3 gives 201, i = 6 gives 42.
        canvas.drawColor(Color.HSVToColor(new float[]{(i * 67) % 360, 0.5f, 0.8f}));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(180, 320, 90, paint);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
        // The 24 header bytes are six 4-byte ints, written big-endian by ByteBuffer's default
        // order: 1 frame, 3000, type 0, 0, time 0, then the JPEG length.
        ByteBuffer bb = ByteBuffer.allocate(24 + jpeg.size());
        bb.putInt(1).putInt(3000).putInt(0).putInt(0).putInt(0).putInt(jpeg.size()).put(jpeg.toByteArray());
        return bb.array();
    }

    private static void call(String url, Map<String, String> headers, byte[] body, Map<String, String> reply)
            throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Content-Type is JSON for every call, binary uploads included, unless the headers map
        // sets its own value on the next lines.
        c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        for (Map.Entry<String, String> h : headers.entrySet()) {
            c.setRequestProperty(h.getKey(), h.getValue());
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        int status = c.getResponseCode();
        // Only these three headers are copied; one missing from this reply keeps any value an
        // earlier call put in a reused map.
        for (String key : new String[]{"X-Mom-T-Token", "X-Mom-AccessToken", "x-obs-hash"}) {
            if (c.getHeaderField(key) != null) {
                reply.put(key, c.getHeaderField(key));
            }
        }
        // getErrorStream can return null, hence the null check; the body is read to its end and
        // discarded.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            while (in != null && in.read() >= 0) {
                // drained
            }
        }
        // The headers are already recorded when this throws; any status besides 200 and 422, other
        // 2xx codes included, fails the call.
        if (status != 200 && status != 422) {
            throw new IllegalStateException(url + " answered " + status);
        }
    }

    private Seed() {
    }
}

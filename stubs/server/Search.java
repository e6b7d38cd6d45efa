// Part of the replacement of the app's servers (stubs/server; README), not the real service.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.linecorp.moments.api.ApiResultCode;
import com.linecorp.moments.model.Place;
import com.linecorp.moments.model.Tag;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import server.MomentsServer.ApiError;
import server.MomentsServer.Call;
import server.MomentsServer.Reply;
import server.Store.Account;
import server.Store.Feed;
import server.Store.Spot;

/**
 * Part of the replacement of the app's servers (not the real service): search and autocomplete over users,
 * hashtags (parsed from titles) and places, the hot lists, the feeds of a tag or place, places near a point,
 * and the static map image. The place catalogue is the seed list below (real places with their coordinates)
 * plus the places posts made known.
 */
final class Search {

    private static final int LIMIT = 30;
    /** How far nearPlace looks for catalogue places, and nearPlaceTags for places with posts. */
    private static final double NEAR_PLACE_M = 10000;
    private static final double NEAR_TAG_M = 20000;

    private static final Object[][] SEED = {
            {"pl-tokyo-tower", "Tokyo Tower", "4-2-8 Shibakoen, Minato City, Tokyo", 139.7454, 35.6586},
            {"pl-shibuya-crossing", "Shibuya Crossing", "2-2-1 Dogenzaka, Shibuya City, Tokyo", 139.7005, 35.6595},
            {"pl-tokyo-station", "Tokyo Station", "1 Chome Marunouchi, Chiyoda City, Tokyo", 139.7671, 35.6812},
            {"pl-sensoji", "Senso-ji", "2-3-1 Asakusa, Taito City, Tokyo", 139.7967, 35.7148},
            {"pl-tokyo-skytree", "Tokyo Skytree", "1-1-2 Oshiage, Sumida City, Tokyo", 139.8107, 35.7101},
            {"pl-osaka-castle", "Osaka Castle", "1-1 Osakajo, Chuo Ward, Osaka", 135.5262, 34.6873},
            {"pl-fushimi-inari", "Fushimi Inari Taisha", "68 Fukakusa Yabunouchicho, Fushimi Ward, Kyoto", 135.7727, 34.9671},
            {"pl-gyeongbokgung", "Gyeongbokgung Palace", "161 Sajik-ro, Jongno-gu, Seoul", 126.9770, 37.5796},
            {"pl-n-seoul-tower", "N Seoul Tower", "105 Namsangongwon-gil, Yongsan-gu, Seoul", 126.9882, 37.5512},
            {"pl-myeongdong", "Myeongdong", "Myeong-dong, Jung-gu, Seoul", 126.9850, 37.5636},
            {"pl-gangnam-station", "Gangnam Station", "396 Gangnam-daero, Gangnam-gu, Seoul", 127.0276, 37.4979},
            {"pl-taipei-101", "Taipei 101", "7 Xinyi Road Section 5, Xinyi District, Taipei", 121.5645, 25.0340},
            {"pl-grand-palace", "The Grand Palace", "Na Phra Lan Road, Phra Nakhon, Bangkok", 100.4913, 13.7500},
            {"pl-marina-bay-sands", "Marina Bay Sands", "10 Bayfront Avenue, Singapore", 103.8607, 1.2834},
            {"pl-eiffel-tower", "Eiffel Tower", "Champ de Mars, 5 Avenue Anatole France, Paris", 2.2945, 48.8584},
            {"pl-louvre", "Louvre Museum", "Rue de Rivoli, Paris", 2.3376, 48.8606},
            {"pl-big-ben", "Big Ben", "Westminster, London", -0.1246, 51.5007},
            {"pl-times-square", "Times Square", "Manhattan, New York, NY", -73.9855, 40.7580},
            {"pl-central-park", "Central Park", "New York, NY", -73.9654, 40.7829},
            {"pl-golden-gate", "Golden Gate Bridge", "Golden Gate Bridge, San Francisco, CA", -122.4783, 37.8199},
            {"pl-googleplex", "Googleplex", "1600 Amphitheatre Parkway, Mountain View, CA", -122.0841, 37.4220},
            {"pl-shoreline", "Shoreline Amphitheatre", "1 Amphitheatre Parkway, Mountain View, CA", -122.0808, 37.4268},
            {"pl-computer-history", "Computer History Museum", "1401 N Shoreline Blvd, Mountain View, CA", -122.0774, 37.4143},
            {"pl-sydney-opera", "Sydney Opera House", "Bennelong Point, Sydney NSW", 151.2153, -33.8568},
    };

    static void register(MomentsServer s) {
        for (Object[] p : SEED) {
            s.fStore.places.put((String) p[0], new Spot((String) p[0], (String) p[1], (String) p[2], (Double) p[3], (Double) p[4]));
        }
        s.route("GET", "/api/search/user/autocomplete", Search::userAutocomplete);
        s.route("GET", "/api/search/hashtag/autocomplete", c -> result("tags", tags(c.store, query(c), null)));
        s.route("GET", "/api/search/place/autocomplete", c -> result("places", placeTags(c.store, query(c), null)));
        s.route("POST", "/api/search/getHotInfo", Search::getHotInfo);
        s.route("GET", "/api/search/place/nearPlaceTags", Search::nearPlaceTags);
        s.route("GET", "/api/search/place/nearPlace", Search::nearPlace);
        s.route("GET", "/api/search/place/recommend/autocomplete", c -> recommend(c, false));
        s.route("GET", "/api/search/place/recommend/text", c -> recommend(c, true));
        s.route("GET", "/api/search/place/recommend/detailPlace", Search::detailPlace);
        s.route("POST", "/api/search/placetag", Search::placeFeeds);
        s.route("POST", "/api/search/hashtag", Search::tagFeeds);
        s.route("GET", "/api/search/hashtag", c -> Reply.json(200, result("tags", tags(c.store, query(c), null))));
        s.route("GET", "/api/search/getStaticMapImage", Search::staticMap);
    }

    /** The query of a search; none matches nothing. */
    private static String query(Call c) {
        String q = c.param("query");
        return q == null ? "" : q.trim();
    }

    /** A SearchResult of one kind: the other keys stay out, as the app takes the first list present. */
    private static JsonObject result(String key, JsonArray list) {
        JsonObject jo = new JsonObject();
        jo.add(key, list);
        return jo;
    }

    // ---- users

    /** Users whose id or name holds the query, those starting with it first, then by followers. */
    private static Object userAutocomplete(Call c) {
        Store s = c.store;
        String q = lower(query(c));
        List<Account> found = new ArrayList<>();
        if (!q.isEmpty()) {
            for (Account a : s.accounts.values()) {
                if (lower(a.handle).contains(q) || lower(a.displayName).contains(q)) {
                    found.add(a);
                }
            }
        }
        found.sort(Comparator.comparing((Account a) -> !(lower(a.handle).startsWith(q) || lower(a.displayName).startsWith(q)))
                .thenComparing(a -> -s.followerIds(a.userId).size()));
        return result("users", users(s, found, c.viewer()));
    }

    private static JsonArray users(Store s, List<Account> list, Account viewer) {
        JsonArray users = new JsonArray();
        for (Account a : Store.slice(list, 0, LIMIT)) {
            users.add(Accounts.tree(Accounts.user(s, a, viewer)));
        }
        return users;
    }

    // ---- tags

    /**
     * Tags of public feeds holding the query (null = all), those starting with it first, then by feed count;
     * country narrows the feeds counted.
     */
    private static JsonArray tags(Store s, String query, String country) {
        String q = lower(strip(query));
        List<Tag> found = new ArrayList<>();
        for (Store.TagRec t : s.tags.values()) {
            String key = lower(t.name);
            if (q != null && (q.isEmpty() || !key.contains(q))) {
                continue;
            }
            int count = 0;
            for (Feed f : s.feeds.values()) {
                if (f.status == 1 && f.tagKeys.contains(key) && inCountry(f, country)) {
                    count++;
                }
            }
            if (count > 0) {
                Tag tag = new Tag();
                tag.code = t.code;
                tag.name = t.name;
                tag.count = count;
                found.add(tag);
            }
        }
        found.sort(Comparator.comparing((Tag t) -> q != null && !lower(t.name).startsWith(q)).thenComparing(t -> -t.count));
        JsonArray tags = new JsonArray();
        for (Tag t : Store.slice(found, 0, LIMIT)) {
            tags.add(Accounts.tree(t));
        }
        return tags;
    }

    // ---- places

    /** Places public feeds were posted at, whose name or address holds the query (null = all), by feed count. */
    private static JsonArray placeTags(Store s, String query, String country) {
        String q = lower(query);
        List<Place> found = new ArrayList<>();
        for (Spot p : s.places.values()) {
            if (q != null && (q.isEmpty() || !(lower(p.name).contains(q) || lower(p.address).contains(q)))) {
                continue;
            }
            int count = placeCount(s, p, country);
            if (count > 0) {
                found.add(place(p, count, true));
            }
        }
        found.sort(Comparator.comparing((Place p) -> -p.count));
        return places(found);
    }

    private static int placeCount(Store s, Spot p, String country) {
        int count = 0;
        for (Feed f : s.feeds.values()) {
            if (f.status == 1 && p.id.equals(f.string("placeId")) && inCountry(f, country)) {
                count++;
            }
        }
        return count;
    }

    private static Object nearPlaceTags(Call c) {
        Store s = c.store;
        double lat = c.needDouble("lat"), lng = c.needDouble("lng");
        List<Spot> near = near(s, lat, lng, NEAR_TAG_M);
        List<Place> found = new ArrayList<>();
        for (Spot p : near) {
            int count = placeCount(s, p, null);
            if (count > 0) {
                found.add(place(p, count, true));
            }
        }
        return result("places", places(found));
    }

    /** Catalogue places within NEAR_PLACE_M of the point, nearest first. */
    private static Object nearPlace(Call c) {
        Store s = c.store;
        List<Place> found = new ArrayList<>();
        for (Spot p : near(s, c.needDouble("lat"), c.needDouble("lng"), NEAR_PLACE_M)) {
            found.add(place(p, placeCount(s, p, null), true));
        }
        return result("places", places(found));
    }

    /**
     * The place picker: catalogue places whose name or address holds the query, nearest to lat/lng first.
     * Text search answers full places; autocomplete answers suggestions without coordinates (x, y = 0),
     * which the app completes through detailPlace.
     */
    private static Object recommend(Call c, boolean withPoint) {
        Store s = c.store;
        String q = lower(query(c));
        double lat = c.needDouble("lat"), lng = c.needDouble("lng");
        List<Spot> found = new ArrayList<>();
        if (!q.isEmpty()) {
            for (Spot p : s.places.values()) {
                if (lower(p.name).contains(q) || lower(p.address).contains(q)) {
                    found.add(p);
                }
            }
        }
        found.sort(Comparator.comparing((Spot p) -> Store.distance(lat, lng, p.y, p.x)));
        List<Place> out = new ArrayList<>();
        for (Spot p : found) {
            out.add(place(p, placeCount(s, p, null), withPoint));
        }
        return result("places", places(out));
    }

    private static Object detailPlace(Call c) {
        Spot p = c.store.places.get(c.need("placeId"));
        if (p == null) {
            throw new ApiError(ApiResultCode.NOT_FOUND);
        }
        JsonObject jo = new JsonObject();
        jo.add("place", Accounts.tree(place(p, placeCount(c.store, p, null), true)));
        return jo;
    }

    private static List<Spot> near(Store s, double lat, double lng, double radius) {
        List<Spot> found = new ArrayList<>();
        for (Spot p : s.places.values()) {
            if (Store.distance(lat, lng, p.y, p.x) <= radius) {
                found.add(p);
            }
        }
        found.sort(Comparator.comparing((Spot p) -> Store.distance(lat, lng, p.y, p.x)));
        return found;
    }

    private static Place place(Spot p, int count, boolean withPoint) {
        Place place = new Place();
        place.id = p.id;
        place.name = p.name;
        place.address = p.address;
        place.x = withPoint ? p.x : 0;
        place.y = withPoint ? p.y : 0;
        place.count = count;
        return place;
    }

    private static JsonArray places(List<Place> list) {
        JsonArray places = new JsonArray();
        for (Place p : Store.slice(list, 0, LIMIT)) {
            places.add(Accounts.tree(p));
        }
        return places;
    }

    // ---- hot lists

    /** Users by followers, places and tags by public feeds; countryCode narrows all three. */
    private static Object getHotInfo(Call c) {
        Store s = c.store;
        String country = c.param("countryCode");
        List<Account> users = new ArrayList<>();
        for (Account a : s.accounts.values()) {
            if (country == null || country.equalsIgnoreCase(a.countryCode)) {
                users.add(a);
            }
        }
        users.sort(Comparator.comparing((Account a) -> -s.followerIds(a.userId).size()).thenComparing(a -> -a.registerTime));
        JsonObject jo = new JsonObject();
        jo.add("users", users(s, users, c.viewer()));
        jo.add("places", placeTags(s, null, country));
        jo.add("tags", tags(s, null, country));
        return jo;
    }

    private static boolean inCountry(Feed f, String country) {
        return country == null || country.equalsIgnoreCase(f.string("countryCode"));
    }

    // ---- feeds of a place or tag

    private static Object placeFeeds(Call c) {
        String id = c.need("id");
        List<Feed> list = new ArrayList<>();
        for (Feed f : c.store.feeds.values()) {
            if (f.status == 1 && id.equals(f.string("placeId"))) {
                list.add(f);
            }
        }
        return sorted(c, list);
    }

    /** The query arrives URL-encoded twice (ApiHelper encodes it, the form again): one more decode here. */
    private static Object tagFeeds(Call c) throws UnsupportedEncodingException {
        String key = lower(strip(URLDecoder.decode(c.need("query"), "UTF-8")));
        List<Feed> list = new ArrayList<>();
        for (Feed f : c.store.feeds.values()) {
            if (f.status == 1 && f.tagKeys.contains(key)) {
                list.add(f);
            }
        }
        return sorted(c, list);
    }

    /** sortOrder 1: by likes; 0: newest first. */
    private static Object sorted(Call c, List<Feed> list) {
        list.sort(Feeds.NEWEST);
        if (c.intParam("sortOrder", 1) == 1) {
            list.sort(Comparator.comparing((Feed f) -> -f.likes.size()).thenComparing(Feeds.NEWEST));
        }
        return Feeds.page(c, list, c.viewer(), false, "baseTime");
    }

    // ---- static map

    /**
     * A PNG map of size WxH centred on lat,lng at the zoom: Web Mercator tile borders as a grid, the public
     * feeds and catalogue places in view as dots, and a pin at the centre. No map tiles are drawn.
     */
    private static Object staticMap(Call c) {
        int zoom = Math.max(0, Math.min(21, c.intParam("zoom", 16)));
        String[] size = c.need("size").split("x");
        String[] center = c.need("center").split(",");
        int w, h;
        double lat, lng;
        try {
            w = Integer.parseInt(size[0].trim());
            h = Integer.parseInt(size[1].trim());
            lat = Double.parseDouble(center[0].trim());
            lng = Double.parseDouble(center[1].trim());
        } catch (RuntimeException e) {
            throw new ApiError(ApiResultCode.INVALID_PARAM_ERROR, "bad size or center");
        }
        if (w <= 0 || h <= 0 || w > 2048 || h > 2048) {
            throw new ApiError(ApiResultCode.INVALID_PARAM_ERROR, "bad size");
        }
        int[] px = new int[w * h];
        java.util.Arrays.fill(px, 0xEDEAE2);
        double world = 256 * Math.pow(2, zoom);
        double cx = worldX(lng, world), cy = worldY(lat, world);
        double left = cx - w / 2.0, top = cy - h / 2.0;
        for (int x = 0; x < w; x++) {
            if (Math.floorMod((long) Math.floor(left + x), 256) == 0) {
                for (int y = 0; y < h; y++) {
                    px[y * w + x] = 0xD0CCC0;
                }
            }
        }
        for (int y = 0; y < h; y++) {
            if (Math.floorMod((long) Math.floor(top + y), 256) == 0) {
                for (int x = 0; x < w; x++) {
                    px[y * w + x] = 0xD0CCC0;
                }
            }
        }
        for (Spot p : c.store.places.values()) {
            dot(px, w, h, worldX(p.x, world) - left, worldY(p.y, world) - top, 4, 0x4A90D9);
        }
        for (Feed f : c.store.feeds.values()) {
            if (f.status == 1 && f.lng != null) {
                dot(px, w, h, worldX(f.lng, world) - left, worldY(f.lat, world) - top, 3, 0x2EBD59);
            }
        }
        dot(px, w, h, w / 2.0, h / 2.0, 8, 0xE0383E);
        dot(px, w, h, w / 2.0, h / 2.0, 3, 0xFFFFFF);
        return Reply.bytes(200, "image/png", png(w, h, px));
    }

    private static double worldX(double lng, double world) {
        return (lng + 180) / 360 * world;
    }

    private static double worldY(double lat, double world) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
    }

    private static void dot(int[] px, int w, int h, double cx, double cy, int r, int rgb) {
        for (int y = (int) Math.floor(cy - r); y <= cy + r; y++) {
            for (int x = (int) Math.floor(cx - r); x <= cx + r; x++) {
                if (x >= 0 && y >= 0 && x < w && y < h && (x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r) {
                    px[y * w + x] = rgb;
                }
            }
        }
    }

    /** An 8-bit RGB PNG of the pixels (0xRRGGBB). */
    static byte[] png(int w, int h, int[] px) {
        byte[] raw = new byte[h * (1 + w * 3)];
        int i = 0;
        for (int y = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                int p = px[y * w + x];
                raw[i++] = (byte) (p >> 16);
                raw[i++] = (byte) (p >> 8);
                raw[i++] = (byte) p;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0)
                .put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }

    private static String strip(String tag) {
        return tag != null && tag.startsWith("#") ? tag.substring(1) : tag;
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }
}

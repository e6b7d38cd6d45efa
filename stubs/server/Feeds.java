// Part of the replacement of the app's servers (stubs/server; README), not the real service.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.linecorp.moments.api.ApiResultCode;
import com.linecorp.moments.model.AddComment;
import com.linecorp.moments.model.Author;
import com.linecorp.moments.model.Comment;
import com.linecorp.moments.model.Notification;
import com.linecorp.moments.util.AccountHelper.AccountProvider;
import com.naver.maroon.feature.SimpleFeature;
import com.naver.maroon.util.GeometryHelper;
import com.naver.maroon.util.JsonHelper;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import server.MomentsServer.ApiError;
import server.MomentsServer.Call;
import server.MomentsServer.Reply;
import server.Store.Account;
import server.Store.Feed;
import server.Store.Remark;

/**
 * Part of the replacement of the app's servers (not the real service): feeds (posting, the hot, recent,
 * user, liked, following and map lists, clustering on a grid per zoom), likes, views, reports, and the
 * comments of a feed. A feed goes out as the app's SimpleFeature in GeoJSON, written by JsonHelper.
 */
final class Feeds {

    /** What createFeed keeps of the posted feature and writes back with it. */
    private static final String[] POSTED = {"video_obs_hash", "thumbnail_obs_hash", "title", "loadingColor",
            "placeId", "placeName", "placeAddress", "placeX", "placeY", "recordingRotation", "countryCode",
            "user_agent", "fps"};
    /** ADMIN-TOKEN of updateFeedPoint: the app's R.string.admin_token. */
    private static final String ADMIN_TOKEN = "admin";
    /** Likes (of feeds and comments) one account may give within LIKE_WINDOW_MS before EXCEED_LIMIT_REQUEST. */
    private static final int LIKE_LIMIT = 60;
    private static final long LIKE_WINDOW_MS = 60 * 1000;
    private static final int DEFAULT_PAGE = 70;
    private static final int MAX_ZOOM = 21;

    static void register(MomentsServer s) {
        s.route("POST", "/api/feed/createFeed.json", Feeds::createFeed);
        s.route("POST", "/api/feed/getHotFeeds", Feeds::getHotFeeds);
        s.route("POST", "/api/feed/getFeeds", Feeds::getFeeds);
        s.route("POST", "/api/feed/getClusteringFeeds", Feeds::getClusteringFeeds);
        s.route("POST", "/api/feed/getFeed", Feeds::getFeed);
        s.route("GET", "/api/feed/getUserFeedsEnvelope", Feeds::getUserFeedsEnvelope);
        s.route("POST", "/api/feed/like", Feeds::like);
        s.route("POST", "/api/feed/disLike", Feeds::disLike);
        s.route("POST", "/api/feed/notifyPlay", Feeds::notifyPlay);
        s.route("POST", "/api/feed/delete", Feeds::delete);
        s.route("POST", "/api/feed/makeFeedPublic", Feeds::makeFeedPublic);
        s.route("POST", "/api/feed/reportFeed", Feeds::reportFeed);
        s.route("POST", "/api/feed/updateFeedPoint", Feeds::updateFeedPoint);
        s.route("POST", "/api/user/getUserFeeds", Feeds::getUserFeeds);
        s.route("POST", "/api/user/getUserLikeFeeds", Feeds::getUserLikeFeeds);
        s.route("POST", "/api/user/getMyFollowingFeeds", Feeds::getMyFollowingFeeds);
        s.route("POST", "/api/comment/getComment", Feeds::getComment);
        s.route("POST", "/api/comment/addComment", Feeds::addComment);
        s.route("POST", "/api/comment/likeComment", Feeds::likeComment);
        s.route("POST", "/api/comment/disLikeComment", Feeds::disLikeComment);
        s.route("POST", "/api/comment/deleteComment", Feeds::deleteComment);
        s.route("POST", "/api/comment/reportComment", Feeds::reportComment);
    }

    // ---- posting

    /**
     * Stores the posted feature with its point and place and answers the new id. An account under a penalty
     * gets code 1 in a 200 with the remaining ms (≤0 = for ever) instead.
     */
    private static Object createFeed(Call c) {
        Store s = c.store;
        Account me = c.session();
        long now = System.currentTimeMillis();
        Long remain = me.penaltyRemaining(now);
        if (remain != null) {
            return Reply.envelope(ApiResultCode.FAIL.getCode(), new JsonPrimitive(remain));
        }
        if (c.header("X-AC-AccessToken") != null) {
            // Also shared on LINE's timeline: the LINE token must be the poster's own.
            Accounts.checkProviderToken(AccountProvider.Line, c.header("X-AC-ID"), c.header("X-AC-AccessToken"));
        }
        SimpleFeature in;
        try {
            in = JsonHelper.fromJson(JsonParser.parseString(new String(c.body, StandardCharsets.UTF_8)),
                    SimpleFeature.class, ClassLoader.getSystemClassLoader());
        } catch (JsonParseException | IllegalStateException e) {
            in = null;
        }
        if (in == null) {
            throw new ApiError(ApiResultCode.INVALID_PARAM_ERROR, "feature expected");
        }
        int status = in.getInt("status", 1);
        if (in.getString("video_obs_hash", null) == null || (status != 0 && status != 1)) {
            throw new ApiError(ApiResultCode.INVALID_PARAM_ERROR);
        }
        Feed f = new Feed();
        f.id = s.nextFeedId++;
        f.authorId = me.userId;
        f.time = now;
        f.status = status;
        for (String key : POSTED) {
            Object v = in.getObject(key, null);
            if (v != null) {
                f.props.put(key, v);
            }
        }
        Geometry g = in.getDefaultGeometry();
        if (g != null) {
            Coordinate p = g.getCoordinate();
            f.lng = p.x;
            f.lat = p.y;
        }
        String placeId = in.getString("placeId", null);
        if (placeId != null && !s.places.containsKey(placeId) && in.hasProperty("placeX")) {
            s.places.put(placeId, new Store.Spot(placeId, in.getString("placeName", ""),
                    in.getString("placeAddress", ""), in.getDouble("placeX", 0), in.getDouble("placeY", 0)));
        }
        f.tagKeys.addAll(s.tagKeys(in.getString("title", null)));
        s.feeds.put(f.id, f);
        return new JsonPrimitive(f.id);
    }

    // ---- lists

    /** Public feeds by likes, comments and views, newest first among equals; countryCode narrows them. */
    private static Object getHotFeeds(Call c) {
        String country = c.param("countryCode");
        List<Feed> list = new ArrayList<>();
        for (Feed f : c.store.feeds.values()) {
            if (f.status == 1 && (country == null || country.equalsIgnoreCase(f.string("countryCode")))) {
                list.add(f);
            }
        }
        Map<Long, Integer> score = new LinkedHashMap<>();
        for (Feed f : list) {
            score.put(f.id, f.likes.size() * 3 + c.store.commentCount(f) * 2 + f.views);
        }
        list.sort(Comparator.comparing((Feed f) -> score.get(f.id)).reversed().thenComparing(Feeds.NEWEST));
        return page(c, list, c.viewer(), true, "hotTime");
    }

    /** The feeds inside visibleCorners (one or more rings of 4 lng,lat corners), newest first. */
    private static Object getFeeds(Call c) {
        List<Feed> list = inside(c, parseRings(c.need("visibleCorners")));
        list.sort(NEWEST);
        return page(c, list, c.viewer(), false, "baseTime");
    }

    private static Object getFeed(Call c) {
        Feed f = feed(c, c.needLong("feedId"));
        JsonArray feeds = new JsonArray();
        feeds.add(feature(c.store, f, c.viewer()));
        JsonObject page = new JsonObject();
        page.add("feeds", feeds);
        page.addProperty("totalCount", 1);
        return page;
    }

    private static Object getUserFeeds(Call c) {
        Store s = c.store;
        Account a = Accounts.account(c, "userId");
        Account viewer = c.viewer();
        List<Feed> list = new ArrayList<>();
        for (Feed f : s.feeds.values()) {
            if (f.authorId == a.userId && s.visible(f, viewer)) {
                list.add(f);
            }
        }
        list.sort(NEWEST);
        return page(c, list, viewer, true, "baseTime");
    }

    /** The feeds a user liked, last liked first. */
    private static Object getUserLikeFeeds(Call c) {
        Store s = c.store;
        Account a = Accounts.account(c, "userId");
        Account viewer = c.viewer();
        List<Feed> list = new ArrayList<>();
        for (Feed f : s.feeds.values()) {
            if (f.likes.containsKey(a.userId) && s.visible(f, viewer)) {
                list.add(f);
            }
        }
        list.sort(Comparator.comparing((Feed f) -> f.likes.get(a.userId)).reversed());
        return page(c, list, viewer, true, "baseTime");
    }

    /**
     * The feeds of the people the caller follows, newest first. Someone who follows nobody gets other
     * people's public feeds in a seeded shuffle instead, each marked recommendUserFeed.
     */
    private static Object getMyFollowingFeeds(Call c) {
        Store s = c.store;
        Account me = c.session();
        List<Long> leaders = s.followingIds(me.userId);
        List<Feed> list = new ArrayList<>();
        boolean recommend = leaders.isEmpty();
        for (Feed f : s.feeds.values()) {
            if (f.status == 1 && (recommend ? f.authorId != me.userId : leaders.contains(f.authorId))) {
                list.add(f);
            }
        }
        list.sort(NEWEST);
        if (!recommend) {
            return page(c, list, me, true, "baseTime");
        }
        int seed = c.param("seed") != null && c.intParam("offset", 0) > 0 ? c.intParam("seed", 1)
                : 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
        Collections.shuffle(list, new Random(seed));
        JsonObject page = page(c, list, me, true, "baseTime");
        for (JsonElement je : page.getAsJsonArray("feeds")) {
            je.getAsJsonObject().getAsJsonObject("properties").addProperty("recommendUserFeed", true);
        }
        page.addProperty("seed", seed);
        return page;
    }

    /**
     * One page of an ordered list. The first page stamps the cursor (baseTime or hotTime) with now; later
     * pages echo it and see only feeds made until then, so new posts do not shift them. An empty first page
     * is NOT_FOUND where the app shows its empty state for that.
     */
    static JsonObject page(Call c, List<Feed> ordered, Account viewer, boolean emptyIsNotFound, String cursor) {
        int offset = c.intParam("offset", 0);
        long time = offset > 0 ? c.longParam(cursor, 0) : 0;
        List<Feed> list = ordered;
        if (time > 0) {
            list = new ArrayList<>();
            for (Feed f : ordered) {
                if (f.time <= time) {
                    list.add(f);
                }
            }
        } else {
            time = System.currentTimeMillis();
        }
        if (list.isEmpty() && offset == 0 && emptyIsNotFound) {
            throw new ApiError(ApiResultCode.NOT_FOUND);
        }
        JsonArray feeds = new JsonArray();
        for (Feed f : Store.slice(list, offset, c.intParam("pageSize", DEFAULT_PAGE))) {
            feeds.add(feature(c.store, f, viewer));
        }
        JsonObject page = new JsonObject();
        page.add("feeds", feeds);
        page.addProperty("totalCount", list.size());
        page.addProperty(cursor, time);
        return page;
    }

    static final Comparator<Feed> NEWEST = Comparator.comparing((Feed f) -> f.time).thenComparing(f -> f.id).reversed();

    // ---- map

    /**
     * The map's markers: the visible feeds inside the corners, grouped by grid cell. The grid has 2^(zoom+2)
     * cells a side in Web Mercator (a quarter tile), and a cell's gridPath is its quadkey, so a cell's parent
     * at the zoom below is its gridPath minus the last digit. A cell of one feed is that feed; a cell of
     * several is a cluster at their mean point with clusterCount and their bounds (clusterMin/MaxX/Y).
     */
    private static Object getClusteringFeeds(Call c) {
        Store s = c.store;
        Account viewer = c.viewer();
        double zoom = c.needDouble("zoomLevel");
        int level = (int) Math.max(0, Math.min(MAX_ZOOM, Math.floor(zoom))) + 2;
        List<Feed> list = inside(c, parseRings(c.need("visibleCorners")));
        list.sort(NEWEST);
        Map<String, List<Feed>> cells = new LinkedHashMap<>();
        for (Feed f : list) {
            cells.computeIfAbsent(quadkey(f.lng, f.lat, level), k -> new ArrayList<>()).add(f);
        }
        JsonArray feeds = new JsonArray();
        for (Map.Entry<String, List<Feed>> cell : cells.entrySet()) {
            List<Feed> members = cell.getValue();
            if (members.size() == 1) {
                JsonObject jo = feature(s, members.get(0), viewer);
                JsonObject props = jo.getAsJsonObject("properties");
                props.addProperty("clusterCount", 1);
                props.addProperty("gridPath", cell.getKey());
                feeds.add(jo);
                continue;
            }
            double minX = 180, minY = 90, maxX = -180, maxY = -90, sumX = 0, sumY = 0;
            for (Feed f : members) {
                minX = Math.min(minX, f.lng);
                maxX = Math.max(maxX, f.lng);
                minY = Math.min(minY, f.lat);
                maxY = Math.max(maxY, f.lat);
                sumX += f.lng;
                sumY += f.lat;
            }
            SimpleFeature cluster = new SimpleFeature();
            // Negative ids keep clusters apart from feeds: -(1 followed by the quadkey digits, in base 4).
            cluster.setId(-Long.parseLong("1" + cell.getKey(), 4));
            cluster.setDefaultGeometry(GeometryHelper.createPoint(sumX / members.size(), sumY / members.size()));
            cluster.setLong("clusterCount", members.size());
            cluster.setDouble("clusterMinX", minX);
            cluster.setDouble("clusterMinY", minY);
            cluster.setDouble("clusterMaxX", maxX);
            cluster.setDouble("clusterMaxY", maxY);
            cluster.setString("gridPath", cell.getKey());
            feeds.add(JsonParser.parseString(JsonHelper.toJson(cluster)));
        }
        JsonObject page = new JsonObject();
        page.add("feeds", feeds);
        page.addProperty("totalCount", list.size());
        return page;
    }

    /** The quadkey (digits 0-3, one per level) of the Web Mercator cell holding the point. */
    static String quadkey(double lng, double lat, int level) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        double x = (lng + 180) / 360;
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        long n = 1L << level;
        long tx = Math.min(n - 1, Math.max(0, (long) Math.floor(x * n)));
        long ty = Math.min(n - 1, Math.max(0, (long) Math.floor(y * n)));
        StringBuilder key = new StringBuilder(level);
        for (int i = level; i > 0; i--) {
            long mask = 1L << (i - 1);
            key.append((char) ('0' + ((tx & mask) != 0 ? 1 : 0) + ((ty & mask) != 0 ? 2 : 0)));
        }
        return key.toString();
    }

    /**
     * Rings of 4 corners (lng,lat each, 8 numbers a ring) from a comma list; a union when there are several.
     */
    static List<double[]> parseRings(String text) {
        String[] parts = text.split(",");
        if (parts.length == 0 || parts.length % 8 != 0) {
            throw new ApiError(ApiResultCode.INVALID_PARAM_ERROR, "visibleCorners needs 8 numbers a ring");
        }
        List<double[]> rings = new ArrayList<>();
        try {
            for (int r = 0; r < parts.length; r += 8) {
                double[] ring = new double[8];
                for (int i = 0; i < 8; i++) {
                    ring[i] = Double.parseDouble(parts[r + i].trim());
                }
                rings.add(ring);
            }
        } catch (NumberFormatException e) {
            throw new ApiError(ApiResultCode.INVALID_PARAM_ERROR, "bad visibleCorners");
        }
        return rings;
    }

    /**
     * Inside a ring (its corners in either turn), borders included: within its bounds and on the same side
     * of every edge. A ring that is one point or a line matches only on it.
     */
    static boolean inside(double[] ring, double x, double y) {
        final double eps = 1e-9;
        double minX = Math.min(Math.min(ring[0], ring[2]), Math.min(ring[4], ring[6]));
        double maxX = Math.max(Math.max(ring[0], ring[2]), Math.max(ring[4], ring[6]));
        double minY = Math.min(Math.min(ring[1], ring[3]), Math.min(ring[5], ring[7]));
        double maxY = Math.max(Math.max(ring[1], ring[3]), Math.max(ring[5], ring[7]));
        if (x < minX - eps || x > maxX + eps || y < minY - eps || y > maxY + eps) {
            return false;
        }
        boolean pos = false, neg = false;
        for (int i = 0; i < 4; i++) {
            double ax = ring[2 * i], ay = ring[2 * i + 1];
            double bx = ring[(2 * i + 2) % 8], by = ring[(2 * i + 3) % 8];
            double cross = (bx - ax) * (y - ay) - (by - ay) * (x - ax);
            if (cross > eps) {
                pos = true;
            } else if (cross < -eps) {
                neg = true;
            }
        }
        return !(pos && neg);
    }

    /**
     * The visible feeds with a point inside any of the rings; with userId only that user's, and for another
     * viewer only while the user shows the map (exposeMap 1).
     */
    private static List<Feed> inside(Call c, List<double[]> rings) {
        Store s = c.store;
        Account viewer = c.viewer();
        Long userId = null;
        if (c.param("userId") != null) {
            Account a = Accounts.account(c, "userId");
            userId = a.userId;
            if (a != viewer && (a.exposeMap == null || a.exposeMap != 1)) {
                return new ArrayList<>();
            }
        }
        List<Feed> list = new ArrayList<>();
        for (Feed f : s.feeds.values()) {
            if (f.lng == null || !s.visible(f, viewer) || (userId != null && f.authorId != userId)) {
                continue;
            }
            for (double[] ring : rings) {
                if (inside(ring, f.lng, f.lat)) {
                    list.add(f);
                    break;
                }
            }
        }
        return list;
    }

    /** {"envelope":{"minx","miny","maxx","maxy"}} of a user's feeds on the map; {} when none has a point. */
    private static Object getUserFeedsEnvelope(Call c) {
        Store s = c.store;
        Account a = Accounts.account(c, "userId");
        Account viewer = c.viewer();
        JsonObject result = new JsonObject();
        double minX = 180, minY = 90, maxX = -180, maxY = -90;
        boolean any = false;
        for (Feed f : s.feeds.values()) {
            if (f.authorId == a.userId && f.lng != null && s.visible(f, viewer)) {
                any = true;
                minX = Math.min(minX, f.lng);
                maxX = Math.max(maxX, f.lng);
                minY = Math.min(minY, f.lat);
                maxY = Math.max(maxY, f.lat);
            }
        }
        if (any) {
            JsonObject env = new JsonObject();
            env.addProperty("minx", minX);
            env.addProperty("miny", minY);
            env.addProperty("maxx", maxX);
            env.addProperty("maxy", maxY);
            result.add("envelope", env);
        }
        return result;
    }

    // ---- acts on a feed

    private static Object like(Call c) {
        Store s = c.store;
        Account me = c.session();
        Feed f = feed(c, c.needLong("feedId"));
        if (f.likes.containsKey(me.userId)) {
            throw new ApiError(ApiResultCode.DUPLICATE_FEED_LIKE_TRY);
        }
        long now = countLike(me);
        f.likes.put(me.userId, now);
        s.notify(f.authorId, me.userId, Notification.Keycode.noti_like_msg.name(), f, null, null, now);
        return count("likeCount", f.likes.size());
    }

    private static Object disLike(Call c) {
        Account me = c.session();
        Feed f = feed(c, c.needLong("feedId"));
        if (f.likes.remove(me.userId) != null) {
            c.store.withdraw(me.userId, Notification.Keycode.noti_like_msg.name(), f.id, null);
        }
        return count("likeCount", f.likes.size());
    }

    /** EXCEED_LIMIT_REQUEST past LIKE_LIMIT likes in LIKE_WINDOW_MS; else counts this one and answers now. */
    private static long countLike(Account me) {
        long now = System.currentTimeMillis();
        me.likeTimes.removeIf(t -> t < now - LIKE_WINDOW_MS);
        if (me.likeTimes.size() >= LIKE_LIMIT) {
            throw new ApiError(ApiResultCode.EXCEED_LIMIT_REQUEST);
        }
        me.likeTimes.add(now);
        return now;
    }

    private static Object notifyPlay(Call c) {
        Feed f = feed(c, c.needLong("feedId"));
        f.views++;
        return count("viewCount", f.views);
    }

    private static Object delete(Call c) {
        Feed f = own(c);
        c.store.deleteFeed(f);
        return new JsonObject();
    }

    private static Object makeFeedPublic(Call c) {
        Feed f = own(c);
        if (f.status == 2) {
            throw new ApiError(ApiResultCode.BAD_REQUEST, "blocked feed");
        }
        f.status = 1;
        return count("status", f.status);
    }

    private static Object reportFeed(Call c) {
        Account me = c.session();
        Feed f = feed(c, c.needLong("feedId"));
        report(c, me, "feed", String.valueOf(f.id));
        return new JsonObject();
    }

    private static Object updateFeedPoint(Call c) {
        if (!ADMIN_TOKEN.equals(c.header("ADMIN-TOKEN"))) {
            throw new ApiError(ApiResultCode.BAD_REQUEST, "admin only");
        }
        Feed f = c.store.feeds.get(c.needLong("feedId"));
        if (f == null) {
            throw new ApiError(ApiResultCode.NOT_FOUND);
        }
        f.point = c.needLong("point");
        return count("point", f.point);
    }

    private static void report(Call c, Account me, String kind, String target) {
        Store.Report r = new Store.Report();
        r.kind = kind;
        r.reporterId = me.userId;
        r.target = target;
        r.reason = c.intParam("reason", 0);
        r.time = System.currentTimeMillis();
        c.store.reports.add(r);
    }

    /** A feed the caller may see; NOT_FOUND when it is gone or not theirs to see. */
    static Feed feed(Call c, long id) {
        Feed f = c.store.feeds.get(id);
        if (f == null || !c.store.visible(f, c.viewer())) {
            throw new ApiError(ApiResultCode.NOT_FOUND);
        }
        return f;
    }

    private static Feed own(Call c) {
        Account me = c.session();
        Feed f = c.store.feeds.get(c.needLong("feedId"));
        if (f == null) {
            throw new ApiError(ApiResultCode.NOT_FOUND);
        }
        if (f.authorId != me.userId) {
            throw new ApiError(ApiResultCode.BAD_REQUEST, "not the author");
        }
        return f;
    }

    private static JsonObject count(String name, long value) {
        JsonObject jo = new JsonObject();
        jo.addProperty(name, value);
        return jo;
    }

    // ---- comments

    /** A feed's comments, newest first (sortOrder 1: oldest first). */
    private static Object getComment(Call c) {
        Store s = c.store;
        Account viewer = c.viewer();
        Feed f = feed(c, c.needLong("feedId"));
        List<Remark> list = new ArrayList<>();
        for (Remark r : s.comments.values()) {
            if (r.feedId == f.id) {
                list.add(r);
            }
        }
        if (c.intParam("sortOrder", 0) != 1) {
            Collections.reverse(list);
        }
        JsonArray comments = new JsonArray();
        for (Remark r : Store.slice(list, c.intParam("offset", 0), c.intParam("pageSize", 50))) {
            comments.add(Accounts.tree(comment(s, r, viewer)));
        }
        JsonObject page = new JsonObject();
        page.add("comments", comments);
        page.addProperty("fTotalCountHint", list.size());
        return page;
    }

    static Comment comment(Store s, Remark r, Account viewer) {
        Comment x = new Comment();
        x.setId(r.id);
        x.setParentId(r.feedId);
        x.setContents(r.contents);
        x.setLikeCount(r.likes.size());
        x.setAlreadyLike(viewer != null && r.likes.containsKey(viewer.userId) ? 1 : 0);
        x.setCreateTime(r.time);
        x.setAuthor(Accounts.user(s, s.accounts.get(r.authorId), viewer));
        return x;
    }

    /** Body: the Comment (parentId = feed id, contents). Answers its id, time and the feed's comment count. */
    private static Object addComment(Call c) {
        Store s = c.store;
        Account me = c.session();
        Comment in = JsonHelper.fromJson(c.json(), Comment.class, ClassLoader.getSystemClassLoader());
        Feed f = feed(c, in.getParentId());
        if (in.getContents() == null || in.getContents().trim().isEmpty()) {
            throw new ApiError(ApiResultCode.INVALID_PARAM_ERROR, "empty comment");
        }
        Remark r = new Remark();
        r.id = s.nextCommentId++;
        r.feedId = f.id;
        r.authorId = me.userId;
        r.contents = in.getContents();
        r.time = System.currentTimeMillis();
        s.comments.put(r.id, r);
        s.notify(f.authorId, me.userId, Notification.Keycode.noti_comm_msg.name(), f, r.id, r.contents, r.time);
        AddComment out = new AddComment();
        out.setId(r.id);
        out.setCreateTime(r.time);
        out.setCommentCount(s.commentCount(f));
        return Accounts.tree(out);
    }

    private static Object likeComment(Call c) {
        Store s = c.store;
        Account me = c.session();
        Remark r = remark(c);
        if (r.likes.containsKey(me.userId)) {
            throw new ApiError(ApiResultCode.DUPLICATE_TRY_COMMENT_LIKE);
        }
        long now = countLike(me);
        r.likes.put(me.userId, now);
        s.notify(r.authorId, me.userId, Notification.Keycode.noti_clike_msg.name(), s.feeds.get(r.feedId), r.id,
                r.contents, now);
        return count("likeCount", r.likes.size());
    }

    private static Object disLikeComment(Call c) {
        Account me = c.session();
        Remark r = remark(c);
        if (r.likes.remove(me.userId) != null) {
            c.store.withdraw(me.userId, Notification.Keycode.noti_clike_msg.name(), r.feedId, r.id);
        }
        return count("likeCount", r.likes.size());
    }

    /** By the comment's author or the feed's. */
    private static Object deleteComment(Call c) {
        Store s = c.store;
        Account me = c.session();
        Remark r = remark(c);
        if (r.authorId != me.userId && s.feeds.get(r.feedId).authorId != me.userId) {
            throw new ApiError(ApiResultCode.BAD_REQUEST, "not the author");
        }
        s.comments.remove(r.id);
        s.notices.removeIf(n -> n.commentId != null && n.commentId == r.id);
        return count("commentCount", s.commentCount(s.feeds.get(r.feedId)));
    }

    private static Object reportComment(Call c) {
        Account me = c.session();
        Remark r = remark(c);
        report(c, me, "comment", r.feedId + "/" + r.id);
        return new JsonObject();
    }

    /** The comment id names on the feed parentId names; NOT_FOUND when either is gone. */
    private static Remark remark(Call c) {
        Feed f = feed(c, c.needLong("parentId"));
        Remark r = c.store.comments.get(c.intParam("id", 0));
        if (r == null || r.feedId != f.id) {
            throw new ApiError(ApiResultCode.NOT_FOUND);
        }
        return r;
    }

    // ---- wire form

    /**
     * A feed as the viewer sees it: what was posted, its point, featureId (the id as text, which like sends),
     * the author, status, time, the counters and alreadyLike / alreadyFollowing for the viewer.
     */
    static JsonObject feature(Store s, Feed f, Account viewer) {
        SimpleFeature sf = new SimpleFeature();
        sf.setId(f.id);
        if (f.lng != null) {
            sf.setDefaultGeometry(GeometryHelper.createPoint(f.lng, f.lat));
        }
        for (Map.Entry<String, Object> e : f.props.entrySet()) {
            sf.setObject(e.getKey(), e.getValue());
        }
        Account author = s.accounts.get(f.authorId);
        sf.setString("featureId", String.valueOf(f.id));
        sf.setObject("author", new Author(Accounts.user(s, author, viewer)));
        sf.setInt("status", f.status);
        sf.setLong("time", f.time);
        sf.setInt("likeCount", f.likes.size());
        sf.setInt("commentCount", s.commentCount(f));
        sf.setInt("viewCount", f.views);
        sf.setLong("point", f.point);
        sf.setInt("alreadyLike", viewer != null && f.likes.containsKey(viewer.userId) ? 1 : 0);
        sf.setInt("alreadyFollowing", viewer != null && s.follows(viewer.userId, f.authorId) ? 1 : 0);
        return JsonParser.parseString(JsonHelper.toJson(sf)).getAsJsonObject();
    }
}

// Part of the replacement of the app's servers (stubs/server; README), not the real service.
package server;

import com.google.android.gms.gcm.GcmDelivery;
import com.google.gson.Gson;
import com.linecorp.moments.util.AccountHelper.AccountProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the replacement of the app's servers (not the real service): the in-memory state of the service
 * and the rules every area shares (who sees which feed, the counters). MomentsServer runs each call holding
 * this object's lock.
 */
final class Store {

    /** A hashtag in a title: '#' then one or more characters that are neither whitespace nor '#' (as EndCell links them). */
    static final Pattern TAG = Pattern.compile("#([^\\s#]+)");

    final Map<Long, Account> accounts = new LinkedHashMap<>();
    /** X-Mom-AccessToken → userId. */
    final Map<String, Long> sessions = new HashMap<>();
    /** X-Mom-T-Token → "provider:mid" of the unregistered account it was issued to. */
    final Map<String, String> tempKeys = new HashMap<>();
    final Map<Long, Feed> feeds = new LinkedHashMap<>();
    final Map<Integer, Remark> comments = new LinkedHashMap<>();
    /** follower → (leader → since). */
    final Map<Long, LinkedHashMap<Long, Long>> followings = new HashMap<>();
    /** leader → (follower → since). */
    final Map<Long, LinkedHashMap<Long, Long>> followers = new HashMap<>();
    final List<Notice> notices = new ArrayList<>();
    final Map<String, Spot> places = new LinkedHashMap<>();
    /** lower-case tag name → tag. */
    final Map<String, TagRec> tags = new LinkedHashMap<>();
    final Map<String, Blob> blobs = new HashMap<>();
    final List<Report> reports = new ArrayList<>();
    final Map<String, List<String>> tracked = new HashMap<>();
    /** The notice service's notices shown at start (maintenance, forceupdate, page) and its board posts. */
    final List<Bulletin> bulletins = new ArrayList<>();
    final List<Bulletin> boardPosts = new ArrayList<>();
    /** The app's latest version as the notice service announces it; null until one is set. */
    String latestVersion;
    /** LINE mid → the mids of its LINE friends (a friendship holds both ways). */
    final Map<String, Set<String>> lineFriends = new HashMap<>();

    long nextUserId = 1001;
    long nextFeedId = 1;
    int nextCommentId = 1;
    long nextNoticeId = 1;
    long nextTagCode = 1;
    long nextObjectId = 1;
    long nextBulletinId = 1;

    static final class Account {
        long userId;
        AccountProvider provider;
        String accountId;
        String handle;
        String displayName;
        String imageUrl;
        String thumbnailHash;
        String todayBio;
        String countryCode;
        String languageCode;
        String agreementVersion;
        String deviceId;
        String pushId;
        Double longitude;
        Double latitude;
        String contentLocation = "";
        Integer exposeMap = 1;
        Integer notiOp = 15;
        long point;
        String penaltyType;
        /** Penalty end in ms; 0 with a penaltyType = for ever. */
        long penaltyUntil;
        long registerTime;
        final Set<AccountProvider> related = EnumSet.noneOf(AccountProvider.class);
        /** Times of this account's recent like actions (feeds and comments), for EXCEED_LIMIT_REQUEST. */
        final List<Long> likeTimes = new ArrayList<>();

        /** Posting is blocked while a penalty runs; remaining ms, ≤0 = for ever, or null when free. */
        Long penaltyRemaining(long now) {
            if (penaltyType == null) {
                return null;
            }
            if (penaltyUntil == 0) {
                return 0L;
            }
            return penaltyUntil > now ? penaltyUntil - now : null;
        }
    }

    static final class Feed {
        long id;
        long authorId;
        long time;
        Double lng;
        Double lat;
        /** 1 public, 0 private, 2 blocked. */
        int status = 1;
        long point;
        int views;
        /** What the client posted (video_obs_hash, title, place*, loadingColor, ...), written back as is. */
        final Map<String, Object> props = new LinkedHashMap<>();
        /** liker → time. */
        final LinkedHashMap<Long, Long> likes = new LinkedHashMap<>();
        final List<String> tagKeys = new ArrayList<>();

        String string(String key) {
            Object v = props.get(key);
            return v == null ? null : v.toString();
        }
    }

    static final class Remark {
        int id;
        long feedId;
        long authorId;
        String contents;
        long time;
        final LinkedHashMap<Long, Long> likes = new LinkedHashMap<>();
    }

    static final class Notice {
        long id;
        long userId;
        long otherUserId;
        String keycode;
        Long feedId;
        Integer commentId;
        String message;
        long time;
        boolean checked;
    }

    /** A notice of the notice service: type (or board category), texts, and whom it is for (null: everyone). */
    static final class Bulletin {
        long id;
        String type;
        String title;
        String body;
        /** The app waits until the person has closed it. */
        boolean forced;
        /** A board post marked new. */
        boolean fresh;
        String country;
        String language;
    }

    /** A place of the catalogue: seed places and those posts and searches made known. */
    static final class Spot {
        String id;
        String name;
        String address;
        double x;
        double y;

        Spot(String id, String name, String address, double x, double y) {
            this.id = id;
            this.name = name;
            this.address = address;
            this.x = x;
            this.y = y;
        }
    }

    static final class TagRec {
        long code;
        String name;
    }

    static final class Blob {
        String hash;
        String oid;
        /** video, image or file (x-obs-params type). */
        String type;
        String contentType;
        byte[] bytes;
    }

    static final class Report {
        String kind;
        long reporterId;
        String target;
        int reason;
        long time;
    }

    // ---- accounts and follows

    Account byAccountId(AccountProvider provider, String accountId) {
        for (Account a : accounts.values()) {
            if (a.provider == provider && a.accountId.equals(accountId)) {
                return a;
            }
        }
        return null;
    }

    Account byHandle(String handle) {
        for (Account a : accounts.values()) {
            if (a.handle.equalsIgnoreCase(handle)) {
                return a;
            }
        }
        return null;
    }

    boolean follows(long follower, long leader) {
        Map<Long, Long> m = followings.get(follower);
        return m != null && m.containsKey(leader);
    }

    List<Long> followingIds(long follower) {
        Map<Long, Long> m = followings.get(follower);
        return m == null ? new ArrayList<Long>() : new ArrayList<>(m.keySet());
    }

    List<Long> followerIds(long leader) {
        Map<Long, Long> m = followers.get(leader);
        return m == null ? new ArrayList<Long>() : new ArrayList<>(m.keySet());
    }

    void follow(long follower, long leader, long now) {
        followings.computeIfAbsent(follower, k -> new LinkedHashMap<>()).put(leader, now);
        followers.computeIfAbsent(leader, k -> new LinkedHashMap<>()).put(follower, now);
    }

    void unfollow(long follower, long leader) {
        Map<Long, Long> m = followings.get(follower);
        if (m != null) {
            m.remove(leader);
        }
        m = followers.get(leader);
        if (m != null) {
            m.remove(follower);
        }
    }

    /**
     * Removes an account and everything it made or did: sessions, feeds (with their comments and
     * notifications), comments, likes, follows, notifications.
     */
    void deleteAccount(Account a) {
        long id = a.userId;
        sessions.values().removeIf(v -> v == id);
        for (Feed f : new ArrayList<>(feeds.values())) {
            if (f.authorId == id) {
                deleteFeed(f);
            } else {
                f.likes.remove(id);
            }
        }
        for (Remark r : new ArrayList<>(comments.values())) {
            if (r.authorId == id) {
                comments.remove(r.id);
            } else {
                r.likes.remove(id);
            }
        }
        for (Long leader : followingIds(id)) {
            unfollow(id, leader);
        }
        for (Long follower : followerIds(id)) {
            unfollow(follower, id);
        }
        notices.removeIf(n -> n.userId == id || n.otherUserId == id);
        accounts.remove(id);
    }

    // ---- feeds

    /**
     * Public feeds are seen by everyone; an author also sees own private and blocked ones.
     */
    boolean visible(Feed f, Account viewer) {
        return f.status == 1 || (viewer != null && viewer.userId == f.authorId);
    }

    void deleteFeed(Feed f) {
        feeds.remove(f.id);
        comments.values().removeIf(r -> r.feedId == f.id);
        notices.removeIf(n -> n.feedId != null && n.feedId == f.id);
    }

    int commentCount(Feed f) {
        int n = 0;
        for (Remark r : comments.values()) {
            if (r.feedId == f.id) {
                n++;
            }
        }
        return n;
    }

    /** Registers the hashtags of a title (first spelling wins) and returns their keys. */
    List<String> tagKeys(String title) {
        List<String> keys = new ArrayList<>();
        if (title == null) {
            return keys;
        }
        Matcher m = TAG.matcher(title);
        while (m.find()) {
            String name = m.group(1);
            String key = name.toLowerCase(Locale.ROOT);
            if (!keys.contains(key)) {
                keys.add(key);
            }
            if (!tags.containsKey(key)) {
                TagRec t = new TagRec();
                t.code = nextTagCode++;
                t.name = name;
                tags.put(key, t);
            }
        }
        return keys;
    }

    // ---- user counters

    int feedCount(Account a, Account viewer) {
        int n = 0;
        for (Feed f : feeds.values()) {
            if (f.authorId == a.userId && visible(f, viewer)) {
                n++;
            }
        }
        return n;
    }

    long viewCount(Account a) {
        long n = 0;
        for (Feed f : feeds.values()) {
            if (f.authorId == a.userId) {
                n += f.views;
            }
        }
        return n;
    }

    int giveLikeCount(Account a) {
        int n = 0;
        for (Feed f : feeds.values()) {
            if (f.likes.containsKey(a.userId)) {
                n++;
            }
        }
        return n;
    }

    // ---- notifications

    /**
     * A notification to userId about otherUserId's act; none for one's own acts. When the user has a push id and
     * the kind is on in notiOp (1 like, 2 comment, 4 comment-like, 8 follow; null: all), it goes out as a push too.
     */
    void notify(long userId, long otherUserId, String keycode, Feed feed, Integer commentId, String message, long now) {
        if (userId == otherUserId) {
            return;
        }
        Notice n = new Notice();
        n.id = nextNoticeId++;
        n.userId = userId;
        n.otherUserId = otherUserId;
        n.keycode = keycode;
        n.feedId = feed != null ? feed.id : null;
        n.commentId = commentId;
        n.message = message;
        n.time = now;
        notices.add(n);
        Account to = accounts.get(userId);
        int bit = Arrays.asList("noti_like_msg", "noti_comm_msg", "noti_clike_msg", "noti_follow_msg").indexOf(keycode);
        if (to != null && to.pushId != null && (to.notiOp == null || bit < 0 || (to.notiOp & (1 << bit)) != 0)) {
            String payload = new Gson().toJson(Accounts.notification(this, n, to));
            GcmDelivery.send(to.pushId, Collections.singletonMap("payload", payload));
        }
    }

    /** Withdraws the notifications of an act that was undone (dislike, unfollow, deleted comment). */
    void withdraw(long otherUserId, String keycode, Long feedId, Integer commentId) {
        for (Iterator<Notice> it = notices.iterator(); it.hasNext(); ) {
            Notice n = it.next();
            if (n.otherUserId == otherUserId && n.keycode.equals(keycode)
                    && (feedId == null || feedId.equals(n.feedId))
                    && (commentId == null || commentId.equals(n.commentId))) {
                it.remove();
            }
        }
    }

    int unchecked(long userId) {
        int n = 0;
        for (Notice x : notices) {
            if (x.userId == userId && !x.checked) {
                n++;
            }
        }
        return n;
    }

    // ---- helpers

    static <T> List<T> slice(List<T> all, int offset, int size) {
        if (offset < 0 || size <= 0 || offset >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(offset, Math.min(all.size(), offset + size)));
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}

// Part of the replacement of the app's servers (stubs/server; README), not the real service.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.linecorp.moments.api.ApiResultCode;
import com.linecorp.moments.model.BlockInfo;
import com.linecorp.moments.model.MyProfile;
import com.linecorp.moments.model.NotiInfo;
import com.linecorp.moments.model.Notification;
import com.linecorp.moments.model.User;
import com.linecorp.moments.model.UserProfile;
import com.linecorp.moments.util.AccountHelper.AccountProvider;
import com.naver.maroon.util.JsonHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import server.MomentsServer.ApiError;
import server.MomentsServer.Call;
import server.MomentsServer.Reply;
import server.Store.Account;

/**
 * Part of the replacement of the app's servers (not the real service): accounts and sessions (login.json
 * with the LINE token check, registration through the temp key), profiles and their updates, follows (also of
 * LINE friends, whom LINE's part here, /line/friends, keeps), reports, the posting block and the notification history.
 */
final class Accounts {

    /** A user id (handle): what RegisterActivity accepts. */
    private static final Pattern HANDLE = Pattern.compile("[A-Za-z0-9_]{1,25}");
    private static final int MAX_NAME = 20;

    static void register(MomentsServer s) {
        s.route("POST", "/login.json", Accounts::login);
        s.route("POST", "/api/user/logoff.json", Accounts::logoff);
        s.route("POST", "/api/user/checkAvailableUserId.json", Accounts::checkAvailableUserId);
        s.route("POST", "/api/user/updateUserInfo", Accounts::updateUserInfo);
        s.route("POST", "/api/user/updateProfileImageInfo.json", Accounts::updateProfileImageInfo);
        s.route("POST", "/api/user/updatePushId", Accounts::updatePushId);
        s.route("GET", "/api/user/getMyInfo", c -> myProfile(c.store, c.session()));
        s.route("POST", "/api/user/getUserProfile", Accounts::getUserProfile);
        s.route("POST", "/api/user/getUserFollowers", c -> users(c, true));
        s.route("POST", "/api/user/getUserFollowings", c -> users(c, false));
        s.route("POST", "/api/user/follow", Accounts::follow);
        s.route("POST", "/api/user/unFollow", Accounts::unFollow);
        s.route("POST", "/api/user/followingLineFriends", Accounts::followingLineFriends);
        s.route("POST", "/line/friends", Accounts::lineFriend);
        s.route("POST", "/api/user/deleteAccount", Accounts::deleteAccount);
        s.route("POST", "/api/user/addOtherAccount", Accounts::addOtherAccount);
        s.route("POST", "/api/user/deleteOtherAccount", Accounts::deleteOtherAccount);
        s.route("POST", "/api/user/reportProfile", Accounts::reportProfile);
        s.route("POST", "/api/user/checkFeedCreateBlockUser", Accounts::checkFeedCreateBlockUser);
        s.route("POST", "/api/user/getMyNotiHistory", Accounts::getMyNotiHistory);
        s.route("POST", "/api/user/checkNotiItem", Accounts::checkNotiItem);
        s.route("POST", "/api/user/checkNotiNewBadge", Accounts::checkNotiNewBadge);
    }

    // ---- login and registration

    /**
     * A known account signs in. An unknown one gets NEED_TO_REGISTER with a temp key (X-Mom-T-Token); the
     * same call carrying that key and an id registers it. The provider token is checked first.
     */
    private static Object login(Call c) {
        Store s = c.store;
        JsonObject body = c.json();
        String mid = str(body, "accountId");
        AccountProvider provider = provider(body);
        checkProviderToken(provider, mid, c.header("X-AC-AccessToken"));
        String handle = str(body, "id");
        long now = System.currentTimeMillis();
        Account a = s.byAccountId(provider, mid);
        if (a == null) {
            String key = provider + ":" + mid;
            String tempKey = c.header("X-Mom-T-Token");
            if (handle == null || tempKey == null || !key.equals(s.tempKeys.get(tempKey))) {
                String issued = "T." + UUID.randomUUID().toString().replace("-", "");
                s.tempKeys.put(issued, key);
                throw new ApiError(ApiResultCode.NEED_TO_REGISTER).header("X-Mom-T-Token", issued);
            }
            checkHandle(s, handle, null, ApiResultCode.INVALID_USER_ID_FORMAT);
            String name = str(body, "displayName");
            checkName(name);
            a = new Account();
            a.userId = s.nextUserId++;
            a.provider = provider;
            a.accountId = mid;
            a.handle = handle;
            a.displayName = name;
            a.todayBio = str(body, "todayBio");
            a.imageUrl = str(body, "imageUrl");
            a.thumbnailHash = str(body, "thumbnailHash");
            a.agreementVersion = str(body, "agreementVersion");
            a.countryCode = lower(str(body, "countryCode"));
            a.registerTime = now;
            a.related.add(provider);
            s.accounts.put(a.userId, a);
            s.tempKeys.remove(tempKey);
        } else if (handle != null && c.header("X-Mom-T-Token") != null) {
            throw new ApiError(ApiResultCode.ALREADY_REGISTERED_ACCOUNT);
        }
        if (str(body, "deviceId") != null) {
            a.deviceId = str(body, "deviceId");
        }
        if (str(body, "pushId") != null) {
            pushId(s, a, str(body, "pushId"));
        }
        if (str(body, "languageCode") != null) {
            a.languageCode = str(body, "languageCode");
        }
        if (provider == AccountProvider.Line && mid.equals(c.header("X-AC-ID"))) {
            followLineFriends(s, a);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        s.sessions.put(token, a.userId);
        c.replyHeaders.put("X-Mom-AccessToken", token);
        return myProfile(s, a);
    }

    /**
     * LINE: the token the LINE SDK stand-in issues is "LT." + mid + "." + issue time, for the account's mid.
     * Other providers: a token must be present.
     */
    static void checkProviderToken(AccountProvider provider, String mid, String token) {
        boolean ok = mid != null && token != null;
        if (ok && provider == AccountProvider.Line) {
            ok = token.startsWith("LT." + mid + ".");
        }
        if (!ok) {
            throw new ApiError(ApiResultCode.ACCOUNT_PROVIDER_VALID_FAIL);
        }
    }

    private static AccountProvider provider(JsonObject body) {
        String p = str(body, "accountProvider");
        try {
            return p == null ? AccountProvider.Line : AccountProvider.valueOf(p);
        } catch (IllegalArgumentException e) {
            throw new ApiError(ApiResultCode.INVALID_PARAM_ERROR, "unknown accountProvider " + p);
        }
    }

    private static void checkHandle(Store s, String handle, Account self, ApiResultCode badFormat) {
        if (handle == null || !HANDLE.matcher(handle).matches()) {
            throw new ApiError(badFormat);
        }
        Account other = s.byHandle(handle);
        if (other != null && other != self) {
            throw new ApiError(ApiResultCode.DUPLICATE_USER_ID);
        }
    }

    private static void checkName(String name) {
        if (name == null || name.trim().isEmpty() || name.codePointCount(0, name.length()) > MAX_NAME) {
            throw new ApiError(ApiResultCode.INVALID_USER_DISPLAY_NAME_FORMAT);
        }
    }

    /** Ends the session; the device stops receiving pushes for the account. */
    private static Object logoff(Call c) {
        Account a = c.session();
        c.store.sessions.remove(c.header("X-Mom-AccessToken"));
        String device = str(c.json(), "deviceId");
        if (device != null && device.equals(a.deviceId)) {
            a.pushId = null;
        }
        return new JsonObject();
    }

    /**
     * An id is available when it has the id format and no other account uses it (case ignored). A bad format
     * answers INVALID_USER_DISPLAY_NAME_FORMAT, the code the app shows its id-format message for.
     */
    private static Object checkAvailableUserId(Call c) {
        checkHandle(c.store, c.param("id"), c.viewer(), ApiResultCode.INVALID_USER_DISPLAY_NAME_FORMAT);
        return new JsonPrimitive(true);
    }

    // ---- profile

    /**
     * Merges the fields the body carries (the app sends a few settings, or the whole edited profile).
     */
    private static Object updateUserInfo(Call c) {
        Account a = c.session();
        JsonObject u = c.json();
        String handle = str(u, "id");
        if (handle != null && !handle.equals(a.handle)) {
            checkHandle(c.store, handle, a, ApiResultCode.INVALID_USER_ID_FORMAT);
            a.handle = handle;
        }
        if (u.has("displayName") && !u.get("displayName").isJsonNull()) {
            String name = u.get("displayName").getAsString();
            checkName(name);
            a.displayName = name;
        }
        if (has(u, "todayBio")) {
            a.todayBio = u.get("todayBio").getAsString();
        }
        if (has(u, "imageUrl")) {
            a.imageUrl = u.get("imageUrl").getAsString();
        }
        if (has(u, "thumbnailHash")) {
            a.thumbnailHash = u.get("thumbnailHash").getAsString();
        }
        if (has(u, "contentLocation")) {
            a.contentLocation = lower(u.get("contentLocation").getAsString());
        }
        if (has(u, "notiOp")) {
            a.notiOp = u.get("notiOp").getAsInt();
        }
        if (has(u, "exposeMap")) {
            a.exposeMap = u.get("exposeMap").getAsInt();
        }
        if (has(u, "latitude") && has(u, "longitude")) {
            a.latitude = u.get("latitude").getAsDouble();
            a.longitude = u.get("longitude").getAsDouble();
        }
        if (has(u, "countryCode")) {
            a.countryCode = lower(u.get("countryCode").getAsString());
        }
        if (has(u, "languageCode")) {
            a.languageCode = u.get("languageCode").getAsString();
        }
        if (has(u, "agreementVersion")) {
            a.agreementVersion = u.get("agreementVersion").getAsString();
        }
        return myProfile(c.store, a);
    }

    /** Answers the bare MyProfile, without the envelope. */
    private static Object updateProfileImageInfo(Call c) {
        Account a = c.session();
        JsonObject u = c.json();
        a.imageUrl = str(u, "imageUrl");
        a.thumbnailHash = str(u, "thumbnailHash");
        return Reply.json(200, myProfile(c.store, a));
    }

    private static Object updatePushId(Call c) {
        Account a = c.session();
        JsonObject u = c.json();
        if (has(u, "deviceId")) {
            a.deviceId = u.get("deviceId").getAsString();
        }
        if (has(u, "pushId")) {
            pushId(c.store, a, u.get("pushId").getAsString());
        }
        if (has(u, "languageCode")) {
            a.languageCode = u.get("languageCode").getAsString();
        }
        return myProfile(c.store, a);
    }

    /** A device's push id belongs to the account last signed in on it. */
    private static void pushId(Store s, Account a, String pushId) {
        for (Account other : s.accounts.values()) {
            if (pushId.equals(other.pushId)) {
                other.pushId = null;
            }
        }
        a.pushId = pushId;
    }

    private static Object getUserProfile(Call c) {
        Account a = account(c, "userId");
        UserProfile p = new UserProfile();
        p.setUserInfo(user(c.store, a, c.viewer()));
        return tree(p);
    }

    /** A user's followers or followings, newest first; each user carries alreadyFollowing for the caller. */
    private static Object users(Call c, boolean followers) {
        Store s = c.store;
        Account a = account(c, "userId");
        Account viewer = c.viewer();
        List<Long> ids = followers ? s.followerIds(a.userId) : s.followingIds(a.userId);
        Collections.reverse(ids);
        int offset = c.intParam("offset", 0);
        if (ids.isEmpty() && offset == 0) {
            throw new ApiError(ApiResultCode.NOT_FOUND);
        }
        JsonArray list = new JsonArray();
        for (Long id : Store.slice(ids, offset, c.intParam("pageSize", 50))) {
            list.add(tree(user(s, s.accounts.get(id), viewer)));
        }
        JsonObject page = new JsonObject();
        page.add("users", list);
        page.addProperty("fTotalCountHint", ids.size());
        return page;
    }

    // ---- follows

    private static Object follow(Call c) {
        Account me = c.session();
        Account leader = account(c, "leaderId");
        if (leader == me) {
            throw new ApiError(ApiResultCode.BAD_REQUEST, "cannot follow oneself");
        }
        if (c.store.follows(me.userId, leader.userId)) {
            throw new ApiError(ApiResultCode.DUPLICATE_TRY_FOLLOWING);
        }
        long now = System.currentTimeMillis();
        c.store.follow(me.userId, leader.userId, now);
        c.store.notify(leader.userId, me.userId, Notification.Keycode.noti_follow_msg.name(), null, null, null, now);
        return followCounts(c.store, leader);
    }

    private static Object unFollow(Call c) {
        Account me = c.session();
        Account leader = account(c, "leaderId");
        c.store.unfollow(me.userId, leader.userId);
        c.store.withdraw(me.userId, Notification.Keycode.noti_follow_msg.name(), null, null);
        return followCounts(c.store, leader);
    }

    private static JsonObject followCounts(Store s, Account leader) {
        JsonObject jo = new JsonObject();
        jo.addProperty("followerCount", s.followerIds(leader.userId).size());
        return jo;
    }

    /**
     * Follows the caller's LINE friends who use the service and answers how many it followed. The token must be
     * the caller's LINE token.
     */
    private static Object followingLineFriends(Call c) {
        Account me = c.session();
        String mid = c.header("X-AC-ID");
        if (mid == null || !mid.equals(me.accountId)) {
            throw new ApiError(ApiResultCode.ACCOUNT_PROVIDER_VALID_FAIL);
        }
        checkProviderToken(AccountProvider.Line, mid, c.header("X-AC-AccessToken"));
        JsonObject jo = new JsonObject();
        jo.addProperty("followed", followLineFriends(c.store, me));
        return jo;
    }

    /** Follows each LINE friend of the account who has an account here and is not followed yet; answers how many. */
    private static int followLineFriends(Store s, Account me) {
        int followed = 0;
        long now = System.currentTimeMillis();
        for (String mid : s.lineFriends.getOrDefault(me.accountId, Collections.<String>emptySet())) {
            Account friend = s.byAccountId(AccountProvider.Line, mid);
            if (friend != null && friend != me && !s.follows(me.userId, friend.userId)) {
                s.follow(me.userId, friend.userId, now);
                s.notify(friend.userId, me.userId, Notification.Keycode.noti_follow_msg.name(), null, null, null, now);
                followed++;
            }
        }
        return followed;
    }

    /**
     * POST /line/friends {"mid"}: LINE's part, one person's act there; the caller (X-AC-ID with its LINE token)
     * and that LINE account become friends.
     */
    private static Object lineFriend(Call c) {
        String mid = c.header("X-AC-ID");
        checkProviderToken(AccountProvider.Line, mid, c.header("X-AC-AccessToken"));
        String friend = str(c.json(), "mid");
        if (friend == null || friend.equals(mid)) {
            throw new ApiError(ApiResultCode.INVALID_PARAM_ERROR, "a friend's mid expected");
        }
        c.store.lineFriends.computeIfAbsent(mid, k -> new HashSet<>()).add(friend);
        c.store.lineFriends.computeIfAbsent(friend, k -> new HashSet<>()).add(mid);
        return new JsonObject();
    }

    // ---- account

    private static Object deleteAccount(Call c) {
        c.store.deleteAccount(c.session());
        return new JsonObject();
    }

    private static Object addOtherAccount(Call c) {
        Account me = c.session();
        JsonObject u = c.json();
        AccountProvider provider = provider(u);
        String mid = str(u, "accountId");
        checkProviderToken(provider, mid, c.header("X-AC-AccessToken"));
        Account other = c.store.byAccountId(provider, mid);
        if (other != null && other != me) {
            throw new ApiError(ApiResultCode.ALREADY_REGISTERED_ACCOUNT);
        }
        me.related.add(provider);
        return myProfile(c.store, me);
    }

    private static Object deleteOtherAccount(Call c) {
        Account me = c.session();
        AccountProvider provider = provider(c.json());
        if (provider == me.provider) {
            throw new ApiError(ApiResultCode.BAD_REQUEST, "the sign-in account cannot be unlinked");
        }
        me.related.remove(provider);
        return myProfile(c.store, me);
    }

    private static Object reportProfile(Call c) {
        Account me = c.session();
        Account a = account(c, "userId");
        if (a == me) {
            throw new ApiError(ApiResultCode.BAD_REQUEST, "cannot report oneself");
        }
        Store.Report r = new Store.Report();
        r.kind = "profile";
        r.reporterId = me.userId;
        r.target = String.valueOf(a.userId);
        r.reason = c.intParam("reason", 0);
        r.time = System.currentTimeMillis();
        c.store.reports.add(r);
        return new JsonObject();
    }

    /** Posting is available unless the account is under a penalty (remainTime ≤ 0 = for ever). */
    private static Object checkFeedCreateBlockUser(Call c) {
        Account me = c.session();
        Long remain = me.penaltyRemaining(System.currentTimeMillis());
        BlockInfo info = new BlockInfo();
        info.setAvailable(remain == null);
        info.setRemainTime(remain == null ? 0L : remain);
        return tree(info);
    }

    // ---- notifications

    private static Object getMyNotiHistory(Call c) {
        Store s = c.store;
        Account me = c.session();
        List<Store.Notice> mine = new ArrayList<>();
        for (Store.Notice n : s.notices) {
            if (n.userId == me.userId) {
                mine.add(n);
            }
        }
        Collections.reverse(mine);
        int offset = c.intParam("offset", 0);
        if (mine.isEmpty() && offset == 0) {
            throw new ApiError(ApiResultCode.NOT_FOUND);
        }
        JsonArray list = new JsonArray();
        for (Store.Notice n : Store.slice(mine, offset, c.intParam("pageSize", 100))) {
            list.add(tree(notification(s, n, me)));
        }
        JsonObject page = new JsonObject();
        page.add("notifications", list);
        return page;
    }

    static Notification notification(Store s, Store.Notice n, Account viewer) {
        Notification x = new Notification();
        x.setId(n.id);
        x.setChecked(n.checked ? 1 : 0);
        Notification.PushType type = x.new PushType();
        type.setKeycode(n.keycode);
        type.setName(typeName(n.keycode));
        x.setType(type);
        x.setFeedId(n.feedId);
        Store.Feed f = n.feedId != null ? s.feeds.get(n.feedId) : null;
        if (f != null) {
            x.setFeedObsHash(f.string("video_obs_hash"));
        }
        Account other = s.accounts.get(n.otherUserId);
        if (other != null) {
            x.setOtherUser(user(s, other, viewer));
        }
        x.setMessage(n.message);
        x.setCreateTime(n.time);
        return x;
    }

    private static String typeName(String keycode) {
        switch (Notification.Keycode.valueOf(keycode)) {
            case noti_follow_msg:
                return "FOLLOW";
            case noti_like_msg:
                return "LIKE";
            case noti_comm_msg:
                return "COMMENT";
            case noti_clike_msg:
                return "COMMENT_LIKE";
            default:
                return "REPORT";
        }
    }

    private static Object checkNotiItem(Call c) {
        Account me = c.session();
        long id = c.needLong("id");
        for (Store.Notice n : c.store.notices) {
            if (n.id == id && n.userId == me.userId) {
                n.checked = true;
                return unchecked(c.store, me);
            }
        }
        throw new ApiError(ApiResultCode.NOT_FOUND);
    }

    /** The badge was seen: every notification of the caller counts as checked. */
    private static Object checkNotiNewBadge(Call c) {
        Account me = c.session();
        for (Store.Notice n : c.store.notices) {
            if (n.userId == me.userId) {
                n.checked = true;
            }
        }
        return unchecked(c.store, me);
    }

    private static JsonObject unchecked(Store s, Account me) {
        JsonObject jo = new JsonObject();
        jo.addProperty("fUnCheckedTotalCount", s.unchecked(me.userId));
        return jo;
    }

    // ---- wire forms

    /**
     * A user as the viewer sees it: the public profile with every counter, alreadyFollowing for the viewer,
     * and for the account itself also its settings and device fields.
     */
    static User user(Store s, Account a, Account viewer) {
        User u = new User();
        u.setUserId(a.userId);
        u.setId(a.handle);
        u.setDisplayName(a.displayName);
        u.setImageUrl(a.imageUrl);
        u.setThumbnailHash(a.thumbnailHash);
        u.setTodayBio(a.todayBio);
        u.setCountryCode(a.countryCode);
        u.setRegisterTime(a.registerTime);
        u.setExposeMap(a.exposeMap);
        u.setAccountProvider(a.provider);
        u.setFeedCount(s.feedCount(a, viewer));
        u.setViewCount(s.viewCount(a));
        u.setGiveLikeCount(s.giveLikeCount(a));
        u.setFollowerCount(s.followerIds(a.userId).size());
        u.setFollowingCount(s.followingIds(a.userId).size());
        u.setAlreadyFollowing(viewer != null && s.follows(viewer.userId, a.userId) ? 1 : 0);
        if (viewer == a) {
            u.setAccountId(a.accountId);
            u.setDeviceId(a.deviceId);
            u.setPushId(a.pushId);
            u.setLanguageCode(a.languageCode);
            u.setAgreementVersion(a.agreementVersion);
            u.setLatitude(a.latitude);
            u.setLongitude(a.longitude);
            u.setContentLocation(a.contentLocation);
            u.setNotiOp(a.notiOp);
            u.setPoint(a.point);
            u.setPenaltyType(a.penaltyType);
            Long remain = a.penaltyRemaining(System.currentTimeMillis());
            u.setPenaltyDuration(remain);
            u.setBlock(remain != null ? 1 : 0);
        }
        return u;
    }

    static JsonElement myProfile(Store s, Account a) {
        MyProfile p = new MyProfile();
        p.setUserInfo(user(s, a, a));
        p.setRelatedAccounts(a.related.isEmpty() ? EnumSet.noneOf(AccountProvider.class) : EnumSet.copyOf(a.related));
        NotiInfo info = new NotiInfo();
        info.setUnCheckedTotalCount(s.unchecked(a.userId));
        p.setNotiInfo(info);
        return tree(p);
    }

    /** An app model object in the app's own JSON form (JsonHelper, the reader of every reply). */
    static JsonElement tree(Object model) {
        return JsonParser.parseString(JsonHelper.toJson(model));
    }

    /** The account a numeric user id parameter names; NOT_FOUND for an unknown or deleted one. */
    static Account account(Call c, String param) {
        Account a = c.store.accounts.get(c.needLong(param));
        if (a == null) {
            throw new ApiError(ApiResultCode.NOT_FOUND);
        }
        return a;
    }

    static String str(JsonObject jo, String key) {
        JsonElement je = jo.get(key);
        if (je == null || je.isJsonNull()) {
            return null;
        }
        String v = je.getAsString();
        return v.isEmpty() ? null : v;
    }

    private static boolean has(JsonObject jo, String key) {
        return jo.has(key) && !jo.get(key).isJsonNull();
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase(java.util.Locale.ROOT);
    }
}

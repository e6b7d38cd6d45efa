// Part of the replacement of the app's servers (stubs/server; README), not the real service.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.linecorp.moments.api.ApiResultCode;

import java.util.Arrays;
import java.util.List;

import server.MomentsServer.ApiError;
import server.MomentsServer.Call;
import server.Store.Bulletin;

/**
 * Part of the replacement of the app's servers (not the real service): the notice service that the LINE Notice SDK
 * stand-in asks (/lan/api/...). Its operator sets notices, board posts and the app's latest version through the
 * POSTs; the SDK reads them through the GETs.
 */
final class Lan {

    static void register(MomentsServer s) {
        s.route("POST", "/lan/api/notices", c -> add(c, c.store.bulletins, "type"));
        s.route("GET", "/lan/api/notices", Lan::notices);
        s.route("POST", "/lan/api/board", c -> add(c, c.store.boardPosts, "category"));
        s.route("GET", "/lan/api/board/newCount", Lan::newCount);
        s.route("POST", "/lan/api/appInfo", Lan::setAppInfo);
        s.route("GET", "/lan/api/appInfo", Lan::appInfo);
    }

    /** A notice {type|category, title, body, forced, new, country, language}; answers its id. */
    private static Object add(Call c, List<Bulletin> into, String kind) {
        JsonObject jo = c.json();
        Bulletin b = new Bulletin();
        b.id = c.store.nextBulletinId++;
        b.type = Accounts.str(jo, kind);
        b.title = Accounts.str(jo, "title");
        if (b.type == null || b.title == null) {
            throw new ApiError(ApiResultCode.INVALID_PARAM_ERROR, kind + " and title expected");
        }
        b.body = jo.has("body") ? jo.get("body").getAsString() : "";
        b.forced = jo.has("forced") && jo.get("forced").getAsBoolean();
        b.fresh = jo.has("new") && jo.get("new").getAsBoolean();
        b.country = Accounts.str(jo, "country");
        b.language = Accounts.str(jo, "language");
        into.add(b);
        JsonObject id = new JsonObject();
        id.addProperty("id", b.id);
        return id;
    }

    /**
     * GET ?types=a,b&country=&language=&defaultLanguage=: the notices of those types for the country (or for every
     * country) in the language; when none is in the language, those in the default language.
     */
    private static Object notices(Call c) {
        List<String> types = Arrays.asList(c.need("types").split(","));
        JsonArray list = pick(c, types, c.param("language"));
        if (list.size() == 0 && c.param("defaultLanguage") != null) {
            list = pick(c, types, c.param("defaultLanguage"));
        }
        JsonObject jo = new JsonObject();
        jo.add("notices", list);
        return jo;
    }

    private static JsonArray pick(Call c, List<String> types, String language) {
        JsonArray list = new JsonArray();
        for (Bulletin b : c.store.bulletins) {
            if (types.contains(b.type) && (b.country == null || b.country.equalsIgnoreCase(c.param("country")))
                    && (b.language == null || b.language.equalsIgnoreCase(language))) {
                JsonObject jo = new JsonObject();
                jo.addProperty("id", b.id);
                jo.addProperty("type", b.type);
                jo.addProperty("title", b.title);
                jo.addProperty("body", b.body);
                jo.addProperty("forced", b.forced);
                list.add(jo);
            }
        }
        return list;
    }

    /** GET ?category=: how many posts of the board are marked new. */
    private static Object newCount(Call c) {
        int n = 0;
        for (Bulletin b : c.store.boardPosts) {
            if (b.fresh && b.type.equals(c.need("category"))) {
                n++;
            }
        }
        JsonObject jo = new JsonObject();
        jo.addProperty("newCount", n);
        return jo;
    }

    private static Object setAppInfo(Call c) {
        String version = Accounts.str(c.json(), "version");
        if (version == null) {
            throw new ApiError(ApiResultCode.INVALID_PARAM_ERROR, "version expected");
        }
        c.store.latestVersion = version;
        return appInfo(c);
    }

    /** The app's latest version; NOT_FOUND until the operator has set one. */
    private static Object appInfo(Call c) {
        if (c.store.latestVersion == null) {
            throw new ApiError(ApiResultCode.NOT_FOUND);
        }
        JsonObject jo = new JsonObject();
        jo.addProperty("version", c.store.latestVersion);
        return jo;
    }

    private Lan() {
    }
}

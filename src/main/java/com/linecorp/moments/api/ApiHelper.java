/*
 * Builds and sends the app's HTTP calls to its server: places, autocomplete, feeds, comments,
 * users, notifications, reports and LINE account linking. Almost every public method follows the
 * same pattern. It picks an ApiBuilder typed by the expected response class via get or post, then
 * sets the context and a URL under API_SERVER_DOMAIN (login uses MomentsConfig.PUBLIC_API_DOMAIN).
 * Next it adds form parameters or a JSON body plus any headers, attaches the caller's ApiListener,
 * and hands the builder to the inherited execute. Results arrive only through that listener; feed
 * queries first wrap it in a FeatureTranslator, and paged queries copy offset, pageSize and the
 * optional cursor values from a Page. The only shared field is the GSON instance; everything else
 * is per call.
 */
package com.linecorp.moments.api;

import android.content.Context;
import android.location.Location;
import android.telephony.TelephonyManager;

import com.android.volley.Request;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.linecorp.moments.R;
import com.linecorp.moments.api.model.AddCommentsResponse;
import com.linecorp.moments.api.model.ApiResponse;
import com.linecorp.moments.api.model.BlockInfoResponse;
import com.linecorp.moments.api.model.CommentsResponse;
import com.linecorp.moments.api.model.FeedsResponse;
import com.linecorp.moments.api.model.LongResponse;
import com.linecorp.moments.api.model.MyProfileResponse;
import com.linecorp.moments.api.model.NotificationResponse;
import com.linecorp.moments.api.model.PlaceDetailResponse;
import com.linecorp.moments.api.model.UserProfileResponse;
import com.linecorp.moments.api.model.UsersResponse;
import com.linecorp.moments.config.MomentsConfig;
import com.linecorp.moments.model.AutoComplete;
import com.linecorp.moments.model.Comment;
import com.linecorp.moments.model.MyProfile;
import com.linecorp.moments.model.Notification;
import com.linecorp.moments.model.SearchResult;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.common.adapter.Page;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.LocationHelper;
import com.linecorp.moments.util.MyLog;
import com.linecorp.moments.util.PreferenceHelper;
import com.linecorp.moments.util.UIHelper;
import com.naver.maroon.feature.Feature;
import com.naver.maroon.feature.SimpleFeature;
import com.naver.maroon.util.JsonHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import jp.line.android.sdk.LineSdkContextManager;
import jp.line.android.sdk.login.LineAuthManager;
import jp.line.android.sdk.model.AccessToken;
import jp.naver.common.android.notice.commons.StringUtils;

import org.apache.http.entity.ContentType;

public class ApiHelper extends ApiBaseHelper {

    /**
     * Shared, default-configured Gson used for the User JSON bodies of login, logoff, linkAccount,
     * unlinkAccount and updatePushId; other bodies (comments, features, user updates) go through
     * JsonHelper.toJson instead. A Gson instance is safe to share across threads once built.
     */
    public static final Gson GSON = new GsonBuilder().create();

    /**
     * GET request; the language parameter is the default locale's language code, for example "en"
     * on an English device, so the server can localise the place details.
     */
    public static void getDetailPlace(Context context, String placeId, ApiListener<PlaceDetailResponse> apiListener) {
        String url = API_SERVER_DOMAIN + "/search/place/recommend/detailPlace";
        ApiBuilder<PlaceDetailResponse> apiBuilder = ApiBuilder.get(PlaceDetailResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.addParams("placeId", placeId);
        apiBuilder.addParams("language", Locale.getDefault().getLanguage());
        apiBuilder.setApiListener(apiListener);
        execute(apiBuilder);
    }

    /**
     * find place autocomplete items.
     */
    public static void getSearchPlaceAutoComplete(Context context,
                                                  double lat,
                                                  double lng,
                                                  String text,
                                                  ApiListener<AutoComplete> apiListener) {

        // GET request with the query text as typed; the coordinates are sent via String.valueOf,
        // so a latitude of 37.5665 becomes "37.5665", and the language comes from the default
        // locale.
        String url = API_SERVER_DOMAIN + "/search/place/recommend/autocomplete";
        ApiBuilder<AutoComplete> apiBuilder = ApiBuilder.get(AutoComplete.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.addParams("query", text);
        apiBuilder.addParams("lat", String.valueOf(lat));
        apiBuilder.addParams("lng", String.valueOf(lng));
        apiBuilder.addParams("language", Locale.getDefault().getLanguage());
        apiBuilder.setApiListener(apiListener);
        execute(apiBuilder);
    }

    /**
     * search places by text.
     */
    public static void getSearchPlace(Context context,
                                              double lat,
                                              double lng,
                                              String text,
                                              ApiListener<AutoComplete> apiListener) {

        // Sends the same four parameters as the autocomplete lookup, only to a different path, and
        // parses into the same AutoComplete type, so callers can treat both results alike.
        String url = API_SERVER_DOMAIN + "/search/place/recommend/text";
        ApiBuilder<AutoComplete> apiBuilder = ApiBuilder.get(AutoComplete.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.addParams("query", text);
        apiBuilder.addParams("lat", String.valueOf(lat));
        apiBuilder.addParams("lng", String.valueOf(lng));
        apiBuilder.addParams("language", Locale.getDefault().getLanguage());
        apiBuilder.setApiListener(apiListener);
        execute(apiBuilder);
    }

    /**
     * get hashtag, user autocomplete items.
     */
    public static void getAutoComplete(Context context,
                                       String apiUrl,
                                       String text,
                                       ApiListener<AutoComplete> apiListener) {

        // apiUrl is appended to API_SERVER_DOMAIN exactly as given, with nothing inserted between
        // them, so the caller chooses both the endpoint and the separator; only the query text is
        // sent.
        String url = API_SERVER_DOMAIN + apiUrl;
        ApiBuilder<AutoComplete> apiBuilder = ApiBuilder.get(AutoComplete.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.addParams("query", text);
        apiBuilder.setApiListener(apiListener);
        execute(apiBuilder);
    }

    /**
     * get current location near items.
     */
    public static void getCurrentLocationPlace(Context context,
                                               double lat,
                                               double lng,
                                               ApiListener<AutoComplete> apiListener) {

        // Sends only the coordinates; unlike nearPlace it adds no language parameter.
        String url = API_SERVER_DOMAIN + "/search/place/nearPlaceTags";
        ApiBuilder<AutoComplete> apiBuilder = ApiBuilder.get(AutoComplete.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.addParams("lat", String.valueOf(lat));
        apiBuilder.addParams("lng", String.valueOf(lng));
        apiBuilder.setApiListener(apiListener);
        execute(apiBuilder);
    }

    /**
     * get hot items from the given api path, optionally by country.
     */
    public static void getHotFeeds(Context context,
                                       String apiUrl,
                                       String countryCode,
                                       ApiListener<AutoComplete> apiListener) {

        // Unlike the other AutoComplete lookups this one is a POST, and unlike the Page-based
        // getHotFeeds overload below, the caller supplies the path and gets an AutoComplete result
        // rather than feeds.
        String url = API_SERVER_DOMAIN + apiUrl;
        ApiBuilder<AutoComplete> apiBuilder = ApiBuilder.post(AutoComplete.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        // The country code is left out entirely when it is blank, so the server sees no
        // countryCode parameter at all rather than an empty one.
        if (StringUtils.isNotBlank(countryCode)) {
            apiBuilder.addParams("countryCode", countryCode);
        }
        apiBuilder.setApiListener(apiListener);
        execute(apiBuilder);
    }

    /**
     * delete feed
     */
    public static void delFeed(Context context, long feedId, ApiListener<ApiResponse> apiListener) {
        // POST with the feed id turned into a decimal string by concatenation, so feedId 42 is
        // sent as "42".
        String url = API_SERVER_DOMAIN + "/feed/delete";
        ApiBuilder<ApiResponse> apiBuilder = ApiBuilder.post(ApiResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.setApiListener(apiListener);
        apiBuilder.addParams("feedId", "" + feedId);

        execute(apiBuilder);
    }

    /**
     * Notify if video is played
     */
    public static void notifyPlayFeed(Context context, long feedId, ApiListener<ApiResponse> apiListener) {
        // Reports a video play for one feed; same single feedId parameter as the delete, like and
        // dislike calls.
        String url = API_SERVER_DOMAIN + "/feed/notifyPlay";
        ApiBuilder<ApiResponse> apiBuilder = ApiBuilder.post(ApiResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.setApiListener(apiListener);
        apiBuilder.addParams("feedId", "" + feedId);

        execute(apiBuilder);
    }

    /**
     * Like Feed
     */
    public static void likeFeed(Context context, long feedId, ApiListener<ApiResponse> apiListener) {
        // POST carrying only the feed id; the server response is parsed as a plain ApiResponse.
        String url = API_SERVER_DOMAIN + "/feed/like";

        ApiBuilder<ApiResponse> apiBuilder = ApiBuilder.post(ApiResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.setApiListener(apiListener);
        apiBuilder.addParams("feedId", "" + feedId);

        execute(apiBuilder);
    }

    /**
     * Dislike Feed
     */
    public static void disLikeFeed(Context context, long feedId, ApiListener<ApiResponse> apiListener) {
        // Counterpart of likeFeed on its own path, with the identical feedId parameter.
        String url = API_SERVER_DOMAIN + "/feed/disLike";

        ApiBuilder<ApiResponse> apiBuilder = ApiBuilder.post(ApiResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.setApiListener(apiListener);
        apiBuilder.addParams("feedId", "" + feedId);

        execute(apiBuilder);
    }

    /**
     * Sends both the comment's own id and its parent id, so cmt must be non-null; a comment with
     * id 7 under parent 100 is sent as id=7 and parentId=100.
     */
    public static void likeComment(Context context, Comment cmt, ApiListener<ApiResponse> apiListener) {
        String url = API_SERVER_DOMAIN + "/comment/likeComment";

        ApiBuilder<ApiResponse> apiBuilder = ApiBuilder.post(ApiResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.setApiListener(apiListener);
        apiBuilder.addParams("id", "" + cmt.getId());
        apiBuilder.addParams("parentId", "" + cmt.getParentId());

        execute(apiBuilder);
    }

    /**
     * Same id and parentId pair as likeComment, posted to the delete path.
     */
    public static void delComment(Context context, Comment cmt, ApiListener<ApiResponse> apiListener) {
        String url = API_SERVER_DOMAIN + "/comment/deleteComment";

        ApiBuilder<ApiResponse> apiBuilder = ApiBuilder.post(ApiResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.setApiListener(apiListener);
        apiBuilder.addParams("id", "" + cmt.getId());
        apiBuilder.addParams("parentId", "" + cmt.getParentId());

        execute(apiBuilder);
    }

    /**
     * Same id and parentId pair as likeComment, posted to the dislike path.
     */
    public static void disLikeComment(Context context, Comment cmt, ApiListener<ApiResponse> apiListener) {
        String url = API_SERVER_DOMAIN + "/comment/disLikeComment";

        ApiBuilder<ApiResponse> apiBuilder = ApiBuilder.post(ApiResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.setApiListener(apiListener);
        apiBuilder.addParams("id", "" + cmt.getId());
        apiBuilder.addParams("parentId", "" + cmt.getParentId());

        execute(apiBuilder);
    }

    /**
     * get comments
     */
    public static void getComment(Context context, long feedId, Page<Comment> page, ApiListener<CommentsResponse> apiListener) {
        // The sort order is always "0" here; offset and pageSize come from the page, so offset 20
        // with pageSize 20 asks for the second page of twenty comments.
        String url = API_SERVER_DOMAIN + "/comment/getComment";
        ApiBuilder<CommentsResponse> apiBuilder = ApiBuilder.post(CommentsResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.addParams("feedId", "" + feedId);
        apiBuilder.addParams("sortOrder", "0");
        apiBuilder.addParams("offset", String.valueOf(page.getOffset()));
        apiBuilder.addParams("pageSize", String.valueOf(page.getPageSize()));
        apiBuilder.setApiListener(apiListener);
        execute(apiBuilder);
    }

    /**
     * add comment
     */
    public static void addComment(Context context, Comment cmt, ApiListener<AddCommentsResponse> apiListener) {
        String url = API_SERVER_DOMAIN + "/comment/addComment";
        // The whole Comment is serialised with JsonHelper into the request body, and the JSON
        // content type is set so the body is sent as JSON rather than as form parameters.
        ApiBuilder<AddCommentsResponse> apiBuilder = ApiBuilder.post(AddCommentsResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.contentType(ContentType.APPLICATION_JSON);
        apiBuilder.setUrl(url);
        apiBuilder.setApiListener(apiListener);
        apiBuilder.setBody(JsonHelper.toJson(cmt));
        execute(apiBuilder);
    }


    /**
     * Search hashtag from server of @query
     */
    public static void searchHashTag(Context context, String text, ApiListener<SearchResult> apiListener) {
        // GET for a fixed first page: offset 0, at most 50 results and sort order 0. getTagFeed
        // uses the same path as a paged POST that returns feeds.
        String url = API_SERVER_DOMAIN + "/search/hashtag";
        ApiBuilder<SearchResult> apiBuilder = ApiBuilder.get(SearchResult.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
		apiBuilder.addParams("query", text);
		apiBuilder.addParams("offset", "0");
		apiBuilder.addParams("pageSize", "50");
		apiBuilder.addParams("sortOrder", "0");
        apiBuilder.setApiListener(apiListener);
        execute(apiBuilder);
    }


    /**
     * Find places of place tag
     */
    public static void getPlcaeFeed(Context context, Page<Feature> page, int type, String id, ApiListener<FeedsResponse> apiListener) {

		// The type argument travels as sortOrder and the place tag id as "id"; the paging values
		// follow.
		String url = API_SERVER_DOMAIN + "/search/placetag";
		ApiBuilder<FeedsResponse> apiBuilder = ApiBuilder.post(FeedsResponse.class);
		apiBuilder.setContext(context);
		apiBuilder.setUrl(url);
		apiBuilder.addParams("id", id);
        apiBuilder.addParams("sortOrder", "" + type);
        apiBuilder.addParams("offset", String.valueOf(page.getOffset()));
        apiBuilder.addParams("pageSize", String.valueOf(page.getPageSize()));
        // Adds baseTime, hotTime and seed after offset and pageSize, but only those the page
        // actually has.
        applyPageParam(apiBuilder, page);

        // The caller's listener is not attached directly; it is wrapped in a FeatureTranslator,
        // which is what the builder calls back.
        apiBuilder.setApiListener(new FeatureTranslator(apiListener));
		execute(apiBuilder);

	}

    public static void getTagFeed(Context context, Page<Feature> page, int type, String tag, ApiListener<FeedsResponse> apiListener) {

        String url = API_SERVER_DOMAIN + "/search/hashtag";
        ApiBuilder<FeedsResponse> apiBuilder = ApiBuilder.post(FeedsResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        // The tag is URL-encoded as UTF-8 before being added, so "a b" becomes "a+b" and "#"
        // becomes "%23"; if the checked exception is ever thrown, only a stack trace is printed
        // and the request goes out without a query parameter.
        try {
            apiBuilder.addParams("query", URLEncoder.encode(tag, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        apiBuilder.addParams("sortOrder", "" + type);
        apiBuilder.addParams("offset", String.valueOf(page.getOffset()));
        apiBuilder.addParams("pageSize", String.valueOf(page.getPageSize()));
        applyPageParam(apiBuilder, page);

        apiBuilder.setApiListener(new FeatureTranslator(apiListener));
        execute(apiBuilder);

    }

    /**
     * Each of the three optional values is added only when the page reports having it; a page
     * holding base time 1000 but no hot time or seed adds just baseTime=1000. The builder is taken
     * as a raw type so one helper serves any response class.
     */
    private static void applyPageParam(ApiBuilder apiBuilder, Page<Feature> page) {
        if (page.hasBaseTime()) {
            apiBuilder.addParams("baseTime", String.valueOf(page.getBaseTime()));
        }
        if (page.hasHotTime()) {
            apiBuilder.addParams("hotTime", String.valueOf(page.getHotTime()));
        }
        if (page.hasSeed()) {
            apiBuilder.addParams("seed", String.valueOf(page.getSeed()));
        }
    }

	/**
	 * recent trending feeds with sortOrder
	 */
	public static void getHotFeeds(Context context, Page<Feature> page, ApiListener<FeedsResponse> apiListener) {
		// POST for trending feeds, paged by offset and pageSize plus any cursor values the page
		// carries.
		String url = API_SERVER_DOMAIN + "/feed/getHotFeeds";
        ApiBuilder<FeedsResponse> apiBuilder = ApiBuilder.post(FeedsResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.addParams("offset", String.valueOf(page.getOffset()));
		apiBuilder.addParams("pageSize", String.valueOf(page.getPageSize()));
        applyPageParam(apiBuilder, page);
		// A country filter is added only for a logged-in user whose content location is not blank;
		// getCurrentUser is read twice, so it must not be null while isLogin is true.
		if(AccountHelper.isLogin()) {
            if(StringUtils.isNotBlank(AccountHelper.getCurrentUser().getContentLocation()))
			    apiBuilder.addParams("countryCode", AccountHelper.getCurrentUser().getContentLocation());
		}
		// Wrapped in a FeatureTranslator like the other feed queries before execution.
		apiBuilder.setApiListener(new FeatureTranslator(apiListener));
		execute(apiBuilder);
	}


    /**
     * A null userId omits the parameter; visibleCorners is passed through unchanged, so the caller
     * formats it.
     */
    public static void getFeeds(Context context, String userId, Page<Feature> page, String visibleCorners, ApiListener<FeedsResponse> apiListener) {
		String url = API_SERVER_DOMAIN + "/feed/getFeeds";
		ApiBuilder<FeedsResponse> apiBuilder = ApiBuilder.post(FeedsResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        if (userId != null) {
            apiBuilder.addParams("userId", String.valueOf(userId));
        }
        apiBuilder.addParams("visibleCorners", visibleCorners);
		apiBuilder.addParams("offset", String.valueOf(page.getOffset()));
		apiBuilder.addParams("pageSize", String.valueOf(page.getPageSize()));

        applyPageParam(apiBuilder, page);
        apiBuilder.setApiListener(new FeatureTranslator(apiListener));
		execute(apiBuilder);
	}

	/**
	 * Fetches a single feed by id, still parsed as a FeedsResponse and routed through a
	 * FeatureTranslator.
	 */
	public static void getFeed(Context context, long feedId, ApiListener<FeedsResponse> apiListener) {
		String url = API_SERVER_DOMAIN + "/feed/getFeed";
		ApiBuilder<FeedsResponse> apiBuilder = ApiBuilder.post(FeedsResponse.class);
		apiBuilder.setContext(context);
		apiBuilder.setUrl(url);
		apiBuilder.addParams("feedId", "" + feedId);
		apiBuilder.setApiListener(new FeatureTranslator(apiListener));
        execute(apiBuilder);
	}

	/**
	 * explorer photo from specific user
	 */
	public static void getUserFeeds(Context context, String userId, Page<Feature> page, ApiListener<FeedsResponse> apiListener) {
        // Delegates to the private getFeeds with the user-feeds path; a blank userId means no
        // request is made.
        getFeeds(context, "/user/getUserFeeds", userId, page, apiListener);
	}

	/**
	 * explorer liked photo from specific user
	 */
	public static void getLikeFeeds(Context context, String userId, Page<Feature> page, ApiListener<FeedsResponse> apiListener) {
        // Delegates to the private getFeeds with the liked-feeds path; a blank userId means no
        // request is made.
        getFeeds(context, "/user/getUserLikeFeeds", userId, page, apiListener);
	}

    /**
     * Shared by getUserFeeds and getLikeFeeds. A blank userId only writes a debug log: no request
     * is built and the listener is never called, so a caller waiting on the callback gets nothing
     * back.
     */
    private static void getFeeds(Context context, String path, String userId, Page<Feature> page, ApiListener<FeedsResponse> apiListener) {
        if (StringUtils.isBlank(userId)) {
            MyLog.d("Empty UserId.");
        } else {

            String url = API_SERVER_DOMAIN + path;
            ApiBuilder<FeedsResponse> apiBuilder = ApiBuilder.post(FeedsResponse.class);
            apiBuilder.setContext(context);
            apiBuilder.setUrl(url);
            apiBuilder.addParams("userId", userId);
            apiBuilder.addParams("offset", String.valueOf(page.getOffset()));
            apiBuilder.addParams("pageSize", String.valueOf(page.getPageSize()));

            applyPageParam(apiBuilder, page);
            apiBuilder.setApiListener(new FeatureTranslator(apiListener));
            execute(apiBuilder);
        }
    }

	/**
	 * Login to server.
	 *
	 * @param context
	 * @param user inforation user to login server.
	 */
    public static void login(Context context, String accountAccessToken, User user, ApiListener<MyProfileResponse> apiListener) {
        // The only call built on MomentsConfig.PUBLIC_API_DOMAIN instead of API_SERVER_DOMAIN.
        String url = MomentsConfig.PUBLIC_API_DOMAIN + "/login.json";
		ApiBuilder<MyProfileResponse> apiBuilder = ApiBuilder.post(MyProfileResponse.class);
        apiBuilder.setContext(context);
		apiBuilder.contentType(ContentType.APPLICATION_JSON);

        // The account id header is added only when the "autoFollowing" preference is true,
        // defaulting to false when unset; the access token header is always added.
        if (PreferenceHelper.getSharedPreference("autoFollowing", false)) {
            apiBuilder.addHeader("X-AC-ID", user.getAccountId());
        }
        apiBuilder.addHeader("X-AC-AccessToken", accountAccessToken);

        // The user is serialised with the shared GSON into a JSON body, matching the content type
        // set above.
        apiBuilder.setBody(GSON.toJson(user));
		apiBuilder.setUrl(url);
		apiBuilder.setApiListener(apiListener);
		execute(apiBuilder);
	}

    public static void logoff(Context context, User user, ApiListener<ApiResponse> apiListener) {
        // POST with the user as a GSON JSON body under the JSON content type.
        String url = API_SERVER_DOMAIN + "/user/logoff.json";
        ApiBuilder<ApiResponse> apiBuilder = ApiBuilder.post(ApiResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.contentType(ContentType.APPLICATION_JSON);

        apiBuilder.setBody(GSON.toJson(user));
        apiBuilder.setUrl(url);
        apiBuilder.setApiListener(apiListener);
        execute(apiBuilder);
    }

    /**
     * check available nickname
     */
    public static void checkAvailableId(Context context,
                            String currentId, String newId, ApiListener<ApiResponse> apiListener) {
        // The server is asked only when newId is non-null and differs from currentId; with
        // currentId "abc" and newId "abc", or with newId null, no request is sent.
        if (newId != null && !newId.equals(currentId)) {
            String url = API_SERVER_DOMAIN + "/user/checkAvailableUserId.json";
            ApiBuilder<ApiResponse> apiBuilder = ApiBuilder.post(ApiResponse.class);
            apiBuilder.setContext(context);
            apiBuilder.setUrl(url);
            apiBuilder.setApiListener(apiListener);
            apiBuilder.addParams("id", newId);
            execute(apiBuilder);
        } else {
            // In that case the listener gets onSuccess(null) right away on the calling thread, so
            // it must accept a null response.
            apiListener.onSuccess(null);
        }
    }

    /**
     * Create feed.
     * @param feature photo information
     */
    public static Request<LongResponse> createFeed(Context context, SimpleFeature feature, boolean uploadToTimeline, ApiListener<LongResponse> apiListener) {
        // Unlike most methods here, this returns the Request produced by execute, so the caller
        // keeps a handle on it.
        String url = API_SERVER_DOMAIN + "/feed/createFeed.json";
        ApiBuilder<LongResponse> apiBuilder = ApiBuilder.post(LongResponse.class);
        // LINE SDK
        LineAuthManager authManager = LineSdkContextManager.getSdkContext().getAuthManager();
        // The LINE token headers are added only when timeline upload is requested and the SDK has
        // both an auth manager and a token; otherwise the feed is still created, just without
        // those headers.
        if (authManager != null && uploadToTimeline) {
            AccessToken at = authManager.getAccessToken();
            if (at != null) {
                apiBuilder.addHeader("X-AC-AccessToken", at.accessToken);
                apiBuilder.addHeader("X-AC-ID", at.mid);
            }
        }
        apiBuilder.setContext(context);
        apiBuilder.contentType(ContentType.APPLICATION_JSON);
        apiBuilder.setUrl(url);
        // The feature is serialised with JsonHelper, not GSON, into the JSON body.
        apiBuilder.setBody(JsonHelper.toJson(feature));
        apiBuilder.setApiListener(apiListener);
        return execute(apiBuilder);
    }

    /**
     * Picks a lowercase two-letter country code from the SIM, then from the network, falling back
     * to the default locale. A SIM code "JP" gives "jp"; with no usable SIM code, a CDMA phone
     * skips the network lookup.
     */
    public static String getUserCountry() {
        try {
            TelephonyManager tm = (TelephonyManager) UIHelper.CONTEXT.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            // Only a code of exactly two characters counts; anything else falls through to the
            // next source.
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toLowerCase(Locale.US);
            }
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // device is not CDMA
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        }
        catch (Exception e) { }
        // Reached when neither source gives a code or any exception is swallowed above; this value
        // is returned as the Locale reports it, without lowercasing.
        return Locale.getDefault().getCountry();
    }

    public static void getUserProfile(Context context,
                                      final String userId,
                                      ApiListener<UserProfileResponse> apiListener) {
        // POST with the user id and offset and pageSize both fixed at "0".
        String url = API_SERVER_DOMAIN + "/user/getUserProfile";
        ApiBuilder<UserProfileResponse> apiBuilder = ApiBuilder.post(UserProfileResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.addParams("userId", userId);
        apiBuilder.addParams("offset", String.valueOf("0"));
        apiBuilder.addParams("pageSize", String.valueOf("0"));
        apiBuilder.setApiListener(apiListener);
        execute(apiBuilder);
    }

    public static void getUserFollowers(Context context,
                                        final String userId,
                                        Page<User> page,
                                        ApiListener<UsersResponse> apiListener) {
        // Paged POST; offset and pageSize come from the page, which must be non-null.
        String url = API_SERVER_DOMAIN + "/user/getUserFollowers";
        ApiBuilder<UsersResponse> apiBuilder = ApiBuilder.post(UsersResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.addParams("userId", userId);
        apiBuilder.addParams("offset", String.valueOf(page.getOffset()));
        apiBuilder.addParams("pageSize", String.valueOf(page.getPageSize()));
        apiBuilder.setApiListener(apiListener);
        execute(apiBuilder);
    }

    public static void getUserFollowings(Context context,
                                         final String userId,
                                         Page<User> page,
                                         ApiListener<UsersResponse> apiListener) {
        // Same paging as getUserFollowers, on the followings path.
        String url = API_SERVER_DOMAIN + "/user/getUserFollowings";
        ApiBuilder<UsersResponse> apiBuilder = ApiBuilder.post(UsersResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.addParams("userId", userId);
        apiBuilder.addParams("offset", String.valueOf(page.getOffset()));
        apiBuilder.addParams("pageSize", String.valueOf(page.getPageSize()));
        apiBuilder.setApiListener(apiListener);
        execute(apiBuilder);
    }

	/**
	 * get feeds from users following
	 * @param context who did call this method.
	 * @param page param for pagination.
	 * @param apiListener listener when success and fail.
	 */
	public static void getFollowing(Context context, Page<Feature> page, ApiListener<FeedsResponse> apiListener) {
		// Paged like the other feed queries, including the optional cursor values from
		// applyPageParam.
		String url = API_SERVER_DOMAIN + "/user/getMyFollowingFeeds";

		ApiBuilder<FeedsResponse> apiBuilder = ApiBuilder.post(FeedsResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.addParams("offset", String.valueOf(page.getOffset()));
        apiBuilder.addParams("pageSize", String.valueOf(page.getPageSize()));
        applyPageParam(apiBuilder, page);
        apiBuilder.setApiListener(apiListener);
		execute(apiBuilder);
	}

	/**
	 * follow
	 */
	public static void follow(Context context, final String leaderId, ApiListener<ApiResponse> apiListener) {
		// POST with the id of the user to follow as leaderId.
		String url = API_SERVER_DOMAIN + "/user/follow";
		ApiBuilder<ApiResponse> apiBuilder = ApiBuilder.post(ApiResponse.class);
        apiBuilder.setContext(context);
		apiBuilder.setUrl(url);
		apiBuilder.addParams("leaderId", leaderId);
		apiBuilder.setApiListener(apiListener);
		execute(apiBuilder);
	}

	/**
	 * unfollow
	 */
	public static void unFollow(Context context, final String leaderId, ApiListener<ApiResponse> apiListener) {
        // Mirror of follow on the unfollow path with the same leaderId parameter.
        String url = API_SERVER_DOMAIN + "/user/unFollow";
        ApiBuilder<ApiResponse> apiBuilder = ApiBuilder.post(ApiResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.addParams("leaderId", leaderId);
        apiBuilder.setApiListener(apiListener);
        execute(apiBuilder);
	}

	public static void updateUser(Context context, final User user, ApiListener<MyProfileResponse> apiListener) {
        // update current location
        Location location = LocationHelper.getInstance().getLastLocation();
        if (location != null) {
            user.setLatitude(location.getLatitude());
            user.setLongitude(location.getLongitude());
        }

		String url = API_SERVER_DOMAIN + "/user/updateUserInfo";
		ApiBuilder<MyProfileResponse> apiBuilder = ApiBuilder.post(MyProfileResponse.class);
		apiBuilder.setContext(context);
		apiBuilder.contentType(ContentType.APPLICATION_JSON);
		apiBuilder.setUrl(url);
		// The updated user, including those coordinates, is serialised with JsonHelper as the JSON
		// body.
		apiBuilder.setBody(JsonHelper.toJson(user));
		apiBuilder.setApiListener(apiListener);
		execute(apiBuilder);
	}

	public static void updateProfileImage(Context context, String imageUrl, String thumbnailHash, ApiListener<MyProfile> apiListener) {
        // A fresh User carries only the image URL and thumbnail hash, so every other field is left
        // at its default in the body.
        User user = new User();
		user.setImageUrl(imageUrl);
		user.setThumbnailHash(thumbnailHash);

		String url = API_SERVER_DOMAIN + "/user/updateProfileImageInfo.json";
		// Unlike the other user calls, the response is parsed straight into MyProfile rather than
		// a response wrapper.
		ApiBuilder<MyProfile> apiBuilder = ApiBuilder.post(MyProfile.class);
		apiBuilder.setContext(context);
        apiBuilder.contentType(ContentType.APPLICATION_JSON);
		apiBuilder.setUrl(url);
		apiBuilder.setBody(JsonHelper.toJson(user));
		apiBuilder.setApiListener(apiListener);
		execute(apiBuilder);
	}

	public static void getNotification(Context context,
									   Page<Notification> page, ApiListener<NotificationResponse> apiListener) {
		// Paged POST for the notification history using the page's offset and pageSize.
		String url = API_SERVER_DOMAIN + "/user/getMyNotiHistory";
		ApiBuilder<NotificationResponse> apiBuilder = ApiBuilder.post(NotificationResponse.class);
        apiBuilder.setContext(context);
		apiBuilder.setUrl(url);
		apiBuilder.addParams("offset", String.valueOf(page.getOffset()));
		apiBuilder.addParams("pageSize", String.valueOf(page.getPageSize()));
		apiBuilder.setApiListener(apiListener);
		execute(apiBuilder);

	}

    /**
     * Returns the Request from execute. corners must hold at least four points; fewer causes an
     * array index error before anything is sent.
     */
    public static Request<?> getClusteringFeatures(Context context,
                                                             LatLng[] corners, String userId, float zoomLevel,
                                                             ApiListener<FeedsResponse> apiListener) {
        String url = API_SERVER_DOMAIN + "/feed/getClusteringFeeds";

        ApiBuilder<FeedsResponse> apiBuilder = ApiBuilder.post(FeedsResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.setApiListener(new FeatureTranslator(apiListener));
        if (userId != null) {
            apiBuilder.addParams("userId", String.valueOf(userId));
        }
        apiBuilder.addParams("zoomLevel", String.valueOf(zoomLevel));
        // Each corner is written longitude first, then latitude, all comma-joined; a first corner
        // at latitude 35.6 and longitude 139.7 starts the string with "139.7,35.6".
        apiBuilder.addParams("visibleCorners", corners[0].longitude + "," + corners[0].latitude
                                                 + "," + corners[1].longitude + "," + corners[1].latitude
                                                 + "," + corners[2].longitude + "," + corners[2].latitude
                                                 + "," + corners[3].longitude + "," + corners[3].latitude);
        return execute(apiBuilder);
    }

    /**
     * Delete your account.
     * @param context who did call this method.
     * @param listener listener when success and fail.
     */
    public static void deleteAccount(Context context, ApiListener<ApiResponse> listener) {
        // POST with no parameters or body.
        String url = API_SERVER_DOMAIN + "/user/deleteAccount";
        ApiBuilder<ApiResponse> apiBuilder = ApiBuilder.post(ApiResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.setApiListener(listener);

        execute(apiBuilder);
    }

    /**
     * link accounts
     * @param context
     * @param user user informaion
     * @param accountAccessToken
     * @param listener
     */
    public static void linkAccount(Context context, User user, String accountAccessToken, ApiListener<MyProfileResponse> listener) {
        // The account access token goes in a header while the user goes in a GSON JSON body.
        String url = API_SERVER_DOMAIN + "/user/addOtherAccount";
        ApiBuilder<MyProfileResponse> apiBuilder = ApiBuilder.post(MyProfileResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.setApiListener(listener);
        apiBuilder.contentType(ContentType.APPLICATION_JSON);
        apiBuilder.addHeader("X-AC-AccessToken", accountAccessToken);
        apiBuilder.setBody(GSON.toJson(user));
        execute(apiBuilder);
    }

    /**
     * unlink accounts
     * @param context
     * @param user user informaion
     * @param listener
     */
    public static void unlinkAccount(Context context, User user, ApiListener<MyProfileResponse> listener) {
        // Like linkAccount but without an access token header; only the user body is sent.
        String url = API_SERVER_DOMAIN + "/user/deleteOtherAccount";
        ApiBuilder<MyProfileResponse> apiBuilder = ApiBuilder.post(MyProfileResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.setApiListener(listener);
        apiBuilder.contentType(ContentType.APPLICATION_JSON);
        apiBuilder.setBody(GSON.toJson(user));
        execute(apiBuilder);
    }

    /**
     * location must be non-null; its coordinates and the default locale's language are sent as a
     * GET.
     */
    public static void nearPlace(Context context, Location location, ApiListener<AutoComplete> apiListener) {
        String url = API_SERVER_DOMAIN + "/search/place/nearPlace";

        ApiBuilder<AutoComplete> apiBuilder = ApiBuilder.get(AutoComplete.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.setApiListener(apiListener);
        apiBuilder.addParams("lng", String.valueOf(location.getLongitude()));
        apiBuilder.addParams("lat", String.valueOf(location.getLatitude()));
        apiBuilder.addParams("language", Locale.getDefault().getLanguage());

        execute(apiBuilder);
    }

    public static void getUserFeedsEnvelope(Context context,
                                                     String userId,
                                                     ApiListener<ApiResponse> apiListener) {
        // GET with the user id as the only parameter, parsed as a plain ApiResponse.
        String url = API_SERVER_DOMAIN + "/feed/getUserFeedsEnvelope";
        ApiBuilder<ApiResponse> apiBuilder = ApiBuilder.get(ApiResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.setApiListener(apiListener);
        apiBuilder.addParams("userId", userId);
        execute(apiBuilder);
    }

    /**
     * The notification id is sent as a decimal string under "id".
     */
    public static void checkNotiItem(Context context, long notiId, ApiListener<ApiResponse> apiListener) {
        String url = API_SERVER_DOMAIN + "/user/checkNotiItem";
        ApiBuilder<ApiResponse> apiBuilder = ApiBuilder.post(ApiResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.addParams("id", String.valueOf(notiId));
        apiBuilder.setApiListener(apiListener);
        execute(apiBuilder);
    }

    /**
     * POST with no parameters; the result comes back as a plain ApiResponse.
     */
    public static void checkNotiNewBadge(Context context, ApiListener<ApiResponse> apiListener) {
        String url = API_SERVER_DOMAIN + "/user/checkNotiNewBadge";
        ApiBuilder<ApiResponse> apiBuilder = ApiBuilder.post(ApiResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.setApiListener(apiListener);
        execute(apiBuilder);
    }

    public static void getMyInfo(Context context, ApiListener<MyProfileResponse> apiListener) {
        // GET with no parameters, parsed as MyProfileResponse.
        String url = API_SERVER_DOMAIN + "/user/getMyInfo";
        ApiBuilder<MyProfileResponse> apiBuilder = ApiBuilder.get(MyProfileResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.setApiListener(apiListener);
        execute(apiBuilder);
    }

    public static void updatePushId(Context context, User user, ApiListener<MyProfileResponse> apiListener) {
        // The content type is set before the context here, unlike the other methods; the user
        // travels as a GSON JSON body.
        String url = API_SERVER_DOMAIN + "/user/updatePushId";
        ApiBuilder<MyProfileResponse> apiBuilder = ApiBuilder.post(MyProfileResponse.class);
        apiBuilder.contentType(ContentType.APPLICATION_JSON);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.setBody(GSON.toJson(user));
        apiBuilder.setApiListener(apiListener);
        execute(apiBuilder);
    }

    public static void reportFeed(long featureId, int reason, ApiListener<ApiResponse> listener) {
        String url = API_SERVER_DOMAIN + "/feed/reportFeed";
        ApiBuilder<ApiResponse> apiBuilder = ApiBuilder.post(ApiResponse.class);
        // Uses the application-wide UIHelper.CONTEXT, so this report can be sent from code that
        // has no Context of its own.
        apiBuilder.setContext(UIHelper.CONTEXT); // come from anywhere
        apiBuilder.setUrl(url);
        apiBuilder.setApiListener(listener);
        apiBuilder.addParams("feedId", Long.toString(featureId));
        apiBuilder.addParams("reason", Integer.toString(reason));
        execute(apiBuilder);
    }

    /**
     * Takes no Context either and reports a user by id with a numeric reason.
     */
    public static void reportProfile(String userId, int reason, ApiListener<ApiResponse> listener) {
        String url = API_SERVER_DOMAIN + "/user/reportProfile";

        ApiBuilder<ApiResponse> apiBuilder = ApiBuilder.post(ApiResponse.class);
        apiBuilder.setContext(UIHelper.CONTEXT); // come from anywhere
        apiBuilder.setUrl(url);
        apiBuilder.setApiListener(listener);
        apiBuilder.addParams("userId", userId);
        apiBuilder.addParams("reason", Integer.toString(reason));
        execute(apiBuilder);
    }

    /**
     * The int commentId is widened and written with Long.toString, so 5 is sent as "5", next to
     * the feed-level parentId.
     */
    public static void reportComment(long parentId, int commentId, int reason, ApiListener<ApiResponse> listener) {
        String url = API_SERVER_DOMAIN + "/comment/reportComment";

        ApiBuilder<ApiResponse> apiBuilder = ApiBuilder.post(ApiResponse.class);
        apiBuilder.setContext(UIHelper.CONTEXT); // come from anywhere
        apiBuilder.setUrl(url);
        apiBuilder.setApiListener(listener);
        apiBuilder.addParams("parentId", Long.toString(parentId));
        apiBuilder.addParams("id", Long.toString(commentId));
        apiBuilder.addParams("reason", Integer.toString(reason));
        execute(apiBuilder);
    }

    public static void makeFeedPublic(Context context, long feedId, ApiListener<ApiResponse> listener) {
        // POST carrying only the feed id.
        String url = API_SERVER_DOMAIN + "/feed/makeFeedPublic";
        ApiBuilder<ApiResponse> apiBuilder = ApiBuilder.post(ApiResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.setApiListener(listener);
        apiBuilder.addParams("feedId", Long.toString(feedId));
        execute(apiBuilder);
    }

    public static void updateFeedPoint(Context context, long feedId, long point, ApiListener<ApiResponse> apiListener) {
        String url = API_SERVER_DOMAIN + "/feed/updateFeedPoint";
        ApiBuilder<ApiResponse> apiBuilder = ApiBuilder.post(ApiResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.setApiListener(apiListener);
        apiBuilder.addParams("feedId", Long.toString(feedId));
        apiBuilder.addParams("point", Long.toString(point));
        // The ADMIN-TOKEN header value is read from the app's string resources through context,
        // which therefore must be non-null.
        apiBuilder.addHeader("ADMIN-TOKEN", context.getString(R.string.admin_token));
        execute(apiBuilder);
    }

    public static void checkFeedCreateBlockUser(Context context, ApiListener<BlockInfoResponse> listener) {
        // POST with no parameters; the response is parsed as BlockInfoResponse.
        String url = API_SERVER_DOMAIN + "/user/checkFeedCreateBlockUser";
        ApiBuilder<BlockInfoResponse> apiBuilder = ApiBuilder.post(BlockInfoResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);
        apiBuilder.setApiListener(listener);
        execute(apiBuilder);
    }

    public static void followingLineFriends(Context context, ApiListener<ApiResponse> apiListener) {
        String url = API_SERVER_DOMAIN + "/user/followingLineFriends";
        ApiBuilder<ApiResponse> apiBuilder = ApiBuilder.post(ApiResponse.class);
        apiBuilder.setContext(context);
        apiBuilder.setUrl(url);

        // LINE SDK
        LineAuthManager authManager = LineSdkContextManager.getSdkContext().getAuthManager();
        if (authManager != null) {
            AccessToken at = authManager.getAccessToken();
            if (at != null) {
                apiBuilder.addHeader("X-AC-AccessToken", at.accessToken);
                apiBuilder.addHeader("X-AC-ID", at.mid);
            }
        }
        apiBuilder.setApiListener(apiListener);
        execute(apiBuilder);

    }
}

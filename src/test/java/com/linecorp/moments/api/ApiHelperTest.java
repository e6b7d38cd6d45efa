/*
 * Exercises the app's API layer end to end against the server replacement, which Host.start()
 * brings up once for the class. Each test signs up a fresh user, then drives ApiHelper calls
 * through Calls.Call. ok() hands back the reply's response, while run() leaves either response or
 * error on the call for the test to inspect. createFeed first streams a random clip through
 * ObsUploadHelper, then posts a feed that points at the clip's hash. It records the clip's bytes
 * in CLIPS under the new feed id, so a test can download the stored clip and compare it byte for
 * byte.
 */
package com.linecorp.moments.api;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.elvivan.avf.util.AsyncProgressListener;
import com.google.gson.JsonParser;
import com.linecorp.moments.Calls.Call;
import com.linecorp.moments.Host;
import com.linecorp.moments.api.model.FeedsResponse;
import com.linecorp.moments.api.model.LongResponse;
import com.linecorp.moments.api.model.MyProfileResponse;
import com.linecorp.moments.api.model.ObsUploadResponse;
import com.linecorp.moments.api.upload.ObsUploadHelper;
import com.linecorp.moments.config.MomentsConfig;
import com.linecorp.moments.model.Author;
import com.linecorp.moments.model.AutoComplete;
import com.linecorp.moments.model.MyProfile;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.common.adapter.Page;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.FeatureHelper;
import com.linecorp.moments.util.LikeHelper;
import com.linecorp.moments.util.PreferenceHelper;
import com.linecorp.moments.util.volley.ErrorHelper;
import com.linecorp.moments.util.volley.MyException;
import com.naver.maroon.feature.Feature;
import com.naver.maroon.feature.SimpleFeature;
import com.naver.maroon.util.GeometryHelper;
import com.naver.maroon.util.JsonHelper;
import com.vividsolutions.jts.geom.Coordinate;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;

import static com.linecorp.moments.Calls.app;
import static com.linecorp.moments.Calls.ok;
import static com.linecorp.moments.Calls.runUntil;
import static com.linecorp.moments.Calls.signUp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The API layer against the server replacement: ApiHelper and upload calls as the app makes them
 * (ApiBuilder, ApiBaseHelper, GsonRequest, MyVolley's two queues, JsonHelper), replies delivered on
 * the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiHelperTest {

    /** The clip uploaded for each feed made here. */
    private static final Map<Long, byte[]> CLIPS = new HashMap<Long, byte[]>();

    @BeforeClass
    public static void host() {
        // Runs once before any test here, so every test talks to the same server, and users and
        // feeds made by earlier tests stay on it; that is why each test signs up its own user.
        Host.start();
    }

    @Test
    public void signUpThenGetMyInfoWithTheSessionKeyAndFindMyself() throws Exception {
        final User me = signUp();

        assertTrue(AccountHelper.isLogin());
        // getMyInfo rides on the session key the sign-up left in AccountHelper; the profile it
        // returns must match the new user by both the numeric userId and the text id.
        MyProfile info = ok(new Call<MyProfileResponse>() {
            public void send() {
                ApiHelper.getMyInfo(app(), this);
            }
        }).getResult();
        assertEquals(me.getUserId(), info.getUserInfo().getUserId());
        assertEquals(me.getId(), info.getUserInfo().getId());

        // A GET carries its params in the query string.
        List<?> found = ok(new Call<AutoComplete>() {
            public void send() {
                // The fresh account's id is the search text, so exactly one user is expected back,
                // and it must be this one.
                ApiHelper.getAutoComplete(app(), "/search/user/autocomplete", me.getId(), this);
            }
        }).getResult().getList();
        assertEquals(1, found.size());
        assertEquals(me.getUserId(), ((User) found.get(0)).getUserId());
    }

    @Test
    public void createdFeedComesBackWithItsPointAndAuthor() throws Exception {
        User me = signUp();
        // A random point, lng in [100, 101) and lat in [10, 11), gives each run's feed its own
        // spot; the lookup below still picks the feed out by id.
        double lng = 100 + new Random().nextDouble(), lat = 10 + new Random().nextDouble();
        final long id = createFeed(lng, lat);

        // The map asks for a single feature's box as its point repeated four times.
        final String corners = lng + "," + lat + "," + lng + "," + lat + "," + lng + "," + lat + "," + lng + "," + lat;
        final String userId = AccountHelper.getUserId();
        // The box is a single point: lng 100.25 and lat 10.5 give eight numbers that repeat that
        // pair four times. The page asks for up to 70 features from offset 0.
        FeedsResponse feeds = ok(new Call<FeedsResponse>() {
            public void send() {
                ApiHelper.getFeeds(app(), userId, new Page<Feature>(0L, 70), corners, this);
            }
        });
        // Keeps the feed whose id matches; found stays null if the page lacks it, and the assert
        // then prints the page's items.
        Feature found = null;
        for (Feature f : feeds.getResult().getItems()) {
            if (f.getId() == id) {
                found = f;
            }
        }
        assertNotNull("created feed " + id + " not in " + feeds.getResult().getItems(), found);
        Coordinate c = found.getDefaultGeometry().getCoordinate();
        // The 1e-9 tolerance absorbs floating-point drift as the point travels to the server and
        // back.
        assertEquals(lng, c.x, 1e-9);
        assertEquals(lat, c.y, 1e-9);
        assertEquals("a title", found.getString("title", null));
        assertEquals(id, FeatureHelper.getFeatureId(found));
        // FeatureTranslator turned the author object into an Author.
        Author author = FeatureHelper.getAuthor(found);
        assertTrue(found.getObject("author", null) instanceof Author);
        assertEquals(me.getId(), author.getId());

        // The clip streamed by the upload queue is stored whole under its hash.
        assertArrayEquals(CLIPS.get(id), download(MomentsConfig.OBS_DOWNLOAD_URL + FeatureHelper.getObsVideoHash(found)));
    }

    @Test
    public void likeRaisesTheCountOnTheServer() throws Exception {
        signUp();
        final long id = createFeed(120.5, 30.5);
        Feature feed = getFeed(id);
        // The -1 default tells a missing likeCount apart from a real 0 on a fresh feed.
        assertEquals(0, feed.getInt("likeCount", -1));

        // LikeHelper needs an Activity context and a view to update; a bare Robolectric Activity
        // serves for both.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final TextView likeView = new TextView(activity);
        // The like goes out asynchronously, so the test waits until the server's reply marks the
        // view as selected.
        assertTrue(LikeHelper.onLikeOrDislike(activity, feed, likeView));
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return likeView.isSelected();
            }
        });
        // The view's text now holds the count after the like: 0 became "1".
        assertEquals("1", likeView.getText().toString());

        // Reading the feed again proves the server stored the like: the count is 1, and
        // alreadyLike flags it as the current user's.
        Feature again = getFeed(id);
        assertEquals(1, again.getInt("likeCount", -1));
        assertEquals(1L, FeatureHelper.getLikeCount(again));
        assertEquals(1, again.getInt("alreadyLike", 0));
    }

    @Test
    public void refusedCallsReachOnErrorWithTheirCode() throws Exception {
        signUp();
        Call<FeedsResponse> missing = new Call<FeedsResponse>() {
            public void send() {
                // An id close to Long.MAX_VALUE, varied by up to 1000, is meant to name no feed,
                // so the server answers NOT_FOUND.
                ApiHelper.getFeed(app(), Long.MAX_VALUE - new Random().nextInt(1000), this);
            }
        }.run();
        assertTrue(String.valueOf(missing.error), missing.error instanceof MyException);
        assertEquals(ApiResultCode.NOT_FOUND, ((MyException) missing.error).getResultCode());
        // On a refusal, only error is set and response stays null.
        assertNull(missing.response);

        // Offline, the request never reaches the queue: the listener hears it at once.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric resets this shadow before the next test, so the lost connection lasts only
        // for the rest of this one.
        shadowOf(cm).setActiveNetworkInfo(null);
        Call<MyProfileResponse> offline = new Call<MyProfileResponse>() {
            public void send() {
                ApiHelper.getMyInfo(app(), this);
            }
        };
        // send() is called directly and error is checked at once; no looper run is needed, since
        // no request is queued.
        offline.send();
        assertTrue(String.valueOf(offline.error), offline.error instanceof NoConnectionError);

        // A refusal with a code this app doesn't list still reaches the listener, without a code.
        Call<MyProfileResponse> unlisted = new Call<MyProfileResponse>() {
            public void send() {
                // ErrorHelper gets a hand-built VolleyError, status MyException.RES_CODE with a
                // body carrying code -1, so no network is involved. -1 maps to no ApiResultCode,
                // so getResultCode() comes back null.
                new ErrorHelper<MyProfileResponse>(app(), this).setErrorResponse(new VolleyError(new NetworkResponse(
                        MyException.RES_CODE, "{\"code\":-1,\"message\":\"NEW\"}".getBytes(), new HashMap<String, String>(), false)));
            }
        };
        unlisted.send();
        assertTrue(String.valueOf(unlisted.error), unlisted.error instanceof MyException);
        assertNull(((MyException) unlisted.error).getResultCode());
    }

    @Test
    public void featureJsonKeepsIntegerTextAuthorObjectAndCoercesTypes() {
        // The input mixes types on purpose: id is text "42" while featureId is the number 42,
        // likeCount is text "7", and title is an explicit null.
        String json = "{\"type\":\"Feature\",\"id\":\"42\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[127.5,37.25]},"
                + "\"properties\":{\"featureId\":42,\"likeCount\":\"7\",\"clusterCount\":3,\"placeX\":1,\"alreadyLike\":1,"
                + "\"recommendUserFeed\":true,\"title\":null,\"author\":{\"fUserId\":9,\"fId\":\"kim\",\"fDisplayName\":\"Kim\"}}}";
        // The way a following feed arrives: no FeatureTranslator, the author stays a JsonObject.
        Feature f = JsonHelper.fromJson(new JsonParser().parse(json), Feature.class, ClassLoader.getSystemClassLoader());

        assertTrue(f instanceof SimpleFeature);
        assertEquals(42L, f.getId());
        // The number 42 reads back as the text "42", and the text "7" reads back as int 7 and long
        // 7.
        assertEquals("42", f.getString("featureId", null));
        assertEquals(42L, FeatureHelper.getFeatureId(f));
        assertEquals(7, f.getInt("likeCount", 0));
        assertEquals(7L, f.getLong("likeCount", 0));
        assertEquals(3L, f.getLong("clusterCount", 1));
        assertEquals(1.0, f.getDouble("placeX", 0), 0);
        assertTrue(f.getBoolean("recommendUserFeed", false));
        // An explicit JSON null counts as absent, so the caller's default comes back.
        assertEquals("absent", f.getString("title", "absent"));
        // getAuthor still reads the author while it is a raw JsonObject, mapping fUserId 9 and fId
        // "kim".
        assertEquals("kim", FeatureHelper.getAuthor(f).getId());
        assertEquals(9L, FeatureHelper.getAuthor(f).getUserId());

        // Written back: counters set by the app keep integer text, the point stays [x, y].
        ((SimpleFeature) f).setLong("likeCount", 8);
        String out = JsonHelper.toJson(f);
        // The id read in as text "42" is written out as the number 42.
        assertTrue(out, out.contains("\"id\":42,"));
        assertTrue(out, out.contains("\"likeCount\":8,"));
        assertTrue(out, out.contains("\"coordinates\":[127.5,37.25]"));
        assertTrue(out, out.contains("\"author\":{\"fUserId\":9,"));
    }

    // ---- the app's calls, as its screens make them

    /**
     * A new LINE account: LoginActivity's login is refused with NEED_TO_REGISTER and a temporary
     * key, then RegisterActivity's login with the chosen id signs in.
     */

    /** The feed Uploader posts after its uploads: here the clip goes up through the upload queue. */
    private static long createFeed(double lng, double lat) throws Exception {
        // The temp file is removed when the JVM exits.
        final File clip = File.createTempFile("clip", ".mp4");
        clip.deleteOnExit();
        // 307207 bytes, 7 past a whole 300 KiB, so the stored clip must keep an odd-sized tail to
        // match byte for byte.
        byte[] bytes = new byte[300 * 1024 + 7];
        new Random().nextBytes(bytes);
        FileOutputStream out = new FileOutputStream(clip);
        out.write(bytes);
        out.close();
        // A one-slot array lets the anonymous listener hand back either the response or the
        // Throwable; runUntil waits until either one lands.
        final Object[] uploaded = new Object[1];
        ObsUploadHelper.uploadVideo(clip, new AsyncProgressListener<ObsUploadResponse>() {
            public void onProgressUpdate(float progress) {
            }

            public void onComplete(ObsUploadResponse result) {
                uploaded[0] = result;
            }

            public void onError(Throwable e) {
                uploaded[0] = e;
            }
        });
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return uploaded[0] != null;
            }
        });
        // Anything but a response fails the test, with the upload's error as the cause.
        if (!(uploaded[0] instanceof ObsUploadResponse)) {
            throw new AssertionError("upload failed", (Throwable) uploaded[0]);
        }

        final SimpleFeature feed = new SimpleFeature();
        feed.setString("user_agent", "man=robolectric;model=test;os=aos_35;app=1.0.5");
        // The hash from the upload ties the feed to its clip; the thumbnail hash is random, since
        // no thumbnail is uploaded.
        feed.setString("video_obs_hash", ((ObsUploadResponse) uploaded[0]).getObsHash());
        feed.setString("thumbnail_obs_hash", "a" + UUID.randomUUID().toString().replace("-", ""));
        feed.setString("countryCode", ApiHelper.getUserCountry());
        feed.setString("title", "a title");
        feed.setInt("status", 1);
        feed.setInt("loadingColor", 0xff336699);
        feed.setDefaultGeometry(GeometryHelper.createPoint(lng, lat));

        // Captures the Request that createFeed returns, so the test can check that its body is
        // sent as UTF-8 JSON.
        final Request<?>[] request = new Request<?>[1];
        Long id = ok(new Call<LongResponse>() {
            public void send() {
                request[0] = ApiHelper.createFeed(app(), feed, false, this);
            }
        }).getResult();
        assertEquals("application/json; charset=UTF-8", request[0].getBodyContentType());
        assertNotNull(id);
        // Stored so createdFeedComesBackWithItsPointAndAuthor can compare the downloaded clip with
        // these bytes.
        CLIPS.put(id, bytes);
        return id;
    }

    private static Feature getFeed(final long id) throws Exception {
        FeedsResponse response = ok(new Call<FeedsResponse>() {
            public void send() {
                ApiHelper.getFeed(app(), id, this);
            }
        });
        // Asking for one id must return that feed as the first item; an empty list would throw
        // here.
        Feature feed = response.getResult().getItems().get(0);
        assertEquals(id, feed.getId());
        return feed;
    }

    // ---- running the main looper until the reply arrives

    private static byte[] download(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies the stream in chunks of up to 8192 bytes until read() returns -1 at the end.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}

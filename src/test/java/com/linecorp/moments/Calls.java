package com.linecorp.moments;

import android.content.Context;
import android.os.Looper;

import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.ApiResultCode;
import com.linecorp.moments.api.model.MyProfileResponse;
import com.linecorp.moments.model.MyProfile;
import com.linecorp.moments.model.User;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.PreferenceHelper;
import com.linecorp.moments.util.volley.MyException;

import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers shared by the tests: one API call and its reply, running the main looper until a condition holds. */
public final class Calls {

    /** One API call and its single reply. */
    public abstract static class Call<T> implements ApiListener<T> {
        public T response;
        public Exception error;
        boolean done;

        public abstract void send();

        @Override
        public void onSuccess(T r) {
            response = r;
            done = true;
        }

        @Override
        public void onError(Exception e) {
            error = e;
            done = true;
        }

        public Call<T> run() throws Exception {
            send();
            runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return done;
                }
            });
            return this;
        }
    }

    public static <T> T ok(Call<T> call) throws Exception {
        call.run();
        if (call.error != null) {
            throw new AssertionError("call failed", call.error);
        }
        return call.response;
    }

    /** Runs the main looper (the replies of the background threads land there) until the condition holds, 20 s at most. */
    public static void runUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("no reply within 20 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Signs a new LINE account up the way LoginActivity and RegisterActivity do (login.json refused with
     * NEED_TO_REGISTER and a temp key, then again with the registration fields) and keeps the session as they do.
     */
    public static User signUp() throws Exception {
        String mid = "U" + UUID.randomUUID().toString().replace("-", "");
        final String token = "LT." + mid + "." + System.currentTimeMillis();
        final User user = AccountHelper.getDefaultUser();
        user.setAccountId(mid);
        user.setAccountProvider(AccountHelper.AccountProvider.Line);
        user.setDisplayName("Tester");

        Call<MyProfileResponse> first = new Call<MyProfileResponse>() {
            public void send() {
                ApiHelper.login(app(), token, user, this);
            }
        }.run();
        assertTrue(String.valueOf(first.error), first.error instanceof MyException);
        assertEquals(ApiResultCode.NEED_TO_REGISTER, ((MyException) first.error).getResultCode());
        assertNotNull(AccountHelper.getTempAuthKey());

        user.setId("t" + mid.substring(1, 9));
        user.setAgreementVersion(PreferenceHelper.getVersion());
        user.setCountryCode(PreferenceHelper.getCountryCode());
        user.setLanguageCode(PreferenceHelper.getLanguageCode());
        MyProfile profile = ok(new Call<MyProfileResponse>() {
            public void send() {
                ApiHelper.login(app(), token, user, this);
            }
        }).getResult();
        AccountHelper.setCurrentUser(profile.getUserInfo());
        AccountHelper.setRelatedAccounts(profile.getRelatedAccounts());
        AccountHelper.setTempAuthKey(null);
        assertNotNull(AccountHelper.getAuthKey());
        return profile.getUserInfo();
    }

    private Calls() {
    }
}

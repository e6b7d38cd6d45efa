/*
 * Keeps the signed-in account's state in static fields backed by shared preferences: an auth key,
 * the current user, the provider and related providers, an access token with its update time, and
 * a notification count. Reads of the key, user and related accounts are lazy: the first read loads
 * from preferences and later reads return the cached field, while setters write both. The auth key
 * is stored encrypted with the LINE SDK's encryption, and an "encrypted" flag tells getAuthKey
 * whether to decrypt. resetAccountInfo clears the user, key, provider, token and related accounts,
 * then logs out of LINE and Facebook.
 */
package com.linecorp.moments.util;

import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.internal.Utility;
import com.facebook.login.LoginManager;
import com.linecorp.moments.BuildConfig;
import com.linecorp.moments.MyApplication;
import com.linecorp.moments.config.Phase;
import com.linecorp.moments.model.User;
import com.linecorp.moments.push.NotificationHelper;
import com.linecorp.moments.push.PushHelper;

import java.util.Locale;
import java.util.Set;

import jp.line.android.sdk.LineSdkContext;
import jp.line.android.sdk.LineSdkContextManager;
import jp.line.android.sdk.encryption.LineSdkEncryption;
import jp.line.android.sdk.encryption.LineSdkEncryptionFactory;
import jp.naver.common.android.notice.commons.StringUtils;

public class AccountHelper {
    /**
     * Cached plaintext auth key, filled on the first successful read or on set.
     */
    private static String fAuthKey;
    /**
     * Held only in memory and never written to preferences.
     */
    private static String fTempAuthKey;

    /**
     * Logged in means both an auth key and a current user can be found, in memory or in
     * preferences.
     */
    public static Boolean isLogin() {
        return getAuthKey() != null && getCurrentUser() != null;
    }

    public static String getAuthKey() {

        // A null key is not cached, so each call re-reads preferences until a key exists.
        if (fAuthKey == null) {
            boolean encrypted = PreferenceHelper.getSharedPreference()
                    .getBoolean("encrypted", false);

            // Keys written by setAuthKey are flagged as encrypted; otherwise the stored value is
            // returned as is.
            if (encrypted) {
                LineSdkEncryption encryption = LineSdkEncryptionFactory.getLineSdkEncryption();
                Context context = LineSdkContextManager.getSdkContext().getApplicationContext();
                fAuthKey = encryption.decrypt(
                        context,
                        3455546,
                        PreferenceHelper.getSharedPreference().getString("authKey", null)
                );
            } else {
                fAuthKey = PreferenceHelper.getSharedPreference().getString("authKey", null);

            }
        }

        return fAuthKey;
    }

    public static void setAuthKey(String authKey) {
        // Nothing to do when clearing an already empty key, or when the same non-blank key is set
        // again.
        if (fAuthKey == null && authKey == null) {
            return;
        }

        if (StringUtils.isNotBlank(fAuthKey) && StringUtils.isNotBlank(authKey) && fAuthKey.equals(authKey)) {
            return;
        }

        // The memory copy changes before the encrypted write, so if encryption or storage throws,
        // this process keeps the new key while preferences keep the old one; the error is only
        // logged.
        fAuthKey = authKey;

        try {
            LineSdkEncryption encryption = LineSdkEncryptionFactory.getLineSdkEncryption();
            Context context = LineSdkContextManager.getSdkContext().getApplicationContext();
            String encrypted = encryption.encrypt(
                    context,
                    3455546,
                    authKey
            );
            PreferenceHelper.setSharedPreference("authKey", encrypted);
            // Setting the flag after the key means getAuthKey decrypts the stored value from now
            // on.
            PreferenceHelper.setSharedPreference("encrypted", true);
        } catch (Exception e) {
            MyLog.e(e);
        }
    }

    public static String getAccountAccessToken() {
        return PreferenceHelper.getSharedPreference("accountAccessToken", null);
    }

    public static void setAccountAccessToken(String accessToken) {
        PreferenceHelper.setSharedPreference("accountAccessToken", accessToken);
    }

    public static long getAccountAccessTokenUpdateTime() {
        // 0 when the token time has never been set.
        return PreferenceHelper.getSharedPreference("accountAccessTokenUpdateTime", 0l);
    }

    public static void setAccountAccessTokenUpdateTimeToNow() {
        // Stored as epoch milliseconds.
        PreferenceHelper.setSharedPreference("accountAccessTokenUpdateTime", System.currentTimeMillis());
    }

    public static AccountProvider getAccountProvider() {
        return (AccountProvider) PreferenceHelper.getObject("accountProvider");
    }

    public static void setAccountProvider(AccountProvider accountProvider) {
        PreferenceHelper.setObject(accountProvider, "accountProvider");
    }

    public static String getTempAuthKey() {
        return fTempAuthKey;
    }

    public static void setTempAuthKey(String tempAuthKey) {
        AccountHelper.fTempAuthKey = tempAuthKey;
    }

    /**
     * Stored account data is cleared first, then the badge and notifications, then the sign-in
     * SDKs, so local state is gone even if a logout call fails and is only logged.
     */
    public static void resetAccountInfo() {
        setCurrentUser(null);
        setAuthKey(null);
        setAccountProvider(null);
        setAccountAccessToken(null);
        setRelatedAccounts(null);
        PushHelper.clearBadgeCount(UIHelper.CONTEXT);
        NotificationHelper.removeNotification(UIHelper.CONTEXT);
        logoutAccountProvider();
    }

    public static void logoutAccountProvider() {
        // Each SDK logout has its own try block, so a LINE failure does not skip the Facebook
        // cleanup.
        try {
            LineSdkContext sdkContext = LineSdkContextManager.getSdkContext();
            sdkContext.getAuthManager().logout();
        } catch (Exception e) {
            MyLog.e("Fail to line logout!");
        }

        try {
            LoginManager.getInstance().logOut();
            // Clears the current token, profile and cookies as well as calling logOut, so no
            // Facebook session is reused.
            AccessToken.setCurrentAccessToken(null);
            Profile.setCurrentProfile(null);
            Utility.clearFacebookCookies(MyApplication.getApplication());
        } catch (Exception e) {
            MyLog.e("Fail to clear FacebookCookies!");
        }
    }

    /**
     * A new user that carries only device-level values: device ID, push ID and language code.
     */
    public static User getDefaultUser() {
        User user = new User();
        user.setDeviceId(PreferenceHelper.getAndroidId());
        user.setPushId(PreferenceHelper.getPushId(null));
        user.setLanguageCode(PreferenceHelper.getLanguageCode());
        return user;
    }

    private static User fCurrentUser;
    private static Set<AccountProvider> fRelatedAccounts;

    public static User getCurrentUser() {
        if (fCurrentUser != null) {
            return fCurrentUser;
        }

        // A null result is not cached, so later calls read preferences again.
        fCurrentUser = (User) PreferenceHelper.getObject("user");
        return fCurrentUser;
    }

    public static void setCurrentUser(User user) {
        // Caches whatever PreferenceHelper.setObject returns for the given user.
        fCurrentUser = PreferenceHelper.setObject(user, "user");
    }

    /**
     * Returns the numeric user ID as a decimal string, e.g. 42 gives "42", or null when there is
     * no user or no ID.
     */
    public static String getUserId() {
        String userId = null;
        User user = getCurrentUser();
        if (user != null) {
            Long user_user_id = user.getUserId();
            if (user_user_id != null) {
                userId = Long.toString(user_user_id);
            }
        }
        return userId;
    }

    public static Set<AccountProvider> getRelatedAccounts() {
        if (fRelatedAccounts != null) {
            return fRelatedAccounts;
        }
        fRelatedAccounts = (Set<AccountProvider>) PreferenceHelper.getObject("relatedAccounts");
        return fRelatedAccounts;
    }

    public static void setRelatedAccounts(Set<AccountProvider> accountProviders) {
        fRelatedAccounts = PreferenceHelper.setObject(accountProviders, "relatedAccounts");
    }

    public static int getNotiCount() {
        return PreferenceHelper.getSharedPreference("notiCount", 0);
    }

    public static void setNotiCount(int count) {
        PreferenceHelper.setSharedPreference("notiCount", count);
    }

    public static boolean isValidLoginUser() {
        // Stricter than isLogin: the stored user must also have a non-blank user ID.
        return isLogin() && StringUtils.isNotBlank(getUserId());
    }

    public static boolean isKoreanUser() {
        boolean isKorean = false;
        if (isLogin()) {
            User user = getCurrentUser();
            if (user != null) {
                String country = user.getCountryCode();
                // Locale.KOREA's country is "KR", compared ignoring case, so "kr" also matches.
                String koreanCountry = Locale.KOREA.getCountry();
                isKorean = koreanCountry.equalsIgnoreCase(country);
            }
        }
        return isKorean;
    }

    public static boolean isAdminUser() {
        // Decided by the build phase, not by the account.
        return (BuildConfig.PHASE == Phase.ADMIN_ALPHA || BuildConfig.PHASE == Phase.ADMIN_RC);
    }

    public enum AccountProvider {
        Line, Facebook;
    }

    /**
     * True only when both users exist, share the same non-null user ID, and differ in any of ID,
     * display name, bio or image URL; a different user counts as unchanged.
     */
    public static boolean isMyProfileChanged(User newUser) {
        User user = getCurrentUser();
        boolean changed = false;
        if (user != null && newUser != null) {
            if (user.getUserId() != null && user.getUserId().equals(newUser.getUserId())) {
                if (!StringHelper.equals(user.getId(), newUser.getId())
                        || !StringHelper.equals(user.getDisplayName(), newUser.getDisplayName())
                        || !StringHelper.equals(user.getTodayBio(), newUser.getTodayBio())
                        || !StringHelper.equals(user.getImageUrl(), newUser.getImageUrl())) {
                    changed = true;
                }
            }
        }
        return changed;
    }


}

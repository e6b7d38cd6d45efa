// Stand-in for the LINE Notice SDK (jp.naver.common.android.notice.util.LanguageUtil), the maker's own SDK.
package jp.naver.common.android.notice.util;

import java.util.Locale;

public final class LanguageUtil {

    /**
     * The default locale's language code, e.g. "en".
     */
    public static String getLanguageCode() {
        return getLanguageCode(Locale.getDefault());
    }

    public static String getLanguageCode(Locale locale) {
        return locale.getLanguage();
    }

    public static String getCountryCode(Locale locale) {
        return locale.getCountry();
    }

    private LanguageUtil() {
    }
}

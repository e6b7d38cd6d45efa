// Stand-in for the LINE Notice SDK (jp.naver.common.android.notice.commons.StringUtils), the maker's own SDK: its copy of the
// commons-lang StringUtils subset the app uses.
package jp.naver.common.android.notice.commons;

public final class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * True for null, empty or whitespace only.
     */
    public static boolean isBlank(String str) {
        if (str == null) {
            return true;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * Trimmed of control characters and spaces at both ends; null gives "".
     */
    public static String trimToEmpty(String str) {
        return str == null ? "" : str.trim();
    }

    private StringUtils() {
    }
}

// Stand-in for the LINE Notice SDK (jp.naver.common.android.notice.res.NoticeLanguage), the maker's own SDK: the SDK's own
// screen texts, in English.
package jp.naver.common.android.notice.res;

import java.util.HashMap;
import java.util.Map;

public final class NoticeLanguage {

    private static final Map<String, String> STRINGS = new HashMap<String, String>();

    static {
        STRINGS.put("board_title_notice", "Notice");
    }

    /**
     * The text for the key, or the key itself when there is none.
     */
    public static String getString(String key) {
        String value = STRINGS.get(key);
        return value != null ? value : key;
    }

    private NoticeLanguage() {
    }
}

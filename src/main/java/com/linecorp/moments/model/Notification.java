/*
 * Holds one notification: its checked state, numeric id, type, optional feed reference, the other
 * user involved, message text and creation time. The type is a nested PushType whose string
 * keycode is turned into the Keycode enum by getKeycodeEnum, which returns null instead of
 * throwing when the string is empty or matches no constant.
 */
package com.linecorp.moments.model;

import com.linecorp.moments.util.MyLog;
import com.nhncorp.nelo2.android.util.StringUtils;

public class Notification {
    /**
     * Stored as an int rather than a boolean; nothing here gives meaning to particular values.
     */
    private int checked;
    private long id;
    private PushType type;
    /**
     * Boxed so a notification without a feed can carry null.
     */
    private Long feedId;
    private String feedObsHash;
    private User otherUser;
    private String message;
    private long createTime;

    public int getChecked() {
        return this.checked;
    }

    public void setChecked(int checked) {
        this.checked = checked;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setType(PushType type) {
        this.type = type;
    }

    public void setFeedId(Long feedId) {
        this.feedId = feedId;
    }

    public void setFeedObsHash(String feedObsHash) {
        this.feedObsHash = feedObsHash;
    }

    public void setOtherUser(User otherUser) {
        this.otherUser = otherUser;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getId() {
        return this.id;
    }

    public PushType getType() {
        return this.type;
    }

    public Long getFeedId() {
        return this.feedId;
    }

    public String getFeedObsHash() {
        return this.feedObsHash;
    }

    public User getOtherUser() {
        return this.otherUser;
    }

    public long getCreateTime() {
        return this.createTime;
    }

    /**
     * An inner, non-static class, so creating one directly needs an enclosing Notification
     * instance.
     */
    public class PushType {
        String keycode;
        String name;

        public void setKeycode(String keycode) {
            this.keycode = keycode;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        public String getKeycode() {
            return this.keycode;
        }

        /**
         * Example: keycode "noti_like_msg" gives Keycode.noti_like_msg, while "NOTI_LIKE_MSG"
         * gives null, since valueOf matches constant names exactly.
         */
        public Notification.Keycode getKeycodeEnum() {
            Notification.Keycode keycodeEnum = null;
            // valueOf(null) throws NullPointerException, which the catch below does not handle, so
            // the emptiness check has to come first.
            if (!StringUtils.isEmpty(keycode)) {
                try {
                    keycodeEnum = Keycode.valueOf(keycode);
                } catch (IllegalArgumentException e) {
                    // An unknown keycode is logged and falls through to the null result, so
                    // callers must handle null.
                    MyLog.e("getKeycodeEnum", e.getMessage());
                }
            }
            return keycodeEnum;
        }

    }

    /**
     * Constant names must equal the keycode strings exactly; renaming one makes getKeycodeEnum
     * return null for that string.
     */
    public enum Keycode {
        noti_follow_msg, noti_like_msg, noti_comm_msg, noti_clike_msg,
        rpt_videodel_msg, rpt_prodel_msg, rpt_nmdel_msg, rpt_biodel_msg,
        unformatted;
    }
}

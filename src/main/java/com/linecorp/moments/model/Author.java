/*
 * Keeps a compact copy of a User's numeric id, string id, display name and image URL, filled by
 * the constructor through setFromUser. Later setters change only this copy, never the User it came
 * from.
 */
package com.linecorp.moments.model;

import com.linecorp.moments.R;
import com.linecorp.moments.util.UIHelper;

import java.io.Serializable;

import jp.naver.common.android.notice.commons.StringUtils;

public class Author implements Serializable {

    public Author(User user) {
        setFromUser(user);
    }

    public long getUserId() {
        return fUserId;
    }

    public void setUserId(long userId) {
        this.fUserId = userId;
    }

    public String getId() {
        return fId;
    }

    public void setId(String id) {
        this.fId = id;
    }

    public String getDisplayName() {
        // Falls back to the rpt_noname string, read through the static UIHelper.CONTEXT, when
        // StringUtils.isNotBlank rejects the stored name.
        return StringUtils.isNotBlank(fDisplayName) ? fDisplayName : UIHelper.CONTEXT.getString(R.string.rpt_noname);
    }

    public void setDisplayName(String displayName) {
        this.fDisplayName = displayName;
    }

    public String getImageUrl() {
        return fImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.fImageUrl = imageUrl;
    }

    public void setFromUser(User user) {
        // User.getUserId returns a Long, so a null id unboxes into this long field and throws
        // NullPointerException; the copied name is already User's placeholder text when that
        // user's name is blank.
        fUserId = user.getUserId();
        fId = user.getId();
        fDisplayName = user.getDisplayName();
        fImageUrl = user.getImageUrl();
    }

    private long fUserId;
    private String fId;
    private String fDisplayName;
    private String fImageUrl;
}

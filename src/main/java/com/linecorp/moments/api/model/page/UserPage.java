/*
 * One page of users, filled by Gson from the users key, exposed as a PageResult. Only the item
 * list comes from JSON. The total count stays at its -1 start value, so no hint is reported. Hot
 * time, base time and seed are always absent and read as zero.
 */
package com.linecorp.moments.api.model.page;

import com.google.gson.annotations.SerializedName;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.common.adapter.PageResult;

import java.util.List;

public class UserPage implements PageResult<User> {

    @SerializedName("users")
    private List<User> fUser;

    /**
     * Has no JSON key or setter, so it stays at -1 and hasTotalCountHint returns false.
     */
    private long fTotalCountHint = -1;

    @Override
    public List<User> getItems() {
        return fUser;
    }

    /**
     * Replaces the item list, for example when a caller builds or edits a page outside of parsing.
     */
    public void setItems(List<User> user) {
        this.fUser = user;
    }

    @Override
    public long getTotalCountHint() {
        return fTotalCountHint;
    }

    @Override
    public boolean hasTotalCountHint() {
        return fTotalCountHint > -1;
    }

    @Override
    public boolean hasHotTime() {
        return false;
    }

    @Override
    public boolean hasBaseTime() {
        return false;
    }

    @Override
    public boolean hasSeed() {
        return false;
    }

    @Override
    public int getSeed() {
        return 0;
    }

    @Override
    public long getBaseTime() {
        return 0;
    }

    @Override
    public long getHotTime() {
        return 0;
    }

}

/*
 * One page of notifications, filled by Gson from the notifications key, exposed as a PageResult.
 * It never reports a total count, hot time, base time or seed. Every such check returns false and
 * every such getter returns zero.
 */
package com.linecorp.moments.api.model.page;

import com.google.gson.annotations.SerializedName;
import com.linecorp.moments.model.Notification;
import com.linecorp.moments.ui.common.adapter.PageResult;

import java.util.List;

public class NotificationPage implements PageResult<Notification> {

    @SerializedName("notifications")
    private List<Notification> fNotifications;
    
    /**
     * Gives Gson a no-argument constructor to create the page with before setting fNotifications.
     */
    public NotificationPage() {
    }

    @Override
    public List<Notification> getItems() {
        return fNotifications;
    }

    @Override
    public long getTotalCountHint() {
        return 0;
    }

    @Override
    public boolean hasTotalCountHint() {
        return false;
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

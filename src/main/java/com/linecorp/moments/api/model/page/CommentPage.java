/*
 * One page of comments, filled by Gson from the comments key, that a PageResult consumer can read.
 * It carries no hot time, base time or seed, so those checks report false and their getters return
 * zero.
 */
package com.linecorp.moments.api.model.page;

import com.google.gson.annotations.SerializedName;
import com.linecorp.moments.model.Comment;
import com.linecorp.moments.ui.common.adapter.PageResult;

import java.util.List;

public class CommentPage implements PageResult<Comment> {

    @SerializedName("comments")
    private List<Comment> fFeatures;

    /**
     * No JSON key maps here, so this keeps its -1 start value and hasTotalCountHint reports false.
     */
    private long fTotalCountHint = -1;

    @Override
    public List<Comment> getItems() {
        return fFeatures;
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

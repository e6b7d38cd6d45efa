package com.linecorp.moments.model;

/**
 * Result of addComment: the new comment's id and time, and the feed's comment count after it.
 */
public class AddComment {

    public int getId() {
        return fId;
    }

    public void setId(int id) {
        this.fId = id;
    }

    public long getCreateTime() {
        return fCreateTime;
    }

    public void setCreateTime(long createTime) {
        this.fCreateTime = createTime;
    }

    public long getCommentCount() {
        return fCommentCount;
    }

    public void setCommentCount(long commentCount) {
        this.fCommentCount = commentCount;
    }

    private int fId;
    private long fCreateTime;
    private long fCommentCount;
}

package com.linecorp.moments.model;

/**
 * A comment on a feed; parentId is the feed id. The status is kept on the device only: Waiting
 * while a post is in flight, Error when it failed, Normal otherwise.
 */
public class Comment {

    public enum Status {
        Normal, Waiting, Error
    }

    public int getId() {
        return fId;
    }

    public void setId(int id) {
        this.fId = id;
    }

    public long getParentId() {
        return fParentId;
    }

    public void setParentId(long parentId) {
        this.fParentId = parentId;
    }

    public String getContents() {
        return fContents;
    }

    public void setContents(String contents) {
        this.fContents = contents;
    }

    public int getLikeCount() {
        return fLikeCount;
    }

    public void setLikeCount(int likeCount) {
        this.fLikeCount = likeCount;
    }

    /**
     * 1 when the current user has liked it, else 0.
     */
    public int getAlreadyLike() {
        return fAlreadyLike;
    }

    public void setAlreadyLike(int alreadyLike) {
        this.fAlreadyLike = alreadyLike;
    }

    public long getCreateTime() {
        return fCreateTime;
    }

    public void setCreateTime(long createTime) {
        this.fCreateTime = createTime;
    }

    public User getAuthor() {
        return fAuthor;
    }

    public void setAuthor(User author) {
        this.fAuthor = author;
    }

    public Status getStatus() {
        return fStatus;
    }

    public void setStatus(Status status) {
        this.fStatus = status;
    }

    private int fId;
    private long fParentId;
    private String fContents;
    private int fLikeCount;
    private int fAlreadyLike;
    private long fCreateTime;
    private User fAuthor;
    /**
     * Transient: never sent, and a comment read from the server starts as Normal.
     */
    private transient Status fStatus = Status.Normal;
}

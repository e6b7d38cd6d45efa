/*
 * Holds one page of list items: its offset key, its load status and the paging parameters sent
 * with its request. The status moves from Waiting to Loading to Loaded, and reset returns it to
 * Waiting with no items. The item accessors treat an unloaded page as empty rather than failing.
 */
package com.linecorp.moments.ui.common.adapter;

import java.util.List;

public class Page<T> {

    public static final int DEFAULT_SIZE = 70;

    public static enum Status {
        Waiting,
        Loading,
        Loaded
    }

    /**
     * The key is the offset of the page's first row; getOffset and getPageKey unbox it.
     */
    private final Long fPageKey;
    private List<T> fItems = null;
    private Status fStatus = Status.Waiting;
    private int fPageSize;
    private int fSeed;
    private long fBaseTime;
    private long fHotTime;

    public Page(Long pageKey, int pageSize) {
        fPageKey = pageKey;
        fPageSize = pageSize;
    }

    public Status getStatus() {
        return fStatus;
    }

    public void setStatus(Status status) {
        fStatus = status;
    }

    public long getOffset() {
        return fPageKey;
    }

    public List<T> getItems() {
        return fItems;
    }

    public void setItems(List<T> items) {
        fItems = items;
    }

    public void reset() {
        fStatus = Status.Waiting;
        fItems = null;
    }

    public long getPageKey() {
        return fPageKey;
    }

    public boolean isEmpty() {
        return (fItems == null || fItems.isEmpty());
    }

    public int getItemSize() {
        return fItems == null ? 0 : fItems.size();
    }

    public T getItem(int itemOffset) {
        // Returns null for an unloaded page or an offset beyond the loaded items, such as the
        // short last page.
        return fItems != null && fItems.size() > itemOffset ? fItems.get(itemOffset) : null;
    }

    public int getPageSize() {
        return fPageSize;
    }

    public int getSeed() {
        return fSeed;
    }

    public void setSeed(int seed) {
        fSeed = seed;
    }

    public long getBaseTime() {
        return fBaseTime;
    }

    public void setBaseTime(long baseTime) {
        fBaseTime = baseTime;
    }

    public long getHotTime() {
        return fHotTime;
    }

    public void setHotTime(long hotTime) {
        fHotTime = hotTime;
    }

    /**
     * Zero or negative values count as absent, so a page created with default values reports none
     * of these parameters.
     */
    public boolean hasBaseTime() {
        return fBaseTime > 0;
    }

    public boolean hasHotTime() {
        return fHotTime > 0;
    }

    public boolean hasSeed() {
        return fSeed > 0;
    }

}

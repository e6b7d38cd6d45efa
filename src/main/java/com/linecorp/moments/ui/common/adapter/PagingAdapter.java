/*
 * Exposes an adapter's page cache, row counts and current paging parameters.
 */
package com.linecorp.moments.ui.common.adapter;

public interface PagingAdapter {
    public PageCache getPageCache();

    public long getTotalCount();

    public long getNextPageCount();

    public int getSeed();

    public long getHotTime();

    public long getBaseTime();
}

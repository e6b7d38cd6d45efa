/*
 * Backs an AbsListView with items loaded one page at a time. Rows are split into fixed-size pages
 * held in a PageCache keyed by offset. getView finds or creates the page for a position and, while
 * it is Waiting, calls the requestPageAsync hook. When that call succeeds, the adapter stores the
 * items and learns the total count, or a growing next-page count. It then calls
 * notifyDataSetChanged so that loaded rows get bound. bindView installs a scroll listener that
 * tracks fling state: requests made during a fling are held back until the fling ends.
 */
package com.linecorp.moments.ui.common.adapter;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.util.UIHelper;

import java.util.List;
import java.util.Map;

public abstract class ListPagingAdapter<T, V extends View> extends BaseAdapter implements PagingAdapter {

    private final int fPageSize;
    private final PageCache fPageCache = new PageCache();
    /**
     * A value of -1 means the total is not known yet; getCount then reports fNextPageCount
     * instead.
     */
    private long fTotalCount = -1L; // unknown
    /**
     * While the total is unknown, this stays one row past the loaded data, so the list shows an
     * extra row whose getView triggers the next page load.
     */
    private long fNextPageCount;
    private AbsListView.OnScrollListener fScrollListener;
    /**
     * Only refresh sets this, so only the first getCount after a refresh requests page 0 directly.
     */
    private boolean fFirstTime;
    private AbsListView fView;
    private int fScrollState;
    /**
     * Set when a page request was skipped during a fling, so the data is re-notified once the
     * fling stops.
     */
    private boolean fNotifyOnIdle;
    /**
     * These three values come from the latest result and are copied into every later page by
     * createPage, so they are sent back with that page's request.
     */
    private int fSeed;
    private long fBaseTime;
    private long fHotTime;

    public ListPagingAdapter(int pageSize) {
        this(pageSize, null);
    }


    public ListPagingAdapter(int pageSize, AbsListView view) {
        fPageSize = pageSize;
        fNextPageCount = fPageSize;
        bindView(view);
    }

    /**
     * The view is captured in a local before the field is cleared, so the delayed runnable still
     * detaches the adapter from that view after 1000 ms.
     */
    public void releaseView() {
        final AbsListView view = fView;
        if (view != null) {
            fView.setOnScrollListener(null);
            UIHelper.HANDLER.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setAdapter(null);
                }
            }, 1000);
        }
        fView = null;
    }

    /**
     * Bind list view for loading event.
     */
    public void bindView(AbsListView view) {
        // Detaches any previously bound view first, so only one view holds this adapter and its
        // scroll listener.
        releaseView();
        fView = view;
        if (view != null) {
            view.setAdapter(this);
            view.setOnScrollListener(fDefaultListener);
        }
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        fScrollListener = listener;
    }

    private AbsListView.OnScrollListener fDefaultListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            fScrollState = scrollState;

            // Leaving the fling state triggers a rebind; rows still Waiting then reach requestPage
            // again through getView.
            if (fNotifyOnIdle && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                fNotifyOnIdle = false;
                notifyDataSetChanged();
            }

            if (fScrollListener != null) fScrollListener.onScrollStateChanged(view, scrollState);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (fScrollListener != null) {
                fScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    };

    private void requestPage(final Page<T> page) {
        // During a fling the page stays Waiting and nothing is requested; the flag makes
        // onScrollStateChanged call notifyDataSetChanged later.
        final boolean active = fScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
        if (active) {
            fNotifyOnIdle = true;
        } else {
            Log.d("Paging", "requestPage");
            // Marking the page Loading before the async call stops getView from requesting the
            // same page again while it is in flight.
            page.setStatus(Page.Status.Loading);
            requestPageAsync(page, new ApiListener<PageResult<T>>() {
                @Override
                public void onSuccess(PageResult<T> result) {
                    Log.d("Paging", "onResult");
                    long expectSize = fPageSize;
                    if (result.hasHotTime()) {
                        fHotTime = result.getHotTime();
                    }
                    if (result.hasBaseTime()) {
                        fBaseTime = result.getBaseTime();
                    }
                    if (result.hasSeed()) {
                        fSeed = result.getSeed();
                    }
                    // With a known total, the last page expects fewer items; for example total
                    // 150, offset 140 and page size 70 give remain 10, so expectSize becomes 10.
                    if (fTotalCount >= 0) {
                        long remain = fTotalCount - page.getOffset();
                        if (remain < fPageSize) {
                            expectSize = remain;
                        }
                    }
                    List<T> items = result.getItems();
                    onFillItems(items);
                    page.setStatus(Page.Status.Loaded);
                    page.setItems(items);
                    int realSize = page.getItemSize();

                    // if change total count
                    long newTotalCount = -1L;
                    // The total comes from the server hint if there is one. Otherwise a short page
                    // ends the list: offset 140 with 30 items means a total of 170. A full page
                    // instead grows fNextPageCount.
                    if (result.hasTotalCountHint()) {
                        newTotalCount = result.getTotalCountHint();

                    } else if (expectSize != realSize) {
                        newTotalCount = page.getOffset() + page.getItemSize();

                    } else {
                        // For example a full 70-item page at offset 70 raises fNextPageCount to at
                        // least 141, which exposes one row of the following page.
                        fNextPageCount = Math.max(fNextPageCount, page.getOffset() + page.getItemSize() + 1);
                    }

                    if (newTotalCount >= 0 && fTotalCount != newTotalCount) {
                        // The hook runs before fTotalCount is assigned, so getTotalCount inside it
                        // still returns the previous total.
                        onTotalCountChange(newTotalCount);
                        fTotalCount = newTotalCount;
                        Log.d("Paging", "change total");
                        notifyDataSetChanged();
                    } else {
                        Log.d("Paging", "change range:" + page.getOffset() + "~" + realSize);
                        notifyDataSetChanged();
                    }

                    onLoadSuccess();
                }

                @Override
                public void onError(Exception e) {
                    Log.d("Paging", "error");
                    // Resetting to Waiting with no items lets the next getView for this page
                    // request it again.
                    page.reset();
                    onLoadError();
                }
            });
        }
    }

    protected void onFillItems(List<T> items) {
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Page 0 keeps its parameters at zero, so Page reports them as absent; later pages carry the
     * seed and times from earlier results. Creating a page replaces any cached page at the same
     * key.
     */
    public Page<T> createPage(long seq) {
        Page<T> page = new Page<T>(seq, fPageSize);
        if (seq > 0) {
            page.setSeed(fSeed);
            page.setBaseTime(fBaseTime);
            page.setHotTime(fHotTime);
        }
        fPageCache.putPageCache(seq, page);
        return page;
    }

    @Override
    public int getCount() {
        if (fFirstTime) {
            fFirstTime = false;
            Page<T> page = createPage(0);
            requestPage(page);
        }
        // The long count is narrowed to int for the list.
        return (int) (fTotalCount == -1L ? fNextPageCount : fTotalCount);
    }

    public void setCount(int count) {
        fTotalCount = count;
        onTotalCountChange(fTotalCount);
    }

    @Override
    public Object getItem(int position) {
        // For example page size 70 and position 145 give page index 2, offset 140 and item 5 of
        // that page.
        final int pageIndex = position / fPageSize;
        long offset = (long) pageIndex * fPageSize;
        int itemOffset = (int) (position - offset);
        Page<T> page = (Page<T>) fPageCache.getPage(offset);
        // Returns null if the page was never created, was evicted from the cache, or is not loaded
        // yet.
        return page == null ? null : page.getItem(itemOffset);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Once no view is bound, rows are returned unchanged and no pages are created or
        // requested.
        if (fView == null) return convertView;

        boolean post = false;
        V view = (V) convertView;
        // A freshly created view is filled through view.post, so setLoadingView or bindData runs
        // later on its message queue rather than inside this call.
        if (convertView == null) {
            post = true;
            view = createView();
        }

        final int pageIndex = position / fPageSize;
        final long offset = (long) pageIndex * fPageSize;
        final int itemOffset = (int) (position - offset);
        Page<T> page = (Page<T>) fPageCache.getPage(offset);
        // A page missing from the cache, because it was never loaded or was evicted, starts over
        // in the Waiting state.
        if (page == null) {
            page = createPage(offset);
        }

        switch (page.getStatus()) {
            // Only Waiting pages issue a request; Loading pages show the loading view until a
            // notifyDataSetChanged rebinds the row.
            case Waiting: {
                final V finalView = view;
                if (post) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            setLoadingView(finalView);
                        }
                    });
                } else {
                    setLoadingView(view);
                }
                requestPage(page);
                break;
            }

            case Loading: {
                final V finalView = view;
                if (post) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            setLoadingView(finalView);
                        }
                    });
                } else {
                    setLoadingView(view);
                }
                break;
            }

            case Loaded: {
                final V finalView = view;
                if (post) {
                    final Page<T> finalPage = page;
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            bindData(finalView, finalPage.getItem(itemOffset), position);
                        }
                    });
                } else {
                    bindData(view, page.getItem(itemOffset), position);
                }
                break;
            }

        }

        return view;
    }

    public int getScrollState() {
        return fScrollState;
    }

    /**
     * Clears the paging parameters, the counts and every cached page. The next getCount then
     * requests page 0 and reports 0 rows until results arrive.
     */
    public void refresh() {
        fBaseTime = 0L;
        fHotTime = 0L;
        fSeed = 0;
        fNextPageCount = 0;
        fFirstTime = true;
        fTotalCount = -1L;
        fPageCache.evictAll();
        notifyDataSetChanged();
    }

    /**
     * add element to last page.
     *
     * @return false if not found the page.
     */
    public boolean addLastItem(T newComment, int totalCount) {
        // Finds the page that holds index totalCount; with page size 70, a totalCount of 140
        // selects the page at offset 140. The item is appended only if that page is cached and has
        // items, and no count is updated.
        int pageIndex = totalCount / fPageSize;
        final long offset = (long) pageIndex * fPageSize;
        int itemOffset = (int) (totalCount - offset);
        Page<T> page = (Page<T>) fPageCache.getPage(offset);
        if (page == null || page.getItems() == null) {
            return false;
        } else {
            page.getItems().add(newComment);
            return true;
        }
    }

    /**
     * Walks a snapshot of the cached pages and returns true if the filter accepts any loaded item;
     * the items themselves are not changed.
     */
    public boolean apply(ItemFilter<T> filter) {
        boolean touch = false;
        Map<Long, Object> snapshot = fPageCache.snapshot();
        for (Object value : snapshot.values()) {
            Page<T> page = (Page<T>) value;
            // pages that are not loaded yet have no items
            if (page.getItems() == null) {
                continue;
            }
            for (T item : page.getItems()) {
                if (filter.accept(item)) {
                    touch = true;
                }
            }
        }
        return touch;
    }

    /**
     * Hook method to set loading view.
     */
    protected abstract void setLoadingView(V view);

    /**
     * Hook method for loading succeed.
     */
    protected abstract void onLoadSuccess();

    /**
     * Hook method for loading failure.
     */
    protected abstract void onLoadError();

    /**
     * Hook method for loading item data.
     */
    protected abstract void requestPageAsync(Page<T> page, ApiListener<PageResult<T>> listener);

    /**
     * Hook method for creating view.
     */
    protected abstract V createView();

    /**
     * @param position index value.
     */
    protected abstract void bindData(V view, T item, int position);

    protected abstract void onTotalCountChange(long newCount);

    @Override
    public long getTotalCount() {
        return fTotalCount;
    }

    @Override
    public long getNextPageCount() {
        return fNextPageCount;
    }

    @Override
    public int getSeed() {
        return fSeed;
    }

    @Override
    public long getHotTime() {
        return fHotTime;
    }

    @Override
    public long getBaseTime() {
        return fBaseTime;
    }

}

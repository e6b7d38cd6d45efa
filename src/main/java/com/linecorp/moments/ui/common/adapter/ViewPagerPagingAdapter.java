/*
 * Shows paged data in a ViewPager, one item per ViewPager page. It can take over the cache, total
 * count and request stamps of another PagingAdapter, so a list can open into a pager without
 * reloading. instantiateItem maps a position to a cached page, shows a loading view or binds the
 * item on the next frame, and requests pages that are Waiting through requestPageAsync.
 * onPageResult stores the items, updates the total or provisional count and calls updatePage,
 * which rebinds live views found by their position tag and drops views past the total. A preset
 * start position and item let the first shown page bind at once, before its data page has loaded.
 */
package com.linecorp.moments.ui.common.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.util.UIHelper;

import java.util.List;
import java.util.Map;

public abstract class ViewPagerPagingAdapter<T, V extends View> extends PagerAdapter implements PagingAdapter {
    private final PageCache fPageCache = new PageCache();
    private final int fPageSize;
    private long fTotalCount = -1;
    private int fScrollState = ViewPager.SCROLL_STATE_IDLE;
    private boolean fNotifyOnIdle;
    private ViewPager fView;
    /**
     * Starts at 1 so that a single loading page shows before any data arrives.
     */
    private long fNextPageCount = 1;
    /**
     * -1 means no start position has been set.
     */
    private int fStartPosition = -1;
    private T fStartData;
    /**
     * While this is false, updatePage leaves the view at the start position bound to fStartData.
     */
    private boolean fUpdateStartPosition;
    /**
     * The item at the start position, taken from loaded data.
     */
    private T fStartPositionData;

    private ViewPager.OnPageChangeListener fListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            ViewPagerPagingAdapter.this.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            ViewPagerPagingAdapter.this.onPageScrollStateChanged(state);
            if (fNotifyOnIdle && state == ViewPager.SCROLL_STATE_IDLE) {
                fNotifyOnIdle = false;
                ViewPagerPagingAdapter.this.updatePage(null);
            }
            // The state is stored after the subclass callback runs.
            fScrollState = state;
        }
    };

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public int getItemPosition(Object object) {
        // Every item is reported as changed, so notifyDataSetChanged makes the ViewPager recreate
        // its views through instantiateItem.
        return POSITION_NONE;
    }

    public ViewPagerPagingAdapter(PagingAdapter baseAdapter) {
        // 20 is used when there is no base adapter or it has no pages; otherwise the size of the
        // last cached page visited is used.
        int pageSize = 20;
        if (baseAdapter != null) {
            // Take over the pages and paging state already loaded by the base adapter
            Map<Long, Object> caches = baseAdapter.getPageCache().snapshot();
            for (Map.Entry<Long, Object> entry : caches.entrySet()) {
                @SuppressWarnings("unchecked")
                Page<T> page = (Page<T>) entry.getValue();
                pageSize = page.getPageSize();
                // Pages that are still loading are left out, so this adapter creates and requests
                // its own copy when such a position is shown.
                if (page.getStatus() == Page.Status.Loading) {
                    continue;
                }
                fPageCache.putPageCache(entry.getKey(), page);
            }
            // The stamps are copied so that later requests match the ones the base adapter sent.
            fSeed = baseAdapter.getSeed();
            fBaseTime = baseAdapter.getBaseTime();
            fHotTime = baseAdapter.getHotTime();
            fTotalCount = baseAdapter.getTotalCount();
            fNextPageCount = baseAdapter.getNextPageCount();
        }
        fPageSize = pageSize;
    }

    public void bind(ViewPager view) {
        fView = view;
        if (view != null) {
            view.setAdapter(this);
            view.addOnPageChangeListener(fListener);
        }
    }

    public void releaseView() {
        ViewPager view = fView;
        if (view != null) {
            fView.removeOnPageChangeListener(fListener);
            // The old view is kept in a local because fView is cleared at once; detaching its
            // adapter waits one second.
            UIHelper.HANDLER.postDelayed(new Runnable() {

                @Override
                public void run() {
                    view.setAdapter(null);
                }

            }, 1000);
        }
        fView = null;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // For example, page size 20 and position 45 give page index 2, page key 40 and item offset
        // 5.
        int pageIndex = position / fPageSize;
        long pageOffset = fPageSize * pageIndex;
        final int itemOffset = (int) (position - pageOffset);

        long pageKey = pageOffset;
        Page<T> page = (Page<T>) fPageCache.getPage(pageKey);
        if (page == null) {
            page = createPage(pageKey);
        }

        final Page<T> finalPage = page;
        final V view = createView(position);
        // The position tag lets updatePage find this view with findViewWithTag and remove it once
        // it lies past the total.
        view.setTag(Integer.valueOf(position));
        container.addView(view);

        // The preset start item is bound immediately, without waiting for its page.
        if (position == fStartPosition && fStartData != null) {
            bindData(view, fStartData, position);
        } else {
            // Other views are filled on the next frame and check the page status only then, so a
            // page that loaded in the meantime binds its item. Nothing happens if the pager was
            // released by then.
            view.post(new Runnable() {

                @Override
                public void run() {
                    if (fView != null) {
                        switch (finalPage.getStatus()) {
                            case Waiting:
                                setLoadingView(view);
                                break;

                            case Loading:
                                setLoadingView(view);
                                break;

                            case Loaded:
                                bindData(view, finalPage.getItem(itemOffset), position);
                                break;
                        }
                    }
                }
            });
        }

        // Only Waiting pages are requested; pages that are Loading or Loaded are left as they are.
        switch (page.getStatus()) {
            case Waiting:
                requestPage(finalPage);
                break;
        }
        return view;
    }

    public Page<T> createPage(long pageKey) {
        Page<T> page = new Page<T>(pageKey, fPageSize);
        if (pageKey > 0) {
            page.setSeed(fSeed);
            page.setBaseTime(fBaseTime);
            page.setHotTime(fHotTime);
        }
        fPageCache.putPageCache(pageKey, page);
        return page;
    }

    protected T getStartPositionData() {
        return fStartPositionData;
    }

    /**
     * Unlike the list adapter, there is no scroll deferral here; the request goes out at once.
     */
    private void requestPage(final Page<T> page) {
        Log.d("Paging", "requestPage");
        page.setStatus(Page.Status.Loading);
        requestPageAsync(page, new ApiListener<PageResult<T>>() {

            @Override
            public void onSuccess(PageResult<T> result) {
                onPageResult(page, result);
            }

            @Override
            public void onError(Exception e) {
                Log.d("Paging", "error");
                page.reset();
            }

        });
    }

    public void updatePage(final Page<T> page) {
        if (page != null) {
            notifyDataSetChanged();
            UIHelper.HANDLER.post(new Runnable() {

                @Override
                public void run() {
                    if (fView != null) {
                        // The loop covers the page size, not the item count. Positions without a
                        // live view are skipped.
                        for (int i = 0; i < page.getPageSize(); ++i) {
                            final int position = (int) (page.getOffset() + i);
                            V view = fView.findViewWithTag(position);
                            // The start position's view keeps its preset data until update() sets
                            // fUpdateStartPosition.
                            if (view != null && (fUpdateStartPosition || fStartPosition != position)) {
                                bindData(view, page.getItem(i), position);
                            }
                        }

                        // Views at positions at or beyond a known total are destroyed. The loop
                        // runs backwards because removing a child shifts the later indices.
                        if (fTotalCount >= 0) {
                            int size = fView.getChildCount();
                            for (int i = size - 1; i >= 0; --i) {
                                @SuppressWarnings("unchecked")
                                V v = (V) fView.getChildAt(i);
                                Integer position = (Integer) (v.getTag());
                                if (position >= fTotalCount) {
                                    onDestroyItem(v);
                                    fView.removeView(v);
                                }
                            }
                        }
                    }
                }

            });
        }
    }

    protected void onPageResult(Page<T> page, PageResult<T> result) {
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

        long newTotalCount = -1;

        // On the last page of a known total, only the remainder is expected, e.g. total 45, offset
        // 40 and page size 20 give 5.
        if (fTotalCount >= 0) {
            long remain = fTotalCount - page.getOffset();
            if (remain < fPageSize) {
                expectSize = remain;
            }
        }

        List<T> items = result.getItems();

        long offset = page.getOffset();
        // Captures the item that lands on the start position so that getStartPositionData can
        // return it.
        for (T item : items) {
            if (offset == fStartPosition) {
                fStartPositionData = item;
            }
            ++offset;
        }
        page.setStatus(Page.Status.Loaded);
        page.setItems(items);
        int realSize = page.getItemSize();

        // A hint wins; a short page sets the total, e.g. offset 40 with 12 items gives 52. A full
        // page raises the provisional count to one past its last item.
        if (result.hasTotalCountHint()) {
            newTotalCount = result.getTotalCountHint();
        } else if (expectSize != realSize) {
            newTotalCount = page.getOffset() + page.getItemSize();
        } else {
            fNextPageCount = Math.max(fNextPageCount, page.getOffset() + page.getItemSize() + 1);
        }

        // Both branches rebind through updatePage; only a changed total is stored first.
        if (newTotalCount >= 0 && fTotalCount != newTotalCount) {
            fTotalCount = newTotalCount;

            Log.d("Paging", "change total");
            updatePage(page);
        } else {
            Log.d("Paging", "change range:" + page.getOffset() + "~" + realSize);
            updatePage(page);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        @SuppressWarnings("unchecked")
        V view = (V) ((View) object);

        onDestroyItem(view);
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // Returns the known total, or the provisional count if the total is unknown.
        return (int) (fTotalCount == -1 ? fNextPageCount : fTotalCount);
    }

    @Override
    public PageCache getPageCache() {
        return fPageCache;
    }

    protected abstract V createView(int position);

    protected abstract void setLoadingView(V view);

    protected abstract void bindData(V view, T data, int position);

    protected abstract void requestPageAsync(Page<T> page, ApiListener<PageResult<T>> callback);

    protected abstract void onDestroyItem(V view);

    public abstract V getCurrentCell();

    /**
     * Raises the provisional count so the pager has a page at this position; for example, position
     * 30 gives at least 31 while the total is unknown.
     */
    public void setStartPosition(int position, T startFeature) {
        fStartData = startFeature;
        fStartPosition = position;
        fNextPageCount = Math.max(fNextPageCount, position + 1);
    }

    /**
     * Clearing the cache makes the next instantiations create and request fresh pages, and the
     * start position's view is now rebound too.
     */
    public void update() {
        fUpdateStartPosition = true;
        fPageCache.evictAll();
        notifyDataSetChanged();
    }

    private long fHotTime;
    private long fBaseTime;
    private int fSeed;

    /**
     * Returns to one provisional page and clears the stamps; the start position and its data are
     * kept.
     */
    public void refresh() {
        fNextPageCount = 1;
        fTotalCount = -1;
        fPageCache.evictAll();
        fBaseTime = 0;
        fHotTime = 0;
        fSeed = 0;
        notifyDataSetChanged();
    }

    /**
     * Only reports whether any cached item passes the filter; nothing is removed or rebound.
     */
    public boolean apply(ItemFilter<T> filter) {
        boolean apply = false;

        Map<Long, Object> caches = fPageCache.snapshot();
        for (Object data : caches.values()) {
            @SuppressWarnings("unchecked")
            Page<T> page = (Page<T>) data;
            for (T item : page.getItems()) {
                if (filter.accept(item)) {
                    apply = true;
                }
            }
        }
        return apply;
    }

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

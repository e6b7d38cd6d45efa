/*
 * Presents a list that is loaded in fixed-size pages as a RecyclerView adapter, showing a loading
 * view for rows whose page has not arrived and fetching that page when a row needs it. Pages are
 * kept in a PageCache keyed by their first item offset. onBindViewHolder maps a position to its
 * page, and requestPage asks the subclass to load it through onRequestPageAsync, then updates the
 * total or provisional count and notifies the affected range. Loads are held back while the list
 * scrolls; once scrolling stops, the scroll listener rebinds the visible rows so they request
 * again. Items added locally sit in a separate page ahead of all server pages, shifting every
 * later position by its size.
 */
package com.linecorp.moments.ui.common.adapter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.ui.end.LinearLayoutManagerOld;
import com.linecorp.moments.util.UIHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class RecyclerPagingAdapter<T, V extends View> extends RecyclerView.Adapter<SimpleViewHolder> implements PagingAdapter {

	/**
	 * Holds server pages keyed by item offset, plus the locally added page under addedItemKey.
	 */
	private final PageCache fPageCache = new PageCache();
	private final int fPageSize;
	/**
	 * Provisional row count used while the total is unknown. After a full page it is one past the
	 * page's last item, so a single extra loading row appears and binding it requests the next
	 * page.
	 */
	private long fNextPageCount;
	/**
	 * -1 means the total is not known yet, and getItemCount falls back to fNextPageCount.
	 */
	private long fTotalCount = -1;
	private boolean fFirstTime = true;
	/**
	 * Both constructors go through bindView, which resets this to idle, so the first page request
	 * is not held back.
	 */
	private int fScrollState = RecyclerView.SCROLL_STATE_SETTLING;
	/**
	 * Set when requestPage skipped a load because the list was scrolling.
	 */
	private boolean fNotifyOnIdle;
	private RecyclerView fView;
	/**
	 * Hot time, base time and seed come from the latest result that carries them. createPage
	 * stamps them onto every later page except page 0, so following requests reuse the same
	 * values.
	 */
	private long fHotTime;
	private long fBaseTime;
	private int fSeed;

	private RecyclerView.OnScrollListener fScrollListener = new RecyclerView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			// Recorded before the early return so that requestPage always sees the current scroll
			// state.
			fScrollState = newState;

			if (!fNotifyOnIdle) {
				return;
			}
			if (newState == RecyclerView.SCROLL_STATE_IDLE) {
				fNotifyOnIdle = false;

				// Refresh visible items
				int first;
				int last;
				// Anything that is not a LinearLayoutManagerOld is cast to LinearLayoutManager;
				// both expose the visible range.
				if (recyclerView.getLayoutManager() instanceof LinearLayoutManagerOld) {
					LinearLayoutManagerOld lm = (LinearLayoutManagerOld) recyclerView.getLayoutManager();
					first = lm.findFirstVisibleItemPosition();
					last = lm.findLastVisibleItemPosition();
				} else {
					LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
					first = lm.findFirstVisibleItemPosition();
					last = lm.findLastVisibleItemPosition();
				}

				// -1 means nothing is visible. Rebinding the visible rows lets onBindViewHolder
				// find pages that are still Waiting and request them now that scrolling is idle.
				if (first != -1 && last != -1) {
					RecyclerPagingAdapter.this.notifyItemRangeChanged(first, last - first + 1);
				}
			}
		}
	};

	public RecyclerPagingAdapter(int pageSize) {
		this(pageSize, null);
	}

	public RecyclerPagingAdapter(int pageSize, RecyclerView view) {
		fPageSize = pageSize;
		setHasStableIds(true);
		bindView(view);
	}

	public void bindView(RecyclerView view) {
		// Released first so a previously bound RecyclerView stops reporting scroll state to this
		// adapter.
		releaseView();
		fView = view;

		fScrollState = RecyclerView.SCROLL_STATE_IDLE;
		if (view != null) {
			view.setAdapter(this);
			view.addOnScrollListener(fScrollListener);
		}
	}

	public void releaseView() {
		RecyclerView view = fView;
		if (view != null) {
			fView.removeOnScrollListener(fScrollListener);
			// The old view is held in a local because fView is cleared at once; detaching its
			// adapter is delayed by one second.
			UIHelper.HANDLER.postDelayed(new Runnable() {

				@Override
				public void run() {
					view.setAdapter(null);
				}

			}, 1000);
		}
		fView = null;
	}

	private void requestPage(final Page<T> page) {
		// During a scroll the page stays Waiting, and the flag makes the idle listener rebind the
		// visible rows, which retries the request.
		if (fScrollState != RecyclerView.SCROLL_STATE_IDLE) {
			fNotifyOnIdle = true;
			return;
		}

		Log.d("Paging", "requestPage");
		// Marking the page Loading before the async call stops repeated binds of its rows from
		// sending a duplicate request.
		page.setStatus(Page.Status.Loading);
		onRequestPageAsync(page, new ApiListener<PageResult<T>>() {

			@Override
			public void onSuccess(PageResult<T> result) {
				Log.d("Paging", "onResult");
				long expectSize = page.getPageSize();

				if (result.hasHotTime()) {
					fHotTime = result.getHotTime();
				}
				if (result.hasBaseTime()) {
					fBaseTime = result.getBaseTime();
				}
				if (result.hasSeed()) {
					fSeed = result.getSeed();
				}

				int realSize;
				long newTotalCount = -1;

				// With a known total, the last page expects only the remainder. For example, total
				// 45, offset 40 and page size 20 give an expected size of 5.
				if (fTotalCount >= 0) {
					long remain = fTotalCount - page.getOffset();
					if (remain < expectSize) {
						expectSize = remain;
					}
				}

				onFillItems(page, result.getItems());
				page.setStatus(Page.Status.Loaded);
				page.setItems(result.getItems());
				realSize = page.getItemSize();

				// A total hint wins. Otherwise a short page marks the end: offset 40 with 12 of 20
				// items gives a total of 52. A full page extends the provisional count instead:
				// offset 20 with 20 items gives 41.
				if (result.hasTotalCountHint()) {
					newTotalCount = result.getTotalCountHint();
				} else if (expectSize != realSize) {
					newTotalCount = page.getOffset() + page.getItemSize();
				} else {
					fNextPageCount = Math.max(fNextPageCount, page.getOffset() + page.getItemSize() + 1);
				}

				if (newTotalCount >= 0 && fTotalCount != newTotalCount) {
					onTotalCountChange(newTotalCount);
					fTotalCount = newTotalCount;
					Log.d("Paging", "change total");

					// diff is negative when the list turned out shorter than the provisional
					// count, and those trailing loading rows are removed. For example, provisional
					// 41 and new total 33 give diff -8, which removes 8 rows starting at 33.
					int diff = (int) (newTotalCount - fNextPageCount);

					if (diff < 0) {
						onNotifyItemRangeChanged((int) page.getOffset(), realSize);
						onNotifyItemRangeRemoved((int) (fNextPageCount + diff), (-diff));
					} else {
						onNotifyItemRangeChanged((int) page.getOffset(), realSize);
					}
				} else {
					Log.d("Paging", "change range:" + page.getOffset() + "~" + realSize);
					onNotifyItemRangeChanged((int) page.getOffset(), realSize);
				}
			}

			@Override
			public void onError(Exception e) {
				Log.d("Paging", "error");
				page.reset();
			}

		});
	}

	/**
	 * Subclasses can override these two hooks to change how ranges are reported; by default they
	 * forward directly.
	 */
	protected void onNotifyItemRangeRemoved(int offset, int size) {
		this.notifyItemRangeRemoved(offset, size);
	}

	protected void onNotifyItemRangeChanged(int offset, int size) {
		this.notifyItemRangeChanged(offset, size);
	}

	protected void onFillItems(Page<T> page, List<T> items) {
	}

	@SuppressWarnings("unchecked")
	@Override
	public int getItemCount() {
		// The first count query triggers the load of page 0, so loading starts as soon as the
		// RecyclerView asks for its size.
		if (fFirstTime) {
			fFirstTime = false;
			Page<T> page = createPage(0);
			requestPage(page);
		}
		int addCnt = 0;
		Page<T> addedItem = (Page<T>) fPageCache.getPage(addedItemKey);
		if (addedItem != null) {
			addCnt = addedItem.getItemSize();
		}

		// Returns the known total, or the provisional count if the total is unknown, plus the
		// locally added items.
		return (int) (fTotalCount == -1 ? fNextPageCount + addCnt : fTotalCount + addCnt);
	}

	public void setCount(int count) {
		fTotalCount = count;
		onTotalCountChange(fTotalCount);
	}

	protected abstract void onTotalCountChange(long totalCount);

	public Page<T> createPage(long pageKey) {
		Page<T> page = new Page<T>(pageKey, fPageSize);
		// Page 0 is never stamped, so the first request goes out without hot time, base time or
		// seed.
		if (pageKey > 0) {
			page.setSeed(fSeed);
			page.setBaseTime(fBaseTime);
			page.setHotTime(fHotTime);
		}
		fPageCache.putPageCache(pageKey, page);
		return page;
	}

	/**
	 * Replaces any cached page at this key with one of a custom size and requests it at once,
	 * still subject to the scroll deferral.
	 */
	public Page<T> updatePage(long pageKey, int pageSize) {
		Page<T> page = new Page<T>(pageKey, pageSize);
		if (pageKey > 0) {
			page.setSeed(fSeed);
			page.setBaseTime(fBaseTime);
			page.setHotTime(fHotTime);
		}
		fPageCache.putPageCache(pageKey, page);
		requestPage(page);

		return page;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onBindViewHolder(SimpleViewHolder viewHolder, final int position) {
		if (fView == null) {
			return;
		}
		int addItemCount = 0;
		Page<T> page = null;
		int itemOffset = 0;

		Page<T> addedItem = (Page<T>) fPageCache.getPage(addedItemKey);
		if (addedItem != null) {
			addItemCount = addedItem.getItemSize();
		}

		// Positions below the added-item count come from the added page, and the rest shift down
		// by that count. For example, with 2 added items, page size 20 and position 25: pageIndex
		// is 23/20 = 1, pageOffset is 20, and itemOffset is 3.
		if (addedItem != null && addedItem.getItemSize() > position) {
			page = addedItem;
			itemOffset = position;
		} else {
			int pageIndex = (position - addItemCount) / fPageSize;
			long pageOffset = fPageSize * pageIndex;
			itemOffset = (int) (position - addItemCount - pageOffset);

			long pageKey = pageOffset;
			page = (Page<T>) fPageCache.getPage(pageKey);
			// A page is created when one of its rows is first bound; the switch below requests it
			// while it is Waiting.
			if (page == null) {
				page = createPage(pageKey);
			}
		}

		final V view = (V) (viewHolder.itemView);
		final Page<T> finalPage = page;
		final int finalItemOffset = itemOffset;
		boolean post = false;

		switch (page.getStatus()) {
			case Waiting:
				if (post) {
					final V finalView = view;
					view.post(new Runnable() {

						@Override
						public void run() {
							if (fView != null) {
								onLoadingView(finalView);
							}
						}
					});
				} else {
					onLoadingView(view);
				}
				requestPage(page);
				break;

			case Loading:
				if (post) {
					final V finalView = view;
					view.post(new Runnable() {

						@Override
						public void run() {
							if (fView != null) {
								onLoadingView(finalView);
							}
						}
					});
				} else {
					onLoadingView(view);
				}
				break;

			case Loaded:
				if (post) {
					final V finalView = view;
					view.post(new Runnable() {

						@Override
						public void run() {
							if (fView != null) {
								onBindData(finalView, finalPage.getItem(finalItemOffset), position);
							}
						}
					});
				} else {
					onBindData(view, page.getItem(itemOffset), position);
				}
				break;
		}
	}

	// Cache key of the page holding items added locally in front of the list
	private long addedItemKey = 9999999;

	@SuppressWarnings("unchecked")
	public void addFirstItem(T newComment) {
		Page<T> page = (Page<T>) fPageCache.getPage(addedItemKey);

		// Created as Loaded with an empty list, so binding never sends this page to
		// onRequestPageAsync.
		if (page == null) {
			page = createPage(addedItemKey);

			List<T> ts = new ArrayList<T>();
			page.setItems(ts);
			page.setStatus(Page.Status.Loaded);
		}
		// The newest addition goes first, at position 0.
		page.getItems().add(0, newComment);

		// getItemCount includes the added items, so the reported total grows with each one.
		onTotalCountChange(getItemCount());
	}

	@SuppressWarnings("unchecked")
	public void deleteAddedItem(T data) {
		Page<T> page = (Page<T>) fPageCache.getPage(addedItemKey);
		if (page != null) {
			page.getItems().remove(data);
		}

		onTotalCountChange(getItemCount());
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the stable id.
		return position;
	}

	protected abstract void onBindData(V view, T data, int position);

	@Override
	public SimpleViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
		return new SimpleViewHolder(onCreateView());
	}

	protected abstract V onCreateView();

	protected abstract void onLoadingView(V view);

	protected abstract void onRequestPageAsync(Page<T> page, ApiListener<PageResult<T>> callback);

	public int getScrollState() {
		return fScrollState;
	}

	public boolean isFirstTime() {
		return fFirstTime;
	}

	/**
	 * Setting fFirstTime again makes the next getItemCount request page 0 from scratch, without
	 * stamped values.
	 */
	public void refresh() {
		fBaseTime = 0;
		fHotTime = 0;
		fSeed = 0;
		fNextPageCount = 0;
		fFirstTime = true;
		fTotalCount = -1;
		fPageCache.evictAll();
		notifyDataSetChanged();
	}

	@Override
	public PageCache getPageCache() {
		return fPageCache;
	}

	public void updateView() {
		if (fView != null) {
			int count = fView.getChildCount();
			for (int i = 0; i < count; ++i) {
				@SuppressWarnings("unchecked")
				V view = (V) fView.getChildAt(i);
				onUpdateView(view);
			}
		}
	}

	protected void onUpdateView(V view) {
	}

	/**
	 * Only reports whether any cached item passes the filter; nothing is removed or rebound. Null
	 * pages and pages without items are skipped.
	 */
	public boolean apply(ItemFilter<T> filter) {
		boolean apply = false;

		Map<Long, Object> caches = fPageCache.snapshot();
		for (Object data : caches.values()) {

			@SuppressWarnings("unchecked")
			Page<T> page = (Page<T>) data;
			if (page != null && page.getItems() != null) {

				for (T item : page.getItems()) {
					if (filter.accept(item)) {
						apply = true;
					}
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

package com.linecorp.moments.ui.common.adapter;

import java.util.List;

/**
 * The hint field starts negative, so hasTotalCountHint reports no hint unless a non-negative value
 * is set. No hot time, base time or seed is ever reported.
 */
public class SimplePageResult<T> implements PageResult<T> {
	private long fTotalCount = -1;
	private List<T> fResult;

	@Override
	public List<T> getItems() {
		return fResult;
	}

	@Override
	public long getTotalCountHint() {
		return fTotalCount;
	}

	/**
	 * A negative value means there is no hint.
	 */
	public void setTotalCountHint(long totalCount) {
		fTotalCount = totalCount;
	}

	@Override
	public boolean hasTotalCountHint() {
		return fTotalCount >= 0;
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

	public void setResult(List<T> result) {
		fResult = result;
	}
}

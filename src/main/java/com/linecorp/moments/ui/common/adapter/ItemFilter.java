/*
 * Decides whether an item passes a filter, as used by a paging adapter.
 */
package com.linecorp.moments.ui.common.adapter;

/**
 * Apply filter
 */
public interface ItemFilter<T> {
    boolean accept(T item);
}

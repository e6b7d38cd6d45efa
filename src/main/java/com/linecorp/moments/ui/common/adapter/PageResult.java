/*
 * Result of one page request: the items plus optional paging parameters and a total-count hint.
 */
package com.linecorp.moments.ui.common.adapter;

import java.util.List;

public interface PageResult<T> {

    // parameters
    boolean hasHotTime();
    boolean hasBaseTime();
    boolean hasSeed();

    long getHotTime();
    long getBaseTime();
    int getSeed();

    boolean hasTotalCountHint();

    long getTotalCountHint();

    List<T> getItems();

}

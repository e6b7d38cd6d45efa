/*
 * Contract for fetching pages of Feature items asynchronously, paired with access to a paging
 * adapter.
 */
package com.linecorp.moments.ui.end;

import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.ui.common.adapter.Page;
import com.linecorp.moments.ui.common.adapter.PageResult;
import com.linecorp.moments.ui.common.adapter.PagingAdapter;
import com.naver.maroon.feature.Feature;

public interface EndAdapter {

  /**
   * Returns nothing, so the page result must be delivered later through the given listener.
   */
  void requestPageAsync(Page<Feature> page, ApiListener<PageResult<Feature>> listener);

  PagingAdapter getBasePagingAdapter();

}

/*
 * Carries a new comment count for one feature and writes it into the matching feature.
 */
package com.linecorp.moments.ui.common.event;

import com.naver.maroon.feature.Feature;
import com.naver.maroon.feature.SimpleFeature;

public class CommentEvent extends FeatureEvent {
  private final long fFeatureId;
  private long fCommentCount;

  public CommentEvent(long featureId, long commentCount) {
    fFeatureId = featureId;
    fCommentCount = commentCount;
  }

  @Override
  public boolean apply(Feature dest) {
    boolean updated = false;
    // Only a non-null feature whose id equals fFeatureId is changed, and it must be a
    // SimpleFeature because the cast is unchecked; true is returned only in that case.
    if (dest != null && fFeatureId == dest.getId()) {
      ((SimpleFeature) dest).setLong("commentCount", fCommentCount);
      updated = true;
    }

    return updated;
  }
}

/*
 * Carries a liked or disliked feature and copies its like count and like flag into a matching
 * feature. At construction it also records whether the feature's author is the current user.
 */
package com.linecorp.moments.ui.common.event;

import com.linecorp.moments.model.Author;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.FeatureHelper;
import com.naver.maroon.feature.Feature;
import com.naver.maroon.feature.SimpleFeature;

public class LikeEvent extends FeatureEvent {
  private final Feature fFeature;
  private boolean fDislike;
  private boolean fIsMine = false;

  public LikeEvent(Feature feature) {
    this(feature, false);
  }

  public LikeEvent(Feature feature, boolean dislike) {
    fFeature = feature;
    fDislike = dislike;

    // fIsMine stays false when the feature, its author or the current user is null; otherwise the
    // author's user id is compared with the current user's.
    if (fFeature != null) {
      Author author = FeatureHelper.getAuthor(fFeature);
      fIsMine = (author != null && AccountHelper.getCurrentUser() != null && author
          .getUserId() == AccountHelper.getCurrentUser().getUserId().longValue());
    }
  }

  @Override
  public boolean apply(Feature dest) {
    // Matches by id only; dest takes the source's like count, and alreadyLike becomes 0 for a
    // dislike and 1 otherwise.
    if (dest != null && fFeature != null && dest.getId() == fFeature.getId()) {
      ((SimpleFeature) dest).setLong("likeCount", FeatureHelper.getLikeCount(fFeature));
      ((SimpleFeature) dest).setInt("alreadyLike", fDislike ? 0 : 1);

      return true;
    }

    return false;
  }

  public boolean isDislike() {
    return fDislike;
  }

  public boolean isMine() {

    return fIsMine;
  }
}

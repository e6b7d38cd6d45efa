/*
 * Carries only the id of a deleted feature, fixed at construction.
 */
package com.linecorp.moments.ui.common.event;

public class DeleteFeedEvent {
  private final long fFeatureId;

  public DeleteFeedEvent(long featureId) {
    fFeatureId = featureId;
  }

  public long getFeatureId() {
    return fFeatureId;
  }
}

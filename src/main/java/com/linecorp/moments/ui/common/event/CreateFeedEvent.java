/*
 * Wraps a newly created feature so subscribers can read it through getFeature.
 */
package com.linecorp.moments.ui.common.event;

import com.naver.maroon.feature.Feature;

public class CreateFeedEvent {
  private Feature fFeature;

  public CreateFeedEvent(Feature feature) {
    fFeature = feature;
  }

  public Feature getFeature() {
    return fFeature;
  }
}

/*
 * Base for events that patch a matching feature; apply reports whether it changed anything.
 */
package com.linecorp.moments.ui.common.event;

import com.naver.maroon.feature.Feature;

public abstract class FeatureEvent {

  public abstract boolean apply(Feature f);
}

/*
 * Carries a single visibility flag, read back through isVisible.
 */
package com.linecorp.moments.ui.common.event;

public class CoachEvent {
  private boolean fVisible;

  public CoachEvent(boolean visible) {
    fVisible = visible;
  }

  public boolean isVisible() {
    return fVisible;
  }
}

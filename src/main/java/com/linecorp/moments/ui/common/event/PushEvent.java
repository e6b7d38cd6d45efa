/*
 * Carries a push count; clearedPush is true exactly when the count is zero.
 */
package com.linecorp.moments.ui.common.event;

public class PushEvent {
  int fCount = 0;


  public PushEvent(int count) {
    fCount = count;
  }

  public int getCount() {
    return fCount;
  }

  public boolean clearedPush() {
    return fCount == 0;
  }
}

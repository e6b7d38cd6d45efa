/*
 * Carries a user id and a count hint, both fixed at construction and returned unchanged by the
 * getters.
 */
package com.linecorp.moments.ui.common.event;

public class UpdateFollowingCountEvent {

  private final long fUserId;
  private final int fCountHint;

  public UpdateFollowingCountEvent(long userId, int countHint) {
    fUserId = userId;
    fCountHint = countHint;
  }

  public long getUserId() {
    return fUserId;
  }

  public int getCountHint() {
    return fCountHint;
  }

}

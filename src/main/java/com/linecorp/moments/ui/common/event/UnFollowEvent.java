/*
 * Pairs a User with the object that raised the event; the source is final, and the getters return
 * both exactly as given.
 */
package com.linecorp.moments.ui.common.event;

import com.linecorp.moments.model.User;

public class UnFollowEvent {

  private final Object fEventSource;
  private User fUser;

  public UnFollowEvent(Object eventSource, User user) {
    fEventSource = eventSource;
    fUser = user;
  }

  public Object getEventSource() {
    return fEventSource;
  }

  public User getUser() {
    return fUser;
  }

}

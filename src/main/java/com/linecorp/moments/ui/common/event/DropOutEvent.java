/*
 * Pairs a user id with the object that raised the event; the getters return both exactly as given.
 */
package com.linecorp.moments.ui.common.event;

public class DropOutEvent {

  private Object fEventSource;
  private String fUserId;

  public DropOutEvent(Object eventSource, String userId) {
    fEventSource = eventSource;
    fUserId = userId;
  }

  public Object getEventSource() {
    return fEventSource;
  }

  public String getUserId() {
    return fUserId;
  }

}

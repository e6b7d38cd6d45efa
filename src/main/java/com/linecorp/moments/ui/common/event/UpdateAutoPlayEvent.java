/*
 * Holds no data; its type alone is the signal to subscribers.
 */
package com.linecorp.moments.ui.common.event;

public class UpdateAutoPlayEvent {

  public UpdateAutoPlayEvent() {
  }
}

/*
 * Holds a result list of photo sets but exposes only its size.
 */
package com.linecorp.moments.ui.common.event;

import com.linecorp.moments.process.PhotoSet;

import java.util.ArrayList;

public class MediaUpdatedEvent {
  private final ArrayList<PhotoSet> fResult;

  public MediaUpdatedEvent(ArrayList<PhotoSet> result) {
    fResult = result;
  }

  public int getSize() {
    // A null list counts as zero.
    return fResult == null ? 0 : fResult.size();
  }
}

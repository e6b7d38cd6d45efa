/*
 * Carries a progress value and a list of PhotoSet entries; getPrgress and getList return them as
 * given, the list by reference.
 */
package com.linecorp.moments.ui.common.event;

import com.linecorp.moments.process.PhotoSet;

import java.util.ArrayList;

public class MediaScanEvent {
  private final float fProgress;
  private final ArrayList<PhotoSet> fValidList;

  public MediaScanEvent(float progress, ArrayList<PhotoSet> validList) {
    fProgress = progress;
    fValidList = validList;
  }

  public float getPrgress() {
    return fProgress;
  }

  public ArrayList<PhotoSet> getList() {
    return fValidList;
  }
}

/*
 * Mutable holder for a photo URI, a video URI and a saving type; each has a getter and a setter,
 * and the nested enum lists the two saving types, obs and local.
 */
package com.linecorp.moments.ui.common.event;

public class ProfileSavingEvent {
  private String fPhotoUri;
  private String fVideoUri;
  private ProfileSavingType fSavingType;

  public ProfileSavingEvent(String photoUri, String videoUri, ProfileSavingType savingType) {
    fPhotoUri = photoUri;
    fVideoUri = videoUri;
    fSavingType = savingType;
  }

  public String getPhotoUri() {
    return fPhotoUri;
  }

  public void setPhotoUri(String photoUri) {
    this.fPhotoUri = photoUri;
  }

  public String getVideoUri() {
    return fVideoUri;
  }

  public void setVideoUri(String videoUri) {
    this.fVideoUri = videoUri;
  }

  public ProfileSavingType getSavingType() {
    return fSavingType;
  }

  public void setSavingType(
      ProfileSavingType savingType) {
    this.fSavingType = savingType;
  }

  public enum ProfileSavingType {
    obs,
    local
  }
}

/*
 * Carries an updated user and, as a FeatureEvent, replaces the author of any feature whose author
 * has that user's id.
 */
package com.linecorp.moments.ui.common.event;

import com.linecorp.moments.model.Author;
import com.linecorp.moments.model.User;
import com.linecorp.moments.util.FeatureHelper;
import com.naver.maroon.feature.Feature;
import com.naver.maroon.feature.SimpleFeature;

public class ProfileEvent extends FeatureEvent {
  private User fUser;

  public ProfileEvent(User user) {
    fUser = user;
  }

  public User getUser() {
    return fUser;
  }

  @Override
  public boolean apply(Feature dest) {
    Author destAuthor = FeatureHelper.getAuthor(dest);
    // A feature with no author is left unchanged and returns false; on a matching id the author is
    // rebuilt from fUser rather than patched field by field.
    if (destAuthor != null && fUser.getUserId().longValue() == destAuthor.getUserId()) {
      ((SimpleFeature) dest).setObject("author", new Author(fUser));
      return true;
    }
    return false;
  }
}

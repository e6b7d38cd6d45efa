/*
 * Carries a possibly null user; isLogin is false exactly when that user is null.
 */
package com.linecorp.moments.ui.common.event;

import com.linecorp.moments.model.User;

public class LoginEvent {
  private User fUser;

  public LoginEvent(User user) {
    fUser = user;
  }

  public boolean isLogin() {
    return fUser != null;
  }

  public User getUser() {
    return fUser;
  }

}

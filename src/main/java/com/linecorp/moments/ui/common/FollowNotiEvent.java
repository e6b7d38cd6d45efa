/*
 * Wraps one User given at construction; getUser returns that same reference.
 */
package com.linecorp.moments.ui.common;

import com.linecorp.moments.model.User;

public class FollowNotiEvent {
	private User fUser;
	public FollowNotiEvent(User user) {
		fUser = user;
	}
	public User getUser() {
		return fUser;
	}
}

/*
 * Callbacks reporting the three outcomes of one login attempt.
 */
package com.linecorp.moments.util;

import com.linecorp.moments.model.User;

public interface LoginListener {
    void onSuccess(User user, String accessToken);

    void onCancel();
    
    void onError(Throwable cause);
}

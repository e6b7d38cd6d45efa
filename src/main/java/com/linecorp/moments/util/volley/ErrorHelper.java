/*
 * Turns a failed Volley request into listener callbacks, toasts or a jump to the login screen,
 * depending on what the server sent back. An error with no response, or a status other than
 * MyException's 422, is passed to ApiListener.onError and toasted. A 422 body is parsed as JSON
 * into an ApiResponse and its code is mapped to an ApiResultCode. AUTH_FAIL clears the stored
 * account and opens LoginActivity once per process, guarded by the static fShowLoginFail flag. Any
 * other code reaches the listener wrapped in a MyException.
 */
package com.linecorp.moments.util.volley;

import android.content.Context;
import android.content.Intent;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.ApiResultCode;
import com.linecorp.moments.api.model.ApiResponse;
import com.linecorp.moments.ui.login.LoginActivity;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.MyLog;
import com.linecorp.moments.util.UIHelper;

public class ErrorHelper<T> {
	private static final String TAG = ErrorHelper.class.getSimpleName();
	private Context fContext;
	private ApiListener<T> fListener;
	/**
	 * Static, so the login-screen guard is shared by every ErrorHelper instance; nothing shown
	 * ever resets it to false.
	 */
	private static Boolean fShowLoginFail = false;

	public ErrorHelper(Context context, ApiListener<T> listener) {
		fContext = context;
		fListener = listener;
	}

	public void setErrorResponse(VolleyError error) {
		// With a null listener the whole method does nothing, including the toast and the login
		// redirect.
		if (fListener != null) {
			NetworkResponse networkResponse = error.networkResponse;

			if (networkResponse == null) { // not a response from api server
				fListener.onError(error);

				String msg = error.getMessage();
				if (msg == null) {
					msg = error.toString();
				}

				// A missing connection replaces the raw Volley message with the localized
				// network-check string.
				if (error instanceof NoConnectionError) {
					msg = fContext.getString(R.string.com_msg_netchk);
				}

				UIHelper.toast(msg);
			} else if (isNotApiServerError(networkResponse)) {
				fListener.onError(error);
				UIHelper.toast("Unexpected response code " + networkResponse.statusCode);
			} else {
				// http 422
				if (networkResponse.headers.containsKey("X-Mom-T-Token"))
					AccountHelper.setTempAuthKey(networkResponse.headers.get("X-Mom-T-Token"));

				String json = new String(networkResponse.data);
				ApiResponse singleResponse = new Gson().fromJson(json, ApiResponse.class);
				ApiResultCode resultCode = ApiResultCode.getResultCode(singleResponse.getCode());
				MyLog.e(TAG, String.format("[ApiResponse code] %s", resultCode));
				// Codes that ApiResultCode does not recognise still reach the listener, as a
				// MyException whose result code is null.
				if (resultCode == null) {
					fListener.onError(new MyException(null, singleResponse.getMessage()));
					return;
				}
				switch(resultCode) {
					case AUTH_FAIL:
						// The account is reset on every AUTH_FAIL, even when the login screen has
						// already been shown and the method returns early.
						AccountHelper.resetAccountInfo();
						synchronized (fShowLoginFail) {
							if (fShowLoginFail) {
								return;
							} else {
								fShowLoginFail = true;
							}
						}
						// This branch never calls fListener.onError, so the caller gets no
						// callback for an auth failure.
						UIHelper.toast(resultCode.getMessage());
						Intent intent = new Intent(fContext, LoginActivity.class);
						fContext.startActivity(intent);
						break;
					default:
						MyException storyException = new MyException(resultCode, singleResponse.getMessage());
						fListener.onError(storyException);
				}
			}
		}
	}

	private boolean isNotApiServerError(NetworkResponse networkResponse) {
		return MyException.getResCode() != networkResponse.statusCode;
	}
}

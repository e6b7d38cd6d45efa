/*
 * Unchecked exception that pairs an API error message with its ApiResultCode, which may be null
 * when the server's code is unknown.
 */
package com.linecorp.moments.util.volley;

import com.linecorp.moments.api.ApiResultCode;

public class MyException extends RuntimeException {
	/**
	 * ErrorHelper treats only this HTTP status as an API-server error whose body holds a result
	 * code.
	 */
	public static final int RES_CODE = 422;

	private ApiResultCode resultCode;

	public MyException(ApiResultCode errorCode) {
		resultCode = errorCode;
	}

	public MyException(ApiResultCode errorCode, String message) {
		super(message);
		resultCode = errorCode;
	}

	public ApiResultCode getResultCode() {
		return resultCode;
	}

	public void setResultCode(ApiResultCode resultCode) {
		this.resultCode = resultCode;
	}

	public static int getResCode() {
		return RES_CODE;
	}
}

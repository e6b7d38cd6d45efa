/*
 * Volley request that sends a raw string body or form-encoded parameters, parses the JSON reply
 * with JsonHelper into fType and hands it to an ApiListener. Errors go through ErrorHelper. The
 * request is logged as soon as it is built. The response is logged with the time elapsed since the
 * last getUrl call. fError and fResponse hold the outcome that getResult reads for its log line.
 */
package com.linecorp.moments.util.volley.request;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.linecorp.moments.api.ApiBuilder;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.MyLog;
import com.linecorp.moments.util.volley.ErrorHelper;
import com.naver.maroon.util.JsonHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import jp.naver.common.android.notice.commons.StringUtils;

public class GsonRequest<T> extends Request<T> {
	public static final String TAG = GsonRequest.class.getSimpleName();

	private final Map<String, String> fHeaders;
	private final Map<String, String> fParams;
	private final String fBody;
	private final ApiListener<T> fListener;
	private final Class<T> fType;
	private ErrorHelper fErrorHelper;

	/**
	 * fError and fResponse are written by the delivery and parse paths and read only by getResult.
	 */
	private VolleyError fError;
	private NetworkResponse fResponse;
	private long fStartTimeMillis;

	public GsonRequest(ApiBuilder apiBuilder) {
		super(apiBuilder.getMethod(), apiBuilder.getUrl(), null);

		fType = apiBuilder.getClazz();
		fHeaders = apiBuilder.getHeaders();
		fParams = apiBuilder.getParams();
		fListener = apiBuilder.getApiListener();
		fBody = apiBuilder.getBody();
		fErrorHelper = new ErrorHelper<>(apiBuilder.getContext(), apiBuilder.getApiListener());

		// Must run after the fields are assigned, because the log reads fParams and, through
		// getHeaders, fHeaders.
		requestMyLog();
	}

	@Override
	public String getUrl() {
		// Each call resets the start time, so the elapsed time in responseMyLog counts from the
		// most recent call.
		fStartTimeMillis = System.currentTimeMillis();
		return super.getUrl();
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// A null header map falls back to Volley's default headers.
		return fHeaders != null ? fHeaders : super.getHeaders();
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		// fBody wins and is encoded with the platform default charset; otherwise non-empty params
		// are form-encoded; with neither, the request has no body.
		return fBody != null ? fBody.getBytes() : (fParams != null && fParams.size() > 0 ? encodeParameters(fParams, getParamsEncoding()) : null);
	}

	/**
	 * Converts <code>params</code> into an application/x-www-form-urlencoded encoded string.
	 */
	private byte[] encodeParameters(Map<String, String> params, String paramsEncoding) {
		StringBuilder encodedParams = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
				encodedParams.append('=');
				encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
				// Every pair ends with '&', so {a=1, b="x y"} gives "a=1&b=x+y&" with a trailing
				// ampersand.
				encodedParams.append('&');
			}
			return encodedParams.toString().getBytes(paramsEncoding);
		} catch (UnsupportedEncodingException uee) {
			// Rethrown unchecked, so getBody cannot report an unsupported encoding as a checked
			// exception.
			throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
		}
	}

	@Override
	protected void deliverResponse(T response) {
		if (fListener != null) {
			fListener.onSuccess(response);
		}
	}

	protected void deliverErrorForMyLog(VolleyError error) {
		fError = error;
		fErrorHelper.setErrorResponse(error);
		MyLog.e(TAG, getResult());
	}

	@Override
	public void deliverError(VolleyError error) {
		// Volley's base handling runs first, then ErrorHelper notifies the ApiListener and the
		// error is logged.
		super.deliverError(error);
		deliverErrorForMyLog(error);
	}

	private String getResult() {
		String json = null;
		if (fError != null) {
			// An empty message falls back to the error's class name, e.g. "TimeoutError".
			json = StringUtils.isEmpty(fError.getMessage()) ? fError.getClass().getSimpleName() : fError.getMessage();
		} else if(fResponse != null) {
			try {
				// The body is decoded with the charset from the response headers; if that fails,
				// the result stays null.
				json = new String(fResponse.data, HttpHeaderParser.parseCharset(fResponse.headers));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		Response result;
		try {
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

			JsonParser jp = new JsonParser();
			// The text is parsed before it is logged or stored, so malformed JSON skips both and
			// ends up as a ParseError.
			JsonElement je = jp.parse(json);

			deliverResponseForMyLog(response);
			responseMyLog(response, json);

			// The auth key is updated before conversion, so it changes even if converting to fType
			// then fails.
			if (response.headers.containsKey("X-Mom-AccessToken"))
				AccountHelper.setAuthKey(response.headers.get("X-Mom-AccessToken"));

			result = Response.success(JsonHelper.fromJson(je, fType, ClassLoader.getSystemClassLoader()), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			result = Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			result = Response.error(new ParseError(e));
		} catch (Exception e) {
			result = Response.error(new ParseError(e));
		}

		return result;
	}

	protected void deliverResponseForMyLog(NetworkResponse response) {
		fResponse = response;
	}

	/** MyLog Log Start **/
	private void requestMyLog() {
		String url = Uri.decode(getOriginUrl());
		// POST params are shown as query parameters in the log
		if (Method.POST == getMethod()) {
			Uri.Builder builder = Uri.parse(url).buildUpon();
			for (Map.Entry<String, String> entry : fParams.entrySet()) {
				builder.appendQueryParameter(entry.getKey(), entry.getValue());
			}
			url = Uri.decode(builder.build().toString());
		}

		MyLog.v(TAG, String.format("[EXECUTE URL] (%s) %s", getMethodString(), url));
		try {
			MyLog.d(TAG, String.format("[REQUEST HEADER] %s", getHeaders()));
		} catch (AuthFailureError authFailureError) {
			authFailureError.printStackTrace();
		}
	}

	private void responseMyLog(NetworkResponse response, String json) {
		MyLog.v(TAG, String.format("[RESPONSE CODE] (%s)", response.statusCode));
		MyLog.v(TAG, String.format("[RESPONSE DATA] (%dms) %s", System.currentTimeMillis() - fStartTimeMillis, (json)));
	}

	private String getMethodString() {
		// Any method other than GET is labelled POST in the log.
		return getMethod() == Method.GET ? "GET" : "POST";
	}
	/** MyLog End **/
}

/*
 * Uploads a file as a streamed POST body through BodyWritable and reports progress, completion and
 * errors to an AsyncProgressListener instead of Volley's listeners. writeBody copies the upload's
 * input stream to the connection in chunks and posts a progress update to the UI handler after
 * each one. An upload counts as a success only when both the x-obs-hash and x-obs-oid response
 * headers are present. Their values are then wrapped in an ObsUploadResponse.
 */
package com.linecorp.moments.util.volley.request;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.elvivan.avf.util.AsyncProgressListener;
import com.linecorp.moments.api.model.ObsUploadResponse;
import com.linecorp.moments.api.upload.ObsUpload;
import com.linecorp.moments.util.MyLog;
import com.linecorp.moments.util.UIHelper;
import com.linecorp.moments.util.volley.BodyWritable;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ObsUploadRequest<T> extends Request<T> implements BodyWritable {
	public static final String TAG = ObsUploadRequest.class.getSimpleName();

	private ObsUpload fFileUpload;

	private AsyncProgressListener fListener;

	public ObsUploadRequest(final ObsUpload fileUpload) {
		super(Method.POST, fileUpload.getUrl(), null);
		fFileUpload = fileUpload;
		fListener = fileUpload.getFileUploadListener();

		requestLog();
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return fFileUpload.getHeader();
	}

	@Override
	public String getBodyContentType() {
		return fFileUpload.getContentType();
	}

	@Override protected Response<T> parseNetworkResponse(NetworkResponse response) {
		Response result;
		String obsHash = response.headers.get("x-obs-hash");
		String obsOid = response.headers.get("x-obs-oid");
		// If either header is missing, the response becomes an error whose message shows both
		// values, e.g. "obsHash = abc, obsOid = null".
		if(obsHash != null && obsOid != null) {
			ObsUploadResponse fileUploadResponse = new ObsUploadResponse();
			fileUploadResponse.setObsOid(obsOid);
			fileUploadResponse.setObsHash(obsHash);

			// The raw Response type lets an ObsUploadResponse be returned whatever T is.
			result = Response.success(fileUploadResponse, HttpHeaderParser.parseCacheHeaders(response));
		} else {
			result = Response.error(new VolleyError(String.format("obsHash = %s, obsOid = %s", obsHash, obsOid)));
		}

		return result;
	}

	@Override
	protected void deliverResponse(T response) {
		if (fListener != null) {
			fListener.onComplete(response);
			MyLog.d(TAG, "onComplete");
		}
	}

	@Override
	public void deliverError(VolleyError error) {
		// Base handling is not called, so only fListener sees the error, and only when it is
		// non-null.
		if (fListener != null) {
			fListener.onError(error);
			MyLog.d(TAG, "onError");
		}
	}

	@Override
	public void writeBody(OutputStream out) {
		final long total = fFileUpload.getFileLength();
		// The count is atomic because the copying thread increments it while the UI-thread
		// runnable reads it.
		final AtomicInteger written = new AtomicInteger();
		final byte[] buffer = new byte[100 * 1024];
		InputStream is = null;

		final Runnable r = new Runnable() {
			@Override public void run() {
				if (fListener != null) {
					// The fraction runs from 0 to 1; e.g. 250 KB of a 1000 KB file gives 0.25,
					// logged as 25.
					float f = (float) written.get() / total;
					MyLog.d(TAG, "onProgressUpdate :" + (int) (f * 100));
					fListener.onProgressUpdate(f);
				}
			}
		};

		try {
			is = fFileUpload.getInputStream();
			int read;
			while ((read = is.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				written.addAndGet(read);
				// One update is posted per chunk, but each reads the count when it runs, so
				// several may report the same value.
				if (fListener != null) UIHelper.HANDLER.post(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int getFixedLength() {
		// The long file length is narrowed to int for the fixed-length body.
		return (int) fFileUpload.getFileLength();
	}

	private void requestLog() {
		String url = Uri.decode(getOriginUrl());
		MyLog.v(TAG, String.format("[EXECUTE URL] (%s) %s", getMethod(), url));
		try {
			MyLog.v(TAG, String.format("[REQUEST HEADER] %s", getHeaders()));
		} catch (AuthFailureError authFailureError) {
			authFailureError.printStackTrace();
		}
	}
}

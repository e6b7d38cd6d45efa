/*
 * Builds and hands out two started Volley request queues, and supplies the HTTP stack the upload
 * queue sends through. init creates both queues and starts their dispatchers; the getters only
 * return what init stored. Requests added to the upload queue reach UploadStack.performRequest on
 * a Volley network thread. That method opens a connection, sets headers and body, and wraps the
 * reply in an Apache HttpResponse for BasicNetwork to parse. BodyWritable requests have their
 * bodies streamed straight to the socket; other requests go through getBody().
 */
package com.linecorp.moments.util.volley;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's two Volley queues: one for API calls, and one for file uploads whose requests write
 * their own bodies (BodyWritable). init must run before either is used.
 */
public class MyVolley {

    /**
     * Both queues stay null until init runs; a second init call replaces them with new, started
     * queues.
     */
    private static RequestQueue fRequestQueue;
    private static RequestQueue fFileUploadQueue;

    public static void init(Context context) {
        // What Volley.newRequestQueue builds on API 9+, without touching its HttpClient fallback.
        fRequestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        fRequestQueue.start();
        // Uploads are never cached: each one is sent once under a new name.
        fFileUploadQueue = new RequestQueue(new NoCache(), new BasicNetwork(new UploadStack()));
        fFileUploadQueue.start();
    }

    /**
     * Returns null if init has not run yet.
     */
    public static RequestQueue getRequestQueue() {
        return fRequestQueue;
    }

    public static RequestQueue getFileUploadQueue() {
        return fFileUploadQueue;
    }

    /**
     * HttpURLConnection stack that streams a BodyWritable request's body with its fixed length,
     * so a large file is never held in memory. Other requests send getBody() as usual.
     */
    private static class UploadStack implements HttpStack {

        /**
         * Sends the whole request synchronously on the calling dispatcher thread; the returned
         * entity wraps the connection's live input stream, which BasicNetwork reads afterwards.
         */
        @Override
        public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
                throws IOException, AuthFailureError {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            int timeoutMs = request.getTimeoutMs();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setUseCaches(false);
            connection.setDoInput(true);

            Map<String, String> headers = new HashMap<String, String>();
            // An upload without its parameters has no headers at all.
            if (request.getHeaders() != null) {
                headers.putAll(request.getHeaders());
            }
            // Added after the request's own headers, so on an exact same key the value from
            // additionalHeaders wins.
            headers.putAll(additionalHeaders);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.addRequestProperty(header.getKey(), header.getValue());
            }

            // Any method other than GET goes out as POST.
            connection.setRequestMethod(request.getMethod() == Request.Method.GET ? "GET" : "POST");
            if (request instanceof BodyWritable) {
                BodyWritable writable = (BodyWritable) request;
                connection.setDoOutput(true);
                // Announces the length before writing, so the body is sent without buffering;
                // HttpURLConnection fails the request if writeBody writes a different number of
                // bytes.
                connection.setFixedLengthStreamingMode(writable.getFixedLength());
                connection.addRequestProperty("Content-Type", request.getBodyContentType());
                OutputStream out = connection.getOutputStream();
                try {
                    writable.writeBody(out);
                } finally {
                    // Closed in finally so the stream is released even when writeBody throws.
                    out.close();
                }
            } else {
                // A null body sends the request with no output stream and no Content-Type.
                byte[] body = request.getBody();
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.addRequestProperty("Content-Type", request.getBodyContentType());
                    OutputStream out = connection.getOutputStream();
                    try {
                        out.write(body);
                    } finally {
                        out.close();
                    }
                }
            }

            // This call sends the request if needed and reads the status line; -1 means the reply
            // was not valid HTTP.
            int responseCode = connection.getResponseCode();
            if (responseCode == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }
            BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(
                    new ProtocolVersion("HTTP", 1, 1), responseCode, connection.getResponseMessage()));

            BasicHttpEntity entity = new BasicHttpEntity();
            InputStream in;
            // For a status of 400 or higher getInputStream throws, and the response body sits in
            // the error stream instead, which may be null.
            try {
                in = connection.getInputStream();
            } catch (IOException e) {
                in = connection.getErrorStream();
            }
            entity.setContent(in);
            // HttpURLConnection reports -1 here when the server gave no length.
            entity.setContentLength(connection.getContentLength());
            entity.setContentEncoding(connection.getContentEncoding());
            entity.setContentType(connection.getContentType());
            response.setEntity(entity);

            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection lists the status line under a null key, which is not a header.
                if (header.getKey() != null) {
                    // Keeps only the first value per header name, so a header sent several times,
                    // such as Set-Cookie, reaches Volley once.
                    response.addHeader(new BasicHeader(header.getKey(), header.getValue().get(0)));
                }
            }
            return response;
        }
    }
}

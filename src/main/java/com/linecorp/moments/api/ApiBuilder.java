package com.linecorp.moments.api;

import android.content.Context;

import com.android.volley.Request;

import org.apache.http.entity.ContentType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Describes one API call for GsonRequest: method, url, headers, form params or a raw body, the
 * body's content type, the result class and the listener.
 */
public class ApiBuilder<T> {

    private final int fMethod;
    private final Class<T> fClazz;
    private Context fContext;
    private String fUrl;
    private final Map<String, String> fHeaders = new HashMap<String, String>();
    /**
     * Kept in insertion order, so the encoded params follow the order they were added.
     */
    private final Map<String, String> fParams = new LinkedHashMap<String, String>();
    private ContentType fContentType;
    private String fBody;
    private ApiListener<T> fApiListener;

    private ApiBuilder(int method, Class<T> clazz) {
        fMethod = method;
        fClazz = clazz;
    }

    public static <T> ApiBuilder<T> get(Class<T> clazz) {
        return new ApiBuilder<T>(Request.Method.GET, clazz);
    }

    public static <T> ApiBuilder<T> post(Class<T> clazz) {
        return new ApiBuilder<T>(Request.Method.POST, clazz);
    }

    public int getMethod() {
        return fMethod;
    }

    public Class<T> getClazz() {
        return fClazz;
    }

    public Context getContext() {
        return fContext;
    }

    public void setContext(Context context) {
        fContext = context;
    }

    /**
     * A GET carries its params in the query string, URL-encoded as UTF-8; other methods send them
     * in the body, so their url is returned as set.
     */
    public String getUrl() {
        if (fMethod != Request.Method.GET || fParams.isEmpty()) {
            return fUrl;
        }
        StringBuilder sb = new StringBuilder(fUrl);
        char separator = fUrl.indexOf('?') < 0 ? '?' : '&';
        try {
            for (Map.Entry<String, String> entry : fParams.entrySet()) {
                sb.append(separator);
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                sb.append('=');
                sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    public void setUrl(String url) {
        fUrl = url;
    }

    public Map<String, String> getHeaders() {
        return fHeaders;
    }

    public void addHeader(String name, String value) {
        fHeaders.put(name, value);
    }

    public Map<String, String> getParams() {
        return fParams;
    }

    public void addParams(String name, String value) {
        fParams.put(name, value);
    }

    public ContentType getContentType() {
        return fContentType;
    }

    public void contentType(ContentType contentType) {
        fContentType = contentType;
    }

    public String getBody() {
        return fBody;
    }

    public void setBody(String body) {
        fBody = body;
    }

    public ApiListener<T> getApiListener() {
        return fApiListener;
    }

    public void setApiListener(ApiListener<T> apiListener) {
        fApiListener = apiListener;
    }
}

/*
 * Describes a POST target as host plus path, with headers, body bytes and timeouts, and can
 * compress the body in place. The map and String constructors both end in the byte-array
 * constructor; when no headers are passed, a default Content-Type is supplied. deflate replaces
 * the body and adds a header, so it runs after headers are set and before sending.
 */
package com.linecorp.trackingservice.android.network;

import com.linecorp.trackingservice.android.util.CompressionUtils;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class TrackingServiceNetworkRequest {
    public static final Charset CHARSET = Charset.forName("utf-8");
    /**
     * Milliseconds: 30 s to connect and 10 s to read, passed to the connection's connect and read
     * timeouts.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 30 * 1000;
    private static final int DEFAULT_REQUEST_TIMEOUT = 10 * 1000;
    /**
     * Bodies shorter than this many bytes are sent uncompressed.
     */
    private static final int MIN_COMPRESS_SIZE = 4096;
    private static final int DEFAULT_DEFLATE_LEVEL = 8;

    private final String urlHost;
    private final String urlPath;
    private final Map<String, String> headerFields;

    private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
    private int requestTimeout = DEFAULT_REQUEST_TIMEOUT;
    private int minimumDeflateSize = MIN_COMPRESS_SIZE;
    private int deflateLevel = DEFAULT_DEFLATE_LEVEL;

    private byte[] body;

    public TrackingServiceNetworkRequest(String urlHost, String urlPath, Map<String, String> headerFields, byte[] body) {
        if (urlHost == null) throw new NullPointerException("urlHost");
        if (urlPath == null) throw new NullPointerException("urlPath");

        this.urlHost = urlHost;
        this.urlPath = urlPath;

        // A caller's map is kept as given, not copied, so deflate's Content-Encoding header is
        // written into that map.
        if (headerFields == null) {
            headerFields = new HashMap<String, String>();
            headerFields.put("Content-Type", "charset=utf-8");
        }

        this.headerFields = headerFields;
        this.body = body;
    }

    public TrackingServiceNetworkRequest(String urlHost, String urlPath, Map<String, String> headerFields, Map<String, String> bodyParams) {
        this(urlHost, urlPath, headerFields, makeBody(bodyParams));
    }

    public TrackingServiceNetworkRequest(String urlHost, String urlPath, Map<String, String> headerFields, String body) {
        this(urlHost, urlPath, headerFields, body != null ? body.getBytes(CHARSET) : null);
    }

    /**
     * Each pair becomes key=value& with no URL encoding, leaving a trailing '&': {a=1, b=2} gives
     * "a=1&b=2&" in the map's iteration order. A null map gives a null body.
     */
    private static byte[] makeBody(Map<String, String> bodyParams) {
        byte[] body;
        if (bodyParams == null) {
            body = null;
        } else {
            StringBuilder bodyStringBuilder = new StringBuilder(256);
            for (Map.Entry<String, String> entry : bodyParams.entrySet()) {
                bodyStringBuilder.append(entry.getKey() + "=" + entry.getValue() + "&");
            }
            body = bodyStringBuilder.toString().getBytes(CHARSET);
        }
        return body;
    }

    /**
     * Returns null when the joined string is not a valid URL.
     */
    public URL getUrl() {
        URL url = null;
        try {
            url = new URL(getUrlString());
        } catch (Exception e) {
        }
        return url;
    }

    public String getUrlHost() {
        return urlHost;
    }

    public String getUrlPath() {
        return urlPath;
    }

    /**
     * Joined with no separator: host "H" and path "/p" give "H/p", so the path needs its own
     * leading slash.
     */
    public String getUrlString() {
        return urlHost + urlPath;
    }

    public Map<String, String> getHeaderFields() {
        return headerFields;
    }

    public byte[] getBody() {
        return body;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    /**
     * A 5000-byte body is compressed, a 4095-byte one is not, and a null body is left alone. The
     * header is added only after compression succeeds, so a failure leaves body and headers as
     * they were.
     */
    public void deflate() throws IOException {
        if (body == null) return;
        if (body.length < minimumDeflateSize) return;

        try {
            body = CompressionUtils.deflate(body);
            headerFields.put("Content-Encoding", "deflate");
        } catch (Exception e) {
            // or not deflate. ignore exception.
        }
    }

    @Override
    public String toString() {
        return "HttpRequest{" +
                "url=" + getUrlString() +
                ", headerFields=" + headerFields +
                ", body.length=" + (body != null ? body.length : 0) +
                '}';
    }
}

/*
 * Sends a request as one HTTP POST with its URL, timeouts, headers and body, and reports the
 * outcome as a response object rather than throwing. Transport failures become an error response;
 * an HTTP status comes back with its headers and body text, read from the error stream when the
 * normal stream fails. Streams and the connection are closed in finally.
 */
package com.linecorp.trackingservice.android.network;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpURLConnectionClient implements TrackingServiceNetworkClient {
    @Override
    public TrackingServiceNetworkResponse post(TrackingServiceNetworkRequest networkRequest) throws Exception {
        // Only a null request throws; a null URL from getUrl or a null body fails inside the try
        // and returns as an error response.
        if (networkRequest == null) throw new NullPointerException("httpRequest");

        HttpURLConnection conn = null;
        OutputStream os = null;
        InputStream is = null;

        try {
            conn = (HttpURLConnection) networkRequest.getUrl().openConnection();
            conn.setConnectTimeout(networkRequest.getConnectTimeout());
            conn.setReadTimeout(networkRequest.getRequestTimeout());
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            for (Map.Entry<String, String> header : networkRequest.getHeaderFields().entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }

            byte[] reqEntity = networkRequest.getBody();
            // Fixed-length mode sends the body size as Content-Length and streams it rather than
            // buffering the whole body in the connection.
            conn.setFixedLengthStreamingMode(reqEntity.length);

            os = conn.getOutputStream();
            os.write(reqEntity);
            os.flush();

            // For 4xx and 5xx statuses getResponseCode returns the code; the failure shows up
            // later, from getInputStream.
            int statusCode = conn.getResponseCode();
            Map<String, String> resHeaderFields = new HashMap<String, String>();
            // Each header's value list is flattened with List.toString, so one value "text/html"
            // is stored as "[text/html]". The status line is listed under a null key, which
            // HashMap accepts.
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                String key = header.getKey();
                String value = header.getValue().toString();
                resHeaderFields.put(key, value);
            }

            String responseMessage = null;
            try {
                is = new BufferedInputStream(conn.getInputStream());
                responseMessage = readStream(is);
            } catch (Exception e) {
                // A failed read after a 2xx status is reported as an error, so the status is
                // dropped and isSuccess is false. Other statuses read the error stream; if that is
                // null the body stays null.
                if (statusCode >= 200 && statusCode < 300) {
                    return new TrackingServiceNetworkResponse(networkRequest, e);
                }
                InputStream es = conn.getErrorStream();
                if (es != null) {
                    is = new BufferedInputStream(es);
                    responseMessage = readStream(is);
                }
            }

            return new TrackingServiceNetworkResponse(networkRequest, statusCode, resHeaderFields, responseMessage);
        } catch (Exception e) {
            // connection failures are reported as an error response
            return new TrackingServiceNetworkResponse(networkRequest, e);
        } finally {
            // Each close has its own try, so one failing close does not skip the rest.
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                // ignore this exception
            }

            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // ignore this exception
            }

            try {
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception e){
                // ignore this exception
            }
        }
    }

    /**
     * Joins lines with no separator, so "a\nb" becomes "ab", and decodes with the platform default
     * charset. An IOException mid-read returns what was read so far.
     */
    private String readStream(InputStream is) {
        BufferedReader br = null;
        StringBuffer sb = new StringBuffer();
        try{
            br = new BufferedReader(new InputStreamReader(is));

            String line;
            while ((line = br.readLine()) != null){
                sb.append(line);
            }

        } catch (IOException ioe){
            // ignore this
        } finally{
            if (br != null){
                try{
                    br.close();
                }catch (IOException ie) {
                    // ignore this
                }
            }
        }
        return sb.toString();
    }
}

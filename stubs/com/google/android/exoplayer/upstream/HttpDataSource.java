/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.upstream.HttpDataSource (not served): the
 * interface and the exceptions an HTTP source throws.
 */
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface HttpDataSource extends UriDataSource {

    /**
     * Both constructors drop the DataSpec; ExoPlayer's HttpDataSourceException keeps it in a
     * public dataSpec field.
     */
    class HttpDataSourceException extends IOException {

        public HttpDataSourceException(String message, DataSpec dataSpec) {
            super(message);
        }

        public HttpDataSourceException(IOException cause, DataSpec dataSpec) {
            super(cause);
        }
    }

    final class InvalidContentTypeException extends HttpDataSourceException {

        public InvalidContentTypeException(String contentType, DataSpec dataSpec) {
            super("Invalid content type: " + contentType, dataSpec);
        }
    }

    final class InvalidResponseCodeException extends HttpDataSourceException {

        public InvalidResponseCodeException(int responseCode, DataSpec dataSpec) {
            super("Response code: " + responseCode, dataSpec);
        }
    }
}

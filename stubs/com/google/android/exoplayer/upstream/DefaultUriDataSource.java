/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.upstream.DefaultUriDataSource (not served):
 * reads file:///android_asset/... and asset:// URIs from the assets, other file URIs (or none) from the
 * file system, content:// through the content resolver, and everything else through the HTTP source
 * it is given.
 */
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.C;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Routes each open by URI scheme either to the HTTP source it was given or to a fresh local stream
 * reader; in this stub one class reads files, assets and content URIs, where the library uses a
 * separate source for each.
 */
public final class DefaultUriDataSource implements UriDataSource {

    private static final String ASSET_PREFIX = "/android_asset/";

    private final Context context;
    private final TransferListener listener;
    private final UriDataSource httpDataSource;
    private UriDataSource dataSource;

    public DefaultUriDataSource(Context context, TransferListener listener, UriDataSource httpDataSource) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.httpDataSource = httpDataSource;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String scheme = dataSpec.uri.getScheme();
        if (scheme == null || "file".equals(scheme) || "asset".equals(scheme) || "content".equals(scheme))
            dataSource = new StreamDataSource();
        else
            dataSource = httpDataSource;
        return dataSource.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return dataSource.read(buffer, offset, readLength);
    }

    @Override
    public String getUri() {
        return dataSource == null ? null : dataSource.getUri();
    }

    @Override
    public void close() throws IOException {
        if (dataSource != null) {
            try {
                dataSource.close();
            } finally {
                dataSource = null;
            }
        }
    }

    /**
     * A local URI read as a stream: an asset, a file or a content URI.
     */
    private final class StreamDataSource implements UriDataSource {
        private InputStream stream;
        private String uri;

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            Uri u = dataSpec.uri;
            String path = u.getPath();
            long available;
            if ("content".equals(u.getScheme())) {
                stream = context.getContentResolver().openInputStream(u);
                available = C.LENGTH_UNBOUNDED;
            } else if ("asset".equals(u.getScheme()) || (path != null && path.startsWith(ASSET_PREFIX))) {
                String asset = "asset".equals(u.getScheme()) ? u.getAuthority() + (path == null ? "" : path)
                        : path.substring(ASSET_PREFIX.length());
                stream = context.getAssets().open(asset);
                available = stream.available();
            } else {
                FileInputStream file = new FileInputStream(path);
                available = file.getChannel().size();
                stream = file;
            }
            if (stream == null)
                throw new IOException("Cannot open " + u);
            uri = u.toString();
            long skip = dataSpec.absoluteStreamPosition;
            while (skip > 0) {
                long skipped = stream.skip(skip);
                if (skipped <= 0) {
                    if (stream.read() == -1)
                        throw new EOFException();
                    skipped = 1;
                }
                skip -= skipped;
            }
            if (listener != null)
                listener.onTransferStart();
            if (dataSpec.length != C.LENGTH_UNBOUNDED)
                return dataSpec.length;
            return available == C.LENGTH_UNBOUNDED ? C.LENGTH_UNBOUNDED : Math.max(0, available - dataSpec.absoluteStreamPosition);
        }

        /**
         * Reads are not capped at the spec's length, unlike the library's local sources, which
         * return end of input once that many bytes have been read.
         */
        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            int read = stream.read(buffer, offset, readLength);
            if (read > 0 && listener != null)
                listener.onBytesTransferred(read);
            return read < 0 ? C.RESULT_END_OF_INPUT : read;
        }

        @Override
        public String getUri() {
            return uri;
        }

        @Override
        public void close() throws IOException {
            if (stream != null) {
                try {
                    stream.close();
                } finally {
                    stream = null;
                    uri = null;
                    if (listener != null)
                        listener.onTransferEnd();
                }
            }
        }
    }
}

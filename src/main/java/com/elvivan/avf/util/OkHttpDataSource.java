/*
 * Fetches one byte range of a URL for ExoPlayer through OkHttp. open builds and runs the request,
 * checks the status and content type, and works out how many leading bytes to drop and how many to
 * deliver. read then drops those bytes once through skip, hands out the rest and counts them.
 * close reports the end and frees the response. The counters and the stream belong to one open, so
 * calls go open, read any number of times, then close.
 */
package com.elvivan.avf.util;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.upstream.TransferListener;
import com.google.android.exoplayer.util.Predicate;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * An ExoPlayer HttpDataSource on OkHttp. A position or length in the DataSpec becomes a Range header;
 * a server that ignores it (200 instead of 206) has the leading bytes skipped here.
 */
public class OkHttpDataSource implements HttpDataSource {

    /**
     * Created lazily by getClient; each data source uses whichever client its constructor was
     * given.
     */
    private static OkHttpClient sClient;

    private final OkHttpClient fClient;
    private final String fUserAgent;
    private final Predicate<String> fContentTypePredicate;
    private final TransferListener fListener;

    private DataSpec fDataSpec;
    private Response fResponse;
    private InputStream fStream;
    private boolean fOpened;
    /**
     * Leading bytes still to be thrown away: the start position when a 200 ignored the range, else
     * 0.
     */
    private long fBytesToSkip;
    /**
     * Bytes this open should deliver, or C.LENGTH_UNBOUNDED when neither the DataSpec nor the
     * response gives a length.
     */
    private long fBytesToRead;
    /**
     * Bytes handed out by read; skipped bytes are not counted here.
     */
    private long fBytesRead;

    /**
     * One client for every player and download, so they share its connection pool.
     */
    public static synchronized OkHttpClient getClient() {
        if (sClient == null)
            sClient = new OkHttpClient();
        return sClient;
    }

    /**
     * @param contentTypePredicate rejects a response by its content type (null accepts all).
     * @param listener told of the transfer (may be null).
     */
    public OkHttpDataSource(OkHttpClient client, String userAgent, Predicate<String> contentTypePredicate,
                            TransferListener listener) {
        fClient = client;
        fUserAgent = userAgent;
        fContentTypePredicate = contentTypePredicate;
        fListener = listener;
    }

    /**
     * @return the bytes that can be read, or C.LENGTH_UNBOUNDED if the server gives no length.
     */
    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        fDataSpec = dataSpec;
        fBytesRead = 0;
        Request.Builder builder = new Request.Builder().url(dataSpec.uri.toString());
        // Example: position 1000 and length 500 send "bytes=1000-1499"; position 1000 with no
        // length sends "bytes=1000-"; position 0 with no length sends no Range at all.
        if (dataSpec.absoluteStreamPosition != 0 || dataSpec.length != C.LENGTH_UNBOUNDED) {
            String range = "bytes=" + dataSpec.absoluteStreamPosition + "-";
            if (dataSpec.length != C.LENGTH_UNBOUNDED)
                range += (dataSpec.absoluteStreamPosition + dataSpec.length - 1);
            builder.addHeader("Range", range);
        }
        if (fUserAgent != null)
            builder.addHeader("User-Agent", fUserAgent);
        // Lengths and ranges count the bytes as stored.
        builder.addHeader("Accept-Encoding", "identity");
        try {
            fResponse = fClient.newCall(builder.build()).execute();
            fStream = fResponse.body().byteStream();
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec);
        }

        int code = fResponse.code();
        // Any status outside 2xx releases the response before throwing, so the connection is not
        // held open.
        if (code < 200 || code > 299) {
            closeQuietly();
            throw new InvalidResponseCodeException(code, dataSpec);
        }
        String contentType = fResponse.header("Content-Type");
        if (fContentTypePredicate != null && !fContentTypePredicate.evaluate(contentType)) {
            closeQuietly();
            throw new InvalidContentTypeException(contentType, dataSpec);
        }

        // A 200 to a ranged request carries the whole resource.
        fBytesToSkip = code == 200 ? dataSpec.absoluteStreamPosition : 0;
        // contentLength is -1 when unknown. With position 1000, no DataSpec length and a 200 of
        // 5000 bytes, 4000 are to be read after skipping 1000; a 206 of 4000 bytes gives 4000 with
        // no skip.
        long contentLength = fResponse.body().contentLength();
        if (dataSpec.length != C.LENGTH_UNBOUNDED)
            fBytesToRead = dataSpec.length;
        else
            fBytesToRead = contentLength != -1 ? contentLength - fBytesToSkip : C.LENGTH_UNBOUNDED;

        // Set only after every check has passed, so close reports the end only of a transfer whose
        // start was reported.
        fOpened = true;
        if (fListener != null)
            fListener.onTransferStart();
        return fBytesToRead;
    }

    /**
     * @return the bytes read, or -1 at the end of the data.
     */
    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        try {
            // The first read after open pays for the skip; later calls find fBytesToSkip at 0 and
            // go straight on.
            skip();
            if (fBytesToRead != C.LENGTH_UNBOUNDED) {
                long remaining = fBytesToRead - fBytesRead;
                if (remaining == 0)
                    return C.RESULT_END_OF_INPUT;
                // The cast cannot overflow, as the minimum is never above readLength.
                readLength = (int) Math.min(readLength, remaining);
            }
            int read = fStream.read(buffer, offset, readLength);
            if (read == -1) {
                // A stream that ends before the known length is an error, not the end of input.
                if (fBytesToRead != C.LENGTH_UNBOUNDED && fBytesToRead != fBytesRead)
                    throw new EOFException();
                return C.RESULT_END_OF_INPUT;
            }
            fBytesRead += read;
            if (fListener != null)
                fListener.onBytesTransferred(read);
            return read;
        } catch (IOException e) {
            throw new HttpDataSourceException(e, fDataSpec);
        }
    }

    private void skip() throws IOException {
        byte[] scratch = null;
        while (fBytesToSkip > 0) {
            // The scratch buffer is made only when something must be skipped, and at most 4096
            // bytes are read per pass.
            if (scratch == null)
                scratch = new byte[4096];
            int read = fStream.read(scratch, 0, (int) Math.min(fBytesToSkip, scratch.length));
            if (read == -1)
                throw new EOFException();
            fBytesToSkip -= read;
            // Skipped bytes are reported to the listener, as they did come over the network, but
            // fBytesRead does not move.
            if (fListener != null)
                fListener.onBytesTransferred(read);
        }
    }

    @Override
    public String getUri() {
        // The URL of the request that produced the response, which OkHttp sets to the redirected
        // one when a redirect was followed; null before open and after close.
        return fResponse == null ? null : fResponse.request().url().toString();
    }

    @Override
    public void close() {
        // onTransferEnd fires once per successful open; a second close only releases the response
        // again, which is then null.
        if (fOpened) {
            fOpened = false;
            if (fListener != null)
                fListener.onTransferEnd();
        }
        closeQuietly();
    }

    /**
     * Used on the failure paths of open and by close; closing the Response also closes its body
     * stream, and nulling it makes a repeat call do nothing.
     */
    private void closeQuietly() {
        if (fResponse != null) {
            fResponse.close();
            fResponse = null;
        }
        fStream = null;
    }
}

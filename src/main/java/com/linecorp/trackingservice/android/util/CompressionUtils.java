/*
 * Compresses a byte array in one pass with a default Deflater and returns a fresh array.
 */
package com.linecorp.trackingservice.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;

/**
 * zlib (RFC 1950) compression of request bodies, sent with "Content-Encoding: deflate".
 */
public class CompressionUtils {

    public static byte[] deflate(byte[] data) throws IOException {
        Deflater deflater = new Deflater();
        try {
            deflater.setInput(data);
            deflater.finish();
            // Sized to the input, since compressed output is usually no larger.
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
            byte[] buffer = new byte[4096];
            // Drains output 4096 bytes at a time until the end of the zlib stream is written;
            // empty input still yields a short valid stream.
            while (!deflater.finished()) {
                int count = deflater.deflate(buffer);
                out.write(buffer, 0, count);
            }
            out.close();
            return out.toByteArray();
        } finally {
            // Frees the Deflater's native memory whether or not compression succeeded.
            deflater.end();
        }
    }

    private CompressionUtils() {
    }
}

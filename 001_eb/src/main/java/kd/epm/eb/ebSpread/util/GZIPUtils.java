/*
 * Turns text into gzip bytes through UTF-8, and gzip bytes back into raw bytes. Null text, or null
 * or empty input, gives an empty array instead of an exception.
 */
package kd.epm.eb.ebSpread.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip compression of the spread JSON sent to the client control, and its reading back.
 */
public class GZIPUtils {

    public static byte[] compress(String text) throws IOException {
        if (text == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The try-with-resources closes the gzip stream before the buffer is read, and closing it
        // writes the gzip trailer that toByteArray needs.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    public static byte[] uncompress(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0) {
            return new byte[0];
        }
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            // Returns the decompressed bytes, not text, so decoding them as UTF-8 mirrors
            // compress. Input that is not gzip raises IOException.
            return gzip.readAllBytes();
        }
    }
}

package kd.epm.eb.common.spread.util;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Gzip of the spread JSON for callers that handle no I/O errors: the same bytes as
 * {@link kd.epm.eb.ebSpread.util.GZIPUtils}, with a failure raised unchecked.
 */
public class GZIPUtils {

    private GZIPUtils() {
    }

    public static byte[] compress(String text) {
        try {
            return kd.epm.eb.ebSpread.util.GZIPUtils.compress(text);
        } catch (IOException e) {
            // The IOException stays as the cause, so its message and trace still reach the log.
            throw new UncheckedIOException(e);
        }
    }

    public static byte[] uncompress(byte[] bytes) {
        try {
            return kd.epm.eb.ebSpread.util.GZIPUtils.uncompress(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

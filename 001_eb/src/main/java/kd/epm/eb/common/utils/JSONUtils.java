package kd.epm.eb.common.utils;

/**
 * JSON text of objects and back, through the host's JSON helper.
 */
public class JSONUtils {

    private JSONUtils() {
    }

    public static String toString(Object value) {
        // Both methods hand straight on to the host helper and add no handling of their own.
        return kd.bos.util.JSONUtils.toString(value);
    }

    public static <T> T parse(String json, Class<T> type) {
        return kd.bos.util.JSONUtils.parse(json, type);
    }
}

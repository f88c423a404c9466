// Stand-in for the host platform: the message service's string helpers.
package kd.bos.message.service.pa.util;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}

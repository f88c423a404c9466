// Stand-in for the host platform: the file service's string helpers.
package kd.bos.fs.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}

// Stand-in for the host platform: string helpers of the plugin support kit.
package kd.bos.entity.plugin.support.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}

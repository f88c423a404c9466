// Stand-in for the host platform: string helpers of the early-warning kit.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {
    /** The value's text, or null for null. */
    public static String toString(Object value) {
        return value == null ? null : value.toString();
    }
}

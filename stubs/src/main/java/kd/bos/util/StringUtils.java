// Stand-in for the host platform: string helpers.
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Splits at any of the separators; empty parts are kept only with keepEmpty (null for null). */
    public static String[] split(String s, boolean keepEmpty, char[] separators) {
        if (s == null) {
            return null;
        }
        java.util.List<String> parts = new java.util.ArrayList<>();
        StringBuilder part = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (new String(separators).indexOf(c) >= 0) {
                if (keepEmpty || part.length() > 0) {
                    parts.add(part.toString());
                }
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        if (keepEmpty || part.length() > 0) {
            parts.add(part.toString());
        }
        return parts.toArray(new String[0]);
    }
}

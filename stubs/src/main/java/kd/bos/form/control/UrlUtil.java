// Stand-in for the host platform: reads the parameters of a url.
package kd.bos.form.control;

public final class UrlUtil {
    private UrlUtil() {
    }

    /** The value of a url's query parameter, or null. */
    public static String getParam(String url, String name) {
        if (url == null || name == null) {
            return null;
        }
        int q = url.indexOf('?');
        String query = q < 0 ? url : url.substring(q + 1);
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            if (k.equals(name)) {
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    return java.net.URLDecoder.decode(v, "UTF-8");
                } catch (java.io.UnsupportedEncodingException e) {
                    return v;
                }
            }
        }
        return null;
    }
}

// Stand-in for the host platform: the urls of this (local) installation.
package kd.bos.url;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UrlService {
    private static final String DOMAIN_CONTEXT_URL = "http://127.0.0.1:8080/ierp";

    public static String getDomainContextUrl() {
        return DOMAIN_CONTEXT_URL;
    }

    /** The download url of a file kept by the attachment file service under the given path. */
    public static String getAttachmentFullUrl(String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return DOMAIN_CONTEXT_URL + "/attachment/download.do?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8);
    }

    public static String getAttachmentPreviewUrl(String path) {
        if (path == null) {
            return null;
        }
        return DOMAIN_CONTEXT_URL + "/attachment/preview.do?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8);
    }
}

// Stand-in for the host platform: a file service over the in-memory file store; what is written can be read back.
package kd.bos.fileservice;

import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.stub.FileStore;

public class FileService {
    private final String root;

    public FileService(String root) {
        this.root = root;
    }

    /** The stored path of a path or of a download url that carries it as its path parameter. */
    public String pathOf(String pathOrUrl) {
        String path = pathOrUrl;
        int at = path == null ? -1 : path.indexOf("path=");
        if (at >= 0) {
            path = path.substring(at + "path=".length());
            int amp = path.indexOf('&');
            if (amp >= 0) {
                path = path.substring(0, amp);
            }
            path = URLDecoder.decode(path, StandardCharsets.UTF_8);
        }
        if (path != null && !path.startsWith("/")) {
            path = "/" + path;
        }
        return path == null ? null : root + path;
    }

    /** The file of a path or download url; an upload's url (the temporary file cache's download url) reads that file. */
    public InputStream getInputStream(String pathOrUrl) {
        int id = pathOrUrl == null || !pathOrUrl.contains("/tempfile/download.do") ? -1 : pathOrUrl.indexOf("id=");
        if (id >= 0) {
            String key = pathOrUrl.substring(id + "id=".length()).split("&")[0];
            TempFileCacheDownloadable.Content content = ((TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache())
                    .get(null, URLDecoder.decode(key, StandardCharsets.UTF_8));
            if (content == null) {
                throw new IllegalArgumentException("file not found: " + pathOrUrl);
            }
            return content.getInputStream();
        }
        return FileStore.open(pathOf(pathOrUrl));
    }

    /** Stores the content under the path and answers the path. */
    public String upload(String path, String fileName, InputStream in) {
        FileStore.put(pathOf(path), fileName, FileStore.readAll(in));
        return path;
    }
}

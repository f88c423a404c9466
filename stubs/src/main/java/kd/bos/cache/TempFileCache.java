// Stand-in for the host platform: the temporary file cache; a saved file gets a download url that reads it back.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    /** Keeps the stream's content for the given time (seconds) and answers its download url. */
    String saveAsUrl(String name, InputStream in, int timeout);

    boolean exists(String url);

    void remove(String url);
}

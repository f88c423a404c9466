// Stand-in for the host platform: a temp file cache whose files can be fetched by the url's configKey and id.
package kd.bos.cache.tempfile;

import java.io.InputStream;

import kd.bos.cache.TempFileCache;

public interface TempFileCacheDownloadable extends TempFileCache {
    Content get(String configKey, String id);

    class Content {
        private final String filename;
        private final InputStream inputStream;
        private final long length;

        public Content(String filename, InputStream inputStream, long length) {
            this.filename = filename;
            this.inputStream = inputStream;
            this.length = length;
        }

        public String getFilename() {
            return filename;
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        public long getLength() {
            return length;
        }
    }
}

// Stand-in for the host platform: hands out the in-memory cache regions and the temp file cache.
package kd.bos.cache;

import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.stub.FileStore;
import kd.bos.url.UrlService;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private static final String CONFIG_KEY = "redis.serversConfig";

    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();
    private final TempFiles tempFiles = new TempFiles();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region == null ? "" : region, DistributeSessionlessCache::new);
    }

    /**
     * The policy is ignored here: the same in-memory region as the one-argument call is returned,
     * with null taken as the empty name. On the host platform the region is a cache shared between
     * servers.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return getDistributeSessionlessCache(region);
    }

    public TempFileCache getTempFileCache() {
        return tempFiles;
    }

    /** Temp files live in the file store under "tempfile/" + id; the url carries configKey and id. */
    private static final class TempFiles implements TempFileCacheDownloadable {
        private final Map<String, Long> expiries = new ConcurrentHashMap<>();

        private static String path(String id) {
            return "tempfile/" + id;
        }

        private static String idOf(String url) {
            if (url == null) {
                return null;
            }
            int q = url.indexOf('?');
            if (q >= 0) {
                for (String p : url.substring(q + 1).split("&")) {
                    if (p.startsWith("id=")) {
                        return URLDecoder.decode(p.substring(3), StandardCharsets.UTF_8);
                    }
                }
            }
            return url.startsWith("tempfile/") ? url.substring("tempfile/".length()) : url;
        }

        private boolean alive(String id) {
            Long at = expiries.get(id);
            if (at != null && at < System.currentTimeMillis()) {
                FileStore.remove(path(id));
                expiries.remove(id);
            }
            return FileStore.exists(path(id));
        }

        private String save(String name, byte[] data, int timeout) {
            String id = "tempfile-" + UUID.randomUUID();
            FileStore.put(path(id), name, data);
            if (timeout > 0) {
                expiries.put(id, System.currentTimeMillis() + timeout * 1000L);
            }
            return id;
        }

        public String saveAsUrl(String name, InputStream in, int timeout) {
            return url(save(name, FileStore.readAll(in), timeout));
        }

        private static String url(String id) {
            return UrlService.getDomainContextUrl() + "/tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
        }

        public boolean exists(String url) {
            return alive(idOf(url));
        }

        public void remove(String url) {
            String id = idOf(url);
            expiries.remove(id);
            FileStore.remove(path(id));
        }

        public Content get(String configKey, String id) {
            if (!alive(id)) {
                return null;
            }
            byte[] data = FileStore.get(path(id));
            return new Content(FileStore.name(path(id)), FileStore.open(path(id)), data.length);
        }
    }
}

/*
 * Turns the JSON list of upload URLs into input streams read from the temporary file cache. Each
 * URL's query string is split into parameters, and the configKey and id parameters locate the
 * cached content. A malformed URL or missing content aborts the whole call with a business
 * exception. The streams that are returned are handed on to the caller.
 */
package kd.epm.eb.common.utils;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;

/**
 * Reads the files a form's upload control put into the temporary file cache.
 */
public final class UploadUtil {

    private UploadUtil() {
    }

    /**
     * The contents of the uploaded files.
     *
     * @param fileUrls the JSON list of the download urls the upload answered
     */
    @SuppressWarnings("unchecked")
    public static List<InputStream> getFileInputStreams(String fileUrls) {
        List<String> urls = SerializationUtils.fromJsonString(fileUrls, List.class);
        List<InputStream> inputStreams = new ArrayList<>(urls.size());
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        for (String url : urls) {
            Map<String, String> params = new HashMap<>(4);
            try {
                String query = new URL(url).getQuery();
                // A URL with no query yields no parameters, so both cache keys below are null.
                for (String param : query == null ? new String[0] : query.split("&")) {
                    // Splitting at the first '=' keeps values that contain '=', and a name without
                    // '=' maps to empty text: "id=a=b&configKey" gives id "a=b" and configKey "".
                    // Values are used as they appear, not URL-decoded.
                    String[] pair = param.split("=", 2);
                    params.put(pair[0], pair.length > 1 ? pair[1] : "");
                }
            } catch (MalformedURLException e) {
                // The user sees only this message; the exception's details are not passed on.
                throw new KDBizException(ResManager.loadKDString("解析上传文件失败，请联系管理员。", "UploadUtil_0", "epm-eb-common"));
            }
            TempFileCacheDownloadable.Content content = fileCache.get(params.get("configKey"), params.get("id"));
            if (content == null) {
                throw new KDBizException(ResManager.loadKDString("上传的文件已失效，请重新上传。", "UploadUtil_1", "epm-eb-common"));
            }
            // Streams are added in the same order as the URLs.
            inputStreams.add(content.getInputStream());
        }
        return inputStreams;
    }
}

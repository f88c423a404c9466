// Stand-in for the host platform: the in-memory file store behind the file service and the temp file cache.
package kd.bos.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FileStore {
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final Map<String, String> NAMES = new ConcurrentHashMap<>();

    private FileStore() {
    }

    public static byte[] readAll(InputStream in) {
        if (in == null) {
            return new byte[0];
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void put(String path, String name, byte[] content) {
        FILES.put(path, content);
        if (name != null) {
            NAMES.put(path, name);
        }
    }

    public static boolean exists(String path) {
        return path != null && FILES.containsKey(path);
    }

    public static byte[] get(String path) {
        return path == null ? null : FILES.get(path);
    }

    public static String name(String path) {
        return NAMES.get(path);
    }

    /** The stored file as a stream; a path never written gives an error, as the host's file service does. */
    public static InputStream open(String path) {
        byte[] content = get(path);
        if (content == null) {
            throw new IllegalArgumentException("file not found: " + path);
        }
        return new ByteArrayInputStream(content);
    }

    public static boolean remove(String path) {
        NAMES.remove(path);
        return path != null && FILES.remove(path) != null;
    }
}

package kd.epm.eb.common.elasticsearch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per model state of the data audit log, kept by model number; dropped when the model's data log
 * parameters change so the next write reads them again.
 */
public class OlapDataAuditService {

    private static final OlapDataAuditService INSTANCE = new OlapDataAuditService();

    /**
     * A concurrent map, so clearing can run while other threads read it.
     */
    private final Map<String, Map<String, Object>> modelCache = new ConcurrentHashMap<>();

    private OlapDataAuditService() {
    }

    public static OlapDataAuditService getInstance() {
        return INSTANCE;
    }

    public void clearCache(String modelNumber) {
        // A null number is ignored; ConcurrentHashMap would throw on a null key.
        if (modelNumber != null) {
            modelCache.remove(modelNumber);
        }
    }
}

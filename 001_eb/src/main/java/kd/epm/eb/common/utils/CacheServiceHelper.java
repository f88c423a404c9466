package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.manager.CacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.model.BizModel;

/**
 * The budgeting services' shared cache: values by key, the control versions (eb_controlversion:
 * model, control business model, version, data type, audit trail, actual version, invalid time; rows
 * of their ids, numbers and names, as the control reads them) in force, and
 * the clean-ups the settings forms ask for when what is cached changes.
 */
public class CacheServiceHelper {

    /** Keys of the control parameters shown on the control forms start with this. */
    public static final String SHOW_CONTROL_PARAM = "showControlParam";
    /** Keys of the floating-row data of reports start with this. */
    public static final String FLOAT_DATA = "floatData";
    /** Keys of a dimension relation start with this and the relation id. */
    public static final String RELATION = "dimRelation_";

    /**
     * One map per process, shared by all threads. ConcurrentHashMap takes no null values, which is
     * why put turns a null value into a removal.
     */
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>(64);
    private static volatile List<DynamicObject> controlVersions;

    private CacheServiceHelper() {
    }

    public static void put(String key, Object value) {
        if (value == null) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, value);
        }
    }

    /** Caches the value for the given number of seconds. */
    public static void put(String key, Object value, int timeoutSeconds) {
        // The deadline is absolute milliseconds: a 30-second timeout put at time t expires at t +
        // 30000. Multiplying by 1000L keeps large timeouts from overflowing int.
        put(key, value == null ? null : new Expiring(value, System.currentTimeMillis() + timeoutSeconds * 1000L));
    }

    /** The value cached under the key (while not timed out) if it is of the type, else null. */
    public static <T> T get(String key, Class<T> type) {
        Object value = CACHE.get(key);
        if (value instanceof Expiring) {
            Expiring expiring = (Expiring) value;
            // Expiry is checked only on read; an expired entry stays in memory until read or
            // removed by prefix. The two-argument remove drops it only if it is still this
            // wrapper, so a value another thread put meanwhile survives.
            if (expiring.deadline < System.currentTimeMillis()) {
                CACHE.remove(key, value);
                return null;
            }
            value = expiring.value;
        }
        // A value of another type gives null rather than a ClassCastException.
        return type.isInstance(value) ? type.cast(value) : null;
    }

    private static final class Expiring {
        private final Object value;
        private final long deadline;

        private Expiring(Object value, long deadline) {
            this.value = value;
            this.deadline = deadline;
        }
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }

    /**
     * The models with a control version in force at the business time (no invalid time, or one
     * after it): one for each model and control business model, its first such version as start
     * version.
     */
    public static Collection<BizModel> queryCacheByScenVer(Date bizTime) {
        // The volatile field is read once into a local, so a concurrent clear cannot null the list
        // mid-loop.
        List<DynamicObject> versions = controlVersions;
        if (versions == null) {
            versions = new ArrayList<>();
            versions.addAll(QueryServiceHelper.query("eb_controlversion", "id,model.id,bussmodel.id,"
                    + "version.id,version.number,version.name,datatype.id,datatype.number,datatype.name,"
                    + "audittrail.id,audittrail.number,audittrail.name,acversion.id,acversion.number,acversion.name,invalidtime",
                    new QFilter[0]));
            // The list is published only after it is filled, so readers never see it half loaded.
            // Two callers may both load; the last assignment stays.
            controlVersions = versions;
        }
        Map<String, BizModel> models = new LinkedHashMap<>(16);
        for (DynamicObject version : versions) {
            Date invalidTime = version.getDate("invalidtime");
            DynamicObject model = ModelUtils.getModel(version.getLong("model.id"));
            // Versions whose model is not found are skipped. A version counts when it has no
            // invalid time, when no business time is given, or when the invalid time is not before
            // the business time; an equal time still counts.
            if (model == null || (invalidTime != null && bizTime != null && invalidTime.before(bizTime))) {
                continue;
            }
            Long busModelId = version.getLong("bussmodel.id");
            // The key pairs model and business model, e.g. "100@200". The first matching version
            // in query order becomes the start version; the query sets no order.
            models.computeIfAbsent(model.getPkValue() + "@" + busModelId, k -> {
                BizModel bizModel = new BizModel(model);
                bizModel.setControlBusModelId(busModelId);
                bizModel.setStartVersion(version);
                return bizModel;
            });
        }
        return models.values();
    }

    /** Drops the cached control versions (after they were changed). */
    public static void clearCacheByScenVer() {
        // The next queryCacheByScenVer call reloads the versions from the database.
        controlVersions = null;
    }

    public static void clearShowControlParam() {
        removeByPrefix(SHOW_CONTROL_PARAM);
    }

    public static void clearFloatDataByCache() {
        removeByPrefix(FLOAT_DATA);
    }

    public static void clearRelation(Long relateId) {
        removeByPrefix(RELATION + relateId);
    }

    /** Drops the records of the entity cached by the data services. */
    public static void clearEntityCache(String entity) {
        CacheManager.removeCache(entity);
    }

    private static void removeByPrefix(String prefix) {
        // A plain prefix match: clearRelation(12) also drops the keys of relation 123, since
        // "dimRelation_123" starts with "dimRelation_12".
        CACHE.keySet().removeIf(key -> key.startsWith(prefix));
    }
}

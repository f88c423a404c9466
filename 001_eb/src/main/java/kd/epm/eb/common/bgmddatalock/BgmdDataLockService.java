package kd.epm.eb.common.bgmddatalock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Reads the data locks (bgmd_datalock) of a model's business model. A lock holds, for one entity and
 * one combination of budget period, version, data type and audit trail, the locked periods of the
 * year as a bit string (a marker bit, then one bit per period in the order of
 * {@link BgmdDataLockPeriodPolymer}). An entity without a lock of its own takes the lock of its
 * nearest ancestor that has one.
 */
public class BgmdDataLockService {

    private static final String DATA_LOCK = "bgmd_datalock";

    private static final BgmdDataLockService INSTANCE = new BgmdDataLockService();

    private BgmdDataLockService() {
    }

    public static BgmdDataLockService getInstance() {
        return INSTANCE;
    }

    /**
     * The data locks of the model's business model, read from the store on first use and kept until
     * {@link BgmdDataLockCacheHelper#clearDataLock(Long, Long)}.
     */
    public IBgmdDataLockCache getDataLockCache(Long modelId, Long bizModelId) {
        IBgmdDataLockCache cache = BgmdDataLockCacheHelper.getDataLock(modelId, bizModelId);
        // Two threads that miss at the same time both load, and the later put replaces the earlier
        // cache.
        if (cache == null) {
            cache = loadDataLockCache(modelId, bizModelId);
            BgmdDataLockCacheHelper.putDataLock(modelId, bizModelId, cache);
        }
        return cache;
    }

    private IBgmdDataLockCache loadDataLockCache(Long modelId, Long bizModelId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("businessmodel", "=", bizModelId));
        Map<DataLockPageUserSelect, Map<String, Integer>> locks = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(DATA_LOCK, "year,version,datatype,audittrail,entity,periodinteger",
                filter.toArray())) {
            DataLockPageUserSelect key = new DataLockPageUserSelect(row.getLong("year"), row.getLong("version"),
                    row.getLong("datatype"), row.getLong("audittrail"));
            // A later row with the same selection and entity replaces the earlier one.
            locks.computeIfAbsent(key, k -> new HashMap<>(16)).put(row.getString("entity"), row.getInt("periodinteger"));
        }
        return new DataLockCache(modelId, locks);
    }

    /**
     * The locks of one business model, by page selection and then by entity number.
     */
    private static class DataLockCache implements IBgmdDataLockCache {

        private final Long modelId;
        private final Map<DataLockPageUserSelect, Map<String, Integer>> locks;

        DataLockCache(Long modelId, Map<DataLockPageUserSelect, Map<String, Integer>> locks) {
            this.modelId = modelId;
            this.locks = locks;
        }

        @Override
        public boolean isDataLock(Map<String, String> dimenData) {
            // No locks in the business model, or no data to check: nothing is locked.
            if (locks.isEmpty() || dimenData == null) {
                return false;
            }
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // Locks are keyed by member ids as read from the store, so the page members are turned
            // from numbers into ids first.
            DataLockPageUserSelect key = new DataLockPageUserSelect(
                    memberId(modelCache, dimenData, SysDimensionEnum.BudgetPeriod.getNumber()),
                    memberId(modelCache, dimenData, SysDimensionEnum.Version.getNumber()),
                    memberId(modelCache, dimenData, SysDimensionEnum.DataType.getNumber()),
                    memberId(modelCache, dimenData, SysDimensionEnum.AuditTrail.getNumber()));
            Map<String, Integer> entityLocks = locks.get(key);
            String entityNumber = dimenData.get(SysDimensionEnum.Entity.getNumber());
            // No lock for this page selection, or no entity in the data: not locked.
            if (entityLocks == null || entityNumber == null) {
                return false;
            }
            Integer periodInteger = entityLocks.get(entityNumber);
            // No lock on the entity itself: ancestors are tried from the parent upwards, so the
            // nearest ancestor with a lock decides.
            if (periodInteger == null) {
                Member entity = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), entityNumber);
                List<Member> ancestors = entity == null ? null : modelCache.getParents(entity, false);
                if (ancestors != null) {
                    for (Member ancestor : ancestors) {
                        periodInteger = entityLocks.get(ancestor.getNumber());
                        if (periodInteger != null) {
                            break;
                        }
                    }
                }
            }
            // Neither the entity nor any ancestor has a lock for this selection: not locked.
            return periodInteger != null && isPeriodLocked(periodInteger, dimenData.get(SysDimensionEnum.Period.getNumber()));
        }

        private static Long memberId(IModelCacheHelper modelCache, Map<String, String> dimenData, String dimNumber) {
            String number = dimenData.get(dimNumber);
            Member member = number == null ? null : modelCache.getMember(dimNumber, number);
            return member == null ? null : member.getId();
        }

        /**
         * Whether the bit of the period (a member number such as "M_M01", keyed by its part after the
         * prefix) is set in the lock's bit string.
         */
        private static boolean isPeriodLocked(int periodInteger, String periodNumber) {
            if (periodNumber == null) {
                return false;
            }
            String key = periodNumber.toLowerCase();
            // Keeps the part after the last underscore, e.g. "M_M01" becomes "m01"; a number
            // without an underscore is used whole.
            key = key.substring(key.lastIndexOf('_') + 1);
            String bits = Integer.toBinaryString(periodInteger);
            for (int i = 0; BgmdDataLockPeriodPolymer.getPeriodNumber(i) != null; i++) {
                if (key.equals(BgmdDataLockPeriodPolymer.getPeriodNumber(i))) {
                    // Char 0 of the bit string is the marker, so the period at position i is char
                    // i + 1. E.g. 2^19 + 2^18 gives "11" and 18 zeros, which locks only yeartotal.
                    // A string too short to reach the position counts as unlocked.
                    return i + 1 < bits.length() && bits.charAt(i + 1) == '1';
                }
            }
            return false;
        }
    }
}

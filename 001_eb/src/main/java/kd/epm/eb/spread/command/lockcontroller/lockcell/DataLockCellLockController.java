/*
 * Loads every data lock of the report's model from bgmd_datalock and locks each value cell that
 * any lock covers. A lock covers a cell when the lock's entity string equals the cell's entity
 * member number, the cell's period key is among the lock's period keys, and the cell's budget
 * period, version, data type and audit trail members have the lock's ids. A lock id of 0 (kept as
 * null), or a cell with no member in that dimension, matches anything there. Entity and period
 * must be present on the cell; the other four need not be.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockPeriodPolymer;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.LockCellCollector;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;

/**
 * Locks the value cells whose data is locked (bgmd_datalock): the lock's entity, budget period (year), version,
 * data type and audit trail are the cell's, and the cell's period is one of the lock's periods.
 */
public class DataLockCellLockController implements ISpreadLockControl {

    private static final String DATA_LOCK = "bgmd_datalock";

    /**
     * One data lock: its entity number, member ids (null matches any) and locked period keys ("m01", "q1"...).
     */
    private static class DataLock {
        private String entity;
        private Long yearId;
        private Long versionId;
        private Long dataTypeId;
        private Long auditTrailId;
        private final Set<String> periods = new HashSet<>(32);
    }

    @Override
    public void control(SpreadLockContext context) {
        IModelCacheHelper cache = LockCellCollector.modelCache(context);
        if (cache == null) {
            return;
        }
        // A non-null cache means a template model exists, so getTemplateModel is not null here; a
        // null model id from it gives no locks.
        List<DataLock> locks = loadLocks(context.getTemplateModel().getModelId());
        if (locks.isEmpty()) {
            return;
        }
        List<LockCellCollector.ValueCell> cells = LockCellCollector.valueCells(context).stream()
                .filter(cell -> locks.stream().anyMatch(lock -> isLocked(cache, lock, cell)))
                .collect(Collectors.toList());
        LockCellCollector.lock(context, cells);
    }

    private static List<DataLock> loadLocks(Long modelId) {
        List<DataLock> locks = new ArrayList<>(16);
        if (modelId == null) {
            return locks;
        }
        for (DynamicObject row : QueryServiceHelper.query(DATA_LOCK, "entity,year,version,datatype,audittrail,periodinteger",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            DataLock lock = new DataLock();
            lock.entity = row.getString("entity");
            lock.yearId = idOf(row, "year");
            lock.versionId = idOf(row, "version");
            lock.dataTypeId = idOf(row, "datatype");
            lock.auditTrailId = idOf(row, "audittrail");
            // A marker bit, then one bit for each period in the order of BgmdDataLockPeriodPolymer.
            String bits = Integer.toBinaryString(row.getInt("periodinteger"));
            for (int i = 1; i < bits.length(); i++) {
                String period = BgmdDataLockPeriodPolymer.getPeriodNumber(i - 1);
                // A position whose period number comes back null is skipped.
                if (bits.charAt(i) == '1' && period != null) {
                    lock.periods.add(period);
                }
            }
            locks.add(lock);
        }
        return locks;
    }

    private static Long idOf(DynamicObject row, String field) {
        long id = row.getLong(field);
        // Turns 0 into null so that sameMember accepts any member of that dimension.
        return id == 0L ? null : id;
    }

    private static boolean isLocked(IModelCacheHelper cache, DataLock lock, LockCellCollector.ValueCell cell) {
        String entity = cell.getMembers().get(SysDimensionEnum.Entity.getNumber());
        String period = cell.getMembers().get(SysDimensionEnum.Period.getNumber());
        // The string tests run first, so without a matching entity and period no cache lookups
        // happen; for example, a cell period "M_M01" is tested as "m01".
        if (entity == null || !entity.equals(lock.entity) || period == null || !lock.periods.contains(periodKey(period))) {
            return false;
        }
        return sameMember(cache, cell, SysDimensionEnum.BudgetPeriod.getNumber(), lock.yearId)
                && sameMember(cache, cell, SysDimensionEnum.Version.getNumber(), lock.versionId)
                && sameMember(cache, cell, SysDimensionEnum.DataType.getNumber(), lock.dataTypeId)
                && sameMember(cache, cell, SysDimensionEnum.AuditTrail.getNumber(), lock.auditTrailId);
    }

    /**
     * The period key of a period member: its number in lower case, after the prefix ("M_M01" gives "m01").
     */
    private static String periodKey(String number) {
        String key = number.toLowerCase();
        // Takes the text after the last underscore: "A_B_Q1" gives "q1", and "M01" with no
        // underscore gives "m01".
        return key.contains("_") ? key.substring(key.lastIndexOf('_') + 1) : key;
    }

    private static boolean sameMember(IModelCacheHelper cache, LockCellCollector.ValueCell cell, String dimNumber, Long lockMemberId) {
        String number = cell.getMembers().get(dimNumber);
        // No lock id, or no member of this dimension on the cell, matches; otherwise the cell's
        // member must exist in the cache with exactly that id.
        if (lockMemberId == null || number == null) {
            return true;
        }
        Member member = cache.getMember(dimNumber, number);
        return member != null && lockMemberId.equals(member.getId());
    }
}

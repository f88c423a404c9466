/*
 * Picks the value cells whose change type member is ActualChanges or has it among its parents,
 * then adds one locked style over them through LockCellCollector. Cells with no change type member
 * are left alone, and so is every cell when the model has no member cache.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.LockCellCollector;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;

/**
 * Locks the value cells of the actual changes: their change type is ActualChanges or lies under it (actual data
 * comes from integration, not from input).
 */
public class ActualChangesLeafCellLockController implements ISpreadLockControl {

    private static final String ACTUAL_CHANGES = "ActualChanges";

    @Override
    public void control(SpreadLockContext context) {
        IModelCacheHelper cache = LockCellCollector.modelCache(context);
        if (cache == null) {
            return;
        }
        String dimNumber = SysDimensionEnum.ChangeType.getNumber();
        // Keeps the answer for each change type number, so a report with many cells of the same
        // change type looks up its parents only once.
        Map<String, Boolean> actual = new HashMap<>(16);
        List<LockCellCollector.ValueCell> cells = LockCellCollector.valueCells(context).stream()
                .filter(cell -> {
                    String number = cell.getMembers().get(dimNumber);
                    // A cell with no change type member never matches.
                    return number != null && actual.computeIfAbsent(number, k -> isActualChanges(cache, dimNumber, k));
                })
                .collect(Collectors.toList());
        LockCellCollector.lock(context, cells);
    }

    private static boolean isActualChanges(IModelCacheHelper cache, String dimNumber, String number) {
        // The root itself counts without a cache lookup.
        if (ACTUAL_CHANGES.equals(number)) {
            return true;
        }
        Member member = cache.getMember(dimNumber, number);
        // A number the cache does not know is not locked.
        if (member == null) {
            return false;
        }
        return cache.getParents(member, false).stream().anyMatch(parent -> ACTUAL_CHANGES.equals(parent.getNumber()));
    }
}

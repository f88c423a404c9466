package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.List;
import java.util.stream.Collectors;

import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.LockCellCollector;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;

/**
 * Locks the value cells whose row or column members include one that is not a leaf (their values are sums).
 */
public class NoLeafCellLockController implements ISpreadLockControl {

    @Override
    public void control(SpreadLockContext context) {
        // Only the row and column header members are checked. One non-leaf member among them locks
        // the cell.
        List<LockCellCollector.ValueCell> cells = LockCellCollector.valueCells(context).stream()
                .filter(cell -> cell.getHeaderMembers().stream().anyMatch(member -> !member.isIsleaf()))
                .collect(Collectors.toList());
        LockCellCollector.lock(context, cells);
    }
}

package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import java.util.List;
import java.util.stream.Collectors;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.LockCellCollector;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;

/**
 * Locks the value cells of a fixed report that stand for no metric (neither their row, column, area nor page
 * names one): such a cell has nowhere to keep a value.
 */
public class FixMetricCellLockController implements ISpreadLockControl {

    @Override
    public void control(SpreadLockContext context) {
        String metric = SysDimensionEnum.Metric.getNumber();
        // Only a missing Metric entry locks the cell. Any metric member, leaf or not, keeps the
        // cell open under this rule.
        List<LockCellCollector.ValueCell> cells = LockCellCollector.valueCells(context).stream()
                .filter(cell -> cell.getMembers().get(metric) == null)
                .collect(Collectors.toList());
        LockCellCollector.lock(context, cells);
    }
}

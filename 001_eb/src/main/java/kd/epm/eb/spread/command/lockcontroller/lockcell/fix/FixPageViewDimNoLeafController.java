package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import java.util.List;
import java.util.stream.Collectors;

import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.LockCellCollector;
import kd.epm.eb.spread.command.lockcontroller.lockcell.PageViewDimNoLeafController;

/**
 * On a fixed report a page member that is not a leaf locks every value cell; an area's own page member that is
 * not a leaf locks the cells of that area.
 */
public class FixPageViewDimNoLeafController extends PageViewDimNoLeafController {

    @Override
    public void controlfix(FixSpreadLockContext context) {
        // The sheet-wide page check runs first. If it locked everything it has set the stop flag,
        // and the area check below is skipped.
        control(context);
        if (context.isStopcommand()) {
            return;
        }
        // Cells that belong to no area are never locked here, and null area page members are
        // ignored.
        List<LockCellCollector.ValueCell> cells = LockCellCollector.valueCells(context).stream()
                .filter(cell -> cell.getArea() != null && cell.getArea().getAreaPageViewDims().values().stream()
                        .anyMatch(member -> member != null && !member.isIsleaf()))
                .collect(Collectors.toList());
        LockCellCollector.lock(context, cells);
    }
}

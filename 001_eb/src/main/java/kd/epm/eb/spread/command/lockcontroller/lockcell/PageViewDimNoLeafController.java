package kd.epm.eb.spread.command.lockcontroller.lockcell;

import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.LockCellCollector;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;

/**
 * A page member that is not a leaf aggregates data that is entered below it: every value cell is locked and no
 * rule after it runs.
 */
public class PageViewDimNoLeafController implements ISpreadLockControl {

    @Override
    public void control(SpreadLockContext context) {
        // The first non-leaf page member found is enough, and null members are skipped.
        for (PageViewDimMember member : context.getEbSpreadManager().getPageViewDims().values()) {
            if (member != null && !member.isIsleaf()) {
                LockCellCollector.lock(context, LockCellCollector.valueCells(context));
                // Every value cell is already locked, so the stop flag keeps later rules from
                // running.
                context.setStopcommand(true);
                return;
            }
        }
    }
}

package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.Collections;

import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.LockCellCollector;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * Locks every cell of the sheet (a report shown read only, such as a template preview); no rule after it runs.
 */
public class AllCellLockController implements ISpreadLockControl {

    @Override
    public void control(SpreadLockContext context) {
        // With no book, nothing is locked and the rules after this one still run.
        if (context.getEbSpreadManager().getEbook() == null) {
            return;
        }
        // Only the first sheet is locked.
        ISheet sheet = context.getEbSpreadManager().getEbook().getSheet(0);
        // This takes the larger of the used and total counts, at least 1, so an empty sheet still
        // gets a 1 by 1 area.
        int rows = Math.max(Math.max(sheet.getRealMaxRows(), sheet.getMaxRowCount()), 1);
        int cols = Math.max(Math.max(sheet.getRealMaxCols(), sheet.getMaxColumnCount()), 1);
        LockCellCollector.lockAreas(context, Collections.singletonList(new CellArea(0, 0, rows, cols)));
        // Every cell is locked already, so the rules after this one have nothing to add.
        context.setStopcommand(true);
    }
}

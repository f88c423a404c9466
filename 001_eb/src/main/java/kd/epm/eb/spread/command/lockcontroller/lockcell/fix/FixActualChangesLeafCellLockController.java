package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import kd.epm.eb.spread.command.lockcontroller.lockcell.ActualChangesLeafCellLockController;

/**
 * The rule of {@link ActualChangesLeafCellLockController} on a fixed report, over the change type members of its areas.
 */
public class FixActualChangesLeafCellLockController extends ActualChangesLeafCellLockController {
}

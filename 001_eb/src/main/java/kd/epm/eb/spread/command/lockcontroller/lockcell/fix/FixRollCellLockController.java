package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import kd.epm.eb.spread.command.lockcontroller.lockcell.RollCellLockController;

/**
 * The rule of {@link RollCellLockController} on a fixed report, over the members of its areas.
 */
public class FixRollCellLockController extends RollCellLockController {
}

package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import kd.epm.eb.spread.command.lockcontroller.lockcell.NoLeafCellLockController;

/**
 * The rule of {@link NoLeafCellLockController} on a fixed report, over the members of its areas.
 */
public class FixNoLeafCellLockController extends NoLeafCellLockController {
}

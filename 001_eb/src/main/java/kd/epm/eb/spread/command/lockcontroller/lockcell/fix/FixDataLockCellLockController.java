package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import kd.epm.eb.spread.command.lockcontroller.lockcell.DataLockCellLockController;

/**
 * The rule of {@link DataLockCellLockController} on a fixed report, over the members of its areas (page, area view point and header members).
 */
public class FixDataLockCellLockController extends DataLockCellLockController {
}

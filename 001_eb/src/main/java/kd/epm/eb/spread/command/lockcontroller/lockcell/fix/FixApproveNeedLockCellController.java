package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import kd.bos.form.IFormView;
import kd.epm.eb.spread.command.lockcontroller.lockcell.ApproveNeedLockCellController;

/**
 * The rule of {@link ApproveNeedLockCellController} on a fixed report: every value cell of its areas.
 */
public class FixApproveNeedLockCellController extends ApproveNeedLockCellController {

    /**
     * Both values are passed on unchanged, so the status check and the approval-bill exception are
     * the base rule's.
     */
    public FixApproveNeedLockCellController(String reportProcessId, IFormView view) {
        super(reportProcessId, view);
    }
}

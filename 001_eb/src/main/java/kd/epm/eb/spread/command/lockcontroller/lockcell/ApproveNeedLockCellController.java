/*
 * Reads the status of the report process named by the id string given at construction and, if the
 * process is submitted (UNDERWAY) or completed, locks every value cell of the report. A submitted
 * report whose form was opened with an approveBillId that is neither empty nor "0" stays editable;
 * a completed one is locked either way.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.LockCellCollector;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;

/**
 * Locks every value cell of a report whose process is submitted or completed; a submitted report opened from its
 * approval bill stays open to the approver.
 */
public class ApproveNeedLockCellController implements ISpreadLockControl {

    private final String reportProcessId;
    private final IFormView view;

    public ApproveNeedLockCellController(String reportProcessId, IFormView view) {
        this.reportProcessId = reportProcessId;
        this.view = view;
    }

    @Override
    public void control(SpreadLockContext context) {
        long processId;
        try {
            // A null, blank or non-numeric id, and an id of 0, lock nothing.
            processId = reportProcessId == null ? 0L : Long.parseLong(reportProcessId.trim());
        } catch (NumberFormatException e) {
            return;
        }
        if (processId == 0L) {
            return;
        }
        // A process that does not exist gives a null status, which is neither state, so nothing is
        // locked.
        DynamicObject process = QueryServiceHelper.queryOne("eb_reportprocess", "status", new QFilter[]{new QFilter("id", "=", processId)});
        String status = process == null ? null : process.getString("status");
        boolean submitted = BgTaskStateEnum.UNDERWAY.getNumber().equals(status);
        if (!submitted && !BgTaskStateEnum.COMPLETED.getNumber().equals(status)) {
            return;
        }
        if (submitted && isOpenedFromApproveBill()) {
            return;
        }
        LockCellCollector.lock(context, LockCellCollector.valueCells(context));
    }

    private boolean isOpenedFromApproveBill() {
        // The custom parameter is compared as text, so a number 0 and the string "0" both mean no
        // approval bill.
        Object approveBillId = view == null ? null : view.getFormShowParameter().getCustomParam("approveBillId");
        return approveBillId != null && !String.valueOf(approveBillId).isEmpty() && !"0".equals(String.valueOf(approveBillId));
    }
}

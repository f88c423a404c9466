/*
 * Saves by simulating a click on btn_save, unless the last opened report has an approval bill and
 * the form was not opened from one. In that case it does nothing. Runs inside execute, so
 * pageCache and formView are already set.
 */
package kd.epm.eb.formplugin.reportscheme.command;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.constant.ReportBySchemeConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;

/**
 * 保存
 */
public class SaveCommand extends ReportBySchemeCommand implements ReportBySchemeConstant {

    @Override
    public void doExecute(IReportBySchemePlugin formPlugin) {
        // 最后打开的报表模板不为空，需要进行校验
        if (StringUtils.isNotEmpty(pageCache.get("current_report_id"))) {
            // A nonzero result means an approval bill exists for the id cached under
            // current_report_id.
            int existApproveBill = BgTaskExecuteHelper.isExistApproveBill(IDUtils.toLong(pageCache.get("current_report_id")));
            String idstr = (String) formView.getFormShowParameter().getCustomParam("approveBill");
            // 存在审批单但未从审批单打开时不保存
            if (existApproveBill != 0 && kd.epm.eb.common.utils.StringUtils.isEmpty(idstr)) {
                return;
            }
        }
        formPlugin.itemClick(new ItemClickEvent(this, "btn_save", ""));
    }

}

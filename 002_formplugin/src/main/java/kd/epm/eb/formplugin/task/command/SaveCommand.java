/*
 * Saves the current budget-task report by triggering the form's own `btn_save` click, but only
 * after two guards pass. If a report id is cached and it already has an approval bill, saving is
 * refused unless the form was opened with an `approveBill` parameter. Saving is also refused when
 * the cached task is closed.
 */
package kd.epm.eb.formplugin.task.command;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.utils.IDUtils;

public class SaveCommand extends BgTaskExecuteCommand {

    @Override
    public void doExecute(IBgTaskExecutePlugin formPlugin){

        //判断是否已提交 不可保存操作
        if(StringUtils.isNotEmpty(pageCache.get("current_report_id"))) {
            // A non-zero result counts as already submitted. An `approveBill` custom parameter on
            // the form lifts that block.
            int existApproveBill = BgTaskExecuteHelper.isExistApproveBill(IDUtils.toLong(pageCache.get("current_report_id")));
            String idstr=(String)formView.getFormShowParameter().getCustomParam("approveBill");
            if (existApproveBill != 0 && kd.epm.eb.common.utils.StringUtils.isEmpty(idstr)) {
                formView.showErrorNotification(ResManager.loadKDString("该报表已提交，无法进行此操作。","SaveCommand_1", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }

        if(BgTaskExecuteHelper.isTaskClosed(IDUtils.toLong(pageCache.get("current_task")))) {
            formView.showErrorNotification(ResManager.loadKDString("该任务已禁用，无法进行此操作。","SaveCommand_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        //调用系统保存功能
        formPlugin.itemClick(new ItemClickEvent(this, "btn_save", ""));
    }


}

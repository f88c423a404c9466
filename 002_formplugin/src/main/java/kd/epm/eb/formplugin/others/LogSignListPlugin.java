/*
 * Keeps the log sign list in step with a shared cache. After delete, enable or disable operations
 * it clears the LogSignHelper cache. When a bill form opened from this list closes, it clears the
 * cache and reloads the list control.
 */
package kd.epm.eb.formplugin.others;

import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.epm.eb.common.utils.LogSignHelper;

/**
 * @Description 日志简易标签维护列表插件
 *
 */
public class LogSignListPlugin extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // Only these three operation keys clear the cache; every other key, refresh included,
        // leaves it untouched.
        if("delete".equals(operateKey) || "enable".equals(operateKey) || "disable".equals(operateKey)) {
            LogSignHelper.cleanCache();
        } else if("refresh".equals(operateKey)) {

        }
    }


    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // Each bill form shown from this list calls back with action id addNew when it closes, and
        // closedCallBack matches that id.
        e.getParameter().setCloseCallBack(new CloseCallBack(this,"addNew"));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if("addNew".equals(actionId)) {
            LogSignHelper.cleanCache();
            BillList billList = this.getControl("billlistap");
            billList.refresh();
        }
    }

}

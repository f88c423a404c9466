/*
 * Shows an adjustment reason passed in by the caller and, on the OK toolbar button, returns the
 * edited text to the parent form and closes. When a lock parameter is present, the reason field is
 * disabled and the OK button hidden, making the form view-only.
 */
package kd.epm.eb.formplugin.bgadjust;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 查看调整原因插件
 */
public class AdjustReasonShowFormPlugin  extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String reason = (String)this.getView().getFormShowParameter().getCustomParam("reason");
        // Without a reason parameter the field keeps its default value.
        if (reason != null) {
            this.getModel().setValue("reason", reason);
        }
        if (isLocked()) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"reason"});
            this.getView().setVisible(false, new String[]{"btn_ok"});
        }
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String actionKey = evt.getItemKey();
        // Matching uses contains, so any item key that includes btn_ok triggers the return; the
        // value sent back may be null if the field is empty.
        if (actionKey.contains("btn_ok")) {
            String reason = (String)this.getModel().getValue("reason");
            this.getView().returnDataToParent(reason);
            this.getView().close();
        }
    }

    private boolean isLocked() {
        String lock = (String)this.getView().getFormShowParameter().getCustomParam("lock");
        // Any non-null lock value, even the text "false", counts as locked.
        if (lock != null) {
            return true;
        }
        return false;
    }
}

/*
 * Opens the batch-modify form as a modal child of a given view, passing the rule data as JSON and
 * returning control through the supplied close callback.
 */
package kd.epm.eb.formplugin.rulemanage.utils;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.pojo.RuleBatchModifyPojo;
import kd.epm.eb.common.utils.base.JsonUtils;

public class RuleBatchModifyUtils {

    public final static String eb_rule_batch_modify = "eb_rule_batch_modify";

    /**
     * Does nothing when the view or pojo is null; the form opens in add-new status.
     */
    public static void open(IFormView formView, RuleBatchModifyPojo ruleBatchModifyPojo, CloseCallBack closeCallBack) {
        if (formView == null || ruleBatchModifyPojo == null) {
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(eb_rule_batch_modify);
        formShowParameter.setParentPageId(formView.getPageId());
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The pojo is stored as JSON under its class's fully qualified name, so the opened form
        // must read the parameter with that same key.
        formShowParameter.setCustomParam(RuleBatchModifyPojo.class.getName(), JsonUtils.getJsonString(ruleBatchModifyPojo));
        formShowParameter.setCloseCallBack(closeCallBack);
        formView.showForm(formShowParameter);
    }

}

/*
 * Opens the release alert form as a modal child of the given view. The pojo is serialised to JSON
 * under its class name, where RuleReleaseAlertPlugin reads it back when the form creates its data.
 * The caller's close callback receives what the alert returns on a release click.
 */
package kd.epm.eb.formplugin.rulemanage;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.pojo.RuleReleaseAlertPojo;
import kd.epm.eb.common.utils.base.JsonUtils;

public class RuleReleaseAlertUtils {

    public static void open(IFormView formView
            , RuleReleaseAlertPojo ruleReleaseAlertPojo
            , CloseCallBack closeCallBack) {

        FormShowParameter formShowParameter = new FormShowParameter();

        formShowParameter.setCaption(ruleReleaseAlertPojo.getPageTitleString());

        formShowParameter.setFormId(RuleReleaseAlertPlugin.eb_rule_release_alert);

        formShowParameter.setParentPageId(formView.getPageId());

        formShowParameter.setStatus(OperationStatus.ADDNEW);

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        formShowParameter.setCloseCallBack(closeCallBack);

        // This key must match the one RuleReleaseAlertPlugin passes to getCustomParam.
        formShowParameter.setCustomParam(RuleReleaseAlertPojo.class.getName(), JsonUtils.getJsonString(ruleReleaseAlertPojo));

        formView.showForm(formShowParameter);
    }
}

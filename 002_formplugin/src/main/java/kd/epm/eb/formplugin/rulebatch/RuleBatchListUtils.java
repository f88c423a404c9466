/*
 * Opens the rule batch list for a model in a new main tab with the caller's close callback
 * attached, passing the context as JSON under its class name for RuleBatchListPlugin to read back.
 */
package kd.epm.eb.formplugin.rulebatch;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.epm.eb.common.utils.base.JsonUtils;

public class RuleBatchListUtils {

    public static void open(IFormView formView, RuleBatchListPageContextPojo ruleBatchListPageContextPojo, CloseCallBack closeCallBack) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("eb_rulebatch");
        //pageId 组成：billFormId + modelId + "_" + 打开当前页面的 pageId
        listShowParameter.setPageId(listShowParameter.getBillFormId() + ruleBatchListPageContextPojo.getModelIdLong() + "_" + formView.getPageId());
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setCloseCallBack(closeCallBack);

        listShowParameter.setCustomParam(RuleBatchListPageContextPojo.class.getName(), JsonUtils.getJsonString(ruleBatchListPageContextPojo));

        formView.showForm(listShowParameter);
    }

}

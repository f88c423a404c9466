/*
 * Fills the entry grid "entryentity" with one row per approval bill whose ids arrive
 * Base64-serialized in the "id" parameter. afterCreateNewData decodes the ids, then setListData
 * loads the bills, their workflow status and display text, and writes bill number, name, status,
 * dealers, modify date and central entities per row.
 */
package kd.epm.eb.formplugin.centralapproval;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * @Description 单据分析单据状态插件
 */

public class ApproveBillStatusListPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String idStr = (String)formShowParameter.getCustomParam("id");
        // A missing parameter or an empty id set leaves the grid empty.
        if (StringUtils.isEmpty(idStr)) {
            return;
        }
        Set<Long> ids = (Set<Long>)SerializationUtils.deSerializeFromBase64(idStr);
        if (ids == null || ids.size() == 0) {
            return;
        }
        setListData(ids);
    }

    private void setListData(Set<Long> ids) {
        CentralAppBillService instance = CentralAppBillService.getInstance();
        List<ApproveBill> approveBills = ApproveBillUtil.getInstance().getApproveBills(new QFilter("id", "in",ids));
        if (approveBills == null || approveBills.size() == 0) {
            return;
        }
        // Workflow status is looked up by bill id as text; the map is keyed the same way.
        Map<String, List<BizProcessStatus>> status = WorkflowServiceHelper.getBizProcessStatus(
                ids.stream().map(e -> e + "").distinct().toArray(String[]::new));
        // Display values are keyed by the bill id string, matching the lookup in the loop.
        Map<String, Map<String, Object>> showText = instance.getCentralAppBillShowText(approveBills);
        for(ApproveBill appBill : approveBills){
            String id = String.valueOf(appBill.getId());
            Map<String, Object> infoText = showText.get(id);
            int index = getModel().createNewEntryRow("entryentity");
            getModel().setValue("billno", infoText.get("billno").toString(), index);
            getModel().setValue("name", infoText.get("name"), index);
            getModel().setValue("status", infoText.get("billstatus"), index);
            // Dealers for the bill are joined with "; ".
            getModel().setValue("dealer", String.join("; ", instance.getDealer(status.get(id), id)), index);
            Object modifyTime = infoText.get("modifytime");
            // The modify date is written only when a value is present.
            if(modifyTime != null){
                getModel().setValue("modifydate", modifyTime, index);
            }
            Object centralEntity = infoText.get("centralentity");
            // Central entities fall back to entity; if both are null the row keeps everything else
            // and the column stays empty.
            if (centralEntity == null) {
                centralEntity = infoText.get("entity");
                if (centralEntity == null) {
                    continue;
                }
            }
            // The value is cast to a set of strings and joined with "; ".
            getModel().setValue("centralentity", String.join("; ", (Set<String>) centralEntity), index);
        }
    }
}

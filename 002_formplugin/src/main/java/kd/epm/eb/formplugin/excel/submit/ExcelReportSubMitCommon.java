/*
 * Gathers what an Excel report submission needs: a form view bound to a spreadsheet container and
 * a page cache, one approval-bill report record per submitted report, and the tree node to select
 * for the first report. getBGMSelectedTempRPTFromViewBatch first calls getSubTaskIds, which maps
 * sub-task numbers to task ids with one cached query on eb_task. It then copies each report's base
 * info into an ApproveBillRptTemp. getSelectNodes builds the node id in a format chosen by the
 * submit type.
 */
package kd.epm.eb.formplugin.excel.submit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.excel.ExcelFormView;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;

public class ExcelReportSubMitCommon {

    /**
     * The same pageCacheId becomes both the page id of the show parameters and the key of the
     * PageCache service, so the view and its cache refer to one page. The app id is fixed to "bgm"
     * and formId becomes the entity type id. The cache service is registered before initialize is
     * called.
     */
    public static IFormView iniFormView(String pageCacheId, String formId,ExcelSpreadContainer spreadContainer){
        FormShowParameter params=new FormShowParameter();
        params.setPageId(pageCacheId);
        params.setAppId("bgm");
        FormConfig cfg=new FormConfig();
        cfg.setEntityTypeId(formId);
        params.setFormConfig(cfg);

        IFormView fv=new ExcelFormView(spreadContainer);
        fv.addService(IPageCache.class, new PageCache(pageCacheId));
        fv.initialize(params);
        return  fv;
    }


    /**
     * Returns an empty list when the params or their report list are null or empty. Otherwise it
     * adds one record per report, in list order, with duplicates kept. A record's sub-task id is
     * null when its sub-task number is null or matches no loaded task.
     */
    public Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewBatch(ExcelReportSubMitParams reportSubmitParams){
        Collection<ApproveBillRptTemp> returns = new ArrayList<>(16);
        List<ExcelReportList> excelReportLists = reportSubmitParams == null ? null : reportSubmitParams.getExcelReportLists();
        Map<String, Long> subTaskIds = getSubTaskIds(excelReportLists);
        if (excelReportLists != null && excelReportLists.size() > 0) {
            for (ExcelReportList excelReportList : excelReportLists) {
                Long subTaskId = subTaskIds.get(excelReportList.getBaseInfo().getSubTaskNumber());
                ApproveBillRptTemp rptTemp = new ApproveBillRptTemp();
                rptTemp.setOrgId(excelReportList.getBaseInfo().getOrgId());
                rptTemp.setRptId(excelReportList.getBaseInfo().getProcessId());
                rptTemp.setRptType(excelReportList.getBaseInfo().getReportType());
                rptTemp.setSubTaskId(subTaskId);
                rptTemp.setTaskListId(excelReportList.getBaseInfo().getParentId());
                rptTemp.setTempId(excelReportList.getBaseInfo().getTemplateId());
                rptTemp.setTempName(excelReportList.getBaseInfo().getTemplateName());
                returns.add(rptTemp);
            }
        }
        return returns;
    }

    /**
     * Null sub-task numbers are skipped and repeated ones collapse in the set, so each number is
     * queried once. An empty list of numbers means no query runs and an empty map is returned.
     */
    private Map<String, Long> getSubTaskIds(List<ExcelReportList> excelReportLists) {
        Map<String, Long> returns = new HashMap<>(16);
        Set<String> subTaskNums = new HashSet<>(16);
        if (excelReportLists != null && excelReportLists.size() > 0) {
            for (ExcelReportList reportList : excelReportLists) {
                String subTaskNum = reportList.getBaseInfo().getSubTaskNumber();
                if (subTaskNum != null) {
                    subTaskNums.add(subTaskNum);
                }
            }
        }
        if (excelReportLists != null && subTaskNums.size() > 0) {
            // The model filter takes its value from the first report only, so every sub-task
            // number is looked up within that one model.
            QFBuilder builder = new QFBuilder(" model ", "=",
                    excelReportLists.get(0).getBaseInfo().getModelId());
            builder.add("number", "in", subTaskNums);
            Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("eb_task",
                    "id,number",
                    builder.toArrays(),
                    null);
            if (objectMap.size() > 0) {
                for (DynamicObject object : objectMap.values()) {
                    // If two loaded tasks share a number, the one read later overwrites the
                    // earlier id.
                    returns.put(object.getString("number"), object.getLong("id"));
                }
            }
        }
        return returns;
    }

    /**
     * Only the first report is read, and a null or empty list gives an empty map.
     */
    public Map<String, Object> getSelectNodes(List<ExcelReportList> excelReportLists,
                                              ExcelReportSubmitEnum submitType) {
        Map<String, Object> returns = new HashMap<>(5);

        if (excelReportLists != null && excelReportLists.size() > 0) {
            ExcelReportList excelReportList = excelReportLists.get(0);
            // For TASKORG the id joins the parent id, the org id and a "_2" suffix: parent 10 and
            // org 20 give "10_20_2". Every other submit type uses the org id itself.
            returns.put("id", submitType == ExcelReportSubmitEnum.TASKORG ?
                    StringUtils.join(new Serializable[]{excelReportList.getBaseInfo().getParentId(), "_", excelReportList.getBaseInfo().getOrgId(),
                            "_2"}) :
                    excelReportList.getBaseInfo().getOrgId());
            returns.put("text", excelReportList.getBaseInfo().getOrgNumber());
        }
        return returns;
    }

}

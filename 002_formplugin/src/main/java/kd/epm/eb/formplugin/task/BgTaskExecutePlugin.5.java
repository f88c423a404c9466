package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;

/**
 * This is the task execution list page. The methods shown open the import and export dialogs,
 * taking their parameters from the left tree, the entry grid and the page cache.
 */
public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission,
        BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, EbMembPerm, IRptMutexSupport,
        EntryGridBindDataListener, FilterContainerInitListener, MainPage {

    /**
     * 导入单个或批量数据
     * 
     * @param importTypeEnum 导入类型
     */
    private void importBatchData(ReportImportTypeEnum importTypeEnum) {

        // Single import takes its organization from the page cache, so only batch import needs an
        // organization node focused in the tree.
        if (importTypeEnum != ReportImportTypeEnum.IMPORT_SINGLE && !checkCurrentLeftNodeIsOrg()) {

            getView().showTipNotification(ResManager.loadKDString("请先选择组织。", "BgTaskExecutePlugin_excel_01",
                "epm-eb-formplugin"));

            return;
        }

        // Single import reads the organization id cached as current_org, while batch import reads
        // it from the focused tree node.
        long leftCurrentEntityId = importTypeEnum == ReportImportTypeEnum.IMPORT_SINGLE
                ? IDUtils.toLong(getPageCache().get("current_org")) : getLeftCurrentEntityId();

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epm_import");
        formShowParameter.setCustomParam("modelId", getModelId());

        // 单个表导入需要任务过程和 单表的过程ID
        if (importTypeEnum == ReportImportTypeEnum.IMPORT_SINGLE) {
            formShowParameter.setCustomParam("taskprocessId", getProcessId());
            formShowParameter.setCustomParam("processId", getCurrentReportProcessId());
            DynamicObject templateDynamicObj = getTemplateDynamicObj();
            if (templateDynamicObj == null) {
                getView().showTipNotification(ResManager.loadKDString("当前报表不存在。",
                    "BgTaskExecutePlugin_excel_02", "epm-eb-formplugin"));
                return;
            }
            formShowParameter.setCustomParam("currentTemplateNumber", templateDynamicObj.getString("number"));
            ITemplateModel templateModel = getTemplateModel();
            if (templateModel == null) {
                getView().showTipNotification(ResManager.loadKDString("当前报表不存在。",
                    "BgTaskExecutePlugin_excel_03", "epm-eb-formplugin"));
                return;
            }
            formShowParameter.setCustomParam("defaultPageDimMap",
                SerializationUtils.serializeToBase64(getCurrentDefaultPageDimMemberMap(templateModel)));
        }
        // 批量导入的话，需要任务过程的id，从实体中获取
        else {

            DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");

            // An empty report list blocks batch import, because the task process id is read from
            // the first row.
            if (CollectionUtils.isEmpty(entryentity)) {

                getView().showTipNotification(ResManager.loadKDString("当前列表没有报表，不允许导入。",
                    "BgTaskExecutePlugin_excel_04", ""));

                return;
            }

            // Batch import passes the task process of the first row only.
            long taskProcessId = entryentity.get(0).getLong("ls_taskprocessid");

            formShowParameter.setCustomParam("taskprocessId", taskProcessId);
        }

        formShowParameter.setCustomParam("currentEntityId", leftCurrentEntityId);
        formShowParameter.setCustomParam("currentEntityViewId", getOrgViewId());
        formShowParameter.setCustomParam("currentPeriodId", getPeriodId());
        formShowParameter.setCustomParam("currentDataTypeId", getDataTypeId());
        formShowParameter.setCustomParam("currentVersionId", getVersionId());
        formShowParameter.setCustomParam("userRole", getUserRole());
        formShowParameter.setCustomParam("current_taskp", getPageCache().get("current_taskp"));
        formShowParameter.setCustomParam("current_task", getPageCache().get("current_task"));
        formShowParameter.setCustomParam("filterCache", getPageCache().get("filterCache"));

        formShowParameter.setCustomParam("processtype", ProcessTypeEnum.TASK.getNumber());
        // The import type is passed as a Base64-serialized string, unlike exportType in the export
        // dialogs, which receive the enum itself.
        formShowParameter.setCustomParam("importType", SerializationUtils.serializeToBase64(importTypeEnum));

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        formShowParameter.setStatus(OperationStatus.ADDNEW);

        formShowParameter.setCaption(ResManager.loadKDString("导入数据", "BgTaskExecutePlugin_excel_05",
            "epm-eb-formplugin", new Object[0]));

        // The import form's config is read from the metadata cache and attached to the parameter
        // before the form is shown.
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        formShowParameter.setFormConfig(formConfig);

        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportImportDataPlugin");

        // The action id "importData" is how the close callback tells this dialog's return apart
        // from others.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "importData"));

        getView().showForm(formShowParameter);
    }

    /**
     * 打开导出数据页面
     */
    private void openExportDataPage(ReportExportTypeEnum exportTypeEnum) {
        if (!checkCurrentLeftNodeIsOrg()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择组织。", "BgTaskExecutePlugin_excel_06",
                "epm-eb-formplugin", new Object[0]));
            return;
        }

        Map<Long, Long> taskProcessIdMap = new HashMap<>(16);
        // This call fills taskProcessIdMap as a side effect, so the map is usable only afterwards.
        // It holds exactly the report process ids in the returned list.
        List<Long> selectedReportProcessIdSet = getSelectedReportProcessIdSet(taskProcessIdMap);
        if (CollectionUtils.isEmpty(selectedReportProcessIdSet)) {
            getView().showTipNotification(ResManager.loadKDString("请选择要导出数据的报表。", "BgTaskExecutePlugin_excel_07",
                "epm-eb-formplugin", new Object[0]));
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_reportexport");
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportDataPlugin");
        // The export page opens in a new main tab rather than as a modal, and registers no close
        // callback.
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("period", getPeriodId());
        formShowParameter.setCustomParam("dataType", getDataTypeId());
        formShowParameter.setCustomParam("version", getVersionId());
        formShowParameter.setCustomParam("orgViewId", getCurrentOrgNodeViewId());
        formShowParameter.setCustomParam("processtype", SerializationUtils.serializeToBase64(ProcessTypeEnum.TASK));
        // The dialog's processId is the task process of the first selected report only. The full
        // mapping travels in taskProcessIdMap.
        formShowParameter.setCustomParam("processId", taskProcessIdMap.get(selectedReportProcessIdSet.get(0)));
        formShowParameter.setCustomParam("taskProcessIdMap", SerializationUtils.serializeToBase64(taskProcessIdMap));

        formShowParameter.setCustomParam("reportProcessIdSet",
            SerializationUtils.toJsonString(selectedReportProcessIdSet));

        formShowParameter.setCustomParam("exportType", exportTypeEnum);
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            formShowParameter.setCaption(ResManager.loadKDString("模板导出", "BgTaskExecutePlugin_excel_08",
                "epm-eb-formplugin", new Object[0]));
        }
        getView().showForm(formShowParameter);
    }

    private MemberDisplayTypeEnum getShowDimType() {
        MemberDisplayTypeEnum showType = MemberDisplayTypeEnum.NAME;
        // The display type is cached per report process. A missing value, or an index matching no
        // enum constant, falls back to NAME. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        String str = getPageCache().get("MemberDisplayType" + getCurrentReportProcessId());
        if (str != null) {
            int i = Integer.parseInt(str);
            for (MemberDisplayTypeEnum value : MemberDisplayTypeEnum.values()) {
                if (value.index == i) {
                    return value;
                }
            }
        }

        return showType;
    }

    // 是否显示空行
    private boolean isShowEmptyRow() {
        String isEmptyrowsVisible = getPageCache().get("isEmptyrowsVisible");
        // An absent or empty cache value means empty rows are shown. Otherwise only the exact
        // string "true" counts, so "TRUE" or "1" hide them.
        if (org.apache.commons.lang3.StringUtils.isEmpty(isEmptyrowsVisible)) {
            return true;
        }
        return org.apache.commons.lang3.StringUtils.equals("true", isEmptyrowsVisible) ? true : false;
    }

    // 是否显示空列
    private boolean isShowEmptyCol() {
        String isEmptycolsVisible = getPageCache().get("isEmptycolsVisible");
        // This uses the same rule as isShowEmptyRow: absent or empty means shown, and only the
        // exact string "true" is true.
        if (org.apache.commons.lang3.StringUtils.isEmpty(isEmptycolsVisible)) {
            return true;
        }
        return org.apache.commons.lang3.StringUtils.equals("true", isEmptycolsVisible) ? true : false;
    }

    /**
     * 打开导出数据列表
     */
    private void openExportDataList(ReportExportTypeEnum exportTypeEnum) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.setCustomParam("templateId", getTemplateId());
        formShowParameter.setCustomParam("entityId", getCurrentOrgId());
        formShowParameter.setCustomParam("processId", getProcessId());
        formShowParameter.setCustomParam("reportProcessId", getCurrentReportProcessId());
        formShowParameter.setCustomParam("entityName", getExportDataEntityName());
        formShowParameter.setCustomParam("versionName", getExportDataVersionName());
        formShowParameter.setCustomParam("orgViewId", getOrgViewId());

        formShowParameter.setCustomParam("exportType", exportTypeEnum);
        formShowParameter.setCaption(

            (exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA)
                    ? ResManager.loadKDString("导出数据", "BgTaskExecutePlugin_excel_09", "epm-eb-formplugin",
                        new Object[0])
                    : ResManager.loadKDString("导出模板", "BgTaskExecutePlugin_excel_10", "epm-eb-formplugin",
                        new Object[0]));

        formShowParameter.setCustomParam("isShowEmptyRow", isShowEmptyRow());

        formShowParameter.setCustomParam("isShowEmptyCol", isShowEmptyCol());

        MemberDisplayTypeEnum showDimType = getShowDimType();
        formShowParameter.setCustomParam("showDimType", showDimType.index);

        // Without a template model the dialog is not shown and the parameters set so far are
        // dropped, with no notification.
        ITemplateModel templateModel = getTemplateModel();
        if (templateModel == null) {
            return;
        }
        String currentDataUnitKey = getCurrentDataUnitKey();
        if (org.apache.commons.lang3.StringUtils.isNotBlank(currentDataUnitKey)) {
            // Only the last character of the data unit key is passed, so a key ending in "3" sends
            // "3". With no key, the template's own data unit is used.
            String changeunit = currentDataUnitKey.substring(currentDataUnitKey.length() - 1);
            formShowParameter.setCustomParam("dataUnit", changeunit);
        }
        else {
            formShowParameter.setCustomParam("dataUnit", templateModel.getTemplateBaseInfo().getDataunit());
        }
        formShowParameter.setCustomParam("processType", ProcessTypeEnum.TASK.getNumber());
        Map<String, String> defaultDimMemberMap = null;
        defaultDimMemberMap = getCurrentDefaultPageDimMemberMap(templateModel);
        formShowParameter.setCustomParam("defaultDimMemberMap", SerializationUtils.toJsonString(defaultDimMemberMap));
        formShowParameter.setFormId("bgm_exportreportlist");
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.ExportReportListPlugin");
        // Returns from this dialog arrive under the action id "exportReportList".
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "exportReportList"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        formShowParameter.setCustomParam("billstatus", getBillStatus());

        // For template export this replaces the caption chosen above.
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            formShowParameter.setCaption(ResManager.loadKDString("模板导出", "BgTaskExecutePlugin_excel_11",
                "epm-eb-formplugin", new Object[0]));
        }

        formShowParameter.setShowTitle(true);

        this.getView().showForm(formShowParameter);
    }

    /**
     * 返回当前视图Id
     */
    private long getCurrentOrgNodeViewId() {

        QFilter qFilter = new QFilter("taskid", "=", IDUtils.toLong(getPageCache().get("current_task")));
        QFilter qFilter1 = new QFilter("distorg", "=", IDUtils.toLong(getPageCache().get("current_org")));
        DynamicObject taskOrg = QueryServiceHelper.queryOne("eb_taskorg", "distorgview", new QFilter[] {qFilter, qFilter1 });

        // If no task-organization row exists for the cached task and organization, the view id is
        // 0.
        if (taskOrg == null) {

            return 0L;
        }

        return taskOrg.getLong("distorgview");
    }

    /**
     * 获取当前任务方案的年、版本、分类id
     * 
     * @return Map&lt;String, Long&gt;
     */
    private Map<String, Long> getDVBByCurrentTaskp() {
        Map<String, Long> map = new HashMap<>(3);
        DynamicObject taskP = BusinessDataServiceHelper.loadSingle(getPageCache().get("current_taskp"), "eb_tasklist",
            "datatype.id,version.id,year.id");
        // If the cached task scheme cannot be loaded the map is returned empty, so a lookup by any
        // dimension number gives null.
        if (taskP != null) {
            map.put(SysDimensionEnum.DataType.getNumber(), taskP.getLong("datatype.id"));
            map.put(SysDimensionEnum.Version.getNumber(), taskP.getLong("version.id"));
            map.put(SysDimensionEnum.BudgetPeriod.getNumber(), taskP.getLong("year.id"));
        }

        return map;
    }

    /**
     * 获取当前任务方案的年、版本、分类name
     * 
     * @return Map&lt;String, String&gt;
     */
    protected Map<String, String> getDVBNameByCurrentTaskp() {
        Map<String, String> map = new HashMap<>(3);
        DynamicObject taskP = BusinessDataServiceHelper.loadSingle(getPageCache().get("current_taskp"), "eb_tasklist",
            "datatype.name,version.name,year.name");
        // As in getDVBByCurrentTaskp, a task scheme that cannot be loaded yields an empty map.
        if (taskP != null) {
            map.put(SysDimensionEnum.DataType.getNumber(), taskP.getString("datatype.name"));
            map.put(SysDimensionEnum.Version.getNumber(), taskP.getString("version.name"));
            map.put(SysDimensionEnum.BudgetPeriod.getNumber(), taskP.getString("year.name"));
        }

        return map;
    }

    /**
     * 获取勾选行的报表过程Id
     * 
     * @param taskProcessIdMap 报表过程Id-任务过程Id
     * @return List&lt;Long&gt;
     */
    private List<Long> getSelectedReportProcessIdSet(Map<Long, Long> taskProcessIdMap) {

        List<Long> returnList = new ArrayList<>(16);

        EntryGrid control = (EntryGrid) getControl("entryentity");

        int[] selectRows = control.getSelectRows();

        // With no selected rows the result is an empty list, and the map is left untouched.
        if (selectRows == null || selectRows.length == 0) {

            return returnList;
        }

        List<Long> processIds = new ArrayList<>(16);

        for (int selectRow : selectRows) {

            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", selectRow);

            long taskProcessId = entryRowEntity.getLong("ls_taskprocessid");

            // Rows lacking either a task process or a report process are dropped from both the
            // list and the map. A selection made only of such rows yields an empty list.
            if (IDUtils.isEmptyLong(taskProcessId)) {

                continue;
            }

            long reportProcessId = entryRowEntity.getLong("reportprocess.id");

            if (IDUtils.isEmptyLong(reportProcessId)) {

                continue;
            }

            processIds.add(reportProcessId);

            // A report process reached from two selected rows appears twice in the list but once
            // in the map, and the later row's task process wins.
            taskProcessIdMap.put(reportProcessId, taskProcessId);
        }

        return processIds;
    }

    /**
     * 判断当前左侧节点是否为组织
     * 
     * @return true 是组织
     */
    private boolean checkCurrentLeftNodeIsOrg() {

        TreeView tree = (TreeView) getControl("tasktree");
        Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
        // 先判断是否选中树节点
        if (focusNode == null || focusNode.size() == 0) {
            return false;
        }

        // The tree node id is expected as three parts joined by "_". Only a third part of "2"
        // counts as an organization node, so "a_1001_2" passes while "a_1001" and "a_1001_3" do
        // not.
        String nodeId = focusNode.get("id").toString();
        String[] s = nodeId.split("_");
        if (s.length != 3) {
            return false;
        }

        if (!"2".equals(s[2])) {
            return false;
        }

        return true;
    }

    /**
     * 获取当前节点实体ID,非组织节点返回0
     * 
     * @return 当前节点实体ID
     */
    private long getLeftCurrentEntityId() {

        TreeView tree = (TreeView) getControl("tasktree");
        Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
        // 先判断是否选中树节点
        if (focusNode == null || focusNode.size() == 0) {
            return 0;
        }

        String nodeId = focusNode.get("id").toString();
        String[] s = nodeId.split("_");
        if (s.length != 3) {
            return 0;
        }

        if (!"2".equals(s[2])) {
            return 0;
        }

        // This follows the same id rule as checkCurrentLeftNodeIsOrg, and the second part is the
        // entity id, so "a_1001_2" gives 1001. Any other node, or no focused node, gives 0.
        return IDUtils.toLong(s[1]);
    }

    /**
     * 获取所有页签维度的默认成员 根据上次选择的缓存获取默认成员列表
     * 
     * @param templateModel 当前模板模型
     * @return Map 维度-成员
     */
    private Map<String, String> getCurrentDefaultPageDimMemberMap(ITemplateModel templateModel) {
        Map<String, String> result = new HashMap<>(16);

        // 获取所有的页维度
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        // Each page dimension takes its member from the F7 field mapped to it in f7_mapping_cache,
        // which maps field key to dimension number. Dimensions with no mapped field, or with an
        // empty field value, are left out of the result.
        for (IPageDimensionEntry dimensionEntry : pagemembentry) {
            String number = dimensionEntry.getDimension().getNumber();
            Object value = null;
            String f7serial = getPageCache().get("f7_mapping_cache");
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(f7serial)) {
                Map<String, String> dim_f7Key =
                    (Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial);
                for (Map.Entry<String, String> entry : dim_f7Key.entrySet()) {
                    String value1 = entry.getValue();
                    String key = entry.getKey();
                    if (org.apache.commons.lang3.StringUtils.equals(value1, number)) {
                        value = this.getModel().getValue(key);
                        break;
                    }
                }
            }
            if (value == null) {
                continue;
            }
            // The mapped field value is a DynamicObject, and its number becomes the member number
            // for the dimension.
            DynamicObject dynamicObject = (DynamicObject)value;
            result.put(number, dynamicObject.getString("number"));
        }
        return result;
    }

    public String getMoreModelNumber() {
        QFBuilder qfBuilder = new QFBuilder();
        String qfilter = "name,number";
        qfBuilder.add(new QFilter("id", "=", getModelId()));
        DynamicObject dynamicObject =
            QueryServiceHelper.queryOne("epm_model", qfilter, qfBuilder.toArray());
        // Looks up the model by id and returns its number.
        return dynamicObject.getString("number");
    }
}

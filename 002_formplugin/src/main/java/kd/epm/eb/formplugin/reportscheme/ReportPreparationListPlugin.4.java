package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin  extends AbstractListPlugin implements SearchEnterListener, TabSelectListener, BeforeF7SelectListener
        , AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener,IReportBySchemePlugin, EbMembPerm, IRptMutexSupport
        , FilterContainerInitListener, EntryGridBindDataListener, MainPage {

    // 一键打开左导航树批量导入界面 导入数据
    private void importBatchData(ReportImportTypeEnum importTypeEnum){
        // Only batch import needs an organization node in the left tree. checkCurrentLeftNodeIsOrg
        // shows its own tip, so this method just returns.
        if(importTypeEnum != ReportImportTypeEnum.IMPORT_SINGLE) {
            boolean checkCurrentLeftNodeIsOrg = checkCurrentLeftNodeIsOrg();
            if(!checkCurrentLeftNodeIsOrg) {
                // 左导航没有选中组织时不能打开
                return;
            }
        }
        // The left-tree entity is read for single imports too, even though only batch import
        // checks that an org is selected.
        long leftCurrentEntityId = getLeftCurrentEntityId(); // 选择树 组织
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epm_import");
        formShowParameter.setCustomParam("modelId", this.getModelId());
        // For a single report, taskprocessId is the cached task id and processId is the
        // report-list row id. For batch import, taskprocessId is the scheme assignment from the
        // hyperlink instead.
        if (importTypeEnum == ReportImportTypeEnum.IMPORT_SINGLE) {    // 处理单张报表时的参数
            formShowParameter.setCustomParam("taskprocessId",getProcessId());
            formShowParameter.setCustomParam("processId",getCurrentReportProcessId());
            DynamicObject templateDynamicObj = getTemplateDynamicObj();
            // This stops before the form opens, so the importer never runs without a template
            // number.
            if (templateDynamicObj == null) {
                getView().showTipNotification(ResManager.loadKDString("当前报表不存在。","ReportPreparationListPlugin_excel_02","epm-eb-formplugin",new Object[0]));
                return;
            }
            formShowParameter.setCustomParam("currentTemplateNumber", templateDynamicObj.getString("number"));


            // 把当前的页维存进去
            ITemplateModel templateModel = getTemplateModel();
            if (templateModel != null) {
                Map<String, Long> dimNumIdMap = new HashMap<>(16);
                Map<String, String> currentDefaultPageDimMemberMap = getCurrentDefaultPageDimMemberMap(templateModel, dimNumIdMap); // 当前的页维
                formShowParameter.setCustomParam("defaultPageDimMap", SerializationUtils.serializeToBase64(currentDefaultPageDimMemberMap)); // 当前的页维
            }
        } else {
            formShowParameter.setCustomParam("taskprocessId", getSchemeAssignInHyperLink());
        }
        formShowParameter.setCustomParam("currentPeriodId", this.getPeriodId());// 期间
        formShowParameter.setCustomParam("currentDataTypeId", this.getDataTypeId());     // 数据类型
        formShowParameter.setCustomParam("currentVersionId", this.getVersionId());     // 版本
        formShowParameter.setCustomParam("currentEntityId", leftCurrentEntityId);     // 报表 组织
        formShowParameter.setCustomParam("currentEntityViewId", getSchemeOrgViewId()); // 左边树 组织视图
        formShowParameter.setCustomParam("bizRange", getSchemeBizRange());
        formShowParameter.setCustomParam("schemeId", this.getSchemeId());
        formShowParameter.setCustomParam("processtype", ProcessTypeEnum.REPORT.getNumber());
        // The import type goes over Base64-serialized, but the export forms receive the enum
        // object itself.
        formShowParameter.setCustomParam("importType", SerializationUtils.serializeToBase64(importTypeEnum));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCaption(ResManager.loadKDString("导入数据","ReportPreparationListPlugin_excel_03","epm-eb-formplugin",new Object[0]));
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        formShowParameter.setFormConfig(formConfig);
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportImportDataPlugin");

        // "importData" is the callback id the close handler matches on; renaming it breaks the
        // import result handling.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "importData"));
        getView().showForm(formShowParameter);
    }
    // 获取当前的模版ID
    private Long getTemplateId() {
        return IDUtils.toLong(getPageCache().get("current_rpt"));
    }

    // 根据当前模版ID 获取模版对象
    private DynamicObject getTemplateDynamicObj() {
        Long templateId = getTemplateId();
        // An empty or missing cached template id returns null without a database load.
        if (IDUtils.isEmptyLong(templateId)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(templateId,"eb_templateentity");
    }

    // 获取模版的模型
    protected ITemplateModel getTemplateModel() {
        DynamicObject templateDynamicObj = getTemplateDynamicObj();
        if (templateDynamicObj == null) {
            return null;
        }
        return TemplateHelper.parseTemplateModel(templateDynamicObj);
    }

    // 获取当前组织
    private Long getCurrentOrgId() {
        return IDUtils.toLong(getPageCache().get("current_org"));
    }

    // 获取当前的任务ID
    private Long getProcessId() {
        return IDUtils.toLong(getPageCache().get("current_processid"));
    }

    private IModelCacheHelper modelCacheHelper = null;
    // 根据当前的模型ID，获取模型缓存
    private IModelCacheHelper getModelCacheHelper() {
        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return null;
        }
        // The first helper is kept for the life of this plugin instance. An empty model id returns
        // null and caches nothing.
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        }
        return modelCacheHelper;
    }

    // 当前报表ID，该ID为报表列表的数据ID
    private Long getCurrentReportProcessId() {
        return IDUtils.toLong(getPageCache().get("current_report_id"));
    }

    private String getExportDataEntityName() {
        Long currentReportProcessId = getCurrentReportProcessId();
        // Both export names fall back to an empty string when no report is current or its record
        // is missing. Each call loads the record separately.
        if (IDUtils.isEmptyLong(currentReportProcessId)) {
            return "";
        }
        DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
        if (reportProcessObj == null) {
            return "";
        }
        return reportProcessObj.getString("entity.name");
    }

    private String getExportDataVersionName() {
        Long currentReportProcessId = getCurrentReportProcessId();
        if (IDUtils.isEmptyLong(currentReportProcessId)) {
            return "";
        }
        DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
        if (reportProcessObj == null) {
            return "";
        }
        return reportProcessObj.getString("version.name");
    }

    // 缓存当前数据单位
    private void cacheCurrentDataUnitKey(String dataUnitKey) {
        getPageCache().put("currrentDataUnitKey", dataUnitKey);
    }
    private String getCurrentDataUnitKey() {
        return getPageCache().get("currrentDataUnitKey");
    }

    private MemberDisplayTypeEnum getShowDimType(){
        // The display type is cached per report, keyed by the report id. A non-numeric cached
        // value makes parseInt throw, and a missing value or an unmatched index falls back to
        // NAME.
        String indexText = getPageCache().get("MemberDisplayType" + getCurrentReportProcessId());
        if (indexText != null) {
            int index = Integer.parseInt(indexText);
            for (MemberDisplayTypeEnum dimType : MemberDisplayTypeEnum.values()) {
                if (dimType.index ==index) {
                    return dimType;
                }
            }
        }
        return MemberDisplayTypeEnum.NAME;
    }

    private void openExportDataList(ReportExportTypeEnum exportTypeEnum) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setCustomParam("templateId", getTemplateId());
        formShowParameter.setCustomParam("entityId", getCurrentOrgId());
        formShowParameter.setCustomParam("processId", getProcessId());
        formShowParameter.setCustomParam("reportProcessId", getCurrentReportProcessId());
        formShowParameter.setCustomParam("entityName", getExportDataEntityName()); // 组织的名称
        formShowParameter.setCustomParam("versionName", getExportDataVersionName()); // 版本名称
        formShowParameter.setCustomParam("orgViewId", getOrgViewId());// 组织视图


        // The export type goes over as the enum object, not serialized, unlike importType on the
        // import form.
        formShowParameter.setCustomParam("exportType", exportTypeEnum);
        // This caption is replaced below for EXPORT_TEMPLATE, so that override must stay after
        // this line.
        formShowParameter.setCaption(exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA ? ResManager.loadKDString("导出数据","ReportPreparationListPlugin_excel_04","epm-eb-formplugin",new Object[0]) : ResManager.loadKDString("导出模板","ReportPreparationListPlugin_excel_05","epm-eb-formplugin",new Object[0]));
        formShowParameter.setCustomParam("isShowEmptyRow", isShowEmptyRow());        // 数据 导出时是否导出空行的数据
        formShowParameter.setCustomParam("isShowEmptyCol", isShowEmptyCol());   // 数据 导出时是否导出空列的数据
        MemberDisplayTypeEnum showDimType = getShowDimType();
        formShowParameter.setCustomParam("showDimType", showDimType.index);// 当前显示成员 名称、编码、名称与编码都显示
        ITemplateModel templateModel = getTemplateModel();
        // With no template no form opens and no tip is shown, although most parameters are already
        // set.
        if (templateModel == null) { // 模板为空时 return
            return;
        }
        String currentDataUnitKey = getCurrentDataUnitKey();// 当前缓存的单位
        if (StringUtils.isNotBlank(currentDataUnitKey)) {
            // Only the last character of the cached data-unit key is passed as the data unit, e.g.
            // a key "abc" sends "c". The isNotBlank check guarantees length is at least 1, so the
            // substring cannot fail.
            String changeunit = currentDataUnitKey.substring(currentDataUnitKey.length() - 1);
            formShowParameter.setCustomParam("dataUnit", changeunit);
        }else {
            formShowParameter.setCustomParam("dataUnit", templateModel.getTemplateBaseInfo().getDataunit());
        }
        formShowParameter.setCustomParam("processType", ProcessTypeEnum.REPORT.getNumber());// 任务类型
        formShowParameter.setCustomParam("billstatus", BgTaskExecuteHelper.getBillStatus(getCurrentReportProcessId()));// 报表状态

        // 获取当前默认显示的页维（根据当前报表的具体成员显示默认值）
        Map<String, String> defaultDimMemberMap = new HashMap<>(16);
        Map<String, Long> dimNumIdMap = new HashMap<>(16);
        defaultDimMemberMap = getCurrentDefaultPageDimMemberMap(templateModel, dimNumIdMap);// 拿到模板当前页维的成员

        // Export sends the page-dimension map as JSON, while import sends it Base64-serialized.
        // Each receiving form must decode its own format.
        formShowParameter.setCustomParam("defaultDimMemberMap", SerializationUtils.toJsonString(defaultDimMemberMap));
        formShowParameter.setFormId("bgm_exportreportlist");
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.ExportReportListPlugin");

        formShowParameter.setCloseCallBack(new CloseCallBack(this, "exportReportList"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            formShowParameter.setCaption(ResManager.loadKDString("模板导出","ReportPreparationListPlugin_excel_06","epm-eb-formplugin",new Object[0]));
        }
        formShowParameter.setShowTitle(true); // 弹窗标题栏显示
        getView().showForm(formShowParameter);
    }
    // 根据页面上各维度F7的当前值取页维成员
    @SuppressWarnings("unchecked")
    private Map<String, String> getCurrentDefaultPageDimMemberMap(ITemplateModel templateModel, Map<String, Long> dimIdMap) {
        Map<String, String> result = new HashMap<>(16);
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        for (IPageDimensionEntry dimensionEntry : pagemembentry) {
            String number = dimensionEntry.getDimension().getNumber();
            Object dimMember = null;
            // 从缓存中拿当前的f7控件
            String f7serial = getPageCache().get("f7_mapping_cache");
            if (StringUtils.isNotEmpty(f7serial)) {
                Map<String, String> dim_f7Key = (Map) ObjectSerialUtil.deSerializedBytes(f7serial);
                for (Map.Entry<String, String> entry : dim_f7Key.entrySet()) {
                    String entryValue = entry.getValue();
                    String key = entry.getKey();
                    if (StringUtils.equals(entryValue, number)) {
                        // 拿到维度对应的F7的key（默认页维）
                        dimMember = getModel().getValue(key);
                        break;
                    }
                }
            }
            // A dimension with no mapping cache, no bound F7 or an empty F7 value is left out of
            // both result and dimIdMap. Callers therefore get a map that may be smaller than the
            // template's page dimensions.
            if (dimMember == null) {
                continue;
            }
            // This assumes every mapped F7 holds a DynamicObject; any other value type fails the
            // cast.
            DynamicObject dynamicObject = (DynamicObject)dimMember;
            result.put(number, dynamicObject.getString("number"));
            dimIdMap.put(number, dynamicObject.getLong("id"));
        }
        return result;
    }

    /**
     * 根据 左导航当前选中的树的节点ID进行设置按钮权限
     */
    private void setExportBtnEnableByNodeId(String nodeId){
        String currentTab = getCurrentTab();
        boolean enable = false;
        boolean visible = false;
        // Both export and batch-import buttons are shown and enabled only on the org tab, with a
        // non-blank node and a cached org tree whose root has children. In every other case they
        // are disabled and hidden.
        if (StringUtils.equals("orgtab",currentTab)) {
            if (StringUtils.isNotBlank(nodeId)) {
                String orgtree = getPageCache().get("orgtree");
                if (StringUtils.isNotBlank(orgtree)) {
                    TreeNode rootNode = SerializationUtils.fromJsonString(orgtree, TreeNode.class);
                    List<TreeNode> children = rootNode.getChildren();
                    if (CollectionUtils.isNotEmpty(children)) { // 组织树根节点下有子节点
                        enable = true;
                        visible = true;
                    }
                }
            }
        }
        // 控制组织相关按钮的可用性，显示不显示
        getView().setEnable(enable, "btn_export_data", "btn_batch_import_data");
        getView().setVisible(visible, "btn_export_data", "btn_batch_import_data");
    }

    private void openExportDataByOrgPage(){
        if (!checkCurrentLeftNodeIsOrg()) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_exportbyorg");
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportByOrgPlugin");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("model", this.getModelId());
        formShowParameter.setCustomParam("period", this.getPeriodId());
        formShowParameter.setCustomParam("dataType", this.getDataTypeId());
        formShowParameter.setCustomParam("version", this.getVersionId());
        formShowParameter.setCustomParam("orgViewId", getOrgViewId());
        formShowParameter.setCustomParam("schemeId", getSchemeId());//方案ID
        formShowParameter.setCustomParam("dataSetId", getSchemeBizRange());// 方案的业务范围
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "exportReportByOrg"));
        formShowParameter.setCustomParam("schemeAssignId", this.getSchemeAssignInHyperLink());
        formShowParameter.setCustomParam("currentEntity", getLeftCurrentEntityId());
        // The template id set is sent Base64-serialized, so the by-org export form must
        // deserialize it the same way.
        formShowParameter.setCustomParam("templateIdSet", SerializationUtils.serializeToBase64(this.getReportPreparationListLocal().getTemplateIdSet()));
        this.getView().showForm(formShowParameter);
    }

    private void openExportDataPage(ReportExportTypeEnum exportTypeEnum) {
        // EXPORT_BY_ORG skips both guards, but their tips are still shown because the checks run
        // before the type test.
        if (!checkCurrentLeftNodeIsOrg()) {
            if (exportTypeEnum != ReportExportTypeEnum.EXPORT_BY_ORG){ // 按组织导出不需要限制
                return;
            }
        }
        List<Long> selectedReportProcessIdSet = getSelectedReportProcessIdSet();
        if (CollectionUtils.isEmpty(selectedReportProcessIdSet)) {
            if (exportTypeEnum != ReportExportTypeEnum.EXPORT_BY_ORG){// 按组织导出不需要限制
                return;
            }
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_reportexport");
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportDataPlugin");

        // This export opens in a new main tab, not as a modal like the other dialogs, so it has no
        // close callback here.
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("model", this.getModelId());
        formShowParameter.setCustomParam("period", this.getPeriodId());
        formShowParameter.setCustomParam("dataType", this.getDataTypeId());
        formShowParameter.setCustomParam("version", this.getVersionId());
        formShowParameter.setCustomParam("orgViewId", getOrgViewId());
        formShowParameter.setCustomParam("processtype", SerializationUtils.serializeToBase64(ProcessTypeEnum.REPORT));
        formShowParameter.setCustomParam("processId", getSchemeAssignInHyperLink());
        formShowParameter.setCustomParam("reportProcessId",getCurrentReportProcessId());
        formShowParameter.setCustomParam("reportProcessIdSet",SerializationUtils.toJsonString(selectedReportProcessIdSet));
        formShowParameter.setCustomParam("exportType", exportTypeEnum);
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            formShowParameter.setCaption(ResManager.loadKDString("模板导出","ReportPreparationListPlugin_excel_07","epm-eb-formplugin",new Object[0]));
        }
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG) {
            formShowParameter.setCustomParam("showDownloadPage", "true");
        }
        Long schemeId = getSchemeId();
        Long dataSetId = getSchemeBizRange();
        formShowParameter.setCustomParam("schemeId", schemeId);
        formShowParameter.setCustomParam("dataSetId", dataSetId);
        getView().showForm(formShowParameter);
    }

    /**
     * 导出数据 exportData时是否导出没有数据的空行
     */
    private boolean isShowEmptyRow() {
        // An absent or empty cache value means empty rows are exported. Any value other than
        // "true" turns this off.
        String isEmptyrowsVisible = getPageCache().get("isEmptyrowsVisible");
        if (StringUtils.isEmpty(isEmptyrowsVisible)) {
            return true;
        }
        return StringUtils.equals("true", isEmptyrowsVisible);
    }

    /**
     * 导出数据 exportData时是否导出没有数据的空列
     */
    private boolean isShowEmptyCol() {
        // Same rule as for rows: absent or empty means true, and anything but "true" means false.
        String isEmptycolsVisible = getPageCache().get("isEmptycolsVisible");
        if (StringUtils.isEmpty(isEmptycolsVisible)) {
            return true;
        }
        return StringUtils.equals("true", isEmptycolsVisible);
    }

    //导出数据 组织视图
    private Object getOrgViewId() {
        Object scheme = getModel().getValue("schemecondition");
        if (scheme == null) {
            // With no scheme selected the view id is 0L; otherwise it is the scheme's orgview id
            // as a long.
            return 0L;
        }

        return ((DynamicObject) scheme).getLong("orgview.id");
    }
    // 导出弹窗页面获取选中报表列表
    private List<Long> getSelectedReportProcessIdSet() {
        List<Long> result = new ArrayList<>(16);
        EntryGrid control = (EntryGrid) this.getControl("billlist_entity");
        int[] selectRows = control.getSelectRows();
        // With no selected rows the user gets a tip and the list comes back empty.
        if (selectRows == null || selectRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要导出的报表。","ReportPreparationListPlugin_excel_11","epm-eb-formplugin",new Object[0]));
            return result;
        }
        boolean isExistUnProcess = false;
        // Rows with no saved report-process id are skipped and reported with a single tip. The ids
        // of the other rows are still returned.
        for (int selectRow : selectRows) { // 循环选中的行
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("billlist_entity", selectRow);
            long reportProcessId = entryRowEntity.getLong("process.id");// 拿到报表列表中的数据ID
            if (IDUtils.isEmptyLong(reportProcessId)) {
                isExistUnProcess = true;
                continue;
            }
            result.add(reportProcessId);
        }
        if (isExistUnProcess) {
            getView().showTipNotification(ResManager.loadKDString("没有保存的报表不能导出数据","ReportPreparationListPlugin_03","epm-eb-formplugin",new Object[0]));
        }
        return result;
    }

    // 判断当前左导航选择的是否为组织，否则提示先选择组织
    private boolean checkCurrentLeftNodeIsOrg() {
        String focusNodeId = this.getFocusNodeId();
        String currentTab = this.getCurrentTab();
        // Both conditions must hold: a focused node and the org tab. A node selected on another
        // tab does not count.
        boolean success = !StringUtils.isBlank(focusNodeId) && StringUtils.equals(currentTab, "orgtab");
        if (!success) {
            getView().showTipNotification(ResManager.loadKDString("请先选择组织。","ReportPreparationListPlugin_excel_08","epm-eb-formplugin",new Object[0]));
        }
        return success;
    }
}

package kd.epm.eb.formplugin.task;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.task.command.BgExamineCheckCommand;
import kd.epm.eb.formplugin.task.command.BgExamineReportCommand;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.command.SaveCommand;
import kd.epm.eb.formplugin.task.command.ShowInfoCommand;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * List page for executing budget tasks. Toolbar clicks are handled here, and keys not matched
 * below are passed to the open report's plugin when one exists.
 */
public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission, BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, EbMembPerm, IRptMutexSupport, EntryGridBindDataListener, FilterContainerInitListener, MainPage {

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Built once before the switch because both currency conversion and save show it when the
        // report's approve bill is in status B or E.
        String curPageProcessErrorMsg = ResManager.loadKDString("当前页面对应报表已经提交，不允许当前操作。", "BgTaskExecutePlugin_24", "epm-eb-formplugin", new Object[0]);
        switch (itemKey) {
            case "submits":
                this.openSubmitDetailPage(this.getPageCache().get("current_task"), this.getPageCache().get("current_rpt"), this.getPageCache().get("current_org"));
                break;
            case "examine_check":
                (new BgExamineCheckCommand(itemKey)).execute(this);
                break;
            case "examine_report":
                (new BgExamineReportCommand(itemKey)).execute(this);
                break;
            case "examinereport_inlist":
                this.showExamineReportListPanel(true);
                (new BgExamineReportCommand(itemKey)).execute(this);
                break;
            case "examine_remark":
                (new BgExamineCheckCommand(itemKey)).execute(this);
                this.clickRefresh();
                this.examineRemark();
                break;
            case "currency_convert":
                // Currency conversion is refused first for a B or E approve bill and then for a
                // closed task; only when both checks pass does the parameter page open.
                if (!this.checkReportProcessStatus()) {
                    this.getView().showTipNotification(curPageProcessErrorMsg);
                } else if (BgTaskExecuteHelper.isTaskClosed(IDUtils.toLong(this.getPageCache().get("current_task")))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该任务已禁用，无法进行此操作。", "SaveCommand_0", "epm-eb-formplugin", new Object[0]));
                } else {
                    RptPluginCommonLogic.getInstance(this).openCurrencyCounvertParamPage();
                }
                break;
            // These keys are matched on purpose and do nothing, so they never reach the default
            // branch and are never forwarded to the report plugin.
            case "btn_import":
            case "btn_export":
                break;
            case "submits1":
                this.submitsDetailClick();
                break;
            case "btn_refresh":
                this.refreshTaskTree();
                break;
            case "btn_close":
                // The save prompt appears only when there are changes and saving is allowed;
                // otherwise the view closes at once. The answer comes back under
                // "btncloseCallback".
                if (this.isModified() && this.canSaveReport()) {
                    this.showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]), "btncloseCallback");
                } else {
                    this.getView().close();
                }
                break;
            case "floatmenuitemap":
                RptPluginCommonLogic.getInstance(this).switchHideShowPageDims();
                break;
            case "examinecheck_inlist":
            case "batch_commit":
                // Clears any org selection cached by an earlier action before the batch commit
                // runs.
                this.getPageCache().remove("select_org");
                Set<Long> set = this.getTaskIds();
                if (!this.checkPreTask(set, 1)) {
                    return;
                }

                // A non-empty result lists the names of the closed tasks, and one closed task
                // stops the whole batch.
                String closeTaskNameStr = BgTaskExecuteHelper.isTaskClosed(set);
                if (StringUtils.isNotEmpty(closeTaskNameStr)) {
                    this.getView().showErrorNotification(ResManager.loadResFormat("任务【%1】已禁用，无法进行此操作。", "SaveCommand_2", "epm-eb-formplugin", new Object[]{closeTaskNameStr}));
                    return;
                }

                // Set only after both checks pass, so "batchCommit" is cached only when the commit
                // actually runs.
                this.getPageCache().put("submitType", "batchCommit");
                this.getCommitPlugin(itemKey).execute(this);
                break;
            case "commit":
                this.getPageCache().remove("select_org");
                String sortInfo = this.getView().getPageCache().get(this.getSortInfoKey());
                // A changed row order asks whether to save before submitting
                if (StringUtils.isNotEmpty(sortInfo)) {
                    this.getView().showConfirm(ResManager.loadKDString("当前页面数据顺序已改变，是否保存报表后再提交？", "FixReportProcess_35", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("sortInfoConfirm", this));
                } else {
                    this.handleCommit(itemKey);
                }
                break;
            case "cancelcommit":
                // The permission check comes before the cancel command, and afterCancelCommit runs
                // only after that command.
                this.checkPermission("eb_approvebill", "btn_cancel");
                this.getCommitPlugin(itemKey).execute(this);
                this.afterCancelCommit();
                break;
            case "save":
                // Saving is blocked only when the bill is in status B or E and approval editing is
                // also not allowed for the model and app. The page is then refreshed before the
                // tip is shown.
                if (!this.checkReportProcessStatus() && !CommonUtils.approveEdit(this.getModelId(), this.getView().getParentView().getFormShowParameter().getAppId())) {
                    this.itemClick(new ItemClickEvent(this, "refresh", ""));
                    this.getView().showTipNotification(curPageProcessErrorMsg);
                } else {
                    // The flag and the report status update are both set before SaveCommand runs.
                    this.getView().getPageCache().put("isFromItemClickSave", "true");
                    this.updateReportStatus();
                    (new SaveCommand()).execute(this);
                    if (this.isApproveBill()) {
                        // For approve bills, the process is dropped from the cached audit list and
                        // the page is refreshed. Save, import and export stay hidden unless the
                        // bill status is C, and save comes back when approval editing is allowed.
                        this.removeAuditId(this.getPageCache().get("current_processid"));
                        this.auditRefresh(false);
                        if (!StringUtil.equals(this.getBillStatus(), "C")) {
                            this.getView().setVisible(false, new String[]{"save", "btn_import_data", "btn_export_template"});
                            if (CommonUtils.approveEdit(this.getModelId(), this.getView().getParentView().getFormShowParameter().getAppId())) {
                                this.getView().setVisible(true, new String[]{"save"});
                                this.getView().setEnable(Boolean.valueOf(true), new String[]{"save"});
                            }
                        }
                    }
                }
                break;
            case "drillthrough":
                (new ShowInfoCommand(itemKey)).execute(this);
                break;
            case "ruleexecution":
                this.getReportProcessPlugin().getPageCache().put("isRuleExecution", "true");
                // falls through to refresh
            case "refresh":
            case "refresh1":
                this.doRefresh();
                break;
            case "exit":
                this.showConfirm(ResManager.loadKDString("是否关闭当前所有已打开报表并退出？", "ReportPreparationListPlugin_10", "epm-eb-formplugin", new Object[0]), itemKey);
                break;
            case "exit1":
                // Routed through btn_close so the same save prompt applies when leaving.
                this.itemClick(new ItemClickEvent(evt.getSource(), "btn_close", ""));
                break;
            case "btnclose":
                // The selected tab is closed through the "reporttab" custom event. The sort info
                // and relation caches are then cleared even when no tab was selected.
                TabManager tabManager = this.getTaskTabManager();
                if (tabManager != null && tabManager.getSelectedTabInfo() != null) {
                    this.customEvent(new CustomEventArgs(this, "reporttab", "closeTab", tabManager.getSelectedTabInfo().getTabKey()));
                }
                this.getView().getPageCache().remove(this.getSortInfoKey());
                this.removeRelationCache();
                break;
            case "exportdata":
                this.openExportDataList(ReportExportTypeEnum.EXPORT_DATA);
                break;
            case "btn_export_data":
                this.openExportDataPage(ReportExportTypeEnum.EXPORT_DATA);
                break;
            case "btn_export_template":
                this.openExportDataList(ReportExportTypeEnum.EXPORT_TEMPLATE);
                break;
            case "btn_batch_export_template":
                this.openExportDataPage(ReportExportTypeEnum.EXPORT_TEMPLATE);
                break;
            case "btn_batch_import_data":
                this.importBatchData(ReportImportTypeEnum.IMPORT_BATCH);
                break;
            case "btn_import_data":
                // Single import checks for a closed task first; batch import goes straight to
                // importBatchData.
                if (BgTaskExecuteHelper.isTaskClosed(IDUtils.toLong(this.getPageCache().get("current_task")))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该任务已禁用，无法进行此操作。", "BgTaskExecutePlugin_23", "epm-eb-formplugin", new Object[0]));
                } else {
                    this.importBatchData(ReportImportTypeEnum.IMPORT_SINGLE);
                }
                break;
            case "btn_exportdownloadlist_1":
            case "btn_exportdownloadlist":
                this.openDownloadPage();
                break;
            case "btn_attachement":
            case "upattachement":
                // The flag is true when the report's approve bill is in status B or E.
                RptPluginCommonLogic.getInstance(this).showAttchement(!this.checkReportProcessStatus());
                break;
            case "delattachement":
                RptPluginCommonLogic.getInstance(this).deleteAttachment();
                break;
            case "btn_auditreview":
                // The process id cached here is what doRefresh looks for to show save, import and
                // export again after a refresh.
                this.cacheAuditList(this.getPageCache().get("current_processid"));
                this.auditRefresh(true);
                this.getView().setVisible(true, new String[]{"save", "btn_import_data", "btn_export_template"});
                break;
            case "updatetask":
                this.updateProcessStatus();
                break;
            case "btn_weavedesc":
                this.getRptPluginCommonLogic().openWeaveDesPage();
                break;
            case "btn_viewflow":
                EntryGrid viewFlowEntry = (EntryGrid)this.getControl("entryentity");
                int[] viewFlowRow = viewFlowEntry.getSelectRows();
                // Exactly one selected row is required.
                if (viewFlowRow != null && viewFlowRow.length == 1) {
                    String status = (String)this.getModel().getValue("ls_taskstate", viewFlowRow[0]);
                    // The flowchart is shown only for rows in the UNDERWAY state.
                    if (!StringUtil.equals(status, BgTaskStateEnum.UNDERWAY.getNumber())) {
                        this.getView().showTipNotification(ResManager.loadKDString("只能查看已提交状态的数据。", "BgTaskExecutePlugin_viewflow_2", "epm-eb-formplugin", new Object[0]));
                        return;
                    }

                    // The bill id is found by bill number. Nothing is shown when the row has no
                    // bill number or no matching bill exists.
                    String billno = (String)this.getModel().getValue("approvebill", viewFlowRow[0]);
                    if (StringUtils.isNotEmpty(billno)) {
                        QFilter qFilter = new QFilter("billno", "=", billno);
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_approvebill", "id", qFilter.toArray());
                        if (dynamicObject != null) {
                            WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), dynamicObject.getLong("id"));
                        }
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据", "BgTaskExecutePlugin_viewflow_1", "epm-eb-formplugin", new Object[0]));
                }
                break;
            default:
                // btn_unit keys are cached and then still passed to the report plugin below.
                if (itemKey.startsWith("btn_unit")) {
                    this.cacheCurrentDataUnitKey(itemKey);
                }

                // Other items go to the open report's plugin when there is one
                AbstractReportPlugin plugin = this.getReportProcessPlugin();
                if (plugin != null) {
                    plugin.itemClick(evt);
                    // Showing empty rows needs a refresh after the report plugin has handled the
                    // click.
                    if ("btn_showemptyrows".equals(itemKey)) {
                        this.clickRefresh();
                    }
                } else {
                    super.itemClick(evt);
                }
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Relation caches are keyed by report process id and are cleared so they do not outlive
        // the page.
        this.removeRelationCache();
    }

    /**
     * Relation caches are cleared before every refresh. For approve bills, save, import and export
     * are shown again when the current process was cached by btn_auditreview.
     */
    private void doRefresh() {
        this.removeRelationCache();
        if (this.isApproveBill()) {
            this.clickRefresh();
            List<String> cacheAuditList = this.getCacheAuditList();
            if (cacheAuditList != null && cacheAuditList.contains(this.getPageCache().get("current_processid"))) {
                this.getView().setVisible(true, new String[]{"save", "btn_import_data", "btn_export_template"});
            }
        } else {
            this.clickRefresh();
        }

    }

    /**
     * Both the dimension and dimension-member relation caches are removed for the current report
     * process id.
     */
    private void removeRelationCache() {
        Long processId = this.getCurrentReportProcessId();
        ReportHelper.removeDimRelationCache(this.getView().getPageCache(), processId);
        ReportHelper.removeDimMemRelationCache(this.getView().getPageCache(), processId);
    }

    /**
     * Returns false when the approve bill of the current report process is in status B or E.
     * If the cached process id does not pass the check, it is looked up again by the entity on the page.
     */
    private Boolean checkReportProcessStatus() {
        Long reportProcessId = this.getCurrentReportProcessId();
        // The lookup by page entity runs only when the cached id fails the check and the spread
        // manager already holds dimensions with members.
        if (!ReportProcessUtil.checkReportProcessStatus(reportProcessId) && this.getReportProcessPlugin() != null && this.getReportProcessPlugin().getSpreadManager() != null && this.getReportProcessPlugin().getSpreadManager().getAlldimensionWithMembers() != null) {
            Map<String, PageViewDimMember> pageViewDims = this.getReportProcessPlugin().getSpreadManager().getPageViewDims();
            if (pageViewDims != null && pageViewDims.get(SysDimensionEnum.Entity.getNumber()) != null) {
                PageViewDimMember pageViewDimMember = pageViewDims.get(SysDimensionEnum.Entity.getNumber());
                if (pageViewDimMember != null) {
                    reportProcessId = ReportProcessUtil.getReportProcessId(this.getModelId(), this.getTemplateId(), pageViewDimMember.getNumber(), this.getPeriodId(), this.getVersionId(), this.getDataTypeId(), this.getOrgViewId());
                    // A result of 0 means no process was found, so the second lookup with the same
                    // keys is tried.
                    if (reportProcessId == 0L) {
                        reportProcessId = ReportProcessUtil.checkVimReportProcessStatus(this.getModelId(), this.getTemplateId(), pageViewDimMember.getNumber(), this.getPeriodId(), this.getVersionId(), this.getDataTypeId(), this.getOrgViewId());
                    }
                }
            }
        }

        // When no process id is found, the status check passes.
        if (reportProcessId != 0L) {
            String approveBillStatus = BgTaskExecuteHelper.getBillStatus(reportProcessId);
            return !org.apache.commons.lang3.StringUtils.equals(approveBillStatus, "B") && !org.apache.commons.lang3.StringUtils.equals(approveBillStatus, "E");
        } else {
            return true;
        }
    }

    /**
     * Focuses the parent of the cached current node. If that node is not in the tree, it focuses
     * the root's first child instead; if there are no children, the tree panel is shown and
     * flexpanelap14 is hidden.
     */
    private void clickBack() {
        String currentNodeId = this.getCacheCurrentNodeID();
        TreeNode treeNode = this.getCacheLeftRoot();
        if (StringUtils.isNotEmpty(currentNodeId) && treeNode != null) {
            TreeNode currentTreeNode = treeNode.getTreeNode(currentNodeId, 5);
            this.switchShowLeftPanel(true);
            if (currentTreeNode != null) {
                this.fireClickTreeNodeAndFocus(currentTreeNode.getParentid());
            } else if (CollectionUtils.isNotEmpty(treeNode.getChildren())) {
                this.fireClickTreeNodeAndFocus(((TreeNode)treeNode.getChildren().get(0)).getId());
            } else {
                this.getView().setVisible(true, new String[]{"lefttreepanel"});
                this.getView().setVisible(false, new String[]{"flexpanelap14"});
            }
        }

    }

    /**
     * The org view comes from the dispatch record for the current task and org. When no record
     * exists, the report status is left unchanged.
     */
    private void updateReportStatus() {
        String task = this.getPageCache().get("current_task");
        Long taskId = IDUtils.toLong(task);
        QFilter qfilter = (new QFilter("taskid", "=", taskId)).and(new QFilter("distorg", "=", IDUtils.toLong(this.getPageCache().get("current_org"))));
        DynamicObject taskOrgSaveDy = BusinessDataServiceHelper.loadSingle("eb_taskdispatchsave", "id,distorg,orgview", qfilter.toArray());
        if (taskOrgSaveDy != null) {
            Long orgViewId = IDUtils.toLong(taskOrgSaveDy.getLong("orgview.id"));
            ApproveBillUtil.updateReportStatus(this.getModelId(), IDUtils.toLong(this.getPageCache().get("current_report_id")), orgViewId);
        }

    }

    private void cacheCurrentDataUnitKey(String dataUnitKey) {
        // The same key is read by getCurrentDataUnitKey and must stay identical in both methods.
        this.getPageCache().put("currrentDataUnitKey", dataUnitKey);
    }

    private String getCurrentDataUnitKey() {
        return this.getPageCache().get("currrentDataUnitKey");
    }

    /**
     * Returns an empty string when there is no process id or no report process record.
     */
    private String getExportDataEntityName() {
        Long currentReportProcessId = this.getCurrentReportProcessId();
        if (IDUtils.isEmptyLong(currentReportProcessId)) {
            return "";
        } else {
            DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
            return reportProcessObj == null ? "" : reportProcessObj.getString("entity.name");
        }
    }

    /**
     * Returns an empty string when there is no process id or no report process record.
     */
    private String getExportDataVersionName() {
        Long currentReportProcessId = this.getCurrentReportProcessId();
        if (IDUtils.isEmptyLong(currentReportProcessId)) {
            return "";
        } else {
            DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
            return reportProcessObj == null ? "" : reportProcessObj.getString("version.name");
        }
    }

    private Long getTemplateId() {
        return IDUtils.toLong(this.getPageCache().get("current_rpt"));
    }

    private DynamicObject getTemplateDynamicObj() {
        return BusinessDataServiceHelper.loadSingle(this.getTemplateId(), "eb_templateentity");
    }

    protected ITemplateModel getTemplateModel() {
        DynamicObject templateDynamicObj = this.getTemplateDynamicObj();
        // Returns null when no template record exists for the cached "current_rpt" id.
        return templateDynamicObj == null ? null : TemplateHelper.parseTemplateModel(templateDynamicObj);
    }

    private Long getCurrentOrgId() {
        return IDUtils.toLong(this.getPageCache().get("current_org"));
    }

    /**
     * This reads "current_processid", a different cache key from "current_report_id" below.
     */
    private Long getProcessId() {
        return IDUtils.toLong(this.getPageCache().get("current_processid"));
    }

    private Long getCurrentReportProcessId() {
        return IDUtils.toLong(this.getPageCache().get("current_report_id"));
    }

    private Long getOrgViewId() {
        return IDUtils.toLong(this.getPageCache().get("current_entity_view_id"));
    }

    /**
     * Each getter rebuilds the map and returns null when it holds no entry for that dimension.
     */
    private Long getPeriodId() {
        Map<String, Long> dvbMap = this.getDVBByCurrentTaskp();
        return dvbMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
    }

    private Long getDataTypeId() {
        Map<String, Long> dvbMap = this.getDVBByCurrentTaskp();
        return dvbMap.get(SysDimensionEnum.DataType.getNumber());
    }

    private Long getVersionId() {
        Map<String, Long> dvbMap = this.getDVBByCurrentTaskp();
        return dvbMap.get(SysDimensionEnum.Version.getNumber());
    }

}

package kd.epm.eb.formplugin.reportscheme;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.command.SaveCommand;
import kd.epm.eb.formplugin.task.command.BgExamineCheckCommand;
import kd.epm.eb.formplugin.task.command.BgExamineReportCommand;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
        BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener, IReportBySchemePlugin, EbMembPerm,
        IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener, MainPage {

    private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);

    /**
     * With backData, the value is a Base64-serialized map whose memberskey and remark set a cell
     * tag. Without it, the cached memberskey is used to clear the tag of a cell that no longer has
     * a remark or attachments. An empty memberskey does nothing in either branch.
     */
    private void setCellTag(Object backData) {
        log.info("setCellTag:{}", backData);
        if (backData != null) {
            Map<String, Object> data = SerializationUtils.deSerializeFromBase64((String) backData);
            String memberskey = (String) data.get("memberskey");
            String remark = (String) data.get("remark");
            log.info("setCellTag : memberskey:{} ,remark:{}", memberskey, remark);
            if (!kd.bos.util.StringUtils.isEmpty(memberskey)) {
                getReportProcessPlugin().refreCellTags(memberskey, remark, true);
            }
        } else {
            String memberskey = getPageCache().get("memberskey");
            if (kd.bos.util.StringUtils.isNotEmpty(memberskey)) {
                String reportProcessId = getPageCache().get("current_report_id");
                if (kd.bos.util.StringUtils.isNotEmpty(reportProcessId)) {
                    Long modelId = getModelId();
                    QFilter filter = new QFilter("modelid", "=", modelId);
                    filter.and(new QFilter("reportprocess", "=", IDUtils.toLong(reportProcessId)));
                    filter.and(new QFilter("type", "=", AttachementTypeEnum.CELL.getValue()));
                    // Only the newest cell attachment for this model and report process is fetched
                    // (modifytime desc, limit 1). If the newest one belongs to another cell, no
                    // tag is cleared, and the loop below runs at most once.
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("", "eb_reportattachment", "id,memberskey,remark,attachmentcount", filter.toArray(), "modifytime desc", 1);
                    if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                        // This is a substring match on memberskey, so the cached key only needs to
                        // appear inside the stored key. Rows with a null memberskey are skipped.
                        Iterator<DynamicObject> iterator = dynamicObjects.stream().filter(e -> e.getString("memberskey") != null && e.getString("memberskey").contains(memberskey)).iterator();

                        while (iterator.hasNext()) {
                            DynamicObject next = iterator.next();
                            String remark = next.getString("remark");
                            int attachmentcount = next.getInt("attachmentcount");
                            String memberskey1 = next.getString("memberskey");
                            // The tag is removed only when both the remark is empty and the
                            // attachment count is zero. A cell with either one keeps its tag.
                            if (kd.bos.util.StringUtils.isEmpty(remark) && attachmentcount == 0) {
                                getReportProcessPlugin().refreCellTags(memberskey1, "", false);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        switch (key) {
            // 模型切换
            case "modelswitch":
                showModelForm();
                break;
            case "treepanelswitchrpt":
                // The panel switches straight away if nothing changed or the report cannot be
                // saved. Otherwise a save prompt is shown, and its answer is returned under this
                // key.
                if (!this.isModified() || !canSaveReport()) {
                    switchShowLeftPanel(true);
                } else {
                    this.showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "ReportBySchemePlugin_1",
                            "epm-eb-formplugin", new Object[0]), key);
                }
                break;
            // -1 searches backward and 1 forward. A null target searches the default tree, while
            // the tsearch keys search the template catalog tree.
            case "searchbefore":
            case "searchbefore1":
                searchNext(-1, null);
                break;
            case "searchnext":
            case "searchnext1":
                searchNext(1, null);
                break;
            case "tsearchbefore":
                searchNext(-1, "templatecatalogtree");
                break;
            case "tsearchnext":
                searchNext(1, "templatecatalogtree");
                break;
            case "orgcommit":
                TreeView orgtree = this.getView().getControl("ORGTREE");
                // submitType is set before validation, so it stays set even when one of the checks
                // below returns early.
                this.getPageCache().put("submitType", "batchCommit");

                if (orgtree != null) {
                    List<Map<String, Object>> selectedNodes = orgtree.getTreeState().getSelectedNodes();
                    if (selectedNodes != null && selectedNodes.size() == 1) {
                        // Batch commit from the org tree needs exactly one selected node. Zero or
                        // several selected nodes show the same message.
                        Map<String, Object> orgMap = (Map<String, Object>) selectedNodes.get(0);
                        DynamicObject schemecondition = (DynamicObject) this.getView().getModel().getValue("schemecondition");
                        if (schemecondition == null) {
                            this.getView().showMessage(ResManager.loadKDString("请选择一个编制方案", "ReportPreparationListPlugin_21", "epm-eb-formplugin", new Object[0]));
                            return;
                        }

                        DynamicObject year = (DynamicObject) this.getView().getModel().getValue("year");
                        if (year == null) {
                            this.getView().showMessage(ResManager.loadKDString("请选择一个预算期间", "ReportPreparationListPlugin_22", "epm-eb-formplugin", new Object[0]));
                            return;
                        }

                        DynamicObject version = (DynamicObject) this.getView().getModel().getValue("version");
                        if (version == null) {
                            this.getView().showMessage(ResManager.loadKDString("请选择一个版本", "ReportPreparationListPlugin_24", "epm-eb-formplugin", new Object[0]));
                            return;
                        }

                        DynamicObject datatype = (DynamicObject) this.getView().getModel().getValue("datatype");
                        if (datatype == null) {
                            this.getView().showMessage(ResManager.loadKDString("请选择一个数据类型", "ReportPreparationListPlugin_25", "epm-eb-formplugin", new Object[0]));
                            return;
                        }

                        // The org tree node id has the form prefix#memberId. For example, "x#123"
                        // gives member id 123. Fewer than two parts is treated as no org selected,
                        // and a non-numeric second part makes Long.valueOf throw.
                        String[] ids = orgMap.get("id").toString().split("#");
                        if (ids.length < 2) {
                            this.getView().showMessage(ResManager.loadKDString("请选择一个组织", "ReportPreparationListPlugin_23", "epm-eb-formplugin", new Object[0]));
                            return;
                        }

                        String memberNumber = DimensionServiceHelper.getMemberNumber(SysDimensionEnum.Entity.getMemberTreemodel(), Long.valueOf(ids[1]));
                        // The org number is cached so the batch commit that follows is limited to
                        // this org and its subordinates. btn_batchcommit removes it so that a
                        // list-wide commit never uses a stale org.
                        this.getPageCache().put("select_org", memberNumber);

                        Map paramMap = ControlParamsSettingUtil.getParamMap(this.getModelId(), ParamTreeTypeEnum.BGM_REPORT_CONTROL.getCode());
                        String tip = ResManager.loadResFormat("确定批量提交组织“%1”及下级组织的编制方案“%2”、期间“%3”、版本“%4”、数据类型“%5”所有未提交的预算表？", "ReportPreparationListPlugin_36", "epm-eb-formplugin", new Object[]{orgMap.get("text"), schemecondition.get("name"), year.get("name"), version.get("name"), datatype.get("name")});
                        // When paramMap is present, datalockswitch is unboxed directly, so it must
                        // hold a Boolean. With the lock switch on, the prompt also names the audit
                        // trail by its zh_CN name.
                        if (Objects.nonNull(paramMap) && (Boolean) paramMap.get("datalockswitch")) {
                            Map audittrail = (Map) paramMap.get("audittrail");
                            tip = ResManager.loadResFormat("确定批量提交组织“%1”及下级组织的编制方案“%2”、期间“%3”、版本“%4”、数据类型“%5”所有未提交的预算表，对应线索“%6”的数据同步锁定？", "ReportPreparationListPlugin_37", "epm-eb-formplugin", new Object[]{orgMap.get("text"), schemecondition.get("name"), year.get("name"), version.get("name"), datatype.get("name"), ((Map) audittrail.get("name")).get("zh_CN")});
                        }

                        // Nothing is submitted here. The user's answer comes back under the key
                        // orgcommit.
                        this.getView().showConfirm(tip, MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));
                    } else {
                        this.getView().showMessage(ResManager.loadKDString("请选择一个组织", "ReportPreparationListPlugin_23", "epm-eb-formplugin", new Object[0]));
                    }
                }
            // orgcommit reaches this point without a break. The default branch is empty, so
            // nothing more runs.
            default:
        }
    }

    /**
     * Returns null both when the custom param is absent and when it is empty, never an empty
     * string.
     */
    private String getCurAuditNodeName() {
        String nodeName = (String) this.getView().getFormShowParameter().getCustomParam("CurrentAuditNode");
        if (kd.bos.util.StringUtils.isNotEmpty(nodeName)) {
            return nodeName;
        }
        return null;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // This message is loaded once and shared by the save and currency conversion branches.
        String curPageProcessErrorMsg = ResManager.loadKDString("当前页面对应报表已经提交，不允许当前操作。", "BgTaskExecutePlugin_24", "epm-eb-formplugin", new Object[0]);
        switch (itemKey) {
            case "btn_refresh":
                refreshReportList();
                break;
            case "btn_batchcommit":
                checkPerm();

                this.getPageCache().remove("select_org");
                this.getPageCache().put("submitType", "batchCommit");
                this.getCommitPlugin(itemKey).execute(this);
                break;
            case "examinecheck_inlist":
                this.getCommitPlugin(itemKey).execute(this);
                break;
            case "btn_batchopen":
                String totalSelect = this.getPageCache().get("totalSelect");
                Set<Long> processIds = new HashSet<>(16);
                if (StringUtils.isNotEmpty(totalSelect)) {
                    // totalSelect holds the selected process ids as a Base64-serialized Set<Long>.
                    // If it is absent or empty, nothing is opened and a tip is shown.
                    Set<Long> total = SerializationUtils.deSerializeFromBase64(totalSelect);
                    processIds.addAll(total);
                }
                if (processIds.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择报表", "CommitCommand_1", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // The scheme id is cached as the current task before the reports open, so the
                // opened reports can read it.
                this.getPageCache().put("current_taskp", String.valueOf(getSchemeId()));
                this.getRptPluginCommonLogic().batchOpenReports(processIds);
                break;
            case "refresh":
                // The dimension relation caches of the current process are dropped before the
                // selected tab is re-fired, so the reload reads fresh relations.
                removeRelationCache();
                TabInfo tabInfo = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
                if (tabInfo == null) {
                    break;
                }
                fireReportTabSelectedEvent(tabInfo.getTabKey());
                // 审核修改中的报表显示保存按钮
                if (getRptPluginCommonLogic().isApproveBill()) {
                    List<String> cacheAuditList = getRptPluginCommonLogic().getCacheAuditList();

                    if (cacheAuditList != null && cacheAuditList.contains(getPageCache().get("current_report_id"))) {
                        this.getView().setVisible(true, "save");
                    }
                }
                break;
            case "commit":
                checkPerm();
                // Cached sort info means rows were reordered and not yet saved. The user is asked
                // to save first, and the answer arrives under sortInfoConfirm. Without sort info
                // the commit goes ahead at once.
                String sortInfo = this.getView().getPageCache().get(getSortInfoKey());
                if (StringUtils.isNotEmpty(sortInfo)) {
                    this.getView().showConfirm(ResManager.loadKDString("当前页面数据顺序已改变，是否保存报表后再提交？", "FixReportProcess_35", "epm-eb-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("sortInfoConfirm", this));
                } else {
                    handleCommit(itemKey);
                }
                break;
            case "btn_auditreview":
                // Caching the report id in the audit list is what lets a later refresh show the
                // save button for this report.
                getRptPluginCommonLogic().cacheAuditList(getPageCache().get("current_report_id"));
                auditRefresh(true);
                this.getView().setVisible(true, "save");
                break;
            case "cancelcommit":
                checkPerm();
                this.getCommitPlugin(itemKey).execute(this);
                clickRefresh();
                break;
            case "save":
                // A submitted report cannot be saved unless approve-edit allows it. The page is
                // first refreshed through the refresh item so the user sees the current state,
                // then the tip is shown.
                if (!checkReportProcessStatusAndApproveEdit()) {
                    this.itemClick(new ItemClickEvent(this, "refresh", ""));
                    this.getView().showTipNotification(curPageProcessErrorMsg);
                    return;
                }

                // This marks the save as coming from the toolbar button. It is set before
                // SaveCommand runs so the command can read it.
                getView().getPageCache().put("isFromItemClickSave", "true");
                updateReportStatus();
                new SaveCommand().execute(this);

                // In an approval bill the report leaves the audit-edit list once saved. The save
                // button is hidden unless the bill status is C. The approveEdit check runs last,
                // so when it passes it shows the button again even after the hide.
                if (getRptPluginCommonLogic().isApproveBill()) {
                    getRptPluginCommonLogic().removeAuditId(getPageCache().get("current_report_id"));
                    auditRefresh(false);
                    String billStatus = getRptPluginCommonLogic().getBillStatus();
                    if (!StringUtils.equals(billStatus, "C")) {
                        this.getView().setVisible(false, "save");
                    }
                    if (CommonUtils.approveEdit(getModelId(), this.getView().getParentView().getFormShowParameter().getAppId())) {
                        this.getView().setVisible(true, "save");
                    }
                }
                break;
            case "examine_check":
                new BgExamineCheckCommand(itemKey).execute(this);
                break;
            case "examine_report":
                new BgExamineReportCommand(itemKey).execute(this);
                break;
            case "examinereport_inlist":
                this.showExamineReportListPanel(true);
                new BgExamineReportCommand(itemKey).execute(this);
                break;
            case "examine_remark":
                new BgExamineCheckCommand(itemKey).execute(this);
                this.clickRefresh();
                examineRemark();
                break;
            case "btn_attachement":
            case "upattachement":
                // The attachment page is given true when the report fails
                // checkReportProcessStatus, for example after it has been submitted.
                getRptPluginCommonLogic().showAttchement(!checkReportProcessStatus());
                break;
            case "delattachement":
                getRptPluginCommonLogic().deleteAttachment();
                break;
            case "currency_convert":
                // 页面对应报表已经提交
                if (!checkReportProcessStatus()) {
                    this.getView().showTipNotification(curPageProcessErrorMsg);
                    return;
                }
                // 打开币种转换参数页面
                getRptPluginCommonLogic().openCurrencyCounvertParamPage();
                break;
            case "exportdata":
                openExportDataList(ReportExportTypeEnum.EXPORT_DATA);
                break;
            case "btn_export_data":
                openExportDataPage(ReportExportTypeEnum.EXPORT_DATA);
                break;
            case "btn_exportbyorg":
                openExportDataByOrgPage();
                break;
            case "btn_export_template":
                openExportDataList(ReportExportTypeEnum.EXPORT_TEMPLATE);
                break;
            case "btn_batch_export_template":
                openExportDataPage(ReportExportTypeEnum.EXPORT_TEMPLATE);
                break;
            case "btn_batch_import_data":
                importBatchData(ReportImportTypeEnum.IMPORT_BATCH);
                break;
            case "btn_import_data":
                importBatchData(ReportImportTypeEnum.IMPORT_SINGLE);
                break;
            case "btn_exportdownloadlist":
            case "btn_exportdownloadlist_1":
                openDownloadPage();
                break;
            case "btn_close":
                // The tab is closed first, then the page's mutex lock is released so another user
                // can edit the report. After that, the sort and relation caches tied to the closed
                // report are removed.
                getRptPluginCommonLogic()
                        .closeTab(getView().getPageCache().get("current_report_id"));
                // 关闭的话要释放该页面的 互斥锁
                if (isNeedMutexLock()) {
                    getAppCacheMutexRequestService()
                            .releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
                }
                selectRow();
                // 清除排序信息缓存
                this.getView().getPageCache().remove(getSortInfoKey());
                removeRelationCache();
                break;
            case "exit":
                this.showConfirm(ResManager.loadKDString("是否关闭当前所有已打开报表并退出？", "ReportPreparationListPlugin_10", "epm-eb-formplugin", new Object[0]), itemKey);
                break;
            case "btn_weavedesc":
                getRptPluginCommonLogic().openWeaveDesPage();
                break;
            case "floatmenuitemap":
                RptPluginCommonLogic.getInstance(this).switchHideShowPageDims();
                break;
            default:
                // Data unit keys are cached before the item is passed on to the report plugin.
                if (itemKey.startsWith("btn_unit")) {
                    cacheCurrentDataUnitKey(itemKey);
                }
                AbstractReportPlugin plugin = getReportProcessPlugin();
                if (plugin != null) {
                    plugin.itemClick(evt);
                    // Toggling empty rows also refreshes the list after the report plugin has
                    // handled the click.
                    if ("btn_showemptyrows".equals(itemKey)) {
                        this.clickRefresh();
                    }
                    return;
                }
                super.itemClick(evt);
        }
    }

    /**
     * 提交按钮权限控制
     */
    private void checkPerm() {
        String appid = getAppId();
        String formId = "eb_approvebill";

        DispatchServiceHelper.invokeBizService("epm", "eb", "EPMPermissionService", "checkPermission", new Object[]{getModelId(), UserUtils.getUserId(), AppMetadataCache.getAppInfo(appid).getId(), formId, "btn_submit"});
    }

    /**
     * 提交按钮权限控制 获取应用id
     */
    private String getAppId() {
        // BGM is the default app, and new EB models use the EB app instead.
        String appid = ApplicationTypeEnum.BGM.getAppnum();
        if (NewEbAppUtil.isNewEbModel(getModelId())) {
            appid = ApplicationTypeEnum.EB.getAppnum();
        }
        return appid;
    }

    /**
     * 刷新报表
     */
    private void refreshReport() {
        // This is the same as the refresh item except that relation caches are not cleared here.
        // With no selected tab there is nothing to refresh.
        TabInfo tabInfo = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
        if (tabInfo == null) {
            return;
        }
        this.fireReportTabSelectedEvent(tabInfo.getTabKey());

        // 审核修改中的报表显示保存按钮
        if (getRptPluginCommonLogic().isApproveBill()) {
            List<String> cacheAuditList = getRptPluginCommonLogic().getCacheAuditList();

            if (cacheAuditList != null && cacheAuditList.contains(getPageCache().get("current_report_id"))) {
                this.getView().setVisible(true, "save");
            }
        }
    }

    private void removeRelationCache() {
        // Both the dimension cache and the dimension-member relation cache are keyed by the
        // current report process id.
        Long processId = getCurrentReportProcessId();
        ReportHelper.removeDimRelationCache(getView().getPageCache(), processId);
        ReportHelper.removeDimMemRelationCache(getView().getPageCache(), processId);

    }

}

package kd.epm.eb.formplugin.reportscheme;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.quote.QuoteTemplateUpgradeService;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMReportOrg;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.command.SaveCommand;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocalSmall;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
        BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener,
        IReportBySchemePlugin, EbMembPerm, IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener,
        MainPage {
    private AbstractReportPlugin abstractReportPlugin = null;

    private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);

    /**
     * These are button keys hidden for an approval bill whose status is "C".
     */
    private static final String[] BTNKEY_STATUS_NOTREJECT = { "commit", "approved", "cancelcommit", "addrow",
            "drillthrough", "btn_import_data", "btn_export_template", "delattachement" };

    /**
     * These are button keys hidden for an approval bill in any status other than "C".
     */
    private static final String[] BTNKEY_STATUS_REJECT = { "save", "approved", "examine_check", "currency_convert",
            "commit", "cancelcommit", "addrow", "drillthrough", "btn_import_data",
            "btn_export_template", "delattachement" };

    private boolean isNeedPropertyChange = true;
    private ReportPreparationListLocalSmall reportPreparationListLocalSmall;

    private void searchRenderReportList() {
        // Only the org tab narrows the list to the left tree's entity ids, including children when
        // that check box is set. Other tabs render with the ids already held.
        String lefttab = getCurrentTab();
        if ("orgtab".equalsIgnoreCase(lefttab)) {
            Boolean orgAllChildChkValue = getOrgAllChildChkValue();
            List<Long> leftTreeNodeIds = getLeftTreeNodeIds(orgAllChildChkValue);
            getReportPreparationListLocalSmall().setCurrentLeftEntityIds(new HashSet<>(leftTreeNodeIds));
            ReportPreparationListLocalSmall reportPreparationListLocalSmall = getReportPreparationListLocalSmall();
            // The object is passed back to the setter after its entity ids change.
            setReportPreparationListLocalSmall(reportPreparationListLocalSmall);
        }
        renderRightList();
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // All three tree caches are rebuilt on every search, even when the text is empty and only
        // a tip is shown.
        rebuildOrgTreeCache();
        rebuildTemplateTreeNodeCache();
        rebuildTemplateCataLogTreeNodeCache();
        String lefttab = getCurrentTab();
        Search search = (Search) searchEnterEvent.getSource();
        String key = search.getKey();
        String text = searchEnterEvent.getText();
        if (StringUtils.isNotEmpty(text)) {
            // "searchap" and "searchap1" search the org or template tree, depending on the left
            // tab. "tsearchap" searches the template catalog tree. Other keys do nothing. An empty
            // cache ends the search quietly.
            if (!StringUtils.equals("searchap", key) && !StringUtils.equals("searchap1", key)) {
                if (StringUtils.equals("tsearchap", key)) {
                    Map<String, TreeNode> treeNodesMap = this.getTemplateCataLogTreeNodeCacheMap();
                    if (treeNodesMap == null || treeNodesMap.isEmpty()) {
                        return;
                    }

                    this.searchTree(text, "templatecatalogtree", treeNodesMap);
                }
            } else {
                Map<String, TreeNode> treeNodesMap;
                if ("orgtab".equals(lefttab)) {
                    treeNodesMap = this.getOrgTreeNodesCacheMap();
                    if (treeNodesMap == null || treeNodesMap.isEmpty()) {
                        return;
                    }

                    this.searchTree(text, "orgtree", treeNodesMap);
                } else if ("templatetab".equals(lefttab)) {
                    treeNodesMap = this.getTemplateTreeNodesCacheMap();
                    if (treeNodesMap == null || treeNodesMap.isEmpty()) {
                        return;
                    }
                    this.searchTree(text, "templatetree", treeNodesMap);
                }
            }
        } else {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请输入编码或名称后按回车键。", "ReportSchemeEditPlugin_1", "epm-eb-formplugin", new Object[0]));
        }

    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The relation cache is also removed on the "confirmexit" and direct exit paths.
        removeRelationCache();
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        setExportBtnEnableByNodeId(getFocusNodeId());// 设置导出按钮是否可用
        if ("orgtab".equals(tabKey) || "templatetab".equals(tabKey)) {
            SplitContainer splitContainer = this.getControl("splitcontainerap");
            if ("templatetab".equals(tabKey)) { // 收缩或展开左侧
                splitContainer.hidePanel(SplitDirection.left, true);
                // Entity ids left from an earlier template tab visit are reset, so the list is not
                // filtered by an old selection.
                this.getPageCache().put("templateEntityIds", "");
            } else {
                splitContainer.hidePanel(SplitDirection.left, false);
            }
            // Select-all and paging marks belong to the previous tab's list, so both are cleared.
            this.getPageCache().put("totalSelect", "");// 切换页签，全选、反选标记清空
            this.getPageCache().put("currentPageIndex", "");// 切换页签，分页标记清空
            // The template tree is built at most once per page. "hasBuildTemplateTree" stops a
            // rebuild even when the tree cache is still empty.
            if ("templatetab".equals(tabKey) && this.getTemplateTreeNodesCacheMap().size() == 0) {
                String hasBuildTemplateTree = this.getPageCache().get("hasBuildTemplateTree");
                if (StringUtils.isBlank(hasBuildTemplateTree)) {
                    this.buildLeftTree();
                    this.getPageCache().put("hasBuildTemplateTree", "true");
                }
                this.searchRenderReportList();
            } else {
                this.searchRenderReportList();
            }
        } else if (tabKey != null && "reporttab".equals(((Tab) tabSelectEvent.getSource()).getKey())) {
            if (isModified() && canSaveReport()) {
                // The target tab is kept here because the switch is only finished later, in
                // confirmCallBack under "tabSelectedCallback", which replays it through
                // fireReportTabSelectedEvent.
                getPageCache().put("pendingSwitchTabKey", tabKey);
                showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]),
                        "tabSelectedCallback");// 当前报表发生变化，提示是否需要保存
            } else {
                // 缓存上一个页签选中的单元格
                TabInfo prevSelectedTab = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
                // The old tab's selected cell is stored before the switch, and restoreCellSelect
                // puts it back when that tab is shown again.
                if (prevSelectedTab != null) {
                    getRptPluginCommonLogic().cacheLastSelectCell(prevSelectedTab.getTabKey());
                }
                // 1.设置选中页签
                this.getRptPluginCommonLogic().getTabManager().setSelectTabInfo(tabKey);
                // 2.缓存数据
                this.getRptPluginCommonLogic().cacheTabManager();
                this.getRptPluginCommonLogic().cacheLastActiveTab(tabKey);
                TabInfo tabInfo = getRptPluginCommonLogic().getTabManager().searchTab(tabKey);
                if (tabInfo != null) {
                    Object reportProcessObj = tabInfo.getUserObject("reportProcess");
                    if (reportProcessObj instanceof ReportProcess) {
                        ReportProcess reportProcess = (ReportProcess) reportProcessObj;
                        Long schemeAssignId = getSchemeAssignInHyperLink();
                        Long schemeOrgViewId = getSchemeOrgViewId();
                        // 1.设置appid 2.设置互斥keys
                        getRptPluginCommonLogic().setAppId();
                        // Mutex keys are cached before the report loads, and processMutex applies
                        // them after the buttons are set.
                        cacheMutexKey(reportProcess);
                        getPageCache().put("CURRENT_ORG_VIEW", String.valueOf(schemeOrgViewId));// 组织视图id
                        getPageCache().put("current_processid", String.valueOf(schemeAssignId));
                        // The report is tied to the current scheme, assignment and org view before
                        // loading, so the load uses this quote.
                        reportProcess.setProcessQuote(new ReportProcessQuote(ProcessTypeEnum.REPORT, reportProcess.getId(),
                                getSchemeId(), schemeAssignId, schemeOrgViewId));
                        // 3.加载报表
                        try {
                            // The report panels are shown before loading. If loading throws
                            // KDBizException they are hidden again, and the return skips all
                            // button setup below.
                            getView().setVisible(true, "flexpanelap9", "flexpanelap10");

                            getRptPluginCommonLogic().loadReport(reportProcess);

                        } catch (KDBizException ex) {
                            getView().setVisible(false, "flexpanelap9", "flexpanelap10");
                            getView().showErrorNotification(ex.getMessage());
                            return;
                        }

                        getRptPluginCommonLogic().addContextMenuItems();
                        // 4.根据单据状态处理报表按钮的权限
                        this.getRptPluginCommonLogic()
                                .workFlowStatusChangedRpt(BgTaskExecuteHelper
                                        .isExistApproveBill(IDUtils.toLong(getPageCache().get("current_report_id"))));
                        // A READONLY task keeps the report visible but removes commit and turns
                        // off editing actions.
                        if (BgTaskStateEnum.READONLY.getNumber().equals(reportProcess.getStatus())) {
                            getView().setVisible(false, "commit");
                            getView().setEnable(false, "save", "btn_import_data", "currency_convert");
                        }
                        BgTaskExecuteHelper.hideExamineBtn(getView(), getModelId());
                        // 5.设置行隐藏控件
                        getView().setVisible(abstractReportPlugin instanceof DynamicReportProcess,
                                new String[] { "btn_hideemptyrows", "btn_showemptyrows" });
                        // 审批单按单据状态控制按钮显示
                        if (getRptPluginCommonLogic().isApproveBill()) {
                            // For an approval bill, status "C" hides BTNKEY_STATUS_NOTREJECT and
                            // any other status hides the longer BTNKEY_STATUS_REJECT list.
                            if (!StringUtils.equals(getRptPluginCommonLogic().getBillStatus(), "C")) {
                                getView().setVisible(false, BTNKEY_STATUS_REJECT);
                            } else {
                                getView().setVisible(false, BTNKEY_STATUS_NOTREJECT);
                            }
                            // 审批员可保存，不显示审核
                            if (currentUserIsAuditor()) {
                                getView().setEnable(true, "save");
                                getView().setVisible(false, "btn_auditreview");
                                if (CommonUtils.approveEdit(getModelId(), getView().getParentView().getFormShowParameter().getAppId())) {
                                    getView().setVisible(true, "save");
                                }
                            } else {
                                getView().setVisible(false, "btn_auditreview");
                            }
                        } else if (isFromRelationGraph()) {
                            getView().setVisible(false, "save", "commit", "cancelcommit", "approved",
                                    "examine_check", "currency_convert", "addrow", "drillthrough", "btn_import_data",
                                    "btn_export_template", "btn_attachement", "delattachement", "btn_auditreview");
                        } else {
                            getView().setVisible(false, "btn_auditreview");
                        }

                        // 处理互斥逻辑
                        processMutex();
                        getRptPluginCommonLogic().restoreCellSelect(tabKey);
                        // 隐藏撤销审核与解锁按钮
                        getView().setVisible(false, "unaudit");
                        getView().setVisible(false, "unlock");

                        this.setWeaveVisible();

                        // 报表导入导出按钮可见性
                        String billStatus = BgTaskExecuteHelper.getBillStatus(reportProcess.getId());
                        // This runs after all other button rules. For bill status "B" or "E" (any
                        // case), import is shown but turned off and export template is shown and
                        // turned on.
                        if (StringUtils.isNotBlank(billStatus)
                                && ("B".equalsIgnoreCase(billStatus) || "E".equalsIgnoreCase(billStatus))) {
                            this.getView().setVisible(true, "btn_import_data", "btn_export_template");
                            this.getView().setEnable(false, "btn_import_data");
                            this.getView().setEnable(true, "btn_export_template");
                        }
                    }
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);

        String callBackId = e.getCallBackId();
        if ("exit".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                // After the exit is confirmed, a modified report that can be saved gets a second
                // prompt, "confirmexit". Otherwise the view closes at once.
                if (isModified() && canSaveReport()) {
                    showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "ReportBySchemePlugin_1", "epm-eb-formplugin",
                            new Object[0]), "confirmexit");// 当前报表发生变化，提示是否需要保存
                } else {
                    removeRelationCache();
                    getView().close();
                }
            }
        } else if ("callback_delete_attachement".equals(callBackId) || "callback_delete_cell_attachement".equals(callBackId)) {
            getRptPluginCommonLogic().confirmCallBack(e);
        } else if ("orgcommit".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                new CommitCommandBGMReportOrg("orgcommit").execute(this);
            }
        } else if ("repeat_confirm".equals(callBackId) || "adjustAndDecomposeConfirm".equals(callBackId)
                || "confirmSort".equals(callBackId)) {
            getReportProcessPlugin().confirmCallBack(e);
        } else if ("showAllReportProcess".equals(callBackId)) {
            if (MessageBoxResult.Yes == e.getResult()) {
                // 重置标志
                isNeedPropertyChange = false;
                this.getModel().setValue("orgallchilden", true);
                isNeedPropertyChange = true;
                this.putOrgAllChildChkValue(true);
                searchRenderReportList();
            } else {
                // 重置标志
                isNeedPropertyChange = false;
                this.getModel().setValue("orgallchilden", false);
                isNeedPropertyChange = true;
            }
        } else if ("sortInfoConfirm".equals(callBackId)) {
            if (MessageBoxResult.Yes == e.getResult()) {
                this.getView().getPageCache().put("isFromItemClickSave", "true");
                new SaveCommand().execute(this);
            } else {
                this.handleCommit("commit");
            }
        }
        // This block runs after the chain above, whatever branch matched there. It handles the
        // save prompts raised by tabSelected ("tabSelectedCallback"), by the exit branch
        // ("confirmexit") and by handleCommit ("saveTipCallback"). Yes saves first and No marks
        // the report unmodified; then the switch below finishes the interrupted action.
        if ("tabSelectedCallback".equals(callBackId) || "confirmexit".equals(callBackId) || "btn_close".equals(callBackId)
                || "treepanelswitchrpt".equals(callBackId) || "saveTipCallback".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {// 保存当前报表事件
                getReportProcessPlugin().saveReportData();
                if ("saveTipCallback".equals(callBackId)) {
                    // handleCommit checks isModified again after the save, so it either prompts
                    // once more or goes on to commit.
                    this.handleCommit("commit");
                }
            } else {
                getReportProcessPlugin().setModified(false);
            }
            switch (callBackId) {
            case "tabSelectedCallback":
                this.fireReportTabSelectedEvent(getPageCache().get("pendingSwitchTabKey"));
                break;
            case "confirmexit":
                removeRelationCache();
                getView().close();
                break;
            case "btn_close":
                customEvent(new CustomEventArgs(this, "reporttab", "closeTab",
                        getView().getPageCache().get("current_report_id")));
                break;
            case "treepanelswitchrpt":
                this.switchShowLeftPanel(true);
                break;
            case "saveTipCallback":
                this.refreshReport();
                break;
            default:
                break;
            }
        }
        // Any id with the "viewdimchange_" prefix goes to the report process plugin, even if an
        // earlier branch already handled it.
        if (callBackId != null && callBackId.startsWith("viewdimchange_")) {
            getReportProcessPlugin().confirmCallBack(e);
        }
    }

    private void handleCommit(String commit) {
        if (isModified() && canSaveReport()) {
            this.showConfirm(
                    ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin",
                            new Object[0]),
                    "saveTipCallback");
        } else {
            // The submit type cached here is always "commit", whatever key is passed in. The
            // status is updated before the commit plugin runs.
            getPageCache().put("submitType", "commit");
            this.updateReportStatus();
            this.getCommitPlugin(commit).execute(this);
        }
    }

    private void fireReportTabSelectedEvent(String tabKey) {
        TabSelectEvent event = new TabSelectEvent(getView().getControl("reporttab"), tabKey);
        this.tabSelected(event);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        log.info("closedCallBack:{}", key);
        if ("modelclick".equals(key)) {
            if (evt.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
                if (returnData != null && returnData.size() > 0) {

                    // Only the first returned row is used. A selection with more rows still
                    // switches to one model.
                    Long modelId = IDUtils.toLong(returnData.get(0).getPrimaryKeyValue());

                    // Open tabs and selection caches are cleared only when the chosen model
                    // differs from the cached "modelid". Picking the same model keeps them.
                    if (!modelId.toString().equals(getPageCache().get("modelid"))) {
                        getRptPluginCommonLogic().clearTabManager();
                        clearSelectCache();

                    }
                    this.getModel().setValue("model", modelId);
                    this.getPageCache().put("modelid", modelId.toString());
                    Label modellabel = this.getControl("modellabel");
                    modellabel.setText(returnData.get(0).getName());
                    UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);

                    BgTaskExecuteHelper.hideExamineBtn(getView(), getModelId());

                    // 切换模型后，清除查询条件
                    this.clearFilterConditionValue();
                    Tab lefttab = this.getControl("lefttab");
                    lefttab.activeTab("orgtab");
                    // "currentTab" is forced to "orgtab" only while initPageData runs and is
                    // cleared to "" at the end.
                    this.getPageCache().put("currentTab", "orgtab");
                    // 清除勾选的子节点数据
                    this.isNeedPropertyChange = false;
                    this.getModel().setValue("orgallchilden", false);
                    this.putOrgAllChildChkValue(false);
                    this.isNeedPropertyChange = true;

                    // Template quotes of the new model are upgraded before the page data is
                    // rebuilt from it.
                    new QuoteTemplateUpgradeService().upgradeTemplateQuote(getModelId());
                    this.initPageData(true, true);
                    this.getPageCache().put("currentTab", "");
                }
            }
        } else if ("floatpasteupdate".equals(key) || "insertFloatRows".equals(key) || "customSort".equals(key)) {
            getReportProcessPlugin().closedCallBack(evt);
        } else if ("callback_upload_attchement".equals(key) || "currency_convert".equals(key) || "exportReport".equals(key)) {
            getRptPluginCommonLogic().closedCallBack(evt);
        } else if ("callback_upload_cell_attchement".equals(key)) {
            Object backData = evt.getReturnData();
            this.setCellTag(backData);
        } else if ("DIM_FORM_CLOSE".equals(key)) {
            // 创建审批单后，刷新工作流按钮状态
            Object res = evt.getReturnData();
            // Only a returned true shows the success message. The workflow buttons are refreshed
            // either way.
            if (res != null && (Boolean) res) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("创建审批单成功", "BgTaskExecutePlugin_17", "epm-eb-formplugin", new Object[0]));
            }
            this.workFlowStatusChanged();
        } else if ("importData".equals(key)) {// 导入后的操作
            handleImportCloseCallBack(evt);
        } else if ("refreshCell".equals(key)) {
            // Refresh runs only after a report plugin has been set.
            if (abstractReportPlugin != null) {
                clickRefresh();
            }
        } else if ("commit".equals(key)) {
            String submitType = (String) evt.getReturnData();
            // A null or empty return means nothing was submitted, so the buttons and message stay
            // unchanged.
            if (kd.bos.util.StringUtils.isNotEmpty(submitType)) {
                this.workFlowStatusChanged();
                this.getView().showSuccessNotification(ResManager.loadKDString("提交成功", "BgApplySplitBillPlugin_6", "epm-eb-formplugin", new Object[0]));
            }
        } else if ("closeTip".equals(key)) {
            this.getView().close();
        } else if ("importDataCloseCallBack".equals(key)) {
            endImportDataCloseCallBack(evt);
        } else if ("exportReportList".equals(key)) {
            this.exportReportList(evt);
        } else if ("exportCloseCallBack".equals(key)) {
            this.handleExportCloseCallBack(evt.getReturnData());
        }
        else if("examineCheckReport".equals(key)) {
        	this.examineCheckReportCallBack(evt);
        }
        else if("exportReportByOrg".equals(key)){
            exportReportByOrg(evt);
        }
    }
}

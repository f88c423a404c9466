package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.command.ListPanelDraw;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.utils.EbBaseDataEditUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.utils.ReportVar.VarException;

/**
 * Task execution list page: a left tree of task lists, organizations, tasks and reports, with
 * reports opened in closable tabs on the right.
 */
public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission, BgTaskExecuteConstant, HyperLinkClickListener,
        IBgTaskExecutePlugin, EbMembPerm, IRptMutexSupport, EntryGridBindDataListener, FilterContainerInitListener, MainPage {

    private AbstractReportPlugin abstractReportPlugin = null;

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, BgTaskExecutePlugin.class);

    private void closeTabs(Set<String> keys) {
        if (keys != null && !keys.isEmpty()) {
            TabManager tabManager = getTaskTabManager();
            TabAp tabap = new TabAp();
            tabap.setKey("reporttab");
            tabap.setName(new LocaleString("reporttab"));
            tabap.setGrow(0);
            // clear tabManager.

            keys.forEach(k -> tabManager.releaseTabByKey(k));

            //reset tabs by tabManager .
            Iterator<TabInfo> it = tabManager.iterator();
            while (it.hasNext()) {
                TabInfo tab = it.next();
                TabPageAp page = new TabPageAp();
                page.setKey(tab.getTabKey());
                page.setName(new LocaleString(tab.getTabName()));
                tabap.getItems().add(page);
            }
            // set the default busy tip.
            Map<String, Object> features = tabap.createControl();
            Map<String, Object> busyTips = new HashMap<>(1);
            busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "BgTaskExecutePlugin_5", "epm-eb-formplugin", new Object[0]));
            features.put("busyTip", busyTips);
            getView().updateControlMetadata("reporttab", features);
            // enable closable property to true.
            Map<String, Object> closeMap = new HashMap<>(16);
            closeMap.put("closable", true);
            keys.forEach(key -> getView().updateControlMetadata(key, closeMap));
            // The tab manager is cached again only after every change, so the cached copy matches
            // the rebuilt tabs.
            cacheTaskTabManager();
            // With no tab left the page goes back; otherwise the first tab is selected only if the
            // current tab was among those closed.
            if (tabManager.getTabCount() == 0) {
                clickBack();
            } else {
                // current selected tab key is closed.
                // trigger the first tab's selected event.
                String currentTabKey = this.getPageCache().get("current_node_id");
                if (keys.contains(currentTabKey)) {
                    TabInfo firstTabInfo = tabManager.getFirstTabInfo();
                    if (firstTabInfo != null) {
                        tabManager.setSelectTabInfo(firstTabInfo.getTabKey());
                        fireClickTreeNodeAndFocus(firstTabInfo.getTabKey());
                    }

                }
            }

        }
    }

    private void closeTab(String key) {
        closeTabs(Collections.singleton(key));
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Controls with these key prefixes belong to the report, so their lookup goes to the
        // report process plugin.
        if (e.getKey().startsWith("formult`") || e.getKey().startsWith("showpath-name") || e.getKey().startsWith("cellf7")) {
            getReportProcessPlugin().onGetControl(e);
        }
    }

    private void setModelObject(Object modelObject) {
        getModel().getDataEntity().set("model", modelObject);
        this.updateModelLables();
    }

    /**
     * Assumes a model has been set; both labels show the same model name.
     */
    private void updateModelLables() {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        String modelname = model.getString("name");
        Label control = (Label) this.getControl("modellabel");
        control.setText(modelname);
        Label label = (Label) this.getControl("modellabelrpt");
        label.setText(modelname);
    }

    /**
     * do click Tree Node.
     *
     * @param evt
     */
    public void clickTreeNode(TreeNodeEvent evt) {
        // click the node to open child.
        String nodeId = (String) evt.getNodeId();
        TreeNode root = this.getCacheLeftRoot();
        TreeNode node = null;
        if (root != null) {
            node = root.getTreeNode(nodeId, 10);
        }
        // Runs before the null checks so the export buttons are updated even for a blank or
        // unknown node id.
        setExportBtnEnableByNodeId(nodeId);
        if (root == null || node == null) {
            return;
        }
        // The page cache is filled before the switch because ListPanelDraw and showFinReport read
        // the current task list, org and task from it.
        cacheNodeInfo(node, root);
        String type = nodeId.substring(nodeId.length() - 1);
        this.getView().setVisible(true, new String[]{"flexpanelap14"});
        switch (type) {
            case "1":
            case "2":
            case "3":
                //需要变成编辑还是查看状态。
                if (type.equalsIgnoreCase("1")) {
                    getView().setEnable(Boolean.FALSE, new String[]{"batch_commit", "examinecheck_inlist"});
                } else {
                    getView().setEnable(Boolean.TRUE, new String[]{"batch_commit", "examinecheck_inlist"});
                }
                // Supervisors lose the assigner column and everyone else loses the executor
                // column.
                if ("supervisor".equals(getUserRole())) {
                    this.getView().setVisible(false, new String[]{"ls_assigner"});
                } else {
                    this.getView().setVisible(false, new String[]{"ls_executor"});
                }
                ListPanelDraw listPanelDraw = new ListPanelDraw(this.getModelId(), this.getUserRole(), this.getPageCache().get("current_taskp"), this.getPageCache().get("current_org"), this.getPageCache().get("current_task"), this.getPageCache().get("filterCache"), this.getView(), node.getId().endsWith("1"));
                listPanelDraw.build(true);
                getView().updateView("entryentity");
                if (this.isShowExamineReportList()) {
                    treeNodeForExamineReport();
                }
                break;
            case "4":
                try {
                    showFinReport(node);
                } catch (VarException e) {
                    log.error(e);
                    // 科目属性错误，关闭tab
                    closeNovalidTab(e);
                } catch (KDBizException ex) {
                    log.error(ex);
                    throw new KDBizException(ThrowableHelper.getMessage(ex));
                } catch (Exception ex) {
                    log.error(ex);
                    throw new KDBizException(ThrowableHelper.getMessage(ex));
                }
                break;

            default:
                break;
        }
        // Supervisors never get editing or commit actions; everyone else loses the supervisor
        // submit buttons.
        if (this.isSupervisorView()) {
            setItemvisible(false, "save", "commit", "batch_commit", "cancelcommit", "approved", "btn_dataunit", "examine_check", "currency_convert", "btn_export_template", "btn_import_data", "btn_batch_import_data", "orgcommit");
        } else {
            setItemvisible(false, "submits", "submits1");
        }

        setVisibleAndEnable();
        setWeaveVisible(node);
    }

    /**
     * 根据node节点id设置导出按钮的可用性
     *
     * @param nodeId
     */
    private void setExportBtnEnableByNodeId(String nodeId) {
        // A blank node id both disables and hides the buttons.
        if (org.apache.commons.lang3.StringUtils.isBlank(nodeId)) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"btn_export_data", "btn_batch_import_data"});
            this.getView().setVisible(false, new String[]{"btn_export_data", "btn_batch_import_data"});
            return;
        }
        // Only organization nodes (type 2) get export and batch import. Relation-graph views keep
        // whatever state the buttons already had.
        String type = nodeId.substring(nodeId.length() - 1);
        if (!this.isFromRelationGraph()) {
            this.getView().setEnable(Boolean.valueOf("2".equals(type)), new String[]{"btn_export_data", "btn_batch_import_data"});
            this.getView().setVisible("2".equals(type), new String[]{"btn_export_data", "btn_batch_import_data"});
        }
    }

    /**
     * 关闭存在不合法的var科目的tab
     *
     * @param e
     */
    private void closeNovalidTab(VarException e) {
        // The key is read before closeTab, because closing may select another tab and overwrite
        // current_node_id.
        String noteid = this.getPageCache().get("current_node_id");
        closeTab(noteid);
        TabManager tabManager = getTaskTabManager();
        // With a single tab left, that tab is also released and the error is thrown instead of
        // shown as a notification.
        if (tabManager != null && tabManager.getTabCount() == 1) {
            tabManager.releaseTabByKey(noteid);
            cacheTaskTabManager();
            throw new KDBizException(e.getMessage());
        }
        getView().showErrorNotification(e.getMessage());
    }

    /**
     * 缓存当前选中的节点的相关信息
     *
     * @param node
     * @param root
     */
    private void cacheNodeInfo(TreeNode node, TreeNode root) {
        if (node == null || root == null) {
            return;
        }

        String nodeId = node.getId(); // 节点Id
        String parentId = node.getParentid(); // 父节点ID
        TreeNode parentNode = root.getTreeNode(parentId, 10);
        // Node ids end in a type digit: 1 task list, 2 organization under a task list, 3
        // organization and task, 4 report. Segments are split on "_", so each case reads the ids
        // it needs from this node, its parent or its grandparent.
        String type = nodeId.substring(nodeId.length() - 1);
        IPageCache pageCache = this.getPageCache();
        pageCache.put("current_node_id", nodeId);
        switch (type) {
            case "1":
                // Selecting a higher level drops every deeper key, so later code never sees a
                // task, org or report left over from an earlier selection.
                pageCache.put("current_taskp", nodeId.split("_")[0]);
                pageCache.remove("current_task");
                pageCache.remove("current_org");
                pageCache.remove("current_rpt");
                pageCache.remove("CURRENT_RPT_TEMPLATE_TYPE");
                pageCache.remove("current_processid");
                break;
            case "2":
                pageCache.put("current_org", nodeId.split("_")[1]);
                pageCache.put("current_taskp", nodeId.split("_")[0]);
                pageCache.remove("current_task");
                pageCache.remove("current_rpt");
                pageCache.remove("CURRENT_RPT_TEMPLATE_TYPE");
                pageCache.remove("current_processid");
                break;
            case "3":
                pageCache.put("current_taskp", parentId.split("_")[0]);
                pageCache.put("current_org", nodeId.split("_")[0]);
                pageCache.put("current_task", nodeId.split("_")[1]);
                pageCache.remove("current_rpt");
                pageCache.remove("CURRENT_RPT_TEMPLATE_TYPE");
                pageCache.remove("current_processid");
                break;
            case "4": {
                // A report node's parent is an "org_task" node whose own parent carries the task
                // list id, so parentNode must be found within the search depth.
                String taskp = parentNode.getParentid().split("_")[0];
                String org = parentId.split("_")[0];
                String task = parentId.split("_")[1];
                String rpt = nodeId.split("_")[1];
                pageCache.put("current_taskp", taskp);
                pageCache.put("current_org", org);
                pageCache.put("current_task", task);
                pageCache.put("current_rpt", rpt);
                // Node data is cast to a HashMap here and to a LinkedHashMap in
                // cacheCurrentReportId, so report nodes must carry a LinkedHashMap.
                pageCache.put("CURRENT_RPT_TEMPLATE_TYPE", (String) ((HashMap) node.getData()).get("templatetype"));
                pageCache.put("current_rpt_type", (String) ((HashMap) node.getData()).get("reporttype"));
                pageCache.put("current_processid", (String) ((HashMap) node.getData()).get("processid"));
                break;
            }
            default:
                break;
        }
    }

    private void openUserPage(String id) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_personmessage");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("executorid", id);
        this.getView().showForm(formShowParameter);
    }

    private void openSubmitDetailPage(String taskid, String templateId, String orgId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_submitdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("taskId", taskid);
        formShowParameter.setCustomParam("templateId", templateId);
        formShowParameter.setCustomParam("orgId", orgId);
        formShowParameter.setCustomParam("tasklistId", IDUtils.toLong(this.getPageCache().get("current_taskp")));
        formShowParameter.setCustomParam("processStatusMap", this.getView().getPageCache().get("reportProcessStatusMap"));
        this.getView().showForm(formShowParameter);
    }

    private void openSubmitDetailPage(List<QFilter> qFilters) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_submitdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        // This overload passes the filters as a Base64 string instead of separate ids; both
        // overloads pass the cached process status map.
        formShowParameter.setCustomParam("Qfilters", SerializationUtils.serializeToBase64(qFilters));
        formShowParameter.setCustomParam("processStatusMap", this.getView().getPageCache().get("reportProcessStatusMap"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * show report panel
     *
     * @param node
     */
    private void showFinReport(TreeNode node) {
        if (node == null) {
            return;
        }
        // The examine-report list takes the place of the report panel, so nothing below runs in
        // that mode.
        if (this.isShowExamineReportList()) {
            treeNodeForExamineReport();
            return;
        }
        Long taskId = IDUtils.toLong(this.getPageCache().get("current_task"));

        // check the task.
        Set<Long> set = new HashSet<>(16);
        set.add(taskId);
        if (!checkPreTask(set, 2)) {
            return;
        }
        //隐藏流程视图
        this.showExamineReportListPanel(false);

        // show the report control panel
        this.getView().setVisible(true, new String[]{"floatmenuap"});
        this.setItemvisible(true, new String[]{"multrptpanel", "eb_dimpanel", "btn_save", "btn_dataunit"});

        // auto fold left panel.
        if (!this.isLeftTreeLocked()) {
            this.switchShowLeftPanel(false);
        }

        // clear the cached dim member permission.
        EbBaseDataEditUtil.clearBaseDataQfilterCache(this.getView());
        // report content.
        this.getView().updateView("multrptpanel");
        enableAllReportToolbar();
        // report dimension panel.
        this.getView().updateView("eb_dimpanel");
        this.setItemvisible(false, this.enableToolbarItemList());
        this.setItemvisible(false, new String[]{"flexpanelap21", "flexpanelap1", "flexpanelap2", "fieldsetpanelap"});
        // Shown again after the hide calls above, so these items stay visible whatever
        // enableToolbarItemList returns.
        this.setItemvisible(true, new String[]{"multrptpanel", "eb_dimpanel", "btn_save", "btn_dataunit"});
        // cache the id of current report
        this.cacheCurrentReportId(node);
        cacheCurrentSubTaskId(node);
        this.loadReport(node);
        RptPluginCommonLogic.getInstance(this).addContextMenuItems();
        this.workFlowStatusChanged();
        // change the report to readonly .
        if (this.isReadonly()) {
            getView().setVisible(false, new String[]{"commit"});
            getView().setEnable(Boolean.valueOf(false), new String[]{"save", "btn_import_data", "currency_convert"});
        }
        this.setItemvisible(abstractReportPlugin instanceof DynamicReportProcess, new String[]{"btn_hideemptyrows", "btn_showemptyrows"});
        if (isApproveBill()) {
            String status = this.getBillStatus();
            // Outside status "C", save stays hidden unless approval editing is allowed for this
            // model and app.
            if (!StringUtil.equals(status, "C")) {
                getView().setVisible(false, new String[]{"save"});
                if (CommonUtils.approveEdit(this.getModelId(), getView().getParentView().getFormShowParameter().getAppId())) {
                    getView().setVisible(true, new String[]{"save"});
                    getView().setEnable(Boolean.valueOf(true), new String[]{"save"});
                }
            }

            if (currentUserIsAuditor()) {
                //部分可用,其他为不可用
                getView().setEnable(Boolean.valueOf(true), new String[]{"save", "btn_import_data", "btn_export_template"});
                getView().setVisible(false, new String[]{"btn_auditreview"});
            } else {
                getView().setVisible(false, new String[]{"btn_auditreview"});
            }
        } else if (isFromRelationGraph()) {
            getView().setVisible(false, new String[]{"save"});
            getView().setVisible(false, new String[]{"btn_auditreview"});
        } else {
            getView().setVisible(false, new String[]{"btn_auditreview"});
        }
        // Runs last so the mutex handling sees the final toolbar state.
        this.processMutex();
        // restore the selected cell of this report node.
        this.getRptPluginCommonLogic().restoreCellSelect(node.getId());

    }

    private void cacheCurrentSubTaskId(TreeNode node) {
        Object data = node.getData();
        // Without a processid nothing is queried. When no row is found, any earlier subtaskid
        // stays in the cache.
        if (data == null || ((Map) data).get("processid") == null) {
            return;
        }
        Long processId = IDUtils.toLong(((Map) data).get("processid"));
        DynamicObject obj = QueryServiceHelper.queryOne("eb_taskprocess", "task", new QFilter("id", "=", processId).toArray());
        if (obj != null) {
            getPageCache().put("subtaskid", obj.getString("task"));
        }
    }

    private void cacheCurrentReportId(TreeNode node) {
        String orgId = this.getPageCache().get("current_org");
        String taskListIds = this.getPageCache().get("current_taskp");
        LinkedHashMap nodeData = (LinkedHashMap) node.getData();
        // Requires a cached org and task list and non-empty node data; otherwise the earlier
        // current_report_id is kept.
        if (!StringUtils.isNotEmpty(orgId) || !StringUtils.isNotEmpty(taskListIds) || nodeData == null || nodeData.isEmpty()) {
            return;
        }
        QFilter qFilter = new QFilter("id", "=", IDUtils.toLong(taskListIds));
        DynamicObject tasklist = BusinessDataServiceHelper.loadSingle("eb_tasklist", "year, version, datatype", qFilter.toArray());
        if (tasklist == null) {
            // A missing task list means the cached ids are out of date, so the user is asked to
            // reopen the page.
            throw new KDBizException(ResManager.loadKDString("数据已变更，请重新进入页面。", "BgTaskExecutePlugin_92", "epm-eb-formplugin", new Object[0]));
        }
        Long year = tasklist.getLong("year.id");
        Long version = tasklist.getLong("version.id");
        Long datatype = tasklist.getLong("datatype.id");
        String template = (String) nodeData.get("templateid");
        QFilter reportProcessFilter = new QFilter("entity", "=", IDUtils.toLong(orgId));
        // The report process is matched on the org plus the task list's year, version and data
        // type, and on the node's template.
        reportProcessFilter.and("period", "=", year);
        reportProcessFilter.and("version", "=", version);
        reportProcessFilter.and("datatype", "=", datatype);
        reportProcessFilter.and("template", "=", IDUtils.toLong(template));
        DynamicObject report = QueryServiceHelper.queryOne("eb_reportprocess", "id", reportProcessFilter.toArray());
        if (report != null) {
            this.getPageCache().put("current_report_id", report.getString("id"));
        }
    }


    private boolean isSupervisorView() {
        return "supervisor".equals(this.getView().getFormShowParameter().getCustomParam("role"));

    }

    /**
     * 执行人和复核人都要显示 填报数据页面不显示改复核数据
     *
     * @param qb
     */
    @Override
    public void filterCurrentUser(QFBuilder qb) {
        // Supervisors are filtered by the entry's supervisor. In approval bills no executor filter
        // is added, so other users' rows are not excluded.
        if (qb == null) {
            return;
        }
        if (isSupervisorView()) {
            qb.add("entryentity.supervisor", "=", this.getUserId());
        } else {
            if (!this.isApproveBill()) {
                qb.add("executor", "=", this.getUserId());
            }
        }
    }

    private void enableAllReportToolbar() {
        SpreadContainer spreadContainer = new SpreadContainer(this.getView(), this.getSpreadKey());
        spreadContainer.lockToolbarItems(new ArrayList(16), ToolBarItemsEnum.getValuesNoMerge());
        spreadContainer.hideContextMenuItems(new ArrayList(16), Arrays.asList(ContextMenuItemsEnum.values()));
    }
}

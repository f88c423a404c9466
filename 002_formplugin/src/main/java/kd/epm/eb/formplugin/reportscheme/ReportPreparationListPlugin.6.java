package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.quote.QuoteTemplateUpgradeService;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.constant.EnterPageFromEnum;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.templateperm.vo.SearchResult;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
    BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener,
    IReportBySchemePlugin, EbMembPerm, IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener,
    MainPage {

    /** 按报表类型加载的报表处理插件 */
    private AbstractReportPlugin abstractReportPlugin = null;

    /**
     * 递归获取当前节点的所有子节点信息
     * @param rootNode
     * @param allChildren 传参，要存入的集合
     */
    private void getAllChildren(TreeNode rootNode, List<TreeNode> allChildren) {
        // Siblings are added together before their descendants; a null node or a leaf adds
        // nothing.
        if (rootNode == null || CollectionUtils.isEmpty(rootNode.getChildren())) {
            return;
        }
        List<TreeNode> children = rootNode.getChildren();
        allChildren.addAll(children);
        for (TreeNode child : children) {
            getAllChildren(child, allChildren);
        }
    }

    // 在搜索结果中切换到上一条/下一条，并定位树节点
    private void searchNext(int i, String treeName) {
        // Caches are rebuilt first so the node maps read below match the current trees.
        rebuildOrgTreeCache();
        rebuildTemplateTreeNodeCache();
        rebuildTemplateCataLogTreeNodeCache();
        IPageCache pageCache = getPageCache();
        Map<Long, Member> memberMap = buildOrgMemberMap();

        Tab lefttab = this.getControl("lefttab");
        String currentTab = lefttab.getCurrentTab();
        Map<String, TreeNode> treeNodesMap = new HashMap<>(16);
        // With no tree name, the tree comes from the current left tab; a given name always reads
        // the catalog tree cache.
        if (StringUtils.isEmpty(treeName)) {
            if ("orgtab".equals(currentTab)) {
                treeNodesMap = getOrgTreeNodesCacheMap();
                if (treeNodesMap == null || treeNodesMap.size() == 0) {
                    return;
                }
                treeName = "orgtree";
            } else if ("templatetab".equals(currentTab)) {
                treeNodesMap = getTemplateTreeNodesCacheMap();
                if (treeNodesMap == null || treeNodesMap.size() == 0) {
                    return;
                }
                treeName = "templatetree";
            }

        } else {
            treeNodesMap = getTemplateCataLogTreeNodeCacheMap();
            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                return;
            }
        }
        // Results are cached per tree, e.g. "orgtreesearch_result" for the organization tree.
        String searchResultCache = pageCache.get(treeName + "search_result");
        if (searchResultCache != null) {
            SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);
            TreeNode next = result.next(i);
            TreeView tree = this.getControl(treeName);
            // next(i) returns null at either end; a positive i means moving forward, so the tip
            // says the last item was reached, otherwise the first.
            if (next == null) {
                if (i > 0) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("当前选中的是最后一条内容。", "TemplateUserPermPlugin_6", "epm-eb-formplugin"));
                } else {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("当前选中的是第一条内容。", "TemplateUserPermPlugin_7", "epm-eb-formplugin"));
                }
            } else {
                String rootNodeCache = this.getPageCache().get(treeName);
                if (rootNodeCache != null) {
                    TreeNode root = (TreeNode) SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class);
                    // Ancestors are expanded before focusing so the found node is visible in the
                    // tree.
                    expandSearchTreeNode(tree, root, treeName, next, treeNodesMap, memberMap);
                    tree.focusNode(next);
                }
                // Only a catalog tree hit changes the cached template entity id.
                if (StringUtils.equals("templatecatalogtree", treeName)) {
                    cacheTemplateEntityId(next.getId());
                }
                searchRenderReportList();

                // The SearchResult is a deserialized copy, so it is written back to keep the
                // position reached by next(i) for the following click.
                pageCache.put(treeName + "search_result", ObjectSerialUtil.toByteSerialized(result));
            }
        } else {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先搜索需要的内容。", "TemplateUserPermPlugin_8", "epm-eb-formplugin"));
        }
    }

    /**
     * 弹出模型选择面板
     */
    private void showModelForm() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("epm_model");
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        // The action id "modelclick" identifies this dialog when its close callback is handled.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "modelclick"));
        List<QFilter> qFilterList = ((BasedataEdit) this.getControl("model")).getQFilters();
        // A null filter list is replaced by an empty one before it is handed to
        // ListFilterParameter.
        if (qFilterList == null) {
            qFilterList = new ArrayList<>(16);
        }
        addSpecialParam(listShowParameter);
        // Preselects the current model in the dialog.
        listShowParameter.setSelectedRow(this.getModelId());
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        this.getView().showForm(listShowParameter);
    }

    /**
     * 刷新报表任务列表
     */
    private void refreshReportList() {
        // The cache id and the ticked ids are cleared before reloading so ids from the old list
        // are not carried into the new one.
        clearCacheId();
        //重置勾选
        clearSelectCache();
        initPageData(false, false);
    }

    /**
     * 清除totalSelect缓存
     */
    private void clearSelectCache() {
        // Stored as an empty string rather than removed; readers treat an empty value as no
        // selection.
        getPageCache().put("totalSelect", "");
    }

    /**
     * 获取当前页签打开的树
     *
     * @return 当前页签
     */
    private String getCurrentTab() {
        // A cached tab name takes precedence over the tab control's own state.
        String currentTab = this.getPageCache().get("currentTab");
        if (StringUtils.isNotBlank(currentTab)) {
            return currentTab;
        }
        Tab lefttab = this.getControl("lefttab");
        return lefttab.getCurrentTab();
    }

    /**
     * 获取当前聚焦的树节点id
     *
     * @return 当前聚焦节点id
     */
    private String getFocusNodeId() {
        // Returns an empty string, never null, when nothing is focused or another tab is active.
        String currentTab = getCurrentTab();
        if ("orgtab".equals(currentTab)) {
            TreeView orgTree = this.getControl("orgtree");
            Map<String, Object> focusNode = orgTree.getTreeState().getFocusNode();
            if (focusNode != null && focusNode.size() != 0) {
                return focusNode.get("id").toString();
            }
            return "";
        } else if ("templatetab".equals(currentTab)) {
            TreeView templateTree = this.getControl("templatetree");
            Map<String, Object> focusNode = templateTree.getTreeState().getFocusNode();
            if (focusNode != null && focusNode.size() != 0) {
                return focusNode.get("id").toString();
            }
            return "";
        }
        return "";
    }

    /**
     * 绑定值被F7修改后监听
     *
     * @param listener 需要绑定的监听器
     * @param keys 需要绑定的字段标识
     */
    private void addAfterF7SelectListener(AfterF7SelectListener listener, String... keys) {
        IFormView iFormView = this.getView();
        // A missing view or control is skipped without error.
        if (iFormView != null) {
            for (String key : keys) {
                BasedataEdit basedataEdit = (BasedataEdit) iFormView.getControl(key);
                if (basedataEdit != null) {
                    basedataEdit.addAfterF7SelectListener(listener);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("modelswitch", "btn_export_data", "treepanelswitchrpt", "btn_refresh",
            "btn_batchcommit", "btn_batchopen", "searchbefore", "searchnext", "tsearchbefore", "tsearchnext",
            "searchbefore1", "searchnext1");
        this.addItemClickListeners("toolbarap", "toolbaraprpt", "btn_export_data", "floatmenuap");
        this.addF7SelectListener(this, "year", "datatype", "version", "schemecondition");
        this.addAfterF7SelectListener(this, "year", "datatype", "version", "schemecondition");

        Tab lefttab = this.getControl("lefttab");
        lefttab.addTabSelectListener(this);
        Label label = (Label) this.getView().getControl("orgcommit");
        label.addClickListener(this);

        //树节点的单击事件

        //模板树
        TreeView templateTreeView = this.getControl("templatetree");

        //组织树
        TreeView orgTreeView = this.getControl("orgtree");
        TreeView catalogView = this.getControl("templatecatalogtree");

        templateTreeView.addTreeNodeClickListener(this);
        orgTreeView.addTreeNodeClickListener(this);
        catalogView.addTreeNodeClickListener(this);

        // 搜索框回车监听
        Search search = this.getControl("searchap");
        search.addEnterListener(this);

        Search templateSearch = this.getControl("tsearchap");
        // These two search boxes are optional; the other controls bound here are assumed to exist.
        if (templateSearch != null) {
            templateSearch.addEnterListener(this);
        }

        Search temSearch = this.getControl("searchap1");
        if (temSearch != null) {
            temSearch.addEnterListener(this);
        }

        Tab reporttab = this.getControl("reporttab");
        if (reporttab != null) {
            // Both the left tab and the report tab deliver their events to tabSelected.
            reporttab.addTabSelectListener(this::tabSelected);
        }

        // 绑定根据条件F7选择的参数事件
        for (String key : BgTaskConstant.getInstance().getF7Keys()) {
            BasedataEdit basedataEdit_eb = (BasedataEdit) this.getView().getControl(key);
            if (basedataEdit_eb != null) {
                basedataEdit_eb.addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // The handler field starts as null, so it is rebuilt from the cached report type each time
        // initialize runs.
        initReportPlugin(this.getPageCache().get("current_rpt_type"));
        // Registering billlist_entity as a custom control is what makes onGetControl fire for it,
        // where it is swapped for MyEntryGridControl.
        this.getView().addCustomControls(new String[] {"billlist_entity"});
        FilterContainer fc = (FilterContainer) this.getControl("filtercontainerap");
        if (fc != null) {
            fc.getContext();
            fc.setBillFormId("eb_reportprocess");
            fc.addFilterContainerInitListener(this);
            fc.addSearchClickListener(this::filterContainerSearchClick);
            fc.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);
        }
        // The plugin class name is cached under a fixed key for other code to read.
        this.getPageCache().put("thisPluginNameKey", this.getClass().getName());
    }

    @Override
    public void initReportPlugin(String reporttype) {
        // A type that is neither fixed nor dynamic leaves the handler unchanged and skips its
        // setup.
        if (BgTemplateTypeEnum.EBFIX.getNumber().equals(reporttype)) {
            abstractReportPlugin = new FixReportProcess(this);
        } else if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reporttype)) {
            abstractReportPlugin = new DynamicReportProcess(this);
        }
        if (abstractReportPlugin != null) {
            abstractReportPlugin.setView(this.getView());
            abstractReportPlugin.initialize();
            // Process ids come from the page cache, so they reflect the report last opened on this
            // page.
            abstractReportPlugin.setProcessId(IDUtils.toLong(this.getPageCache().get("current_report_id")));
            abstractReportPlugin.setTaskProcessId(IDUtils.toLong(this.getPageCache().get("current_processid")));
            abstractReportPlugin.setProcessType(ProcessTypeEnum.REPORT.getNumber());
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

        String key = e.getKey();
        if (StringUtils.equals(key, "billlist_entity")) {
            MyEntryGridControl entryGrid = new MyEntryGridControl();
            entryGrid.setView(getView());
            entryGrid.setKey(key);
            entryGrid.setEntryKey(key);
            entryGrid.addHyperClickListener(this);
            entryGrid.setSplitPage(true);
            entryGrid.setCacheId(this.getFilterListCacheId());
            entryGrid.setSchemeObj(this.getSchemeObj());
            entryGrid.addDataBindListener(this);
            // 分录行勾选事件
            entryGrid.addSelectRowsListener(new SelectRowsEventListener() {
                @Override
                public void selectRowsChange(SelectRowsEvent evt) {
                    List<Integer> newRows = evt.getNewRows();
                    List<Integer> oldRows = evt.getOldRows();
                    // 清除取消勾选的任务
                    clearOldSelectIds(oldRows);
                    // 缓存勾选中的任务ids
                    cacheSelectIds(newRows);
                }
            });
            // The replacement grid starts empty, so the child items of the original grid are
            // copied over to keep its columns; when the event carries no control, the form tree is
            // searched for it.
            Control oldGrid = e.getControl();
            if (oldGrid == null) {
                oldGrid = this.findControl(key);
            }
            if (oldGrid instanceof EntryGrid) {
                entryGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
            }
            e.setControl(entryGrid);
        } else if (e.getKey().startsWith("formult`") || e.getKey().startsWith("showpath-name")
            || e.getKey().startsWith("cellf7")) {
            this.getReportProcessPlugin().onGetControl(e);
        }
    }

    /**
     * 清除取消勾选的任务
     * 
     * @param oldRows 取消的勾选
     */
    private void clearOldSelectIds(List<Integer> oldRows) {
        String totalSelect = this.getView().getPageCache().get("totalSelect");
        if (StringUtils.isNotEmpty(totalSelect)) {
            // totalSelect holds a Base64-serialized Set of process.id values, so checked tasks are
            // tracked by id rather than by row index; an empty cache means nothing is checked and
            // nothing is removed.
            Set<Long> totalIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(totalSelect);
            Set<Long> needRemoveIds = new HashSet<>(oldRows.size());
            for (Integer row : oldRows) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billlist_entity", row);
                // Rows with no loaded entity are skipped and add no id.
                if (entryRowEntity != null) {
                    needRemoveIds.add(entryRowEntity.getLong("process.id"));
                }
            }
            totalIds.removeAll(needRemoveIds);
            this.getView().getPageCache().put("totalSelect", SerializationUtils.serializeToBase64(totalIds));
        }
    }

    /**
     * 缓存勾选中的任务ids
     * 
     * @param rows
     */
    private void cacheSelectIds(List<Integer> rows) {
        Set<Long> ids = new HashSet<>(rows.size());
        for (Integer row : rows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billlist_entity", row);
            if (entryRowEntity != null) {
                ids.add(entryRowEntity.getLong("process.id"));
            }
        }
        String totalSelect = this.getView().getPageCache().get("totalSelect");
        // The new ids are merged into the existing set, so ticks made earlier are kept until they
        // are unticked or the selection is cleared.
        Set<Long> totalIds = new HashSet<>(16);
        if(StringUtils.isNotEmpty(totalSelect)) {
            totalIds = (Set<Long>)SerializationUtils.deSerializeFromBase64(totalSelect);
        }
        totalIds.addAll(ids);
        this.getView().getPageCache().put("totalSelect", SerializationUtils.serializeToBase64(totalIds));
    }
    

    private Control findControl(String key) {
        FormRoot root = (FormRoot) this.getView().getRootControl();
        return findControl(key, root.getItems());
    }

    /**
     * Depth-first over nested containers; the first control whose key matches wins, and null comes
     * back when nothing matches.
     */
    private Control findControl(String key, List<Control> items) {
        for (Control ctl : items) {
            if (StringUtils.equals(key, ctl.getKey())) {
                return ctl;
            } else if (ctl instanceof Container) {
                Control subCtl = findControl(key, ((Container) ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object modeIdObj = customParams.get("model");
        Object billProcessIdObj = customParams.get("BILL_PROCESSID");
        Object billOrgIdObj = customParams.get("BILL_ORGID");
        Object schemeId = customParams.get("source");
        Object status = customParams.get("status");
        if(status != null) {
            this.getPageCache().put("status", String.valueOf(status));
        }
        // 如果从通知单据跳转过来的
        if (isApproveBill()) {
            // All four parameters are required; on failure the method returns before the template
            // upgrade and page data load.
            if (modeIdObj == null || billProcessIdObj == null || billOrgIdObj == null || schemeId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("审批单据参数不正确。", "ReportPreparationListPlugin_1",
                    "epm-eb-formplugin"));
                return;
            }

            // 从通知单据过来 从消息中心三个节点根据审核状态隐藏部分信息，单据则不需要
            if ("1".equals(getApproveBill())) {
                cacheEnterPageFrom(EnterPageFromEnum.APPROVE);
            } else {
                cacheEnterPageFrom(EnterPageFromEnum.MSGAPPROVE);
                // 控制筛选器
                this.getView().setEnable(false, "year", "version", "datatype", "schemecondition");
                this.getView().setVisible(false, "toolbarap", "templatetab");
            }
            // 隐藏看不到的按钮
            this.getView().setVisible(false, "modelswitch", "btn_batchcommit", "btn_batchopen", "flexpanelap_all11");

            this.getPageCache().put("modelid", modeIdObj.toString());
            this.getPageCache().put("source", schemeId.toString());
            this.getPageCache().put("BILL_PROCESSID", billProcessIdObj.toString());
            this.getPageCache().put("BILL_ORGID", billOrgIdObj.toString());

            // 初始化模型
            initModel();
            initSearchValueFromApprove();
            String curAuditNodeName = this.getCurAuditNodeName();
            if (StringUtils.isNotEmpty(curAuditNodeName)) {
                this.getPageCache().put("curAuditNodeName", curAuditNodeName);
            }
        }
        // 从关系图跳转过来时也要控制界面
        else if (isFromRelationGraph()) {

            this.getView().setEnable(false, "year", "version", "datatype", "schemecondition");
            this.getView().setVisible(false, "toolbarap", "templatetab");
            // 隐藏看不到的按钮
            this.getView().setVisible(false, "modelswitch", "btn_batchcommit", "btn_batchopen", "flexpanelap_all11");

            this.getPageCache().put("modelid", modeIdObj.toString());
            this.getPageCache().put("source", schemeId.toString());
            this.getPageCache().put("BILL_PROCESSID", billProcessIdObj.toString());
            this.getPageCache().put("BILL_ORGID", billOrgIdObj.toString());

            // 初始化模型
            initModel();
            initSearchValueFromApprove();

        }
        // 从校验报告进入，不需要控制界面
        else if (isFromExamineCheckReport()) {

        } else {
            // 显示看不到的按钮
            this.getView().setVisible(true, "modelswitch", "btn_batchcommit", "btn_batchopen", "flexpanelap_all11");
            // 置来源页面为普通进入方式
            cacheEnterPageFrom(EnterPageFromEnum.NORMAL);
            initModel();
            initSearchValue();
        }
        // Runs for every entry path that gets this far, before the page data is loaded with the
        // resulting model.
        new QuoteTemplateUpgradeService().upgradeTemplateQuote(this.getModelId());
        initPageData(true, true);
        // Exit stays hidden for approval bill entry only.
        if (isApproveBill()) {
            setItemvisible(false, "exit");
        }
        setVisible();

    }

    private void setVisible() {
        if (isApproveBill()) {
            this.getView().setVisible(true, "btn_batch_import_data");
        }
        // The scheme field is hidden on every entry path.
        this.getView().setVisible(false, "scheme");
    }

}

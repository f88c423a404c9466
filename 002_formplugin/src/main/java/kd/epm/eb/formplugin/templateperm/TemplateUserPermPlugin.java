/*
 * Lets a user pick an EPM model, then grant templates of that model to users or user groups,
 * storing one `eb_templateuser_entity` row per template and user pair. Choosing the model builds a
 * template tree of budget and apply-template catalogs. The tree's JSON and an id-to-node JSON map
 * go into the page cache, where search, expansion and template-type lookup read them back.
 * Allocate crosses the checked leaf templates with the selected user rows, compares the result
 * with the database, and replaces matching rows inside a transaction. Tree clicks, user row clicks
 * and grant changes rebuild two read-only entries of existing grants; the `showWay` page-cache
 * value picks which entry is visible and which one un-allocation reads.
 */
package kd.epm.eb.formplugin.templateperm;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.model.UserSelectModel;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserSelectServiceHelperNew;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.templateperm.constant.ShowWayEnum;
import kd.epm.eb.formplugin.templateperm.constant.UserTypeEnum;
import kd.epm.eb.formplugin.templateperm.vo.SearchResult;
import kd.epm.eb.formplugin.templateperm.vo.TemplateUserVo;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 模板权限用户组
 */
public class TemplateUserPermPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener, AfterF7SelectListener, SearchEnterListener, RowClickEventListener, TreeNodeClickListener, TreeNodeCheckListener {

    /**
     * Class-wide logger; buildAllocatedRecords logs the loaded template map and grant list, and
     * compareTemplateUserInDB logs the exception it swallows.
     */
    private static final Log log = LogFactory.getLog(TemplateUserPermPlugin.class);
    /**
     * Control and entry keys of the form; each string must match a control key exactly, because
     * click() dispatches on getKey() equality.
     */
    private static final String TREE_TEMPLATE = "tree_template";
    private static final String MODEL = "model";
    private static final String BTN_ALLOCATE_CANCEL = "btn_allocate_cancel";
    private static final String BTN_ALLOCATE = "btn_allocate";
    private static final String SELECT_SHOWWAY = "select_showway";
    private static final String BTN_SELECT_USERGROUP = "btn_select_usergroup";
    private static final String BTN_SELECT_USER = "btn_select_user";
    private static final String BTN_REMOVE_USER = "btn_remove_user";
    private static final String BTN_VIEW_DETAIL = "btn_view_detail";
    private static final String ENTITY_ALLOCATE_TEMPLATE = "entity_allocate_template";
    private static final String ENTITY_ALLOCATE_USER = "entity_allocate_user";
    private static final String ENTITY_USER = "entity_user";
    private static final String TOOLBARAP = "toolbarap";
    private static final String SEARCHBEFORE = "searchbefore";
    private static final String SEARCHNEXT = "searchnext";
    /**
     * Depth limit passed to TreeNode.getTreeNode whenever a node is looked up by id in the cached
     * tree.
     */
    private static final int MAX_LEVEL = 20;
    /**
     * Same text as the literal page-cache key under which getAllBudgetTemplateNode stores the
     * Base64-serialized set of budget template ids.
     */
    private static final String TEMPLATECACHEIDS = "templatecacheids";
    // 分配时，选中的用户组/用户key
    private static final String CACHE_SELECTUSER_KEY = "selectuser_key";
    /**
     * Page-cache key under which getSelectedTemplate writes the JSON list of ids of the checked
     * leaf template nodes.
     */
    private static final String CACHE_SELECTTEMPLATE_KEY = "selecttemplate_key";

    /**
     * 注册监听
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Control events are wired here: tree, user entry, model F7, toolbar, buttons and the
        // search box each route back into this plugin's handlers.
        super.registerListener(e);

        // 模板树
        TreeView treeView = this.getControl(TREE_TEMPLATE);
        // Both clicking and checking a tree node rebuild the grant entries, so the right-hand
        // lists follow the current tree selection.
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeCheckListener(this);

        // 用户单据体
        EntryGrid entryGrid = this.getControl(ENTITY_USER);
        // A row click in the user entry also rebuilds the grant lists for the newly selected
        // users.
        entryGrid.addRowClickListener(this);

        // 体系，F7
        this.addF7SelectListener(this, MODEL);
        // 体系, F7 选中后的事件，
        this.addAfterF7SelectListener(this, MODEL);

        // 工具栏
        this.addItemClickListeners(TOOLBARAP);
        // 按钮
        this.addClickListeners(BTN_ALLOCATE_CANCEL, BTN_SELECT_USER, BTN_SELECT_USERGROUP, BTN_REMOVE_USER, BTN_VIEW_DETAIL, SEARCHNEXT, SEARCHBEFORE );

        //模板查找
        Search searchCtro = this.getControl("searchap");
        searchCtro.addEnterListener(this);


    }

    /**
     * 注册F7选择后的监听
     * @param listener
     * @param keys
     */
    private void addAfterF7SelectListener(AfterF7SelectListener listener, String... keys) {

        // A missing view or a key without a BasedataEdit control is skipped silently, so an
        // unknown key registers nothing.
        IFormView iFormView = this.getView();
        if (iFormView != null) {
            for (String key : keys) {
                BasedataEdit basedataEdit = iFormView.getControl(key);
                if (basedataEdit != null) {
                    basedataEdit.addAfterF7SelectListener(listener);
                }
            }
        }
    }


    /**
     * 处理体系选择F7,后的业务
     *
     * @param afterF7SelectEvent
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // Only the model field reacts; handleModelPropertyChange rebuilds the tree and clears both
        // user and grant entries.
        final String name = ((BasedataEdit) afterF7SelectEvent.getSource()).getFieldKey();
        if (MODEL.equals(name)) {
            // 体系选择的事件
            handleModelPropertyChange();
        }
    }

    /**
     * Returns false here; the presence of a model is checked instead by beforeClick and
     * beforeItemClick in this class.
     */
    @Override
    public boolean isCheckModel() {
        return false;
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // Blank text shows a tip and leaves the tree and the stored search state unchanged.
        String text = searchEnterEvent.getText();
        if (StringUtils.isNotEmpty(text)) {
            this.searchTemplate(text);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u8f93\u5165\u7f16\u7801\u6216\u540d\u79f0\u540e\u6309\u56de\u8f66\u952e\u3002", "TemplateUserPermPlugin_4", "epm-eb-formplugin"));
        }
    }

    /**
     * 处理单据体的选择事件
     * 重新构造右侧的模板和用户名称
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // 选中后的处理逻辑
        this.buildAllocatedRecords();
    }

    /**
     * 工具栏按钮点击前校验是否已选择体系（退出、查询按钮除外）
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // 退出 查询 按钮时不进行体系是否存在的校验
        String itemKey = evt.getItemKey();
        // Exit is matched case-insensitively and query exactly; only these two toolbar items skip
        // the model check.
        if (StringUtils.equalsIgnoreCase(itemKey, "btn_exit") || StringUtils.equals("btn_query", itemKey)) {
            return;
        }

        // getModelId may resolve and cache a model here; if none resolves, the thrown
        // KDBizException stops the click before super runs.
        Long modelIdStr = this.getModelId();
        if (IDUtils.isEmptyLong(modelIdStr)) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4f53\u7cfb\u3002", "TemplateUserPermPlugin_16", "epm-eb-formplugin"));
        }

        super.beforeItemClick(evt);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Any exception from the allocate flow is rethrown as a KDBizException carrying the full
        // throwable text.
        if (BTN_ALLOCATE.equals(key)) {
            try {
                this.handleAllocate();
            } catch (Exception exception) {
                throw new KDBizException(ThrowableHelper.toString(exception));
            }
        } else if ("btn_query".equals(key)) {
            this.showTemplateQueryForm();
        }
    }

    private void showTemplateQueryForm() {
        // Opens the `eb_usertemplatereport` report in a new main tab, passing the current model id
        // as the "model" custom parameter.
        ReportShowParameter reportShowParameter = new ReportShowParameter();
        //传递参数
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("model", this.getModelId());
        reportShowParameter.setCaption(ResManager.loadKDString("\u6a21\u677f\u6743\u9650\u67e5\u8be2", "TemplateUserPermPlugin_21", "epm-eb-formplugin"));
        reportShowParameter.setCustomParams(paramMap);
        reportShowParameter.setFormId("eb_usertemplatereport");
        reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(reportShowParameter);
    }

    /**
     * 处理树型，选中的逻辑
     * 清空之前的分配记录
     * @param treeNodeCheckEvent
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        // Checking or unchecking a node refreshes the grant lists from the database for the new
        // selection.
        this.buildAllocatedRecords();
    }

    /**
     * 处理树型，点击事件
     * 清空之前的分配记录
     * @param evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // 选中后的处理逻辑
        this.buildAllocatedRecords();
    }

    /**
     * 在点击按钮之前 判断是否选择了体系。 没有则直接抛错
     * @param evt
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // This check guards every button registered in registerListener, including search previous
        // and next, so none of them runs without a model.
        Long modelIdStr = this.getModelId();
        if (IDUtils.isEmptyLong(modelIdStr)) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4f53\u7cfb\u3002", "TemplateUserPermPlugin_16", "epm-eb-formplugin"));
        }

        super.beforeClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Dispatch uses the control key; search previous and search next share searchNext, with -1
        // stepping backward and +1 forward.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_ALLOCATE_CANCEL:
                this.handleAllocateCancel();
                break;
            case BTN_SELECT_USERGROUP:
                handleSelectUserGroup();
                break;
            case BTN_SELECT_USER:
                handleSelectUser();
                break;
            case BTN_REMOVE_USER:
                handleRemoveUser();
                break;

            case BTN_VIEW_DETAIL:
                this.viewTemplateUserListDetail();
                break;
            case SEARCHBEFORE:
                searchNext(-1);
                break;
            case SEARCHNEXT:
                searchNext(1);
                break;
            default:
                break;
        }
    }

    /**
     * 查看明细
     */
    private void viewTemplateUserListDetail() {
        // 打开界面，进行分配列表的展示。
        FormShowParameter parameter = new FormShowParameter();
        // The detail form opens modally and receives its data entirely through custom parameters
        // rather than querying by itself.
        parameter.setFormId("eb_templateuser_detail");
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        // 参数： 1. 当前编辑的体系
        parameter.setCustomParam("model", this.getModelId());
        // 模板列表
        List<Map<String, Object>> selectedTemplate = this.getSelectedTemplate();
        List<Long> templateIds = new ArrayList<>(16);
        for (Map<String, Object> stringObjectMap : selectedTemplate) {
            templateIds.add(Convert.toLong(stringObjectMap.get("id")));
        }

        // Grants of the current model whose template id or apply-template id is among the checked
        // leaf templates; user selection is ignored here.
        QFilter qFilter = new QFilter("modelid", QCP.equals, this.getModelId());
        qFilter.and(new QFilter("templateid", QCP.in, templateIds).or("applytemplate", QCP.in, templateIds));
        List<TemplateUserVo> templateUserVos = this.buildTemplateUserVoListFromDB(qFilter);
        // The grant list is passed as a JSON string under "templateUserVoList" for the detail form
        // to read.
        parameter.setCustomParam("templateUserVoList", SerializationUtils.toJsonString(templateUserVos));
        this.getView().showForm(parameter);
    }

    private void searchTemplate(String text) {
        // Searching works on the tree JSON cached by initLeftTree; without that cache entry the
        // method does nothing and shows no tip.
        TreeView treeView = this.getControl(TREE_TEMPLATE);
        String rootNodeCache = this.getPageCache().get("treeCacheName");
        if (rootNodeCache != null) {
            TreeNode root = SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class);
            List<TreeNode> hitNode = new ArrayList<>(16);
            // Collects every node whose text matches, searching up to 999 levels deep, into
            // hitNode.
            root.getTreeNodeListByText(hitNode, text, 999);
            SearchResult result = null;
            if (hitNode.size() > 0) {
                // Nodes checked by an earlier search are unchecked first, so only the current hit
                // stays checked.
                String hitNodes = this.getPageCache().get("hitNodes");
                if (StringUtils.isNotEmpty(hitNodes)) {
                    List<Map<String, String>> hitNodesCache = SerializationUtils.fromJsonString(hitNodes, List.class);
                    if (CollectionUtils.isNotEmpty(hitNodesCache)) {
                        for (Map<String, String> node : hitNodesCache) {
                            treeView.uncheckNode(node.get("id"));
                        }
                    }
                }
                // A new SearchResult over the hits is stepped forward once, and the node it
                // returns is checked.
                result = new SearchResult(hitNode);
                TreeNode next = result.next(1);
                treeView.checkNode(next);
                String treeNodeMapCacheStr = this.getPageCache().get("treeNodeMapCache");
                // Without the node map cache the hit is checked but not expanded, and neither
                // `hitNodes` nor `search_result` is stored.
                if(StringUtils.isEmpty(treeNodeMapCacheStr)){
                    return;
                }
                // The map holds node id to node JSON for catalogs and templates, letting
                // expandSearchTreeNode walk upward through parent ids.
                Map<String, String> treeNodeMap = SerializationUtils.fromJsonString(treeNodeMapCacheStr, Map.class);
                this.expandSearchTreeNode(treeView,next,treeNodeMap);

                // Simulates a click on the hit node, then focuses it so it scrolls into view.
                treeView.treeNodeClick(next.getParentid(), next.getId());
                treeView.focusNode(next);
                this.getPageCache().put("hitNodes", SerializationUtils.toJsonString(hitNode));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u627e\u5230\u76f8\u5173\u8282\u70b9\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u540d\u79f0\u540e\u91cd\u65b0\u641c\u7d22\u3002", "TemplateUserPermPlugin_5", "epm-eb-formplugin"));
            }
            // Stores the serialized cursor for searchNext, or null when nothing matched.
            this.getPageCache().put("search_result", result == null ? null : ObjectSerialUtil.toByteSerialized(result));
        }
    }

    /**
     * 展开属性节点
     *
     * @param treeView
     * @param node
     */
    private void expandSearchTreeNode(TreeView treeView, TreeNode node,Map<String, String> treeNodeMap) {
        // Recursion ends at a node with an empty parent id, such as a top catalog whose parent was
        // never set.
        if (node == null || treeView == null || StringUtils.isEmpty(node.getParentid())) {
            return;
        }
        String parentId = node.getParentid();
        treeView.expand(node.getId());
        // The parent is rebuilt from the cached JSON map and expanded, then the walk continues
        // from it, opening each ancestor up to the top.
        TreeNode parentNode = SerializationUtils.fromJsonString(treeNodeMap.get(parentId), TreeNode.class);
        treeView.expand(parentNode.getId());
        this.expandSearchTreeNode(treeView, parentNode,treeNodeMap);
    }

    /**
     * i is the step direction, +1 for next and -1 for previous, passed into SearchResult.next and
     * pre.
     */
    private void searchNext(int i) {
        IPageCache pageCache = this.getPageCache();
        String searchResultCache = pageCache.get("search_result");
        if (searchResultCache != null) {
            SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);
            // A null step means the cursor is already at an end; the tip shown depends on whether
            // the step was forward or backward.
            TreeNode next = result.next(i);
            TreeView tree = this.getControl(TREE_TEMPLATE);
            if (next == null) {
                if (i > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u9009\u4e2d\u7684\u662f\u6700\u540e\u4e00\u6761\u5185\u5bb9\u3002", "TemplateUserPermPlugin_6", "epm-eb-formplugin"));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u9009\u4e2d\u7684\u662f\u7b2c\u4e00\u6761\u5185\u5bb9\u3002", "TemplateUserPermPlugin_7", "epm-eb-formplugin"));
                }
            } else {
                // The node returned by pre(i) is unchecked, so moving the cursor does not leave
                // the old hit checked.
                TreeNode pre = result.pre(i);
                if (pre != null) {
                    tree.uncheckNode(pre.getId());
                }

                tree.checkNode(next);
                // As in searchTemplate, a missing node map stops before expansion and before the
                // moved cursor is saved.
                String treeNodeMapCacheStr = this.getPageCache().get("treeNodeMapCache");
                if(StringUtils.isEmpty(treeNodeMapCacheStr)){
                    return;
                }
                Map<String, String> treeNodeMap = SerializationUtils.fromJsonString(treeNodeMapCacheStr, Map.class);
                this.expandSearchTreeNode(tree,next,treeNodeMap);
                tree.treeNodeClick(next.getParentid(), next.getId());
                tree.focusNode(next);
                // The advanced cursor is written back so the next button press continues from this
                // position.
                pageCache.put("search_result", ObjectSerialUtil.toByteSerialized(result));
            }

        } else {
            // Reached when no search has stored a cursor, including after a search with no hits.
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u641c\u7d22\u9700\u8981\u7684\u5185\u5bb9\u3002", "TemplateUserPermPlugin_8", "epm-eb-formplugin"));
        }
    }

    /**
     * 移除左侧用户/用户组
     */
    private void handleRemoveUser() {
        // Removes the selected rows from the left user entry; the saved grant rows in the database
        // are untouched.
        EntryGrid userEntity = this.getControl(ENTITY_USER);
        int[] selectedRows = userEntity.getSelectRows();
        if (selectedRows == null || selectedRows.length == 0)  {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u79fb\u9664\u7684\u7528\u6237\u7ec4/\u7528\u6237\u8bb0\u5f55\u3002", "TemplateUserPermPlugin_3", "epm-eb-formplugin"));
            return;
        }

        // Rows are deleted from the model first and the grid refreshed, so the row indexes used
        // next match the remaining rows.
        this.getModel().deleteEntryRows(ENTITY_USER, selectedRows);
        this.getView().updateView(ENTITY_USER);

        // 默认选中一行
        int currentUserCount = this.getModel().getEntryRowCount(ENTITY_USER);
        if (currentUserCount > 0) {
            userEntity.selectRows(0);
            userEntity.entryRowClick(0);
        }
        this.buildAllocatedRecords();
    }

    /**
     * 处理对话框, 选中用户/用户组后的回调
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionKey = closedCallBackEvent.getActionId();
        Object backData = closedCallBackEvent.getReturnData();
        // A dialog closed without a selection returns null data and changes nothing.
        if (backData == null) {
            return;
        }
        // The user and user-group dialogs share one handler; the action id only decides which user
        // type the new rows get.
        switch (actionKey) {
            // 添加用户时回调
            case "addBaseUser":
            // 添加用户组时回调
            case "addBaseUserGroup":
                this.handleUserClosedCallBack(actionKey, backData);
                this.buildAllocatedRecords();
                break;
        }
    }

    /**
     * 查询选中的模板、用户/用户组在模板-用户表中的记录
     * @return
     */
    private List<TemplateUserVo> queryTemplateUserList()  {

        // 选中的模板
        List<Map<String, Object>> selectedTemplate = this.getSelectedTemplate();
        // 选中的用户/用户组
        List<DynamicObject> selectedUser = this.getSelectedUser();
        List<Long> templateIds = new ArrayList<>(16);
        List<Long> userIds = new ArrayList<>(16);

        // An empty list comes back only when neither templates nor users are selected; if just one
        // side is empty, that side is left out of the filter.
        if (CollectionUtils.isEmpty(selectedTemplate) && CollectionUtils.isEmpty(selectedUser)) {
            return new ArrayList<>(16);
        }

        for (Map<String, Object> stringObjectMap : selectedTemplate) {
            templateIds.add(Convert.toLong(stringObjectMap.get("id")));
        }
        for (DynamicObject dynamicObject : selectedUser) {
            userIds.add(dynamicObject.getLong("selectuser.id"));
        }
        // For example, two checked templates and no users give every grant of those templates for
        // any user; users alone give every template granted to them.
        QFilter filter = new QFilter("modelid", QCP.equals, this.getModelId());
        if (CollectionUtils.isNotEmpty(templateIds)) {
            filter.and(new QFilter("templateid", QCP.in, templateIds).or("applytemplate", QCP.in, templateIds));
        }
        if (CollectionUtils.isNotEmpty(userIds)) {
            filter.and("userid", QCP.in, userIds);
        }

       // Note that getSelectedTemplate and getSelectedUser also refresh their page-cache id lists
       // as a side effect of this query.
       return this.buildTemplateUserVoListFromDB(filter);
    }


    /**
     * 处理查询模板
     * @param filter
     */
    private List<TemplateUserVo> buildTemplateUserVoListFromDB(QFilter filter) {
        List<TemplateUserVo> templateUserVos = new ArrayList<>(16);
        // A null filter yields an empty list without querying.
        if(filter == null){
            return templateUserVos;
        }
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templateuser_entity", "id, templateid, userid, usertype, modelid,applytemplate,templatetype", filter.toArray());
        for (DynamicObject object : query) {
            TemplateUserVo templateUserVo = new TemplateUserVo();

            templateUserVo.setId(object.getLong("id"));

            String templatetype;
            templatetype = object.getString("templatetype");
            // Type "1" marks an apply template, whose id is read from applytemplate; any other
            // value, null included, is normalized to "0" and templateid is used.
            if ("1".equals(templatetype)) {
                templateUserVo.setApplytemplate(object.getLong("applytemplate"));
            }else{
                templatetype ="0";
                templateUserVo.setTemplateId(object.getLong("templateid"));
            }

            templateUserVo.setTemplatetype(templatetype);
            String usertype = object.getString("usertype");
            long userid = object.getLong("userid");

            // The display name is looked up with one query per grant row.
            String name = this.queryUserOrUserGroupName(usertype, userid);
            templateUserVo.setUserName(name);
            templateUserVos.add(templateUserVo);
        }
        return templateUserVos;
    }

    /**
     * 处理查询用户/用户组
     * @param userType
     * @param userId
     * @return
     */
    private String  queryUserOrUserGroupName(String userType,final Long userId) {
        String name = "";
        // An empty type or null id yields an empty name, as does an unknown type or a missing user
        // or group record.
        if(StringUtils.isEmpty(userType) || userId ==null){
            return name;
        }
        // The enum code doubles as the entity id queried, so the user and user-group codes must be
        // valid entity numbers.
        if(UserTypeEnum.USER.getCode().equals(userType)){
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(UserTypeEnum.USER.getCode(), "name", new QFilter("id", QCP.equals, userId).toArray());
            if(dynamicObject!=null){
                return dynamicObject.getString("name");
            }
        }else if(UserTypeEnum.USERGROUP.getCode().equals(userType)){
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(UserTypeEnum.USERGROUP.getCode(), "name", new QFilter("id", QCP.equals, userId).toArray());
            if(dynamicObject!=null){
                return dynamicObject.getString("name");
            }
        }
        return name;
    }



    /**
     * 选择了用户/用户组
     * @param actionKey
     * @param backData
     */
    private void handleUserClosedCallBack(String actionKey, Object backData) {
        // The return data is taken as a list-selection collection, and only each row's primary key
        // is kept.
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) backData;
        List<Object> selectIds = new ArrayList<>(16);
        selectedRows.forEach(row -> selectIds.add(row.getPrimaryKeyValue()));

        // 添加行
        IDataModel dataModel = this.getModel();
        // Rows default to the user type; only the user-group dialog's action switches them to the
        // group type.
        String userType = UserTypeEnum.USER.getCode();
        if ("addBaseUserGroup".equals(actionKey)) {
            userType = UserTypeEnum.USERGROUP.getCode();
        }

        // New rows are appended after the existing ones: with 3 rows present and 2 picked, rows 3
        // and 4 are created and filled with the first and second picked ids.
        int counts = dataModel.getEntryRowCount(ENTITY_USER);
        dataModel.batchCreateNewEntryRow(ENTITY_USER, selectIds.size());
        for (int i = counts; i < counts + selectIds.size(); i++) {
            this.getModel().setValue("usertype", userType, i);
            this.getModel().setValue("selectuser", selectIds.get(i - counts), i);
        }
        // Flushes the model cache after the batch of setValue calls, before the grid selection is
        // changed.
        dataModel.updateCache();

        // 设置选中行
        this.setDefaultSelectRows(selectIds, counts);
    }

    /**
     * 设置默认的选中行
     *
     * @param selectIds
     * @param counts
     */
    private void setDefaultSelectRows(List<Object> selectIds, int counts) {
        EntryGrid entryGrid = this.getControl(ENTITY_USER);
        // New rows come first, then the prior selection: counts 3, two new ids and prior selection
        // [0] give [3, 4, 0].
        int[] selectRows = entryGrid.getSelectRows();
        int[] toSelects = new int[selectIds.size() + selectRows.length];
        for (int i = 0; i < selectIds.size(); i++) {
            toSelects[i] = counts + i;
        }
        int j = selectIds.size();
        for (int selectRow : selectRows) {
            toSelects[j] = selectRow;
            j++;
        }
        entryGrid.selectRows(toSelects, 0);
    }

    /**
     * 处理选择用户
     */
    private void handleSelectUser() {
        this.showUserOrGroupForm(UserTypeEnum.USER.getCode(), "addBaseUser");
    }

    /**
     * 处理选择用户组
     */
    private void handleSelectUserGroup() {
        this.showUserOrGroupForm(UserTypeEnum.USERGROUP.getCode(), "addBaseUserGroup");
    }

    /**
     * 展示选择用户/用户组页面
     * @param entityType
     * @param callBackKey
     */
    private void showUserOrGroupForm(String entityType, String callBackKey) {
        // Opens a multi-select list of the given entity type; the close callback key later routes
        // the picked rows into closedCallBack.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(entityType, true);

        // 排除体系里的管理员、已选择的用户/用户组
        this.addUserAndGroupFilter(entityType, listShowParameter);

        listShowParameter.setCloseCallBack(new CloseCallBack(this, callBackKey));
        this.getView().showForm(listShowParameter);
    }

    /**
     * 排除体系里的管理员、已选择的用户/用户组
     * @param listShowParameter
     */
    private void addUserAndGroupFilter(String userType,ListShowParameter listShowParameter) {
        // 1. 取单据体中存在的用户/用户组
        DynamicObjectCollection userEntries = this.getModel().getEntryEntity(ENTITY_USER);
        // Gathers ids to hide from the picker, starting with same-type entries already in the user
        // entry.
        List<Long> selectedIds = new ArrayList<>(16);
        long currentUserId = this.getUserId();
        if (userEntries != null && !userEntries.isEmpty()) {
            userEntries.forEach(user -> {
                if (StringUtils.equals(userType, user.getString("usertype")) && currentUserId != user.getLong("id")) {
                    selectedIds.add(user.getLong("selectuser.id"));
                }
            });
        }

        // Model administrators come from `epm_modelperm` rows of this model; each permission entry
        // whose etype equals the requested type adds its eusers id.
        QFilter filter = new QFilter("model", QCP.equals, this.getModelId());
        DynamicObject[] modelManagerList = BusinessDataServiceHelper.load("epm_modelperm", "model, modelpermentry, etype, eusers", filter.toArray());
        if (modelManagerList != null && modelManagerList.length > 0) {
            for (DynamicObject dynamicObject: modelManagerList) {
                DynamicObjectCollection modelpermentry = dynamicObject.getDynamicObjectCollection("modelpermentry");
                for (DynamicObject object : modelpermentry) {
                    String etype = object.getString("etype");
                    long userId = object.getLong("eusers.id");
                    // 排除与当前选择类型相同的体系管理员
                    if (UserTypeEnum.USER.getCode().equals(userType)) {
                        if (UserTypeEnum.USER.getCode().equals(etype)) {
                            selectedIds.add(userId);
                        }
                    } else if (UserTypeEnum.USERGROUP.getCode().equals(userType)) {
                        if (UserTypeEnum.USERGROUP.getCode().equals(etype)) {
                            selectedIds.add(userId);
                        }
                    }
                }
            }
        }

        // The not_in filter is added only when at least one id was gathered, so an empty list
        // never reaches the query.
        if(!selectedIds.isEmpty()){
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.not_in, selectedIds));
        }
    }

    /**
     * 处理分配逻辑
     */
    private void handleAllocate() {
        // 1. 有选择模板吗？
        List<Map<String, Object>> selectTemplateNodes = this.getSelectedTemplate();
        // Checked tree nodes count only if they are leaf templates; catalogs and the root are
        // filtered out by getSelectedTemplate.
        if (CollectionUtils.isEmpty(selectTemplateNodes)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u5206\u914d\u7684\u6a21\u677f\u3002", "TemplateUserPermPlugin_9", "epm-eb-formplugin"));
            return;
        }

        // 2. 有选择用户/用户组吗？
        List<DynamicObject> selectUsers = this.getSelectedUser();
        if (CollectionUtils.isEmpty(selectUsers)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u5206\u914d\u7684\u7528\u6237\u7ec4/\u7528\u6237\u3002", "TemplateUserPermPlugin_10", "epm-eb-formplugin"));
            return;
        }

        // 3. 组装数据，进行保存
        List<DynamicObject> dynamicObjects = this.buildTemplateUserEntity(selectTemplateNodes, selectUsers);

        // 4.  和数据库对比数据变了没
        boolean changed = this.compareTemplateUserInDB(dynamicObjects);
        // The records count as unchanged when every one of them already exists in the database; a
        // comparison error is also reported through this tip.
        if (!changed) {
            this.getView().showTipNotification(ResManager.loadKDString("\u6570\u636e\u6ca1\u6709\u53d8\u5316\uff0c\u65e0\u9700\u4fdd\u5b58\u3002", "TemplateUserPermPlugin_11", "epm-eb-formplugin"));
            return;
        }

        // 5. 保存数据到表里
        boolean saveIsSuccess = this.saveTemplateUser(dynamicObjects);
        if (!saveIsSuccess) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5206\u914d\u5931\u8d25\u3002", "TemplateUserPermPlugin_12", "epm-eb-formplugin"));
            return;
        }

        // 6. 提示分配成功
        this.getView().showSuccessNotification(ResManager.loadKDString("\u5206\u914d\u6210\u529f", "TemplateUserPermPlugin_13", "epm-eb-formplugin"));

        // 保存成功之后 刷新右边的模板和用户
        this.buildAllocatedRecords();
    }

    /**
     * 事务进行保存数据
     * 先 基于所有（体系，模板，用户） 进行删除表里的数据记录，
     * 再 插入新的数据。
     * @param dynamicObjects
     * @return
     */
    private boolean saveTemplateUser(List<DynamicObject> dynamicObjects) {
        // Delete and save share the transaction scope opened by TX.required and closed by
        // try-with-resources, so the two steps commit together.
        try (TXHandle th = TX.required("eb_templateuser_save")) {
            try {
                boolean deleted = this.deleteTemplateUserInDB(dynamicObjects);
                if (deleted) {
                    SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                    return true;
                } else {
                    return false;
                }
            } catch (Throwable throwable) {
                // Any failure calls markRollback on the handle before rethrowing, so a partial
                // delete is not committed without the insert.
                th.markRollback();
                throw new KDBizException(ThrowableHelper.toString(throwable));
            }
        }
    }

    /**
     * 基于当前所有的（体系id + 模板id+ 用户id）进行数据库里的数据删除
     *
     * @param dynamicObjects
     * @return
     */
    private boolean deleteTemplateUserInDB(List<DynamicObject> dynamicObjects) {
        // Issues one delete per record, keyed on model, user and the column matching the template
        // type.
        for (DynamicObject dynamicObject : dynamicObjects) {
            long modelid = dynamicObject.getLong("modelid");
            String templatetype = dynamicObject.getString("templatetype");
            Long templateid = null;
            // Apply templates, type "1", are matched on applytemplate and budget templates on
            // templateid, mirroring how buildTemplateUserEntity stores the id.
            if("1".equals(templatetype)){
                templateid = dynamicObject.getLong("applytemplate");
            }else {
                templateid = dynamicObject.getLong("templateid");
            }
            Long userid = dynamicObject.getLong("userid");
            QFilter filter = null;
            if("1".equals(templatetype)){
                filter = new QFilter("modelid", QCP.equals, modelid).and("applytemplate", QCP.equals, templateid).and("userid", QCP.equals, userid);
            }else {
                filter = new QFilter("modelid", QCP.equals, modelid).and("templateid", QCP.equals, templateid).and("userid", QCP.equals, userid);
            }
            // Removing the old rows first keeps a re-grant from leaving a duplicate pair in the
            // table; user type is not part of the match.
            DeleteServiceHelper.delete("eb_templateuser_entity", filter.toArray());
        }
        return true;
    }

    /**
     * 从数据库中对比当前的数据是否有改动
     * 用于前端按钮保存时做对比。
     * @param dynamicObjects
     * @return doSave 是否保存
     */
    private boolean compareTemplateUserInDB(List<DynamicObject> dynamicObjects) {
        // An empty record list means nothing to save.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return false;
        }

        try{
            QFilter filter = new QFilter("modelid", QCP.equals, this.getModelId());

            // Loads every grant of the model once; each built record is then matched against this
            // list in memory.
            DynamicObjectCollection templateUsers = QueryServiceHelper.query("eb_templateuser_entity", "id, templateid, userid, modelid,applytemplate,templatetype", filter.toArray());
            // With no existing grants, any built record is new, so a save is needed.
            if (templateUsers == null || templateUsers.size() == 0) {
                return true;
            }

            for (DynamicObject dynamicObject : dynamicObjects) {
                long modelid = dynamicObject.getLong("modelid");
                String templatetype = dynamicObject.getString("templatetype");
                String templateid = null;
                if("1".equals(templatetype)){
                    templateid = dynamicObject.getString("applytemplate");
                }else {
                    templateid = dynamicObject.getString("templateid");
                }

                String userid = dynamicObject.getString("userid");
                // Linear scan: index stops at the first match, so reaching the list size means the
                // record has no counterpart.
                int index = 0;
                for (DynamicObject templateUser : templateUsers) {
                    long modelid1 = templateUser.getLong("modelid");
                    String templatetype1 = templateUser.getString("templatetype");
                    String templateid1 = null;
                    if("1".equals(templatetype1)){
                        templateid1 = templateUser.getString("applytemplate");
                    }else {
                        templateid1 = templateUser.getString("templateid");
                    }
                    String userid1 = templateUser.getString("userid");
                    // Ids are compared as strings, and the template id is read from the column
                    // that matches each side's own template type.
                    if (modelid1 == modelid && templateid.equals(templateid1) && userid.equals(userid1) && templatetype.equals(templatetype1)) {
                        break;
                    }
                    index++;
                }

                // For example, with 2 stored grants and no match, index reaches 2, equal to the
                // size, so the first unmatched record ends the scan with true.
                if (index == templateUsers.size()) {
                    return true;
                }
            }
            return false;
        }catch (Exception exception){
            // Errors are logged and reported as "no change", so handleAllocate skips saving.
            log.error(exception);
            return false;
        }



    }

    /**
     * 刷新右侧的已分配的模板与用户表单，仅作为展示信息用。
     */
    private void buildAllocatedRecords() {
        // Both grant entries are cleared before refilling, so rows never accumulate across
        // refreshes.
        this.deleteAllocateEntity();

        // 1.查询所有模板
        Map<Long, DynamicObject> templates = this.getTemplate();

        // 查询已分配模板的数据：所有已分配模板的集合
        List<TemplateUserVo> templateUserFormDB = this.queryTemplateUserList();

        log.info("allTemplateDataFormDB" + SerializationUtils.toJsonString(templates));
        log.info("allocateTemplateDataFormDB" + SerializationUtils.toJsonString(templateUserFormDB));

        // The model is put into init mode before filling; on an empty result the method ends init
        // and refreshes the cleared views before returning.
        this.getModel().beginInit();

        // Row counts are read after clearing and used as the starting index for the appended rows.
        int rowCountTemplate = this.getModel().getEntryRowCount(ENTITY_ALLOCATE_TEMPLATE);
        int rowCountUser = this.getModel().getEntryRowCount(ENTITY_ALLOCATE_USER);
        if (CollectionUtils.isEmpty(templateUserFormDB)) {
            this.getModel().endInit();
            this.getView().updateView(ENTITY_ALLOCATE_TEMPLATE);
            this.getView().updateView(ENTITY_ALLOCATE_USER);
            return;
        }

        // Both entries get one row per grant, filled in step, so a given index refers to the same
        // grant in each.
        this.getModel().batchCreateNewEntryRow(ENTITY_ALLOCATE_TEMPLATE, templateUserFormDB.size());
        this.getModel().batchCreateNewEntryRow(ENTITY_ALLOCATE_USER, templateUserFormDB.size());

        for (int i = 0; i < templateUserFormDB.size(); i++) {
            TemplateUserVo templateUserVo = templateUserFormDB.get(i);
            this.getModel().setValue("templateuserid", templateUserVo.getId(), rowCountTemplate + i);
            // Number and name are filled only when the grant's id is found in the current template
            // map; otherwise the row keeps just its id and user name.
            if("1".equals(templateUserVo.getTemplatetype()) && templates.get(templateUserVo.getApplytemplate()) != null) {
                this.getModel().setValue("templatetype", "1", rowCountTemplate + i);
                this.getModel().setValue("templatenum", templates.get(templateUserVo.getApplytemplate()).getString("number"), rowCountTemplate + i);
                this.getModel().setValue("templatename", templates.get(templateUserVo.getApplytemplate()).getString("name"), rowCountTemplate + i);
            }else if("0".equals(templateUserVo.getTemplatetype()) && templates.get(templateUserVo.getTemplateId()) != null) {
                this.getModel().setValue("templatetype", "0", rowCountTemplate + i);
                this.getModel().setValue("templatenum", templates.get(templateUserVo.getTemplateId()).getString("number"), rowCountTemplate + i);
                this.getModel().setValue("templatename", templates.get(templateUserVo.getTemplateId()).getString("name"), rowCountTemplate + i);
            }
            this.getModel().setValue("username", templateUserVo.getUserName(), rowCountTemplate + i);

            this.getModel().setValue("templateuserid1", templateUserVo.getId(), rowCountUser + i);
            if("1".equals(templateUserVo.getTemplatetype()) && templates.get(templateUserVo.getApplytemplate()) != null) {
                this.getModel().setValue("templatetype1", templateUserVo.getTemplatetype(), rowCountTemplate + i);
                this.getModel().setValue("templatenum1", templates.get(templateUserVo.getApplytemplate()).getString("number"), rowCountTemplate + i);
                this.getModel().setValue("templatename1", templates.get(templateUserVo.getApplytemplate()).getString("name"), rowCountTemplate + i);
            }else if("0".equals(templateUserVo.getTemplatetype()) && templates.get(templateUserVo.getTemplateId()) != null) {
                this.getModel().setValue("templatetype1", "0", rowCountTemplate + i);
                this.getModel().setValue("templatenum1", templates.get(templateUserVo.getTemplateId()).getString("number"), rowCountTemplate + i);
                this.getModel().setValue("templatename1", templates.get(templateUserVo.getTemplateId()).getString("name"), rowCountTemplate + i);
            }
            this.getModel().setValue("username1", templateUserVo.getUserName(), rowCountUser + i);
        }
        this.getModel().endInit();
        this.getView().updateView(ENTITY_ALLOCATE_TEMPLATE);
        this.getView().updateView(ENTITY_ALLOCATE_USER);

        // 当前页码大于1时回到第一页
        EntryGrid templateEntryGrid = this.getControl(ENTITY_ALLOCATE_TEMPLATE);
        EntryGrid userEntryGrid = this.getControl(ENTITY_ALLOCATE_USER);

        // After a refresh, a grid left beyond page 1 is reset to the first page so the new rows
        // are visible.
        Integer currentPageIndex = templateEntryGrid.getEntryState().getCurrentPageIndex();
        Integer currentPageIndex1 = userEntryGrid.getEntryState().getCurrentPageIndex();
        if (currentPageIndex > 1) {
            templateEntryGrid.setPageIndex(1);
        }
        if (currentPageIndex1 > 1) {
            userEntryGrid.setPageIndex(1);
        }

        // The JSON grant list is kept in the page cache under "templateUserVoList" after each
        // non-empty refresh.
        this.getPageCache().put("templateUserVoList", SerializationUtils.toJsonString(templateUserFormDB));
    }

    /**
     * 清空 已分配模板和用户的 单据体：entity_allocate_xxx
     */
    private void deleteAllocateEntity() {
        // Clears both grant entries in the model only; callers refresh the views afterward.
        this.getModel().deleteEntryData(ENTITY_ALLOCATE_TEMPLATE);
        this.getModel().deleteEntryData(ENTITY_ALLOCATE_USER);
    }

    /**
     * 清空左侧树型所有节点
     */
    private void clearTreeNodes() {
        TreeView treeView = this.getControl(TREE_TEMPLATE);
        // Removes every node from the tree control; the cached tree JSON in the page cache is left
        // as it is.
        treeView.deleteAllNodes();
    }

    /**
     * 体系切换时清空左侧分配的用户和用户组
     */
    private void unSelectUserList() {
        // Clears the left user entry when the model changes, since its rows belong to the previous
        // model's context.
        this.getModel().deleteEntryData(ENTITY_USER);
    }

    /**
     * 获取左侧选中的用户/用户组
     * 将选中的每一行转 dy返回。
     *
     * @return 选中行的实体
     */
    private List<DynamicObject> getSelectedUser() {
        // Returns the entry row objects of the selected user rows, in selection order.
        List<DynamicObject> selectUser = new ArrayList<>(16);

        List<String> selectUserIds = new ArrayList<>(16);
        EntryGrid entryGrid = this.getControl(ENTITY_USER);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return selectUser;
        }
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTITY_USER, selectRow);
            selectUser.add(entryRowEntity);
            // Each row's selectuser id is collected as a string for the page-cache copy.
            selectUserIds.add(entryRowEntity.getString("selectuser.id"));
        }

        if (CollectionUtils.isEmpty(selectUserIds)) {
            return selectUser;
        }

        // 缓存已选中了哪些用户
        this.getPageCache().put(CACHE_SELECTUSER_KEY, SerializationUtils.toJsonString(selectUserIds));
        return selectUser;
    }

    /**
     * 获取选中的模板。
     * 1. 必须是叶子节点
     * 2. 没有 parentid 的节点舍弃。
     *
     * @return
     */
    private List<Map<String, Object>> getSelectedTemplate() {
        List<Map<String, Object>> selectTemplate = new ArrayList<>(16);
        List<String> selectTemplateIds = new ArrayList<>(16);
        TreeView treeView = this.getControl(TREE_TEMPLATE);
        // Checked nodes arrive from the tree state as maps with keys such as id, parentid and
        // isParent.
        List<Map<String, Object>> selectedNodes = treeView.getTreeState().getSelectedNodes();
        if (CollectionUtils.isEmpty(selectedNodes)) {
            return selectTemplate;
        }
        for (Map<String, Object> selectedNode : selectedNodes) {
            Object isParent = selectedNode.get("isParent");
            Object parentid = selectedNode.get("parentid");
            // Nodes lacking isParent or having an empty parent id are skipped; the synthetic root
            // has an empty parent id and is excluded this way.
            if(isParent == null || parentid == null || StringUtils.isEmpty(parentid.toString())){
                continue;
            }
            // Parent nodes are dropped, so only leaf template nodes become grant targets.
            boolean aBoolean = Boolean.parseBoolean(isParent.toString());
            if(aBoolean){
                continue;
            }
            selectTemplate.add(selectedNode);
            selectTemplateIds.add(selectedNode.get("id").toString());
        }
        // 缓存已选中了哪些模板
        this.getPageCache().put(CACHE_SELECTTEMPLATE_KEY, SerializationUtils.toJsonString(selectTemplateIds));
        return selectTemplate;
    }

    /**
     * 组装实体 模板-用户,
     *
     * @param selectTemplateNodes 模板
     * @param  selectUsers 用户
     */
    private List<DynamicObject> buildTemplateUserEntity(List<Map<String, Object>> selectTemplateNodes, List<DynamicObject> selectUsers) {
        // One new record per template and user pair, built in memory; saving happens later in
        // saveTemplateUser.
        List<DynamicObject> templateUserEntityList = new ArrayList<>(16);
        for (Map<String, Object> selectTemplateNode : selectTemplateNodes) {

            for (DynamicObject userDynamic : selectUsers) {
                Object selectTemplateId = selectTemplateNode.get("id");
                String selectUserId = userDynamic.getString("selectuser.id");
                String userType = userDynamic.getString("usertype");
                DynamicObject templateUserEntity = BusinessDataServiceHelper.newDynamicObject("eb_templateuser_entity");
                // Type comes from the cached tree's node data: "1" for apply templates, "0" for
                // budget templates; the cached tree is parsed again for every pair.
                String templateType = getTemplateType(selectTemplateNode);
                templateUserEntity.set("templatetype", templateType);
                // The template id goes into applytemplate for type "1" and into templateid
                // otherwise, matching the delete and compare logic.
                if("1".equals(templateType)){
                    templateUserEntity.set("applytemplate", selectTemplateId);
                }else{
                    templateUserEntity.set("templateid", selectTemplateId);
                }

                templateUserEntity.set("usertype", userType);
                templateUserEntity.set("userid", selectUserId);
                // Model, creator and modifier come from this form's current context, and both
                // timestamps use the server time.
                templateUserEntity.set("modelid", this.getModelId());
                templateUserEntity.set("creator", this.getUserId());
                templateUserEntity.set("createtime", TimeServiceHelper.now());
                templateUserEntity.set("modifier", this.getUserId());
                templateUserEntity.set("modifydate", TimeServiceHelper.now());
                templateUserEntityList.add(templateUserEntity);
            }
        }
        return templateUserEntityList;
    }


    /**
     * 处理反分配
     * 校验当前展示列表是否有选中行，有则弹出确认框。
     */
    private void handleAllocateCancel() {
        // The template grid is the default, and the cached showWay picks which grid's selection
        // counts.
        EntryGrid entryGrid = this.getControl(ENTITY_ALLOCATE_TEMPLATE);
        String showWay = this.getPageCache().get("showWay");
        if (StringUtils.equals(ShowWayEnum.TEMPLATE_SHOW.getCode(), showWay)) {
            // 选模板
            entryGrid = this.getControl(ENTITY_ALLOCATE_TEMPLATE);
        } else if (StringUtils.equals(ShowWayEnum.USER_SHOW.getCode(), showWay)) {
            // 选用户
            entryGrid = this.getControl(ENTITY_ALLOCATE_USER);
        }

        int[] selectedRows = entryGrid.getSelectRows();
        // No selected grant rows: shows a tip and opens no dialog.
        if (selectedRows == null || selectedRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u53cd\u5206\u914d\u7684\u8bb0\u5f55\u3002", "TemplateUserPermPlugin_14", "epm-eb-formplugin"));
            return;
        }

        // 确认后在回调中删除表里的数据
        this.getView().showConfirm(ResManager.loadKDString("\u786e\u8ba4\u662f\u5426\u53cd\u5206\u914d\uff1f", "TemplateUserPermPlugin_15", "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("handleCancelAllocate", this));
        return;
    }

    /**
     * 体系F7过滤：仅展示有权限、已审核、未禁用的预算体系
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        // Only the model field gets the extra filters; other F7 fields pass through unchanged.
        String propName = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(propName, MODEL)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Starts from the filters already on the control, so they are combined with, not
            // replaced by, the ones added below.
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(MODEL)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }

            // Adds ModelUtil's model filter, then keeps models of the two budget report types
            // whose status is C and whose enable flag is not 0.
            qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
            QFilter qFilter = new QFilter("reporttype", QCP.in, new String[]{ApplicationTypeEnum.BGMD.getIndex(), ApplicationTypeEnum.BG.getIndex()});
            qFilter.and("status", "=", "C").and("enable", "!=", "0");
            qFilterList.add(qFilter);


            // Restricts the list further to the ids ModelUtil returns for this view.
            Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), true);
            QFilter qIds = new QFilter("id", QCP.in, modelIds);
            qFilterList.add(qIds);

            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            // Preselects the current model in the list.
            showParameter.setSelectedRow(this.getModelId());
            beforeF7SelectEvent.setFormShowParameter(showParameter);
        }

    }

    /**
     * 展示方式发生变更时切换模板/用户列表
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();

        // Only the first entry of the change set is read.
        Object newValueObj = e.getChangeSet()[0].getNewValue();
        Object oldValueObj = e.getChangeSet()[0].getOldValue();
        // The permission check on the current model runs on every property change, before the key
        // is tested.
        boolean hasPermModelList = isHasPermModelList(this.getModelId());
        if (SELECT_SHOWWAY.equals(key)) {
            // Changes from or to null are ignored, so the handler only swaps between two concrete
            // show ways.
            if (newValueObj == null ||  oldValueObj == null) {
                return;
            }

            // Without a permitted current model a tip is shown and the visible grid stays as it
            // was.
            if (!hasPermModelList) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4f53\u7cfb\u3002", "TemplateUserPermPlugin_16", "epm-eb-formplugin"));
                return;
            }

            String newValue = newValueObj.toString();
            String oldValue = oldValueObj.toString();
            this.handleShowWayPropertyChange(oldValue, newValue);
        }
    }

    /**
     * 作用：
     * 切换展示方式时动态显示/隐藏模板和用户列表
     * 知道当前展示方式下的列表页码，在另一个列表中切换到相应的页码
     *
     * @param oldValue
     * @param newValue
     */
    private void handleShowWayPropertyChange(String oldValue, String newValue) {
        // Page index of the grid being left, defaulting to 1 when the old value matches neither
        // show way.
        Integer oldRowIndex = 1;
        if (StringUtils.equals(oldValue, ShowWayEnum.TEMPLATE_SHOW.getCode())) {
            EntryGrid control = this.getControl(ENTITY_ALLOCATE_TEMPLATE);
            oldRowIndex = control.getEntryState().getCurrentPageIndex();
        } else if (StringUtils.equals(oldValue, ShowWayEnum.USER_SHOW.getCode())) {
            EntryGrid control = this.getControl(ENTITY_ALLOCATE_USER);
            oldRowIndex = control.getEntryState().getCurrentPageIndex();
        }

        EntryGrid templateEntryGrid = this.getControl(ENTITY_ALLOCATE_TEMPLATE);
        AbstractGrid.GridState templateEntryState = templateEntryGrid.getEntryState();
        EntryGrid userEntryGrid = this.getControl(ENTITY_ALLOCATE_USER);
        AbstractGrid.GridState userEntryState = userEntryGrid.getEntryState();

        // One grid is shown and the other hidden; the cached showWay is what handleAllocateCancel
        // and confirmCallBack read later.
        if (ShowWayEnum.TEMPLATE_SHOW.getCode().equals(newValue)) {
            // 切换为按模板展示列表
            this.getView().setVisible(false, ENTITY_ALLOCATE_USER);
            this.getView().setVisible(true, ENTITY_ALLOCATE_TEMPLATE);
            this.getPageCache().put("showWay", ShowWayEnum.TEMPLATE_SHOW.getCode());

            // Carries the page over: leaving the template grid on page 3 opens the user grid on
            // page 3 as well.
            templateEntryState.setCurrentPageIndex(oldRowIndex);
            templateEntryGrid.bindData(null);
        } else if (ShowWayEnum.USER_SHOW.getCode().equals(newValue)) {
            // 切换为按用户展示列表
            this.getView().setVisible(true, ENTITY_ALLOCATE_USER);
            this.getView().setVisible(false, ENTITY_ALLOCATE_TEMPLATE);
            this.getPageCache().put("showWay", ShowWayEnum.USER_SHOW.getCode());

            userEntryState.setCurrentPageIndex(oldRowIndex);
            userEntryGrid.bindData(null);
        }
    }

    /**
     * 处理体系字段变更逻辑。
     * 清空左侧树型+ 左侧用户/用户组，
     */
    private void handleModelPropertyChange() {
        // 选择了体系
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
        // The field holds the selected model object, or null after the field is cleared.
        if (model != null) {
            Long modelId = model.getLong("id");
            // A model outside the permitted set is rejected: a tip is shown and the field is
            // cleared.
            boolean hasPermModelList = isHasPermModelList(modelId);
            if (!hasPermModelList) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4f53\u7cfb\u3002", "TemplateUserPermPlugin_16", "epm-eb-formplugin"));
                this.getModel().setValue(MODEL, null);
                return;
            }
            // The choice is saved as the user's selection, then cached so getModelId reads it
            // first.
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            this.getPageCache().put(MODEL, modelId.toString());
            this.initLeftTree();
        } else { //没选择体系, 清空所有数据
            // Clearing the model also clears the cached id and empties the tree.
            this.getPageCache().put(MODEL, null);
            this.clearTreeNodes();
        }

        // On both branches the grant entries and the user entry are cleared, since their rows
        // belong to the previous model.
        this.deleteAllocateEntity();
        this.unSelectUserList();
    }

    /**
     * 处理 体系默认值进行的初始化。
     * 只是用于体系默认值的赋值
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 0.  后台是否存在可用体系
        Long modelId = this.getModelId();
        // getModelId may resolve a model from the cache, the saved user selection or the
        // permission lists; if none is found, the form starts in template mode with a tip.
        if (IDUtils.isNull(modelId)) {
            this.getPageCache().put(MODEL, null);
            this.getView().setVisible(false, ENTITY_ALLOCATE_USER);
            this.getPageCache().put("showWay", ShowWayEnum.TEMPLATE_SHOW.getCode());
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4f53\u7cfb\u3002", "TemplateUserPermPlugin_16", "epm-eb-formplugin"));
        } else {
            // An empty permitted set clears the model even when getModelId found one.
            Set<Long> limitedModelListByUser = MemberPermHelper.getLimitedModelListByUser();
            if (CollectionUtils.isEmpty(limitedModelListByUser)) {
                this.getPageCache().put(MODEL, null);
                this.getModel().setValue(MODEL, null);
            } else {
                // A resolved model in the permitted set is kept and its tree is built.
                boolean hasPermModelList = limitedModelListByUser.contains(modelId);
                if (hasPermModelList) {
                    this.getPageCache().put(MODEL, modelId + "");
                    UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                    this.getModel().setValue(MODEL, modelId);
                    this.initLeftTree();
                } else {
                    QFilter qFilter = new QFilter("id", QCP.in, limitedModelListByUser);
                    // Otherwise the permitted models are read sorted by modify time, newest first.
                    DynamicObjectCollection query = QueryServiceHelper.query("epm_model", "id", qFilter.toArray(), "modifytime desc");
                    // This branch uses the most recently modified permitted model and builds its
                    // tree.
                    DynamicObject object = query.isEmpty() ? null : query.get(0);

                    if (object != null) {
                        String id = object.getString("id");
                        this.getPageCache().put(MODEL, id);
                        UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), object.getLong("id"));
                        this.getModel().setValue(MODEL, object.getLong("id"));
                        this.initLeftTree();
                    }
                }
            }

            // Whenever a model was resolved, the form starts with the user grid hidden and the
            // show way set to template.
            this.getView().setVisible(false, ENTITY_ALLOCATE_USER);
            this.getPageCache().put("showWay", ShowWayEnum.TEMPLATE_SHOW.getCode());
        }
    }

    private boolean isHasPermModelList(Long modelId) {
        // Loads the models passing ModelUtil's filter from cache, keyed by id; the id is permitted
        // if it is a key of that map.
        List<QFilter> modelFilter = ModelUtil.getModelFilter(this.getView());
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("epm_model", modelFilter.toArray(new QFilter[0]));
        DynamicObject dynamicObject = dynamicObjectMap.get(modelId);
        return dynamicObject != null;
    }

    /**
     * 获取模型体系ID,
     * 优先取缓存里的，设置属性时存进去的。
     * @return
     */
    @Override
    public Long getModelId() {
        // The page-cache value written on earlier calls or on model selection is used first.
        Long modelId = IDUtils.toLong(this.getPageCache().get(MODEL));
        if (IDUtils.isEmptyLong(modelId)) {
            // Next comes the user's saved selection for the BGMD application type.
            UserSelectModel userSelect = UserSelectServiceHelperNew.getUserSelect(
                    UserUtils.getUserId(),
                    "id,model,application,entity,period,currency,modifier,onlymodel,formid,date,version,bizmodel,modeltype",
                    ApplicationTypeEnum.BGMD, this.getView());
            if (userSelect != null) {
                modelId = userSelect.getModel();
                this.getPageCache().put(MODEL, modelId == null ? null : modelId + "");
            } else {
                // 取用户有权限的第一个体系
                Set<Long> modelIds = ModelServiceHelper.getLimitedModelListByUser(ApplicationTypeEnum.BGMD);
                if (modelIds.size() != 0) {
                    modelId = modelIds.iterator().next();
                } else {
                    modelIds = ModelServiceHelper.getLimitedModelListByUser(ApplicationTypeEnum.BG);
                    if (modelIds.size() != 0) {
                        modelId = modelIds.iterator().next();
                    }
                }
            }
            // Null and 0 are stored as null, so a later call tries to resolve the model again
            // instead of reusing an empty id.
            this.getPageCache().put(MODEL, (modelId == null || modelId == 0) ? null : modelId + "");
        }
        return modelId;
    }


    /**
     * 创建当前体系下的模板树型
     */
    private void initLeftTree() {
        // Rebuilds the tree for the current model from the database each time it is called.
        TreeView treeView = this.getControl(TREE_TEMPLATE);
        // 清空
        treeView.deleteAllNodes();
        TreeNode allNode = this.getAllNode();
        // The tree is cached before pruning, so search and getTemplateType also see catalogs that
        // hold no templates.
        this.getPageCache().put("treeCacheName", SerializationUtils.toJsonString(allNode));

        if (allNode != null) {
            // Empty catalogs are pruned, and the root gets an empty parent id, which ends
            // expandSearchTreeNode and is filtered out by getSelectedTemplate.
            this.deleteNoTempCatalog(allNode);
            allNode.setParentid("");
            treeView.updateNode(allNode);
            treeView.addNode(allNode);

            // Only the root is expanded; deeper catalogs stay collapsed until clicked or reached
            // by search.
            treeView.expand(allNode.getId());
        }
        // Resets the search state that TreeSearchUtil keeps in the page cache for this tree, since
        // earlier hits refer to the old tree.
        TreeSearchUtil.clearSearchPageCache(this.getPageCache(),new TreeSearchUtil.TreeSearchParam(TREE_TEMPLATE));
    }

    /**
     * 删除没有模板的目录
     * @param root
     */
    private void deleteNoTempCatalog(TreeNode root) {
        // Catalogs flagged for removal are gathered first, then each is removed from the root by
        // id.
        List<TreeNode> list = new ArrayList<>(16);
        getNeedDeleteList(root, list);
        if (list.size() == 0) {
            return;
        }
        for (TreeNode treeNode : list) {
            String nodeId = treeNode.getId();
            root.getTreeNode(nodeId, MAX_LEVEL);
            root.deleteChildNode(nodeId);
        }
    }

    /**
     * 获取待删除目录，
     * （1、 父级目录、 2、不包含模板的目录，将会被过滤掉。）
     * @param root
     * @param list
     */
    private void getNeedDeleteList(TreeNode root, List<TreeNode> list) {
        // Leaf nodes and nodes without children end the recursion.
        if (root == null || root.getChildren() == null || root.getChildren().size() == 0) {
            return;
        }
        List<TreeNode> childs = root.getChildren();
        for (TreeNode child : childs) {
            // Post-order walk: each child is visited first, so its flag already reflects all of
            // its descendants.
            getNeedDeleteList(child, list);
            Map<String, String> dataMap = (Map<String, String>) child.getData();
            // A flag of "1" spreads upward: a catalog holding catalog B, which holds template T,
            // gets flagged through B; an empty sibling catalog stays "0" and is queued for
            // deletion.
            if ("1".equals(dataMap.get("flag"))) {
                Map<String, String> rootMap = (Map<String, String>) root.getData();
                rootMap.put("flag", "1");
            } else {
                list.add(child);
            }
        }
    }

    /**
     * 所有树节点 = 预算模板节点 + 申报模板节点
     * @return rootNode 根目录下会有2个根节点，
     */
    private TreeNode getAllNode() {
        TreeNode rootNode = null;
        // Budget nodes must be built first: that builder starts a new node map cache, and the
        // apply builder then merges its nodes into it.
        TreeNode budgetNodes = this.getAllBudgetTemplateNode();
        TreeNode applyNodes = this.getAllApplyTemplateNode();

        List<TreeNode> children = new ArrayList<>(16);

        if (budgetNodes != null) {
            // Each group's top catalog is relabelled with a fixed resource text instead of its own
            // catalog name.
            budgetNodes.setText(ResManager.loadKDString("\u9884\u7b97\u6a21\u677f", "TemplateUserPermPlugin_18", "epm-eb-formplugin"));
            children.add(budgetNodes);
        }
        if (applyNodes != null) {
            applyNodes.setText(ResManager.loadKDString("\u7533\u62a5\u6a21\u677f", "TemplateUserPermPlugin_19", "epm-eb-formplugin"));
            children.add(applyNodes);
        }
        // Returns null when neither kind has a top catalog, and initLeftTree then adds no nodes.
        if(budgetNodes == null && applyNodes == null){
            return rootNode;
        }
        // The synthetic root has an empty id and parent; its flag starts at "0" and
        // getNeedDeleteList sets it to "1" if any group holds templates.
        rootNode = new TreeNode("", "", ResManager.loadKDString("\u6a21\u677f\u5206\u7c7b", "TemplateUserPermPlugin_20", "epm-eb-formplugin"));
        Map<String, String> dataMap = new HashMap<>(16);
        dataMap.put("type", "template");
        dataMap.put("flag", "0");
        rootNode.setData(dataMap);
        rootNode.setChildren(children);
        return rootNode;
    }

    /**
     * 构造 申报模板数的树节点（catalog/template）
     * @return
     */
    @SuppressWarnings("java:S2097")
    private TreeNode getAllApplyTemplateNode() {
        // Templates and catalogs are both limited to the current model.
        QFilter modelQf = new QFilter("model", "=", this.getModelId());
        Map<String, List<TreeNode>> map = new HashMap<>(16);
        Map<String, String> treeNodeMapCache = new HashMap<>(128);
        // Merges into the node map cache that getAllBudgetTemplateNode just wrote, instead of
        // starting a new one.
        String cache = this.getPageCache().get("treeNodeMapCache");
        if (cache != null) {
            treeNodeMapCache = SerializationUtils.fromJsonString(cache, HashMap.class);
        }
        // Rows are ordered by number; the templatetype column is aliased as templatecatalog and
        // used as the catalog id that groups the templates.
        try (DataSet templateDataSet = QueryServiceHelper.queryDataSet("queryApplyTemplate", "eb_applytemplate", "id,name,number,templatetype as templatecatalog,templatestatus", new QFilter[]{modelQf}, "number")) {
            while (templateDataSet.hasNext()) {
                Row next = templateDataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                treeNode.setLongNumber(next.getString("number"));
                // Node text is the number and the name joined by a space; flag "1" marks a real
                // template for pruning, and templatetype "1" marks an apply template.
                treeNode.setText(next.getString("number") + " " + next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                dataMap.put("flag", "1");
                dataMap.put("templatetype", "1");
                treeNode.setData(dataMap);
                List<TreeNode> treeNodes = map.get(next.getString("templatecatalog"));
                treeNode.setParentid(next.getString("templatecatalog"));
                if (treeNodes == null) {
                    treeNodes = new ArrayList<>(16);
                    map.put(next.getString("templatecatalog"), treeNodes);
                }
                treeNodes.add(treeNode);
                treeNodeMapCache.put(treeNode.getId(), SerializationUtils.toJsonString(treeNode));
            }
        }

        TreeNode rootNode = null;
        Map<String, TreeNode> catalogMap = new HashMap<>(16);
        // Catalogs are ordered by level and sequence so each parent is registered in catalogMap
        // before its children are looked up.
        try (DataSet catalogDataSet = QueryServiceHelper.queryDataSet("queryApplyTemplateCatalog", "eb_applytemplatelog", "id,name,number,parent", modelQf.toArray(), "level,sequence")) {
            while (catalogDataSet.hasNext()) {
                Row next = catalogDataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                treeNode.setLongNumber(next.getString("number"));
                treeNode.setText(next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                dataMap.put("flag", "0");
                dataMap.put("templatetype", "1");
                treeNode.setData(dataMap);
                catalogMap.put(next.getString("id"), treeNode);
                String parent = next.getString("parent");
                // An empty or "0" parent marks a top catalog; if several exist, the last one read
                // becomes the returned root.
                if (kd.epm.eb.common.utils.StringUtils.isEmpty(parent) || "0".equals(parent)) {
                    rootNode = treeNode;
                } else {
                    treeNode.setParentid(parent);
                    TreeNode parentNode = catalogMap.get(parent);
                    List<TreeNode> children = parentNode.getChildren();
                    if (children == null) {
                        children = new ArrayList<>(16);
                        parentNode.setChildren(children);
                    }
                    children.add(treeNode);
                }
                treeNodeMapCache.put(treeNode.getId(), SerializationUtils.toJsonString(treeNode));
                if (map.containsKey(next.getString("id"))) {
                    List<TreeNode> treeNodes = map.get(next.getString("id"));
                    // The catalog's template list becomes its children list, and subcatalogs read
                    // later are appended to that same list.
                    treeNode.setChildren(treeNodes);
                }
            }
        }
        // The merged map now holds both budget and apply nodes for expansion during search.
        this.getPageCache().put("treeNodeMapCache", SerializationUtils.toJsonString(treeNodeMapCache));
        return rootNode;
    }

    /**
     * 构造 预算模板的树节点（catalog/template）
     * @return
     */
    @SuppressWarnings("java:S2097")
    private TreeNode getAllBudgetTemplateNode() {
        // Builds the budget-template subtree in the same way as the apply builder, but with a new
        // node map cache.
        QFilter modelQf = new QFilter("model", "=", this.getModelId());
        // Template nodes are grouped by catalog id here, then attached when that catalog's row is
        // read.
        Map<String, List<TreeNode>> map = new HashMap<>(16); // key: parentId, value: children
        Set<String> templateIds = new HashSet<>(16);
        Map<String, String> treeNodeMapCache = new HashMap<>(128);
        try (DataSet templateDataSet = QueryServiceHelper.queryDataSet("queryebtemplate", "eb_templateentity", "id,name,number,templatecatalog,templatetype,templatestatus", new QFilter[]{modelQf}, "number")) {
            while (templateDataSet.hasNext()) {
                Row next = templateDataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                // Every budget template id is also collected for the Base64 page-cache entry
                // written after the loop.
                templateIds.add(next.getString("id"));
                treeNode.setLongNumber(next.getString("number"));
                treeNode.setText(next.getString("number") + " " + next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                dataMap.put("flag", "1");
                dataMap.put("templatetype", "0");
                treeNode.setData(dataMap);
                List<TreeNode> treeNodes = map.get(next.getString("templatecatalog"));
                treeNode.setParentid(next.getString("templatecatalog"));
                if (treeNodes == null) {
                    treeNodes = new ArrayList<>(16);
                    map.put(next.getString("templatecatalog"), treeNodes);
                }
                treeNodes.add(treeNode);
                treeNodeMapCache.put(treeNode.getId(), SerializationUtils.toJsonString(treeNode));
            }
        }
        this.getPageCache().put("templatecacheids", SerializationUtils.serializeToBase64(templateIds));

        TreeNode rootNode = null;
        Map<String, TreeNode> catalogMap = new HashMap<>(16); // key:id, value:treeNode
        try (DataSet catalogDataSet = QueryServiceHelper.queryDataSet("querytemplatecatalog", "eb_templatecatalog", "id,name,number,parent", modelQf.toArray(), "level,sequence")) {
            while (catalogDataSet.hasNext()) {
                Row next = catalogDataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                treeNode.setLongNumber(next.getString("number"));
                treeNode.setText(next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                dataMap.put("flag", "0");
                dataMap.put("templatetype", "0");
                treeNode.setData(dataMap);

                catalogMap.put(next.getString("id"), treeNode);

                String parent = next.getString("parent");
                // Only the first top catalog is kept; later ones are skipped and neither attached
                // nor put in the node map cache.
                if (StringUtils.isEmpty(parent) || "0".equals(parent)) {
                    if (rootNode == null) {
                        rootNode = treeNode;
                    } else {
                        continue;
                    }
                } else {
                    TreeNode parentNode = catalogMap.get(parent);
                    // A catalog whose parent has not been registered yet is skipped, so it and its
                    // templates are left out of the returned tree.
                    if (parentNode == null) {
                        continue;
                    }
                    treeNode.setParentid(parent);
                    List<TreeNode> children = parentNode.getChildren();
                    if (children == null) {
                        children = new ArrayList<>(16);
                        parentNode.setChildren(children);
                    }
                    children.add(treeNode);
                }

                treeNodeMapCache.put(treeNode.getId(), SerializationUtils.toJsonString(treeNode));

                if (map.containsKey(next.getString("id"))) {
                    List<TreeNode> treeNodes = map.get(next.getString("id"));
                    treeNode.setChildren(treeNodes);
                }
            }
        }
        // Overwrites the node map cache with budget nodes only; getAllApplyTemplateNode adds its
        // nodes afterwards.
        this.getPageCache().put("treeNodeMapCache", SerializationUtils.toJsonString(treeNodeMapCache));
        return rootNode;
    }

    /**
     * 处理 是否要进行反分配
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Runs only for the un-allocate confirmation, and only when the dialog result equals Yes.
        if ("handleCancelAllocate".equals(callBackId) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {

            String showWay = this.getPageCache().get("showWay");
            // Without a cached show way the form cannot tell which grid's selection to use.
            if (StringUtils.isEmpty(showWay)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u5c55\u793a\u65b9\u5f0f\u3002", "TemplateUserPermPlugin_17", "epm-eb-formplugin"));
                return;
            }

            // 点击反分配按钮 && 选中的是模板或用户 才能执行
            EntryGrid entryGrid = this.getControl(ENTITY_ALLOCATE_TEMPLATE);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTITY_ALLOCATE_TEMPLATE);

            // Each grid stores the grant id under its own property name, so the name follows the
            // grid chosen here.
            String templateUserIdProp = "templateuserid";
            if (StringUtils.equals(ShowWayEnum.TEMPLATE_SHOW.getCode(), showWay)) {
                // 选模板
                entryGrid = this.getControl(ENTITY_ALLOCATE_TEMPLATE);
                entryEntity = this.getModel().getEntryEntity(ENTITY_ALLOCATE_TEMPLATE);
                templateUserIdProp = "templateuserid";
            } else if (StringUtils.equals(ShowWayEnum.USER_SHOW.getCode(), showWay)) {
                // 选用户
                entryGrid = this.getControl(ENTITY_ALLOCATE_USER);
                entryEntity = this.getModel().getEntryEntity(ENTITY_ALLOCATE_USER);
                templateUserIdProp = "templateuserid1";
            }

            List<Long> deleteTemplateIds = new ArrayList<>(16);
            int[] selectedRows = entryGrid.getSelectRows();

            // Selected row indexes are mapped to grant ids; empty ids are left out.
            for (int selectedRow : selectedRows) {
                DynamicObject dynamicObject = entryEntity.get(selectedRow);
                long templateUserId = dynamicObject.getLong(templateUserIdProp);
                if (!IDUtils.isNull(templateUserId)) {
                    deleteTemplateIds.add(templateUserId);
                }
            }

            // Deletes the grants by id, limited to the current model.
            QFilter filter = new QFilter("id", QCP.in, deleteTemplateIds).and("modelid", QCP.equals, this.getModelId());
            DeleteServiceHelper.delete("eb_templateuser_entity", filter.toArray());

            // Because both entries were filled in step, removing the same indexes from each keeps
            // them aligned.
            this.getModel().deleteEntryRows(ENTITY_ALLOCATE_TEMPLATE, selectedRows);
            this.getModel().deleteEntryRows(ENTITY_ALLOCATE_USER, selectedRows);
        }
    }

    private String getTemplateType(Map<String, Object> selectedNode) {
        String templateType = null;
        // Returns null when no tree has been cached yet.
        String treeCache = this.getPageCache().get("treeCacheName");
        if (treeCache != null) {
            TreeNode rootNode = SerializationUtils.fromJsonString(treeCache, TreeNode.class);
            // Looks up the node by id in the full cached tree and reads "templatetype" from its
            // data map.
            TreeNode node = rootNode.getTreeNode((String) selectedNode.get("id"), MAX_LEVEL);
            HashMap<String,String> map = (HashMap<String, String>) node.getData();
            templateType = map.get("templatetype");
        }
        return templateType;

    }

    private Map<Long,DynamicObject> getTemplate() {
        // Maps id to row for templates of both kinds in the current model; if an apply template
        // shares an id with a budget template, the apply row overwrites it.
        Map<Long,DynamicObject> templates = new HashMap<>();
        QFilter filter = new QFilter("model", "=", this.getModelId());
        // The first argument is only a query key; the entity queried is the second argument.
        DynamicObjectCollection query = QueryServiceHelper.query("querytemplatecatalog",  "eb_templateentity", "id,name,number", new QFilter[]{filter}, null);
        DynamicObjectCollection applyTemplateRows = QueryServiceHelper.query("queryApplyTemplateCatalog",  "eb_applytemplate", "id,name,number", new QFilter[]{filter}, null);
        if (query != null) {
            for (DynamicObject dynamicObject : query) {
                templates.put(dynamicObject.getLong("id"),dynamicObject);
            }
        }
        if (applyTemplateRows != null) {
            for (DynamicObject dynamicObject : applyTemplateRows) {
                templates.put(dynamicObject.getLong("id"),dynamicObject);
            }
        }
        return templates;

    }

}

/*
 * Edits the subtasks of one budget task package on a single form. Each subtask is shown as a tab,
 * and the shared header fields show whichever subtask is current. Page-cache entries carry the
 * state between requests: the ordered id-to-name tab map ("subTaskTabs"), one serialized eb_task
 * per subtask ("subTask-<id>"), each subtask's linked report templates ("relTemplateDtos"), the
 * selected tab key ("subTaskId") and a load flag ("init"). Switching tabs first validates the
 * current subtask, then saves it if edited, then loads the chosen one. Saving writes the package,
 * its variables, the subtask and its template links in one transaction. Report templates are moved
 * between the catalog tree on the left and the entry grid on the right.
 */
package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.task.entity.RelTemplateDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.task.BgTaskServiceHelper;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * description：子任务任务管理
 */
public class BgSubTaskEditPlugin extends BgTaskPackageEditPlugin {

    /**
     * Keys of the controls used throughout: the grid listing the current subtask's templates, the
     * template catalog tree, the add-subtask button, and the tab container whose page keys are
     * subtask ids.
     */
    public static final String TEMPLATE_ENTRY = "template_entry";
    public static final String TEMPLATETREE = "treeviewap";
    public static final String BTN_ADDSUBTASK = "addsubtask";
    public static final String SubTaskTab = "tabap";

    /**
     * Property keys for the three linked schedule fields; propertyChanged recomputes one of them
     * whenever another changes.
     */
    public static final String BEGINTIME = "begintime";
    public static final String TIME = "time";
    public static final String DEADLINE = "deadline";

    /**
     * Bounds checked by checkUseTime for the planned duration. MAX_LEVEL serves twice: as the
     * 20-tab limit in addNewSubTask and as the depth passed to getTreeNode when pruning the
     * catalog tree.
     */
    private static final int MAX_USETIME = 1000;
    private static final int MIN_USETIME = 0;
    private static final int MAX_LEVEL = 20;

    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first. This class then adds click handling, F7 filters for
        // the predecessor and approval-type fields, tab switching routed to subTaskTabSelected,
        // and the tree search box.
        super.registerListener(e);

        this.addClickListeners("moveto", "movetoall", "moveback", "movebackall",
                "searchbefore", "searchnext", "tasktemplatetext", BTN_ADDSUBTASK);

        MulBasedataEdit relyTask = (MulBasedataEdit) this.getControl("relytasks");
        relyTask.addBeforeF7SelectListener(this);

        BasedataEdit approvalType = (BasedataEdit) this.getControl("approvaltype");
        approvalType.addBeforeF7SelectListener(this);

        Tab tab = this.getControl(SubTaskTab);
        tab.addTabSelectListener(this::subTaskTabSelected);

        Search search = (Search) this.getView().getControl("searchap");
        search.addEnterListener(this::treeNodeSearch);
    }

    //树节点搜索
    private void treeNodeSearch(SearchEnterEvent event) {
        // Empty input only shows a hint. Other input is lower-cased and trimmed before it is
        // matched against the nodes of the template tree.
        if (event.getText() == null || "".equals(event.getText())) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "BgSubTaskEditPlugin_0", "epm-eb-formplugin"));
            return;
        }
        TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), this.getView(), this.getPageCache(), new TreeSearchUtil.TreeSearchParam("treeviewap"));
    }

    private void subTaskTabSelected(TabSelectEvent tabSelectEvent) {
        // Tab switch flow: validate the current subtask, save it if it was edited, then load the
        // chosen tab. The dirty flag is read before any of this, because loading the new tab
        // resets it to false.
        String tabKey = tabSelectEvent.getTabKey();
        if (tabKey == null) {
            return;
        }
        boolean dataChanged = this.getView().getModel().getDataChanged();
        Long curSubTaskId = getCurSubTaskId();

        // A true result means a check failed. Re-activating the current tab keeps the user on the
        // invalid subtask. curSubTaskId is non-empty at this point, since the check returns false
        // for an empty id.
        if (checkBeforeSubTaskSwitch(tabKey, dataChanged)) {
            Tab tabEdit = this.getControl(SubTaskTab);
            tabEdit.activeTab(curSubTaskId.toString());
            return;
        }

        // Saves only when moving to a different tab with unsaved edits, and only if the current id
        // is still in the tab map. A subtask whose tab was just removed is therefore not written
        // back.
        if (IDUtils.isNotEmptyLong(curSubTaskId) && (!tabKey.equals(curSubTaskId.toString()))) {
            if (dataChanged) {
                if (getSubTaskTabs().containsKey(curSubTaskId)) {
                    saveTaskPageInfo();
                }
            }
        }
        loadCurSubTask(tabKey);
    }

    /**
     * 自定义事件
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // "closeTab" carries the id of the subtask whose tab is being closed. Blocked deletions
        // stop here. Otherwise the user is asked to confirm, and the id is kept in the cache
        // because the answer arrives later in confirmCallBack.
        super.customEvent(e);

        String name = e.getEventName();
        if ("closeTab".equals(name)) {

            if (verifyBeforeDeleteSubTask(e.getEventArgs())) {
                return;
            }

            this.getView().showConfirm(
                    ResManager.loadKDString("是否删除当前选择的子任务?", "BgSubTaskEditPlugin_1", "epm-eb-formplugin"),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("del_task", this));
            setCache("closeSubTaskId", e.getEventArgs());
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only a Yes answer to the "del_task" confirmation deletes. It reads the id that
        // customEvent cached when the dialog was opened.
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (MessageBoxResult.Yes.getValue() == event.getResult().getValue()) {
            if ("del_task".equals(callBackId)) {
                String closeSubTaskId = getCache("closeSubTaskId");
                deleteSubTask(closeSubTaskId);
            }
        }
    }

    private void deleteSubTask(String subTaskId) {
        // Removes the subtask from the database if it was saved, and stops if that delete fails.
        // Then it drops the tab, rebuilds the tabs with the first remaining one selected, empties
        // the subtask's cached template links and refreshes the variable tips.
        Long id = IDUtils.toLong(subTaskId);
        Map<Long, String> subTaskTabs = getSubTaskTabs();

        if (this.checkBeforeDelSubTasks(id)) {
            return;
        }

        subTaskTabs.remove(id);
        // At least one tab remains, because createSubTaskTab makes tabs closable only when there
        // is more than one.
        Long next = subTaskTabs.keySet().iterator().next();
        createSubTaskTab(subTaskTabs, next);
        setCacheRelTemplateDtos(id, new HashMap<>(16));
        updateVarTips(null);
    }

    private boolean verifyBeforeDeleteSubTask(String subTaskId) {
        // Returns true to block a deletion. A subtask with no eb_task row yet has never been
        // saved, so it passes unchecked. A saved one is blocked if another task references it or
        // if it has already been dispatched.
        Long[] ids = new Long[]{IDUtils.toLong(subTaskId)};

        if(!QueryServiceHelper.exists("eb_task", new QFilter("id", "in", ids).toArray())) {
        	return false;
        }
        
        if (BgTaskServiceHelper.checkRefTask(ids)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选择删除的任务被其它任务引用，不能删除", "BgSubTaskEditPlugin_2", "epm-eb-formplugin"));
            return true;
        }
        if (BgTaskServiceHelper.checkTaskDisPatch(ids)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选择删除的任务已被下达，不能删除", "BgSubTaskEditPlugin_3", "epm-eb-formplugin"));
            return true;
        }

        return false;

    }

    private Boolean checkBeforeDelSubTasks(Long subTaskId) {
        // Returns true only when deleting a saved subtask fails. An unsaved subtask returns false
        // without touching the database. Both success and failure are written to the operation log
        // and shown to the user.
        if(!QueryServiceHelper.exists("eb_task", new QFilter("id", "=", subTaskId).toArray())) {
            return false;
        }
        Long[] ids = new Long[]{subTaskId};
        boolean re = BgTaskServiceHelper.delete(ids);

        if (re) {
            writeLog(ResManager.loadKDString("删除", "BgSubTaskEditPlugin_4", "epm-eb-formplugin"),
                    ResManager.loadKDString("删除成功", "BgSubTaskEditPlugin_5", "epm-eb-formplugin"));
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "BgSubTaskEditPlugin_5", "epm-eb-formplugin"));
            return false;
        } else {
            writeLog(ResManager.loadKDString("删除", "BgSubTaskEditPlugin_4", "epm-eb-formplugin"),
                    ResManager.loadKDString("删除失败", "BgSubTaskEditPlugin_6", "epm-eb-formplugin"));
            this.getView().showTipNotification(ResManager.loadKDString("删除失败", "BgSubTaskEditPlugin_6", "epm-eb-formplugin"));
            return true;
        }
    }

    private DynamicObject curSubTaskObject(Long curSubTaskId, DynamicObject dataEntity) {
        // Builds the eb_task object to save from the current form values. It starts from the
        // cached or loaded task. When no database row exists, it starts instead from a new object
        // with creation fields, a timestamp-based number and a sequence one above the package's
        // current maximum (max 3 gives 4).
        if (IDUtils.isEmptyLong(curSubTaskId)) {
            throw new KDBizException(ResManager.loadKDString("当前子任务id为空", "BgSubTaskEditPlugin_7", "epm-eb-formplugin"));
        }
        Long modelId = this.getModelId();
        Long curTaskPackageId = this.getCurTaskPackageId();
        DynamicObject curTaskInfo = this.getCurTaskInfo(curSubTaskId);

        boolean existCurSubTask = taskDeployService.existCurSubTask(curSubTaskId);
        Integer subMaxSeq = taskDeployService.getSubMaxSeq(modelId, curTaskPackageId);

        if (!existCurSubTask) {
            curTaskInfo = BusinessDataServiceHelper.newDynamicObject("eb_task");
            curTaskInfo.set("id", curSubTaskId);
            curTaskInfo.set("tasklist", this.getCurTaskPackageId());
            curTaskInfo.set("creater", UserUtils.getUserId());
            curTaskInfo.set("createdate", TimeServiceHelper.now());
            curTaskInfo.set("org", RequestContext.getOrCreate().getOrgId());
            curTaskInfo.set("model", this.getModelId());
            curTaskInfo.set("number", "BgTask-" + System.currentTimeMillis());
            curTaskInfo.set("taskseq", subMaxSeq + 1);
        }

        // These form fields are copied onto the object whether it is new or existing, so the
        // object always reflects what is on screen.
        curTaskInfo.set("name", dataEntity.get("childname"));
        curTaskInfo.set(BEGINTIME, dataEntity.getDate(BEGINTIME));
        curTaskInfo.set(TIME, dataEntity.getInt(TIME));
        curTaskInfo.set(DEADLINE, dataEntity.getDate(DEADLINE));
        curTaskInfo.set("approvaltype", dataEntity.getDynamicObject("approvaltype"));
        curTaskInfo.set("isclosed", dataEntity.getBoolean("isclosed"));
        curTaskInfo.set("relytasks", dataEntity.getDynamicObjectCollection("relytasks"));
        curTaskInfo.set("tasktemplate", dataEntity.getDynamicObject("tasktemplate"));
        curTaskInfo.set("description", dataEntity.getString("childdescription"));
        curTaskInfo.set("modifier", UserUtils.getUserId());
        curTaskInfo.set("modifydate", TimeServiceHelper.now());
        return curTaskInfo;
    }

    private void loadCurSubTask(String tabKey) {

        // Asking to reload the current tab while it has unsaved edits does nothing, so those edits
        // are kept.
        if (tabKey.equals(this.getCurSubTaskId().toString()) && this.getModel().getDataChanged()) {
            return;
        }
        // The tab key becomes the current subtask id before anything else, because loadRightList
        // and later cache reads look up the current subtask.
        setCache("subTaskId", tabKey);

        DynamicObject curTaskInfo = this.getCurTaskInfo(IDUtils.toLong(tabKey));
        IDataModel model = this.getModel();
        // The header fields are filled inside beginInit/endInit, the bracket this class also uses
        // around its programmatic date updates, so loading a subtask is not handled as user edits.
        model.beginInit();
        model.setValue("childnumber", curTaskInfo.getString("number"));
        model.setValue("childname", curTaskInfo.getString("name"));
        model.setValue(BEGINTIME, curTaskInfo.getDate(BEGINTIME));
        model.setValue(TIME, curTaskInfo.getInt(TIME));
        model.setValue(DEADLINE, curTaskInfo.getDate(DEADLINE));
        model.setValue("approvaltype", curTaskInfo.getDynamicObject("approvaltype"));
        model.setValue("isclosed", curTaskInfo.getBoolean("isclosed"));
        model.setValue("relytasks", curTaskInfo.getDynamicObjectCollection("relytasks"));
        model.setValue("childdescription", curTaskInfo.getLocaleString("description"));
        model.setValue("tasktemplate", curTaskInfo.getDynamicObject("tasktemplate"));
        model.setValue("tasktemplatetext", curTaskInfo.getString("tasktemplate.name"));

        this.loadRightList(model);
        model.endInit();
        //清除模板树的勾选状态
        TreeView treeView = this.getControl(TEMPLATETREE);
        // Clears tree checkmarks so nodes picked for the previous subtask are not carried over to
        // this one.
        treeView.uncheckNodes(treeView.getTreeState().getCheckedNodeIds());

        this.getView().updateView("childtaskinfoflex");
        // Once "init" is set, checkBeforeSubTaskSwitch starts validating. Resetting the dirty flag
        // makes a freshly loaded subtask count as unedited.
        setCache("init", "1");
        this.getModel().setDataChanged(false);
    }

    private void loadRightList(IDataModel model) {
        // Rebuilds the template grid from the cached links of the current subtask, one row per
        // link in cached order. An empty map leaves the grid empty.
        Long curSubTaskId = getCurSubTaskId();

        Map<Long, RelTemplateDto> relTemplateDtos = getSubTaskRelTemplateDtos(curSubTaskId);
        model.deleteEntryData(TEMPLATE_ENTRY);
        if (relTemplateDtos.size() > 0) {
            int[] row = model.batchCreateNewEntryRow(TEMPLATE_ENTRY, relTemplateDtos.size());
            int i = 0;
            for (Map.Entry<Long, RelTemplateDto> entry : relTemplateDtos.entrySet()) {

                RelTemplateDto value = entry.getValue();
                DynamicObject rowEntity = model.getEntryRowEntity(TEMPLATE_ENTRY, row[i]);
                rowEntity.set("templateid", value.getId());
                rowEntity.set("refnumber", value.getNumber());
                rowEntity.set("refname", value.getName());
                rowEntity.set("templatetype", value.getType());
                rowEntity.set("template_variable", value.getTemplateVar());
                i++;
            }
        }
    }

    private void loadLeftTree() {
        // Builds the catalog tree with its templates, prunes catalogs that hold no template,
        // caches the tree as JSON and shows it expanded from the root. A null root from getAllNode
        // is tolerated by the pruning step and adds nothing.
        TreeView treeView = this.getControl(TEMPLATETREE);
        treeView.deleteAllNodes();
        TreeNode allNode = getAllNode();
        deleteNoTempCatalog(allNode);

        this.getPageCache().put("treeCacheName", SerializationUtils.toJsonString(allNode));
        if (allNode != null) {
            allNode.setParentid("");
            treeView.updateNode(allNode);
            treeView.addNode(allNode);
            treeView.expand(allNode.getId());
        }

        //树状查询cache缓存删除
        TreeSearchUtil.clearSearchPageCache(this.getPageCache(), new TreeSearchUtil.TreeSearchParam(TEMPLATETREE));

    }

    private void deleteNoTempCatalog(TreeNode root) {
        // Nodes are collected first and deleted afterwards, so the tree is not changed while it is
        // being walked.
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


    private void getNeedDeleteList(TreeNode root, List<TreeNode> list) {
        // Post-order walk. Each child's subtree is visited before the child's own flag is read, so
        // "1" rises from templates up through every ancestor catalog. Example: root has C1 holding
        // template T, and empty C2. T marks C1, C1 marks root, and only C2 is listed for deletion.
        if (root == null || root.getChildren() == null || root.getChildren().size() == 0) {
            return;
        }
        List<TreeNode> childs = root.getChildren();
        for (TreeNode child : childs) {
            getNeedDeleteList(child, list);
            Map<String, String> dataMap = (Map<String, String>) child.getData();
            if ("1".equals(dataMap.get("flag"))) {
                Map<String, String> rootMap = (Map<String, String>) root.getData();
                rootMap.put("flag", "1");
            } else {
                list.add(child);
            }

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Order matters: the tabs and the first subtask are set up before the tree is built. When
        // the form is opened with an isCopySubTask parameter, a copy of the current subtask is
        // added right away.
        super.afterCreateNewData(e);
        // 初始化子任务表格
        initChildTaskInfo();
        //初始化左侧树形
        loadLeftTree();
        if (isCopySubTask()) {
            addNewSubTask(true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    private void initChildTaskInfo() {
        // With no subtasks in the package, the grid is cleared and one blank subtask is created.
        // Otherwise the tabs follow the database order, every subtask's template links are cached
        // in one query, and the previous current id is kept only if it still exists; else the
        // first subtask is used.
        getModel().setValue("org", RequestContext.getOrCreate().getOrgId());
        Long curTaskPackageId = getCurTaskPackageId();
        DynamicObject[] subTaskData = taskDeployService.getSubTaskData(getModelId(), curTaskPackageId);
        if (subTaskData == null || subTaskData.length < 1) {
            getModel().deleteEntryData(TEMPLATE_ENTRY);
            addNewSubTask(false);
        } else {
            Map<Long, DynamicObject> subTaskMap = new LinkedHashMap<>(16);
            Map<Long, String> subTaskTabs = new LinkedHashMap<>(16);
            List<Long> subTaskIds = new ArrayList<>(10);
            for (DynamicObject subTask : subTaskData) {
                long subTaskId = subTask.getLong("id");
                subTaskMap.put(subTaskId, subTask);
                subTaskTabs.put(subTaskId, subTask.getString("name"));
                subTaskIds.add(subTaskId);
            }
            this.cacheAllSubTaskRelTemplate(subTaskIds);

            Long curSubTaskId = this.getCurSubTaskId();
            if (IDUtils.isEmptyLong(curSubTaskId) || !subTaskMap.containsKey(curSubTaskId)) {
                curSubTaskId = subTaskData[0].getLong("id");
            }

            createSubTaskTab(subTaskTabs, curSubTaskId);
        }
    }


    private void cacheAllSubTaskRelTemplate(List<Long> subTaskIds) {
        // Replaces the whole template-link cache with the links of the listed subtasks.
        Map<Long, Map<Long, RelTemplateDto>> subTaskRelTemplates = taskDeployService.getSubTaskRelTemplates(subTaskIds, getModelId());
        setCacheRelTemplateDtos(subTaskRelTemplates);
    }

    /**
     * desc: 生成子任务tab
     *
     * @param subTaskMap  所有子任务集合
     * @param curSubTaskId 当前子任务
     */
    private void createSubTaskTab(Map<Long, String> subTaskMap, Long curSubTaskId) {
        // Every tab change (add, delete, rename, initial load) goes through here. The tab map is
        // cached first, then a fresh tab container with one page per entry, in map order, replaces
        // the old control metadata. After that the given id is selected and activated.
        cacheSubTaskTabs(subTaskMap);
        Tab tabEdit = this.getControl(SubTaskTab);

        TabAp tabap = new TabAp();
        tabap.setKey(tabEdit.getKey());
        tabap.setGrow(0);
        for (Map.Entry<Long, String> entry : subTaskMap.entrySet()) {
            String id = entry.getKey().toString();
            String name = entry.getValue();
            TabPageAp page = createNewTabPageAp(id, name);
            //添加子页面到tab下面
            tabap.getItems().add(page);
        }

        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        // The busy tip is supplied only under the zh_CN key.
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "BgSubTaskEditPlugin_8", "epm-eb-formplugin"));
        features.put("busyTip", busyTips);

        this.getView().updateControlMetadata(tabap.getKey(), features);


        tabEdit.selectTab(curSubTaskId.toString());
        tabEdit.activeTab(curSubTaskId.toString());

        //当子任务元素个数大于1的时候，设置tab可关闭，否则可选不可关闭
        Map<String, Object> closeMap = new HashMap<>(16);
        closeMap.put("closable", subTaskMap.size() > 1);
        subTaskMap.forEach((key, value) -> this.getView().updateControlMetadata(key.toString(), closeMap));
    }

    // 创建子Tab
    private TabPageAp createNewTabPageAp(final String tabKey, String name) {
        // The page key is the subtask id as a string. loadCurSubTask turns it back into the id
        // with IDUtils.toLong.
        TabPageAp page = new TabPageAp();
        page.setKey(tabKey);
        page.setName(new LocaleString(name));
        Style style = new Style();
        Padding padding = new Padding();
        padding.setRight("5px");
        style.setPadding(padding);
        Border border = new Border();
        border.setRight("5px");
        page.setStyle(style);
        return page;
    }

    @Override
    public void click(EventObject evt) {
        // Routes the registered button clicks. The search arrows step through the matches kept by
        // TreeSearchUtil in the page cache.
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "moveto":
                moveto();
                break;
            case "moveback":
                moveback();
                break;
            case "tasktemplatetext":
                showTaskTempSelectForm();
                break;
            case "searchbefore":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam("treeviewap", TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "searchnext":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam("treeviewap", TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            case BTN_ADDSUBTASK:
                addNewSubTask(false);
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean checkBeforeSave() {
        // A null tab key means the "same tab clicked" shortcut in the check never applies, so
        // saving runs every check. True blocks the save.
        return checkBeforeSubTaskSwitch(null, this.getModel().getDataChanged());
    }

    @Override
    protected void saveTaskPageInfo() {
        // All objects and parameter rows are built before the transaction opens. Building the
        // template rows also refreshes the cache from the grid, which afterSaveSubTask relies on
        // later. An empty subtask id saves nothing.
        Long modelId = this.getModelId();
        Long bizModelId = this.getBizModelId();
        Long curTaskPackageId = this.getCurTaskPackageId();
        Long curSubTaskId = this.getCurSubTaskId();
        if (IDUtils.isEmptyLong(curSubTaskId)) {
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject taskPackage = taskPackageObject(curTaskPackageId, modelId, bizModelId, dataEntity);
        List<Object[]> varInfoParams = this.getVarInfoParams();
        DynamicObject curSubTask = curSubTaskObject(curSubTaskId, dataEntity);
        List<Object[]> relTemplateInfoParams = getCurSubTaskRelTemParams();

        try (TXHandle tx = TX.required("saveTaskPageInfo")) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{taskPackage});

                // Package variables are replaced wholesale: delete by package id, then batch
                // insert. Rows removed on screen therefore disappear from the table.
                DB.execute(DBRoute.of("epm"), "DELETE FROM t_eb_taskvariableset WHERE fid = ?;", new Object[]{curTaskPackageId});

                if (varInfoParams.size() > 0) {
                    String sql = "insert into t_eb_taskvariableset(FId,fentryid,fseq,fdimension,fvariablenumber,fvariable,fvariablejsontext) VALUES (?,?,?,?,?,?,?)";
                    DB.executeBatch(DBRoute.of("epm"), sql, varInfoParams);
                }

                // The subtask is saved before afterSaveSubTask updates the task process rows that
                // belong to it.
                SaveServiceHelper.save(new DynamicObject[]{curSubTask});

                // 保存完子任务后处理任务进度表中信息
                this.afterSaveSubTask(curSubTaskId);

                // Template links are replaced the same way as the variables, keyed by subtask id.
                // The row order gives each link's sequence.
                DB.execute(DBRoute.of("epm"), "DELETE FROM t_eb_taskreftemplate WHERE fid = ? ", new Object[]{curSubTaskId});
                if (relTemplateInfoParams.size() > 0) {
                    String sql = "insert into t_eb_taskreftemplate(FId,fentryid,ftemplateid,ftemplatetype,fseq) " +
                            "VALUES (?,?,?,?,?)";
                    DB.executeBatch(DBRoute.of("epm"), sql, relTemplateInfoParams);
                }
                deleteDimQuote(curTaskPackageId.toString());
                updateDimQuote(taskPackage);
            } catch (Throwable e) {
                tx.markRollback();
                log.info(e.getMessage() + Arrays.toString(e.getStackTrace()));
                throw e;
            }
        }
        this.getView().showSuccessNotification(ResManager.loadResFormat("保存成功", "BgSubTaskEditPlugin_9", "epm-eb-formplugin"));
        // The saved object replaces the cached one, and clearing the dirty flag stops the next tab
        // switch from saving again.
        cacheCurSubTask(curSubTaskId, curSubTask);
        this.getModel().setDataChanged(false);
    }

    private List<Object[]> getCurSubTaskRelTemParams() {
        // One insert row per template in grid order: (subtask id, new global id, template id,
        // template type, sequence from 0). Example: two templates get sequences 0 and 1.
        List<Object[]> relTemplateParams = new ArrayList<>(16);
        Map<Long, RelTemplateDto> relTemplateDtos = getCurSubTaskRelTemplateDtos();
        long[] ids = DB.genGlobalLongIds(relTemplateDtos.size());
        int i = 0;
        for (Map.Entry<Long, RelTemplateDto> subTaskTempMap : relTemplateDtos.entrySet()) {
            RelTemplateDto subTaskTemp = subTaskTempMap.getValue();
            Object[] object = new Object[5];
            object[0] = subTaskTemp.getTaskId();
            object[1] = ids[i];
            object[2] = subTaskTemp.getId();
            object[3] = subTaskTemp.getType();
            object[4] = i;
            relTemplateParams.add(object);
            i++;
        }
        return relTemplateParams;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Predecessor choices are narrowed by relyTaskSelect. Approval types are limited to the
        // current model.
        super.beforeF7Select(e);
        Object obj = e.getSource();
        if (!(obj instanceof BasedataEdit)) {
            return;
        }
        String key = ((BasedataEdit) obj).getKey();
        if ("relytasks".equals(key)) {
            relyTaskSelect(e);
        } else if ("approvaltype".equals(key)) {
            QFilter qf = new QFilter("model", "=", this.getModelId());
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            param.getListFilterParameter().setFilter(qf);
        }
    }

    /**
     * desc:前置任务过滤
     *
     * @param e ：F7选择事件
     */
    protected void relyTaskSelect(BeforeF7SelectEvent e) {
        // Predecessors are limited to tasks in the same package, and the current subtask is
        // excluded so it cannot depend on itself. No filter is set while there is no package id.
        Long taskPack = getCurTaskPackageId();
        if (IDUtils.isNotEmptyLong(taskPack)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> filters = ((MulBasedataEdit) this.getControl("relytasks")).getQFilters();
            filters = (filters == null) ? new ArrayList<>(16) : filters;
            filters.add(new QFilter("tasklist", "=", this.getCurTaskPackageId()));
            filters.add(new QFilter("id", "!=", this.getCurSubTaskId()));
            showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // The template picker returns {id, name}. An id of "0" clears the text. Otherwise the id
        // is put in the page cache before the text is set, so that updateTaskTempId, which runs on
        // the text change, can read it.
        super.closedCallBack(evt);
        String actionId = evt.getActionId();

        if (actionId.equals("taskTempSelect")) {
            // 模板选择后封装模板信息到页面
            Object backData = evt.getReturnData();
            if (backData != null) {
                String[] backDatas = (String[]) backData;
                IDataModel dataModel = this.getModel();

                if (backDatas[0].equals("0")) {
                    dataModel.setValue("tasktemplatetext", null);
                } else {
                    this.getPageCache().put("taskTempId", backDatas[0]);
                    dataModel.setValue("tasktemplatetext", backDatas[1]);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Schedule fields keep each other consistent. Begin drives the deadline, a valid duration
        // drives the deadline, the deadline drives begin backwards, and predecessors drive both. A
        // template choice resets fields, and a name change retitles the tab.
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            case BEGINTIME:
                this.updateDeadLine();
                break;
            case TIME:
                // An out-of-range duration is reset to 0 inside checkUseTime. That reset is itself
                // a TIME change, which passes the check and recomputes the deadline.
                if (this.checkUseTime()) {
                    this.updateDeadLine();
                }
                break;
            case DEADLINE:
                this.updateBeginTime();
                break;
            case "relytasks":
                this.updateAllTime(this.getRelyTask());
                break;
            case "tasktemplate":
                setInfoByTaskTemp();
                break;
            case "tasktemplatetext":
                updateTaskTempId();
                break;
            case "childname":
                updateSubTaskTab();
                break;
            default:
                break;
        }
    }

    private void updateTaskTempId() {
        // The id is read once and removed. A "-1" id leaves the template as it is. A missing id
        // (text cleared) sets the template to null, which in turn clears description, duration and
        // templates in setInfoByTaskTemp.
        String taskTempId = this.getPageCache().get("taskTempId");
        this.getPageCache().remove("taskTempId");
        if (taskTempId != null && taskTempId.equals("-1")) {
            return;
        }
        this.getModel().setValue("tasktemplate", taskTempId);
    }

    private void updateSubTaskTab() {
        // A blank name is ignored and the tab keeps its old title. Otherwise the tab map is
        // updated and all tabs are rebuilt.
        Long curSubTaskId = this.getCurSubTaskId();
        Map<Long, String> subTaskTabs = getSubTaskTabs();
        OrmLocaleValue childName = (OrmLocaleValue) this.getModel().getValue("childname");
        if (childName == null || StringUtils.isEmpty(childName.getLocaleValue())) {
            return;
        }
        subTaskTabs.put(curSubTaskId, childName.getLocaleValue());
        createSubTaskTab(subTaskTabs, curSubTaskId);
    }

    private void cacheSubTaskTabs(Map<Long, String> subTaskTabs) {
        setCache("subTaskTabs", SerializationUtils.serializeToBase64(subTaskTabs));
    }

    /**
     * Returns a freshly deserialized copy, or an empty ordered map if nothing is cached. Changes
     * must be written back through cacheSubTaskTabs, which createSubTaskTab does.
     */
    private Map<Long, String> getSubTaskTabs() {
        Map<Long, String> subTaskTabs = new LinkedHashMap<>(16);
        String cache = getCache("subTaskTabs");
        if (cache != null) {
            subTaskTabs = (Map<Long, String>) SerializationUtils.deSerializeFromBase64(cache);
        }
        return subTaskTabs;
    }

    /**
     * desc:选择任务模板时按模板信息重置页面数据
     */
    protected void setInfoByTaskTemp() {
        // Copies description, duration and template ids from the chosen task template. Clearing
        // the template resets description to null, duration to 0 and the template list to empty.
        // Setting TIME also recomputes the deadline through propertyChanged.
        IDataModel dataModel = getModel();
        Object taskTemp = dataModel.getValue("tasktemplate");

        ILocaleString description = null;
        int useTime = 0;
        List<Long> tempIds = new ArrayList<>(16);
        if (taskTemp != null) {
            DynamicObject taskInfo = (DynamicObject) taskTemp;
            description = taskInfo.getLocaleString("description");
            useTime = taskInfo.getInt(TIME);
            DynamicObjectCollection temps = taskInfo.getDynamicObjectCollection("entryentity");
            for (DynamicObject temp : temps) {
                tempIds.add(temp.getLong("templateid"));
            }
        }

        dataModel.deleteEntryData(TEMPLATE_ENTRY);
        dataModel.setValue("childdescription", description);
        dataModel.setValue(TIME, useTime);
        setTemplateInfo2Entity(tempIds);
    }

    private void setTemplateInfo2Entity(List<Long> tempIds) {
        // Replaces both the grid and the cached links of the current subtask with the templates
        // resolved for the given ids. An empty id list still clears the cache entry. Rows are
        // filled from index 0 because the grid was emptied first.
        IDataModel dataModel = getModel();
        Long modelId = this.getModelId();
        Long curSubTaskId = this.getCurSubTaskId();

        dataModel.deleteEntryData(TEMPLATE_ENTRY);

        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        Map<Long, RelTemplateDto> temps = taskDeployService.getSubTaskRelTemplates(orCreate, modelId, tempIds, curSubTaskId);

        if (temps.size() > 0) {
            dataModel.batchCreateNewEntryRow(TEMPLATE_ENTRY, temps.size());
            DynamicObject row = null;
            int index = 0;

            for (Map.Entry<Long, RelTemplateDto> entry : temps.entrySet()) {
                RelTemplateDto value = entry.getValue();

                row = dataModel.getEntryRowEntity(TEMPLATE_ENTRY, index++);
                row.set("refnumber", value.getNumber());
                row.set("refname", value.getName());
                row.set("templateid", value.getId());
                row.set("templatetype", value.getType());
                row.set("template_variable", value.getTemplateVar());
            }
            dataModel.updateCache();
            this.getView().updateView(TEMPLATE_ENTRY);
        }
        setCacheRelTemplateDtos(curSubTaskId, temps);
        updateVarTips(null);
    }

    /**
     * desc:计划耗时控制并给提示文字
     * return:boolean
     */
    protected boolean checkUseTime() {
        // Accepts 0 to 1000 inclusive. Example: 1200 shows a tip, resets TIME to 0 and returns
        // false, so the caller skips the deadline update.
        boolean check = true;
        Integer use = getUseTime();
        if (use < MIN_USETIME || use > MAX_USETIME) {
            check = false;
            this.getView().showTipNotification(ResManager.loadKDString("计划耗时只能输入小于等于1000且大于等于0的数值", "BgSubTaskEditPlugin_10", "epm-eb-formplugin"));
            this.getModel().setValue(TIME, MIN_USETIME);
        }
        return check;
    }

    /**
     * desc:根据开始日期/使用时间更新结束时间
     **/
    protected void updateDeadLine() {
        // The deadline comes from calcDeadTime. If that returns null, the deadline equals the
        // begin date. It is set inside beginInit/endInit, so this programmatic update is not
        // handled like a user change to the deadline, which would call updateBeginTime.
        Date begin = this.getBeginTime();
        Integer use = this.getUseTime();
        Date dead = begin;
        Date _dead = BgTaskServiceHelper.calcDeadTime(begin, use);
        if (_dead != null) {
            dead = _dead;
        }

        this.getModel().beginInit();
        this.getModel().setValue(DEADLINE, dead);
        this.getModel().endInit();
        this.getView().updateView(DEADLINE);
    }

    /**
     * desc: 根据截止日期/使用时间更新开始时间
     *
     **/
    protected void updateBeginTime() {
        // The inverse of updateDeadLine. Begin comes from calcBeginTime, or equals the deadline
        // when that returns null.
        Date dead = this.getDeadLine();
        Integer use = this.getUseTime();
        Date begin = dead;
        Date _begin = BgTaskServiceHelper.calcBeginTime(dead, use);
        if (_begin != null) {
            begin = _begin;
        }

        this.getModel().beginInit();
        this.getModel().setValue(BEGINTIME, begin);
        this.getModel().endInit();
        this.getView().updateView(BEGINTIME);
        // After begin is moved, it is compared with each predecessor's deadline. Only the first
        // conflicting predecessor is reported, and the new begin date is kept.
        DynamicObjectCollection relys = this.getRelyTask();
        if (relys == null || relys.isEmpty()) {
            return;
        }
        DynamicObject task = null;
        Date checkTime = null;
        for (DynamicObject rely : relys) {
            task = rely.getDynamicObject("fbasedataid");
            checkTime = task.getDate("deadline");
            if (begin.compareTo(checkTime) < 0) {
                this.getView().showErrorNotification(ResManager.loadResFormat("当前任务的开始日期小于前置任务【%1】的结束日期", "BgSubTaskEditPlugin_11", "epm-eb-formplugin", task.getString("name")));
                return;
            }
        }
    }


    protected void updateAllTime(DynamicObjectCollection relyTasks) {
        // Uses the latest deadline among the predecessors as the new begin date. Example:
        // deadlines on the 3rd and the 10th with a 5-day duration give begin on the 10th and
        // deadline on the 15th.
        if (relyTasks == null || relyTasks.isEmpty()) {
            return;
        }

        Date deadline = null;
        for (DynamicObject relyTask : relyTasks) {
            if (deadline == null) {
                deadline = relyTask.getDynamicObject("fbasedataid").getDate("deadline");
            } else {
                if (deadline.compareTo(relyTask.getDynamicObject("fbasedataid").getDate("deadline")) < 0) {
                    deadline = relyTask.getDynamicObject("fbasedataid").getDate("deadline");
                }
            }
        }
        if (deadline != null) {
            Integer use = this.getUseTime();
            // This begin update is not wrapped in beginInit, so its own change handling also
            // recomputes the deadline. The deadline written below is set last and is the one that
            // stays.
            this.getModel().setValue(BEGINTIME, deadline);
            // 不使用时间，开始时间=截止时间
            if (use != 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(deadline);
                // 开始时间+使用时间=截止时间
                calendar.add(Calendar.DAY_OF_YEAR, use);
                deadline = calendar.getTime();
            }
            this.getModel().beginInit();
            this.getModel().setValue(DEADLINE, deadline);
            this.getModel().endInit();
            this.getView().updateView(DEADLINE);
        }
    }

    /**
     * desc:获取开始时间
     *
     * @return: java.util.Date
     **/
    protected Date getBeginTime() {
        return (Date) this.getModel().getValue(BEGINTIME);
    }

    /**
     * desc:获取结束日期
     *
     * @return: java.util.Date
     **/
    protected Date getDeadLine() {
        return (Date) this.getModel().getValue(DEADLINE);
    }

    /**
     * desc:获取使用时间
     *
     * @return: java.lang.Integer
     **/
    protected Integer getUseTime() {
        return (Integer) this.getModel().getValue(TIME);
    }

    /**
     * desc:获取前置任务
     *
     * @return: kd.bos.dataentity.entity.DynamicObjectCollection
     **/
    protected DynamicObjectCollection getRelyTask() {
        return (DynamicObjectCollection) this.getModel().getValue("relytasks");
    }


    /**
     * @param tabKey 切换的子任务tabKey
     * @param dataChanged 页面数据是否被编辑过
     * desc: 在切换子任务之前检测
     **/
    private boolean checkBeforeSubTaskSwitch(String tabKey, boolean dataChanged) {
        // Returns true to block a tab switch or save. No check runs before the first load, without
        // a current id, when the current id is no longer a tab (just deleted), or when the same
        // tab is clicked again.
        if (getCache("init") == null) {
            return false;
        }
        Long curSubTaskId = this.getCurSubTaskId();
        if (IDUtils.isEmptyLong(curSubTaskId)) {
            return false;
        }
        if (!getSubTaskTabs().containsKey(curSubTaskId)) {
            return false;
        }
        //tab切换时 点击选中的tab释放，改tab对应的页面不刷新。
        if (tabKey != null && tabKey.equals(curSubTaskId.toString())) {
            return false;
        }

        // The name, package, required-field and variable checks run even when nothing was edited.
        // The time, template and circular-dependency checks below run only after edits.
        String childName = this.getModel().getDataEntity().getString("childname");
        if (taskDeployService.existSameSubTaskName(this.getModelId(), this.getCurTaskPackageId(), childName, this.getCurSubTaskId())) {
            this.getView().showErrorNotification(ResManager.loadResFormat("当前任务包下已存在该子任务名称。", "BgSubTaskEditPlugin_12", "epm-eb-formplugin"));
            return true;
        }

        if (checkTaskPackageInfo()) {
            return true;
        }

        if (checkSubTaskMustInput()) {
            return true;
        }

        if (checkVariableInfo()) {
            return true;
        }

        DynamicObject curTaskInfo = getCurTaskInfo(curSubTaskId);
        if (!dataChanged) {
            return false;
        }

        // Those checks signal failure by throwing. The message is shown and the switch is blocked.
        try {
            checkCurSubTask(curTaskInfo);
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
            log.info(e.getMessage() + Arrays.toString(e.getStackTrace()));
            return true;
        }
        return false;
    }

    private void checkCurSubTask(DynamicObject subTaskInfo) {
        // Checks run in this order, and the first exception stops the rest: dates, at least one
        // template, then the dependency graph. checkRely also writes the form's predecessors onto
        // the object.
        checkTime(subTaskInfo);
        checkRefTemplate(subTaskInfo);
        checkRely(subTaskInfo);
    }

    private boolean checkSubTaskMustInput() {
        // A missing number is filled with a timestamp value before validation. The name, begin
        // date, duration and deadline are required.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String childName = dataEntity.getString("childname");
        String childNumber = dataEntity.getString("childnumber");

        if (childNumber == null || StringUtils.isEmpty(childNumber)) {
            dataEntity.set("childnumber", "BgTask-" + System.currentTimeMillis());
        }

        Date beginTime = dataEntity.getDate(BEGINTIME);
        Object time = dataEntity.get(TIME);
        Date deadline = dataEntity.getDate(DEADLINE);
        if (childName == null || StringUtils.isEmpty(childName) || beginTime == null || time == null || deadline == null) {
            this.getView().showErrorNotification(ResManager.loadResFormat("当前子任务必录项未填。", "BgSubTaskEditPlugin_13", "epm-eb-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * @param subTaskInfo: 需要更新数据库的子任务信息
     * desc: 子任务开始日期、结束日期校验
     **/
    private void checkTime(DynamicObject subTaskInfo) {
        // Today is truncated to midnight, so any time on today's date counts as not in the past.
        DynamicObject dataEntity = this.getModel().getDataEntity();

        Date currDate = CalendarHelper.clearTime(new Date());
        Long taskId = subTaskInfo.getLong("id");
        Date begin = dataEntity.getDate(BEGINTIME);
        Date deadline = dataEntity.getDate(DEADLINE);
        // For a saved subtask, the new begin is rejected only if it is before both today and the
        // stored begin. Example: stored 1st, today 5th, new 3rd passes; stored 4th, today 5th, new
        // 3rd fails. The deadline-versus-begin check applies only to unsaved subtasks.
        if (IDUtils.isNotEmptyLong(taskId) && QueryServiceHelper.exists("eb_task", new QFilter("id", "=", taskId).toArray())) {
            Date oldBegin = taskDeployService.getOldBeginTime(taskId);
            if (oldBegin != null) {
                if (begin.compareTo(currDate) < 0 && begin.compareTo(oldBegin) < 0) {
                    throw new KDBizException(ResManager.loadResFormat("新开始日期不能同时小于开始日期和当前日期",
                                    "BgSubTaskEditPlugin_14", "epm-eb-opplugin"));
                }
            }
        } else {
            if (deadline.compareTo(begin) < 0) {
                throw new KDBizException(ResManager.loadKDString("结束日期不能小于起始日期", "BgSubTaskEditPlugin_15", "epm-eb-opplugin"));
            }

            if (begin.compareTo(currDate) < 0) {
                throw new KDBizException(ResManager.loadKDString("开始日期不能小于当前日期", "BgSubTaskEditPlugin_16", "epm-eb-opplugin"));
            }

        }
    }

    /**
     * desc:子任务循环依赖校验
     */
    protected void checkRely(DynamicObject subTaskInfo) {
        // With no predecessors on the form nothing is checked. Otherwise the edited subtask
        // replaces its stored version in the package's task map, so the graph checks the unsaved
        // dependencies.
        DynamicObjectCollection _relys = this.getModel().getDataEntity(true).getDynamicObjectCollection("relytasks");
        if (_relys == null || _relys.isEmpty()) {
            return;
        }
        subTaskInfo.set("relytasks", _relys);

        Long modelId = getModelId();
        Long curSubTaskId = this.getCurSubTaskId();
        Long curTaskPackageId = this.getCurTaskPackageId();
        Map<Object, DynamicObject> subTaskDataMap = taskDeployService.getSubTaskDataMap(modelId, curTaskPackageId);
        subTaskDataMap.put(curSubTaskId, subTaskInfo);
        checkRely(curSubTaskId, subTaskDataMap);
    }

    //子任务循环依赖校验
    private void checkRely(long  curTaskId, Map<Object, DynamicObject> taskMap) {
        // Builds an adjacency map from task id to its predecessor ids. Tasks without predecessors
        // get no entry. Example: A relies on B and B relies on A gives {A:{B}, B:{A}}. If
        // checkCircle reports a cycle, the switch or save is blocked.
        Map<Object, Set<Object>> relMap = new HashMap<>(16);
        for (Map.Entry<Object, DynamicObject> entry : taskMap.entrySet()) {
            Object key = entry.getKey();
            DynamicObject value = entry.getValue();
            DynamicObjectCollection relys = value.getDynamicObjectCollection("relytasks");
            if (relys != null) {
                for (DynamicObject rely : relys) {
                    Set<Object> relTaskIds = relMap.computeIfAbsent(key, e -> new HashSet<>(16));
                    relTaskIds.add(rely.getLong("fbasedataid_id"));
                }
            }
        }
        if (taskDeployService.checkCircle(curTaskId, relMap, relMap.get(curTaskId))) {
            throw new KDBizException(ResManager.loadResFormat("当前任务的前置任务存在循环依赖，请检查。", "BgSubTaskEditPlugin_17", "epm-eb-formplugin"));
        }
    }

    /**
     * desc:校验模板是否漏填
     */
    private void checkRefTemplate(DynamicObject subTaskInfo) {
        // Reading the grid here also refreshes the cached links of the current subtask. An empty
        // grid blocks the switch or save.
        Map<Long, RelTemplateDto> relTemplateDtos = getCurSubTaskRelTemplateDtos();
        if (relTemplateDtos.size() == 0) {
            throw new KDBizException(ResManager.loadResFormat("请选择关联报表模板。", "BgSubTaskEditPlugin_18", "epm-eb-formplugin", subTaskInfo.getString("name")));
        }
    }

    /**
     * desc:点击任务模板按钮后的相应，弹出任务模板的表单
     */
    private void showTaskTempSelectForm() {
        // Opens the task-template picker as a modal with the model, the business model and any
        // current template id. closedCallBack handles the result under "taskTempSelect".
        Object taskTemp = this.getModel().getValue("tasktemplate");
        FormShowParameter formShow = new FormShowParameter();
        formShow.setFormId("eb_tasktempselect");
        formShow.setCustomParam("model", this.getModelId());
        if (taskTemp != null) {
            formShow.setCustomParam("oldTaskTemp", ((DynamicObject) taskTemp).getString("id"));
        }
        formShow.setCustomParam("bizmodel", this.getBizModelId());
        formShow.getOpenStyle().setShowType(ShowType.Modal);
        formShow.setCloseCallBack(new CloseCallBack(this, "taskTempSelect"));
        this.getView().showForm(formShow);
    }

    /**
     * desc:移入选中的模板
     */
    protected void moveto() {
        to(false);
    }

    /**
     * desc:模板移入，hasAll为true时移入全部模板
     *
     */
    protected void to(boolean hasAll) {
        // With hasAll, templates are loaded by model filters. Otherwise only selected tree nodes
        // whose ids are in the template-id set written by getAllNode are used, so selected catalog
        // nodes are ignored. Templates are sorted by number and appended after the existing rows.
        // Ids already linked are skipped.
        if (checkSelectTemplate(hasAll)) {
            IDataModel model = this.getModel();
            TreeView treeView = this.getControl(TEMPLATETREE);
            Set<String> templateIds = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("templatecacheids"));
            List<String> selectedNodeId = treeView.getTreeState().getSelectedNodeId();
            DynamicObject[] templateArr = null;
            QFBuilder builder = new QFBuilder();
            if (hasAll) {
                String modelId = this.getPageCache().get("model");
                if (StringUtils.isNotEmpty(modelId)) {
                    builder.add(new QFilter("model", "=", Long.valueOf(modelId)));
                    builder.add(new QFilter("templatestatus", "=", "B").and(new QFilter("templatetype", "=", "4")).or(new QFilter("templatetype", "=", "1")));
                } else {
                    builder.add(new QFilter("model", "=", 0));
                }
            } else {
                // Example: selecting catalog C and template T1 keeps only T1.
                templateIds.retainAll(selectedNodeId);
                List<Long> collect = templateIds.stream().map(Long::parseLong).collect(Collectors.toList());
                builder.add(new QFilter("id", "in", collect));
            }

            templateArr = BusinessDataServiceHelper.load("eb_templateentity",
                    "id, name, number, templatetype", builder.toArrays());
            if (templateArr == null || templateArr.length <= 0) {
                return;
            }

            DynamicObjectCollection templates = new DynamicObjectCollection();
            Collections.addAll(templates, templateArr);
            templates.sort(new Comparator<DynamicObject>() {
                @Override
                public int compare(DynamicObject o1, DynamicObject o2) {
                    return o1.getString("number").compareTo(o2.getString("number"));
                }
            });

            Long curSubTaskId = this.getCurSubTaskId();
            Map<Long, RelTemplateDto> relTemplateDtos = new LinkedHashMap<>(16);
            Map<Long, Map<Long, RelTemplateDto>> allSubTaskRelTemplateDtos = getSubTaskRelTemplateDtos();
            if (allSubTaskRelTemplateDtos.get(curSubTaskId) != null) {
                relTemplateDtos = allSubTaskRelTemplateDtos.get(curSubTaskId);
            }
            // The ids already linked to this subtask are collected so the same template is not
            // added twice.
            HashSet<Long> refTemplateIds = new HashSet<>(16);
            int index = 0;
            int row = model.getEntryRowCount(TEMPLATE_ENTRY);
            if (row > 0) {
                for (Map.Entry<Long, RelTemplateDto> entry : relTemplateDtos.entrySet()) {
                    RelTemplateDto refTemplate = entry.getValue();
                    refTemplateIds.add(refTemplate.getId());
                }
            }

            // Variable info is gathered for the templates of every subtask plus the new ones, so
            // the variable tips cover the whole package.
            Set<Long> allSubTaskRelTemplateIds = getAllSubTaskRelTemplates();
            for (DynamicObject template : templates) {
                allSubTaskRelTemplateIds.add(template.getLong("id"));
            }

            Map<Long, Map<String, List<String>>> templateVarInfo = TemplateVarCommonUtil.getTemplateVarInfo(allSubTaskRelTemplateIds);
            model.beginInit();
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            for (DynamicObject object : templates) {
                DynamicObject template = object;
                // 选择的模板放到模板集合中
                Long templateid = template.getLong("id");
                // 选择的模板不能重复
                if (!refTemplateIds.contains(templateid)) {
                    refTemplateIds.add(template.getLong("id"));
                    Long refTemplateId = template.getLong("id");
                    String refName = template.getString("name");
                    String refNumber = template.getString("number");
                    String templateType = template.getString("templatetype");
                    String templateVariable = taskDeployService.getTemplateVariable(modelCacheHelper, templateVarInfo.get(templateid));

                    // 在分录末尾插入一行
                    index = row++;
                    model.insertEntryRow(TEMPLATE_ENTRY, index);
                    model.setValue("refname", refName, index);
                    model.setValue("refnumber", refNumber, index);
                    model.setValue("templateid", refTemplateId, index);
                    model.setValue("templatetype", templateType, index);
                    model.setValue("template_variable", templateVariable, index);

                    RelTemplateDto relTemplateDto = new RelTemplateDto();
                    relTemplateDto.setId(refTemplateId);
                    relTemplateDto.setName(refName);
                    relTemplateDto.setNumber(refNumber);
                    relTemplateDto.setType(templateType);
                    relTemplateDto.setTaskId(curSubTaskId);
                    relTemplateDto.setTemplateVar(templateVariable);
                    relTemplateDtos.put(template.getLong("id"), relTemplateDto);
                }
            }
            model.endInit();
            this.getView().updateView(TEMPLATE_ENTRY);

            // The cache is written after the grid, in insertion order, which later becomes the
            // saved sequence.
            setCacheRelTemplateDtos(curSubTaskId, relTemplateDtos);
            Map<String, List<String>> afterMergeVarInfo = this.mergeTemplateVarInfo(templateVarInfo);
            updateVarTips(afterMergeVarInfo);

        }
    }


    /**
     * desc:移除按钮
     */
    protected void moveback() {
        back(false);
    }

    /**
     * desc:模板回撤
     *
     */
    protected void back(boolean hasAll) {
        // Removal needs a selection and no approval bill on any affected template. hasAll clears
        // the grid and stores a null entry for the subtask, which the cache readers treat as
        // empty. Otherwise each selected row's template id is removed from the cache before its
        // rows are deleted.
        if (checkSelectRefTemplate(hasAll) && checkSelectRefTemplateApproveBill(hasAll)) {
            Long curSubTaskId = getCurSubTaskId();
            IDataModel model = this.getModel();
            // 全量回退
            if (hasAll) {
                model.deleteEntryData(TEMPLATE_ENTRY);
                setCacheRelTemplateDtos(curSubTaskId, null);
            } else {
                EntryGrid entry = this.getControl(TEMPLATE_ENTRY);
                int[] selectRows = entry.getSelectRows();
                Map<Long, RelTemplateDto> relTemplateDtos = getSubTaskRelTemplateDtos(curSubTaskId);
                for (int selectRow : selectRows) {
                    Long refTemplate = (Long) this.getModel().getValue("templateid", selectRow);
                    relTemplateDtos.remove(refTemplate);
                }
                setCacheRelTemplateDtos(curSubTaskId, relTemplateDtos);
                model.deleteEntryRows(TEMPLATE_ENTRY, selectRows);
            }
            updateVarTips(null);
        }
    }

    // 检查模板选择
    protected boolean checkSelectTemplate(boolean hasAll) {
        // With hasAll no tree selection is needed. Otherwise at least one node must be selected.
        boolean check = true;
        if (hasAll) {
            return check;
        }
        TreeView treeView = this.getControl(TEMPLATETREE);
        List<Map<String, Object>> selectedNodes = treeView.getTreeState().getSelectedNodes();
        if (selectedNodes.size() == 0) {
            check = false;
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录", "BgSubTaskEditPlugin_19", "epm-eb-formplugin"));
        }
        return check;
    }

    // 检查选择的引用模板
    protected boolean checkSelectRefTemplate(boolean hasAll) {
        // Same rule for the grid: with hasAll no row selection is needed.
        boolean check = true;
        if (hasAll) {
            return check;
        }
        EntryGrid refTemplates = this.getControl(TEMPLATE_ENTRY);
        int[] rows = refTemplates.getSelectRows();
        if (rows == null || rows.length == 0) {
            check = false;
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录", "BgSubTaskEditPlugin_19", "epm-eb-formplugin"));
        }
        return check;
    }

    // 移除引用模板时，校验该模板是否存在已生成的审核单据
    private boolean checkSelectRefTemplateApproveBill(boolean hasAll) {
        // Pairs every removed template with every organization this subtask was distributed to (2
        // orgs × 3 templates gives 6 pairs), then loads their report processes. Processes missing
        // from filterApproveBill's result count as having an approval bill, and their template
        // names block removal. No package row or no processes allows removal.
        Map<Long, String> templateIdNameMap = getBackTemplateIdNameMap(hasAll);
        Set<Long> backTemplateIdSet = templateIdNameMap.keySet();
        Long modelId = Convert.toLong(this.getPageCache().get("model"), 0L);

        Long taskListId = getCurTaskPackageId();

        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("id", "=", taskListId);
        DynamicObject taskList = QueryServiceHelper.queryOne("eb_tasklist", "year, datatype, version", filter.toArray());
        if (taskList == null) {
            return true;
        }
        Long year = taskList.getLong("year");
        Long dataType = taskList.getLong("datatype");
        Long version = taskList.getLong("version");

        QFilter filter11 = new QFilter("task", "=", taskListId);
        filter11.and("taskid", "=", this.getCurSubTaskId());
        DynamicObjectCollection query = QueryServiceHelper.query("eb_taskorg", "distorg, distorgview", filter11.toArray());
        Set<Long> entityIdSet = new HashSet<>(16);
        long entityViewId = 0;
        for (DynamicObject dynamicObject : query) {
            Long distOrg = dynamicObject.getLong("distorg");
            // The view id of the last distribution row is the one sent with the request.
            entityViewId = dynamicObject.getLong("distorgview");
            entityIdSet.add(distOrg);
        }

        List<BaseRptProcessRequest> baseRptProcessRequests = new ArrayList<>(16);

        if (CollectionUtils.isNotEmpty(entityIdSet)) {
            List<TemplateEntityDto> templateEntityDtoList = new ArrayList<>(16);
            for (Long entityId : entityIdSet) {
                for (Long templateId : backTemplateIdSet) {
                    TemplateEntityDto templateEntityDto = new TemplateEntityDto(templateId, entityId);
                    templateEntityDtoList.add(templateEntityDto);
                }
            }
            BaseRptProcessRequest baseRptProcessRequest = new BaseRptProcessRequest(modelId, entityViewId, year, dataType, version, templateEntityDtoList);
            baseRptProcessRequests.add(baseRptProcessRequest);
        }

        List<ReportProcess> reportProcessList = ReportProcessAggService.getInstance().getReportProcessList(baseRptProcessRequests);
        if (CollectionUtils.isEmpty(reportProcessList)) {
            return true;
        }

        List<ReportProcess> reportProcesses = ReportProcessAggService.getInstance().filterApproveBill(reportProcessList, modelId);
        Set<Long> notApproveRptProcessIdSet = reportProcesses.stream().map(ReportProcess::getId).collect(Collectors.toSet());

        // 模板名称：有审核单据的引用的模板名称
        Set<String> templateNames = new HashSet<>(16);
        for (ReportProcess reportProcess : reportProcessList) {
            // 审核单据模板
            if (!notApproveRptProcessIdSet.contains(reportProcess.getId())) {
                String templateName = templateIdNameMap.get(reportProcess.getTemplateId());
                templateNames.add(templateName);
            }
        }
        if (CollectionUtils.isNotEmpty(templateNames)) {
            this.getView().showTipNotification(ResManager.loadResFormat("模板[%1]已存在审核单据，不允许移除。", "BgSubTaskEditPlugin_20",
                    "epm-eb-formplugin",
                    String.join(",", templateNames)));
            return false;
        }
        return true;
    }

    private Map<Long, String> getBackTemplateIdNameMap(boolean hasAll) {
        // Maps template id to grid name, either for all rows or for the selected rows. A null name
        // becomes the text "null" through string concatenation.
        Map<Long, String> result = new HashMap<>(16);
        if (hasAll) {
            DynamicObjectCollection allRows = this.getModel().getEntryEntity(TEMPLATE_ENTRY);
            if (allRows != null && allRows.size() > 0) {
                for (DynamicObject template : allRows) {
                    result.put(template.getLong("templateid"), template.getString("refname"));
                }
            }
        } else {
            EntryGrid refTemplates = this.getControl(TEMPLATE_ENTRY);
            int[] rows = refTemplates.getSelectRows();
            if (rows.length == 0) {
                return result;
            }
            for (int row : rows) {
                Long id = Convert.toLong(this.getModel().getValue("templateid", row));
                String refname = this.getModel().getValue("refname", row) + "";
                result.put(id, refname);
            }
        }

        return result;
    }

    private void addNewSubTask(Boolean isCopySubTask) {
        // Allows at most 20 tabs. A copy clones the current task and its template links under a
        // new id. Every new subtask starts with begin and deadline now, duration 0 and isclosed
        // true. Its tab is named with the next ordinal, for example the 4th with 3 tabs open.
        Map<Long, String> subTaskTabs = getSubTaskTabs();
        if (subTaskTabs.size() >= MAX_LEVEL) {
            getView().showTipNotification(ResManager.loadKDString("最多可增加20个子任务。", "BgSubTaskEditPlugin_22", "epm-eb-formplugin"));
            return;
        }
        Long curSubTaskId = getCurSubTaskId();
        DynamicObject curTaskInfo = getCurTaskInfo(curSubTaskId);
        Long newTaskId = DB.genGlobalLongId();
        DynamicObject newTask = BusinessDataServiceHelper.newDynamicObject("eb_task");

        if (isCopySubTask) {
            newTask = (DynamicObject) OrmUtils.clone(curTaskInfo, true, true);
            setCacheRelTemplateDtos(newTaskId, getSubTaskRelTemplateDtos(curSubTaskId));
        }
        newTask.set("id", newTaskId);
        Date now = TimeServiceHelper.now();
        newTask.set(BEGINTIME, now);
        newTask.set(TIME, 0);
        newTask.set("isclosed", true);
        newTask.set(DEADLINE, now);
        cacheCurSubTask(newTaskId, newTask);

        String tabName = ResManager.loadResFormat("子任务%1", "BgSubTaskEditPlugin_21", "epm-eb-formplugin", subTaskTabs.size() + 1);
        subTaskTabs.put(newTaskId, tabName);
        createSubTaskTab(subTaskTabs, newTaskId);
        // Marking the data as changed makes the next tab switch validate and save the new, unsaved
        // subtask.
        this.getModel().setDataChanged(true);
    }

    private Map<Long, RelTemplateDto> getCurSubTaskRelTemplateDtos() {
        // The grid is the source of truth. The current subtask's links are rebuilt from it in row
        // order and written back to the cache, including an empty map for an empty grid. Duplicate
        // template ids collapse into one entry.
        Long subTaskId = getCurSubTaskId();
        Map<Long, RelTemplateDto> relTemplateDtos = new LinkedHashMap<>(16);
        DynamicObjectCollection collection = this.getModel().getEntryEntity(TEMPLATE_ENTRY);
        if (CollectionUtils.isEmpty(collection)) {
            setCacheRelTemplateDtos(subTaskId, relTemplateDtos);
            return relTemplateDtos;
        }

        for (DynamicObject object : collection) {
            Long templateId = object.getLong("templateid");
            RelTemplateDto relTemplateDto = new RelTemplateDto();
            relTemplateDtos.put(templateId, relTemplateDto);
            relTemplateDto.setId(templateId);
            relTemplateDto.setName(object.getString("refname"));
            relTemplateDto.setNumber(object.getString("refnumber"));
            relTemplateDto.setType(object.getString("templatetype"));
            relTemplateDto.setTemplateVar(object.getString("template_variable"));
            relTemplateDto.setTaskId(subTaskId);
        }
        setCacheRelTemplateDtos(subTaskId, relTemplateDtos);
        return relTemplateDtos;
    }

    private Map<Long, RelTemplateDto> getSubTaskRelTemplateDtos(Long subTaskId) {
        // Returns one subtask's cached links, or an empty ordered map when there is no cache or no
        // entry.
        Map<Long, Map<Long, RelTemplateDto>> relTemplateDtos = new HashMap<>(16);
        String cache = getCache("relTemplateDtos");
        if (cache != null) {
            relTemplateDtos = (Map<Long, Map<Long, RelTemplateDto>>) SerializationUtils.deSerializeFromBase64(cache);
        }
        Map<Long, RelTemplateDto> relTemps = new LinkedHashMap<>(16);
        if (relTemplateDtos.get(subTaskId) != null) {
            relTemps = relTemplateDtos.get(subTaskId);
        }
        return relTemps;
    }

    private Map<Long, Map<Long, RelTemplateDto>> getSubTaskRelTemplateDtos() {
        String cache = getCache("relTemplateDtos");
        if (cache != null) {
            return (Map<Long, Map<Long, RelTemplateDto>>) SerializationUtils.deSerializeFromBase64(cache);
        }
        return new HashMap<>(16);
    }

    @Override
    protected Set<Long> getAllSubTaskRelTemplates() {
        Set<Long> templateIds = new HashSet<>(16);
        Map<Long, Map<Long, RelTemplateDto>> subTaskRelTemplateDtos = this.getSubTaskRelTemplateDtos();
        if (subTaskRelTemplateDtos == null || subTaskRelTemplateDtos.size() == 0) {
            return templateIds;
        }
        for (Map.Entry<Long, Map<Long, RelTemplateDto>> entry : subTaskRelTemplateDtos.entrySet()) {
            Map<Long, RelTemplateDto> relTemplates = entry.getValue();
            if (relTemplates == null || relTemplates.size() == 0) {
                continue;
            }

            for (Map.Entry<Long, RelTemplateDto> relTemp : relTemplates.entrySet()) {
                templateIds.add(relTemp.getValue().getId());
            }
        }
        return templateIds;
    }

    private void setCacheRelTemplateDtos(Map<Long, Map<Long, RelTemplateDto>> relTemplateDtos) {
        setCache("relTemplateDtos", SerializationUtils.serializeToBase64(relTemplateDtos));
    }


    private void setCacheRelTemplateDtos(Long subTaskId, Map<Long, RelTemplateDto> taskRelTemplateDtos) {
        // Read-modify-write of the whole cache entry: only this subtask's value is replaced. A
        // null value is stored as it is.
        Map<Long, Map<Long, RelTemplateDto>> relTemplateDtos = new HashMap<>(16);
        String cache = getCache("relTemplateDtos");
        if (cache != null) {
            relTemplateDtos = (Map<Long, Map<Long, RelTemplateDto>>) SerializationUtils.deSerializeFromBase64(cache);
        }
        relTemplateDtos.put(subTaskId, taskRelTemplateDtos);
        setCache("relTemplateDtos", SerializationUtils.serializeToBase64(relTemplateDtos));
    }


    private void cacheCurSubTask(Long subTaskId, DynamicObject subTask) {
        setCache("subTask-" + subTaskId, SerializationUtils.serializeToBase64(subTask));
    }

    private DynamicObject getCurTaskInfo(Long subTaskId) {
        // Prefers the cached copy, then the database row, then a blank eb_task. The result is a
        // new object each time, so edits reach the cache only through cacheCurSubTask.
        String cache = getCache("subTask-" + subTaskId);
        if (cache != null) {
            return (DynamicObject) SerializationUtils.deSerializeFromBase64(cache);
        }
        DynamicObject dynamicObject = taskDeployService.getSubTaskData(subTaskId);
        if (dynamicObject == null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_task");
        }
        return dynamicObject;
    }


    /*加载业务模型数据集下的报表模板及模板目录树*/
    private TreeNode getAllNode() {
        // With no business model there is no tree. Templates of the model, not in status "A" and
        // in the business model's datasets are grouped by catalog id and flagged "1". Their ids go
        // to the page cache for the move-in step.
        Long bizModelId = this.getBizModelId();
        if (IDUtils.isEmptyLong(bizModelId)) {
            return null;
        }

        List<Long> datasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(bizModelId);
        QFilter modelQf = new QFilter("model", "=", this.getModelId());
        QFilter tempStatusQf = new QFilter("templatestatus", "!=", "A");
        QFilter datasetQf = new QFilter("dataset", "in", datasetIds);

        Map<String, List<TreeNode>> map = new HashMap<>(16);
        Set<String> templateIds = new HashSet<>(16);

        try (DataSet templateDataSet = QueryServiceHelper.queryDataSet("queryebtemplate",
                "eb_templateentity",
                "id,name,number,templatecatalog,templatetype,templatestatus",
                new QFilter[]{modelQf, tempStatusQf, datasetQf}, "number asc")) {

            while (templateDataSet.hasNext()) {
                Row next = templateDataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                templateIds.add(next.getString("id"));
                treeNode.setLongNumber(next.getString("number"));
                treeNode.setText(next.getString("number") + " " + next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                dataMap.put("flag", "1");
                treeNode.setData(dataMap);

                List<TreeNode> treeNodes = map.get(next.getString("templatecatalog"));
                treeNode.setParentid(next.getString("templatecatalog"));
                if (treeNodes == null) {
                    treeNodes = new ArrayList<>(16);
                    map.put(next.getString("templatecatalog"), treeNodes);
                }
                treeNodes.add(treeNode);
            }
        }
        this.getPageCache().put("templatecacheids", SerializationUtils.serializeToBase64(templateIds));

        TreeNode rootNode = null;
        Map<String, TreeNode> catalogMap = new HashMap<>(16);
        try (DataSet catalogDataSet = QueryServiceHelper.queryDataSet("querytemplatecatalog", "eb_templatecatalog",
                "id,name,number,parent", modelQf.toArray(), "level,sequence")) {
            while (catalogDataSet.hasNext()) {
                Row next = catalogDataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                treeNode.setLongNumber(next.getString("number"));
                treeNode.setText(next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                dataMap.put("flag", "0");
                treeNode.setData(dataMap);
                catalogMap.put(next.getString("id"), treeNode);
                String parent = next.getString("parent");
                if (StringUtils.isEmpty(parent) || "0".equals(parent)) {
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
                // A catalog's templates are attached when the catalog is read. Subcatalogs read
                // later are appended to that same list, after the templates.
                if (map.containsKey(next.getString("id"))) {
                    List<TreeNode> treeNodes = map.get(next.getString("id"));
                    treeNode.setChildren(treeNodes);
                }
            }
        }
        return rootNode;
    }

    private boolean isCopySubTask() {
        // Any value of the parameter turns on copy mode. Only its presence is tested.
        Object isCopySubTask = this.getFormCustomParam("isCopySubTask");
        return isCopySubTask != null;
    }

    private void afterSaveSubTask(Long taskId) {
        // Maps each linked template to its 0-based position, taken from the cache that
        // saveTaskPageInfo refreshed from the grid. dealTaskProcess uses this map. Rule
        // reassignment for the linked templates then runs on a shared pool, with the request's
        // trace id copied into the worker thread.
        Map<Long, Integer> tempOrder = new HashMap<>(16);
        Map<Long, RelTemplateDto> templates = this.getSubTaskRelTemplateDtos(taskId);
        int i = 0;
        for (Map.Entry<Long, RelTemplateDto> relTemplateDtoEntry : templates.entrySet()) {
            RelTemplateDto templateDto = relTemplateDtoEntry.getValue();
            tempOrder.put(templateDto.getId(), i);
            i++;
        }

        dealTaskProcess(taskId, tempOrder);

        // 同步规则分配信息
        if (MapUtils.isNotEmpty(tempOrder)) {
            Long  bizModelId = this.getBizModelId();
            Set<Long> templateIds = tempOrder.keySet();
            String traceId = RequestContext.getOrCreate().getTraceId();
            EpmThreadPools.CommPools.execute(() -> {
                RequestContext.getOrCreate().setTraceId(traceId);
                RuleRelationService.getInstance().reassignRuleToTemplateIds(this.getModelId(), templateIds, bizModelId);
            });
        }

    }

    private void dealTaskProcess(Long taskId, Map<Long, Integer> tempOrder) {

        QFilter taskQf = new QFilter("task", "=", taskId);
        if (QueryServiceHelper.exists("eb_taskprocess", taskQf.toArray())) {
            //删除任务模板信息
            Set<Long> templateIdsByDist = taskDeployService.getTaskProcessTemplateIds(taskId);
            templateIdsByDist.removeAll(tempOrder.keySet());
            if (!templateIdsByDist.isEmpty()) {
                QFilter templateQFilter = new QFilter("template", "in", templateIdsByDist);
                DeleteServiceHelper.delete(
                        "eb_taskprocess", new QFilter[]{taskQf, templateQFilter});
                writeLog(ResManager.loadKDString("反分配", "BgSubTaskEditPlugin_23", "epm-eb-formplugin"),
                        ResManager.loadKDString("反分配成功", "BgSubTaskEditPlugin_24", "epm-eb-formplugin"));
            }
            QFBuilder qb = new QFBuilder("template", "in", tempOrder.keySet()).add(taskQf);
            DynamicObject[] taskProcess = BusinessDataServiceHelper.load("eb_taskprocess", "templatetype,template.id,tempseq", qb.toArrays());
            int newSeq = 1;
            if (taskProcess != null && taskProcess.length > 0) {
                List<DynamicObject> needUpdateObjs = new ArrayList<>(16);
                for (DynamicObject dynamicObject : taskProcess) {
                    DynamicObject process = dynamicObject;
                    int oldSeq = process.getInt("tempseq");
                    long templateId = process.getLong("template.id");
                    if (tempOrder.get(templateId) != null) {
                        newSeq = tempOrder.get(templateId);
                    }
                    if (oldSeq != newSeq) {
                        process.set("tempseq", newSeq);
                        needUpdateObjs.add(process);
                    }
                }

                if (!needUpdateObjs.isEmpty()) {
                    SaveServiceHelper.save(needUpdateObjs.toArray(new DynamicObject[1]));

                    writeLog(ResManager.loadKDString("修改", "BgSubTaskEditPlugin_26", "epm-eb-formplugin"),
                            ResManager.loadKDString("更新模板顺序成功", "BgSubTaskEditPlugin_25", "epm-eb-formplugin"));
                }

            }
        }
    }
}

/*
 * Drives a task-decomposition form in which the current user picks a model, browses task packs in
 * a tree, and assigns executors and supervisors to each org/task row of a grid. A status tab
 * filters the tree to in-progress or completed tasks. Changing the model, switching the tab or
 * refreshing rebuilds the tree, then clicks its first pack in code, so the grid reloads through
 * the same treeNodeClick path a user click takes. The page cache carries state between events: the
 * selected pack id under CACHE_SEL_TASK_PACK, and the chosen status tab. Saving turns the grid
 * back into a map keyed by org and task id, while import, export and message reminders act on the
 * rows of the selected pack.
 */
package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.common.utils.task.BgTaskPackServiceHelper;
import kd.epm.eb.common.utils.task.BgTaskProcessServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.formplugin.utils.TreeUtils;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Listens for node clicks on the pack tree and for F7 selection on the model field, in addition to
 * the toolbar, tab and button events registered in registerListener.
 */
public class BgTaskDecomposePlugin extends AbstractFormPlugin implements TreeNodeClickListener, BeforeF7SelectListener {
    /**
     * Page-cache key for the id of the task pack whose tasks fill the grid; removing it makes
     * refreshTasks leave the grid empty.
     */
    public static final String CACHE_SEL_TASK_PACK = "CACHE_SEL_TASK_PACK";

    /**
     * Page-cache key for the chosen status tab; while it is absent, both refreshTaskPacks and
     * refreshTasks treat the view as in progress.
     */
    public static final String STATUS_TAB_SELECTED = "statusTabSelected";
    /**
     * Tab keys compared with the cached tab value; in progress keeps tasks whose deadline is still
     * ahead, and completed keeps tasks already due.
     */
    public static final String STATUS_INPROGRESS = "status_inprogress";
    public static final String STATUS_COMPLETED = "status_completed";
    private static final String IMPORT = "import";
    private static final String EXPORT = "export";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbar");
        TreeView packTree = this.getControl("taskpacktree");
        // The tree is checked for null, but the model field and status tab below are used without
        // a check, so the form must contain both controls.
        if (packTree != null) {
            packTree.addTreeNodeClickListener(this);
        }
        BasedataEdit model = this.getControl("model");
        model.addBeforeF7SelectListener(this);

        Tab statustab = this.getControl("statustab");
        statustab.addTabSelectListener(this::statusTabSelected);
        // The import and export buttons are handled in click, while toolbar items are handled in
        // itemClick.
        addClickListeners(IMPORT, EXPORT);
    }

    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        // Only save, refresh and message are handled; any other toolbar key gets just the
        // superclass handling.
        switch (key) {
            case "save":
                distUser();
                break;
            case "refresh":
                this.refreshTaskPacks();
                break;
            case "message":
                messageRemind();
                break;
        }
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case IMPORT:
                fileImport();
                break;
            case EXPORT:
                exportData();
                break;
            default:
                break;
        }
    }

    /**
     * Gathers the executor ids of every selected grid row into one set, so a user assigned to
     * several selected tasks is reminded once. It then opens the reminder form with that set
     * serialized to Base64.
     */
    private void messageRemind() {
        EntryGrid eg = this.getControl("entryentity");
        int[] rows = eg.getSelectRows();
        Set<String> remindSet = new HashSet<>(16);
        if (rows.length > 0) {
            for (int row : rows) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", row);
                DynamicObjectCollection executor = (DynamicObjectCollection) entryRowEntity.get("executor");
                // One selected row without executors aborts the whole reminder with an exception,
                // before any form opens.
                if (executor.size() <= 0) {
                    throw new KDBizException(ResManager.loadKDString("该任务没有执行人。", "BgTaskDecomposePlugin_5", "epm-eb-formplugin", new Object[0]));
                }
                for (DynamicObject dynamicObject : executor) {
                    // Reads the third property of each executor entry by position, not by name, so
                    // the property order of that collection must stay fixed.
                    remindSet.add(dynamicObject.get(2).toString());
                }
            }
            openMessage(SerializationUtils.serializeToBase64(remindSet));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要消息提醒的任务。", "BgTaskDecomposePlugin_6", "epm-eb-formplugin", new Object[0]));
        }
        // The same serialized set is also cached under executorids, both after the form is
        // requested and when no row was selected.
        this.getPageCache().put("executorids", SerializationUtils.serializeToBase64(remindSet));


    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Restores the model remembered for this user; if there is none, the user is only prompted
        // and the tree stays empty.
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
        if (IDUtils.isNotNull(modelId)) {
            this.getModel().setValue("model", modelId);
            TreeView packTree = this.getControl("taskpacktree");
            if (packTree != null) {
                packTree.addTreeNodeClickListener(this);
            }
            // Loading the packs also fills the grid, through the simulated click on the first
            // pack.
            this.refreshTaskPacks();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "BgTaskDecomposePlugin_7", "epm-eb-formplugin", new Object[0]));
        }

    }

    /**
     * Caches the tab before rebuilding, because refreshTaskPacks and refreshTasks read the status
     * from the page cache, not from the event.
     */
    private void statusTabSelected(TabSelectEvent evt) {
        String key = evt.getTabKey();
        this.getPageCache().put(STATUS_TAB_SELECTED, key);
        this.refreshTaskPacks();
    }

    /**
     * Collects and validates the grid's assignments, sends them for the selected model and current
     * user, logs the action, and reloads the grid so it shows the stored state. When
     * getDistInfoNew throws, nothing is sent or logged.
     */
    protected void distUser() {
        Map<String, Pair<Set<Long>, Set<Long>>> taskDistMap = this.getDistInfoNew();
        if (taskDistMap != null && !taskDistMap.isEmpty()) {
            BgTaskPackServiceHelper.distributionProcessNew(this.getSelModel().getLong("id"), taskDistMap, this.getUserId());
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BgTaskDecomposePlugin_8", "epm-eb-formplugin", new Object[0]));

            writeLog(ResManager.loadKDString("分配", "BgTaskDecomposePlugin_1", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("分配任务成功", "BgTaskDecomposePlugin_2", "epm-eb-formplugin", new Object[0]));

            this.refreshTasks();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有修改过的任务分配执行人。", "BgTaskDecomposePlugin_9", "epm-eb-formplugin", new Object[0]));
        }
    }

    @SuppressWarnings("unchecked")
    protected void refreshTasks() {
        String taskPackid = this.getPageCache().get("CACHE_SEL_TASK_PACK");
        EntryGrid entry = this.getControl("entryentity");
        entry.clearEntryState();
        this.getModel().deleteEntryData("entryentity");
        DynamicObject model = this.getSelModel();
        if (model != null && !StringUtils.isEmpty(taskPackid)) {
            Boolean isInProcess = Boolean.TRUE;
            if (this.getPageCache().get(STATUS_TAB_SELECTED) != null) {
                // Any cached tab other than in progress, such as completed, queries the finished
                // processes.
                isInProcess = STATUS_INPROGRESS.equals(this.getPageCache().get(STATUS_TAB_SELECTED));
            }
            Collection<Map<String, Object>> processs = BgTaskProcessServiceHelper.queryProcess(Long.valueOf(taskPackid),
                    Long.valueOf(model.getLong("id")), (Long) null,
                    this.getUserId(),
                    isInProcess
            );
            if (!processs.isEmpty()) {
                Collection<Map<String, Object>> distDatas = null;
                int index = 0;
                // Rows are created in one batch and then filled by position, so index must follow
                // the iteration order of the query result.
                this.getModel().batchCreateNewEntryRow("entryentity", processs.size());
                // Values set between beginInit and endInit are loaded as initial data rather than
                // handled as user edits like the model change in propertyChanged.
                this.getModel().beginInit();

                for (Map<String, Object> process : processs) {
                    this.getModel().setValue("org", process.get("org.id"), index);
                    this.getModel().setValue("task", process.get("task.id"), index);
                    //编辑执行人
                    distDatas = (Collection<Map<String, Object>>) process.get("dist");
                    if (distDatas != null) {
                        Long tmpId = null;
                        Long assignerId = null;

                        //指定执行人信息重复时，累计执行人
                        Set<Long> ownerIds = new HashSet<>(16);
                        Set<Long> supervisorIds = new HashSet<>(16);
                        for (Map<String, Object> distData : distDatas) {
                            tmpId = (Long) distData.get("executor");
                            // An executor equal to the record's assigner is left out, so the grid
                            // shows the assigner only in its own column; getDistInfoNew adds the
                            // assigner back when saving. Example: assigner 7 with executors 7 and
                            // 9 displays only executor 9.
                            if (tmpId != null && tmpId != 0 && distData.get("assigner") != null && !String.valueOf(tmpId).equals(distData.get("assigner").toString())) {
                                ownerIds.add(tmpId);
                            }

                            // Keeps the first non-null, non-zero assigner; if every record has
                            // null or zero, the last record's value remains.
                            if (assignerId == null || assignerId == 0) {
                                assignerId = (Long) distData.get("assigner");
                            }

                            tmpId = (Long) distData.get("supervisor");
                            if (tmpId != null && tmpId != 0) {
                                supervisorIds.add(tmpId);
                            }
                        }

                        this.getModel().setValue("assigner", assignerId, index);
                        // Empty sets are not written, which leaves those multi-select cells blank.
                        if (!ownerIds.isEmpty()) {
                            this.getModel().setValue("executor", ownerIds.toArray(new Long[ownerIds.size()]), index);
                        }

                        if (!supervisorIds.isEmpty()) {
                            this.getModel().setValue("supervisor", supervisorIds.toArray(new Long[supervisorIds.size()]), index);
                        }
                        // Modifier and modify date are filled only for processes that have
                        // distribution records.
                        this.getModel().setValue("modifier", process.get("modifier"), index);
                        this.getModel().setValue("modifydate", process.get("modifydate"), index);
                    }

                    index++;
                }

                this.getModel().endInit();
            }
        }
        // Runs even when nothing was loaded, so a cleared grid is redrawn as empty.
        getView().updateView("entryentity");
    }

    /**
     * Builds the save payload from the grid. Each row becomes an entry keyed by org id, an
     * underscore and task id, whose pair holds the executor set and the supervisor set. Rows are
     * checked against a fresh query of the pack's processes. Rows whose assigner also appears as
     * an executor are gathered and reported together in one exception after the loop.
     */
    protected Map<String, Pair<Set<Long>, Set<Long>>> getDistInfoNew() {
        DynamicObject model = this.getSelModel();
        Map<String, Pair<Set<Long>, Set<Long>>> taskDistMap = new HashMap<>(16);
        // When no model is selected, a null model id is passed to the query.
        Collection<Map<String, Object>> processs = BgTaskProcessServiceHelper.queryProcess(IDUtils.toLong(this.getPageCache().get("CACHE_SEL_TASK_PACK")), model == null ? null : Long.valueOf(model.getLong("id")), (Long) null, this.getUserId());

        DynamicObjectCollection distsInfo = this.getModel().getEntryEntity("entryentity");
        String key = null;
        Set<Long> executorids = null;
        Set<Long> supervisorids = null;
        Long assignerid = null;
        //管理员和执行人相同的任务名称
        List<String> errProcess = new ArrayList<>(16);
        for (DynamicObject dist : distsInfo) {
            Set<Map<String, Object>> validProcess = processs
                    .stream()
                    .filter(e -> e.get("org.id")!= null &&e.get("org.id").equals(dist.getLong("org.id"))
                            && e.get("task.id") != null && e.get("task.id").equals(dist.getLong("task.id")))
                    .collect(Collectors.toSet());
            // A grid row with no matching process stops the whole save and asks the user to
            // refresh.
            if (validProcess == null || validProcess.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("部分数据已失效，请重新刷新页面后操作。", "BgTaskDecomposePlugin_12", "epm-eb-formplugin", new Object[0]));
            }
            // Example: org 101 and task 202 give the key 101_202.
            key = dist.getLong("org.id") + "_" + dist.getLong("task.id");
            executorids = new HashSet(16);
            supervisorids = new HashSet(16);
            assignerid = dist.getLong("assigner.id");

            //管理员判重
            DynamicObjectCollection executors = dist.getDynamicObjectCollection("executor");
            DynamicObjectCollection supervisors = dist.getDynamicObjectCollection("supervisor");
            if(executors != null && !executors.isEmpty()) {
                for (DynamicObject d : executors) {
                    Long id = d.getLong("fbasedataid_id");
                    // An executor equal to the assigner is not stored; the task name is recorded
                    // and the loop moves on to the next executor.
                    if (id.equals(assignerid)) {
                        DynamicObject task = dist.getDynamicObject("task");
                        String name = task.getString("name");
                        errProcess.add(name);
                        continue;
                    }
                    executorids.add(id);
                }
            }

            // The assigner is always added, so the executor set is never empty and every validated
            // row adds an entry to the map.
            executorids.add(assignerid);
            if (supervisors != null && !supervisors.isEmpty()) {
                for (DynamicObject d : supervisors) {
                    supervisorids.add(d.getLong("fbasedataid_id"));
                }
            }
            if (key != null && !executorids.isEmpty()) {
                // A later row with the same org and task replaces the earlier entry.
                taskDistMap.put(key, new Pair(executorids, supervisorids));
            }
        }
        if (!errProcess.isEmpty()) {
            StringBuilder msg = new StringBuilder();
            // Each name is followed by a space, so tasks A and B insert "A B " into the message.
            errProcess.forEach(str -> msg.append(str).append(" "));
            throw new KDBizException(ResManager.loadResFormat("%1管理员和执行人相同", "BgTaskDecomposePlugin_13", "epm-eb-formplugin", new Object[]{msg.toString()}));
        }
        return taskDistMap;
    }

    /**
     * Rebuilds the pack tree for the selected model and status; with no model the tree is only
     * cleared, and the grid keeps its rows.
     */
    protected void refreshTaskPacks() {
        TreeView packTree = this.getView().getControl("taskpacktree");
        packTree.deleteAllNodes();

        DynamicObject model = this.getSelModel();
        if (model != null) {
            Date sysdate = new Date();
            String status = this.getPageCache().get(STATUS_TAB_SELECTED) != null ? this.getPageCache().get(STATUS_TAB_SELECTED) : STATUS_INPROGRESS;

            // Task ids come from processes in the selected model where the current user is the
            // assigner; several processes for one task collapse to one id in the set.
            Set<Long> myTaskIds = new HashSet(16);
            //我的任务id
            DynamicObjectCollection myTasks = QueryServiceHelper.query("eb_taskprocess", "task.id, task.deadline", new QFilter("assigner", "=", this.getUserId()).and("task.model.id", "in", Long.valueOf(model.getLong("id"))).toArray());
            myTasks.forEach(e -> myTaskIds.add(e.getLong("task.id")));
            //我的任务清单id
            Set<Long> taskListIds = new HashSet(16);
            QFilter qFilter = (new QFilter("id", "in", myTaskIds));
            // Deadlines are compared with the current time: in progress keeps deadlines after now,
            // and completed keeps deadlines at or before now.
            if (STATUS_INPROGRESS.equals(status)) {
                qFilter.and("deadline", ">", sysdate);
            } else {
                qFilter.and("deadline", "<=", sysdate);
            }
            DynamicObjectCollection taskObjects = QueryServiceHelper.query("eb_task", "deadline,tasklist", qFilter.toArray());
            taskObjects.forEach(e -> taskListIds.add(e.getLong("tasklist")));

            DynamicObjectCollection taskPacks = null;
            // When no task list matches, the pack query is skipped and null is passed to
            // getSelTree.
            if (CollectionUtils.isNotEmpty(taskListIds)) {
                List<QFilter> qFilters = new ArrayList(10);
                qFilters.add(new QFilter("id", "in", taskListIds));
                taskPacks = BgTaskPackServiceHelper.queryByQfilters(model.getLong("id"), qFilters);
            }

            TreeNode root = BgTaskPackServiceHelper.getSelTree(taskPacks);
            packTree.addNode(root);
            TreeUtils.expandRoot(packTree, root);
            // Focusing the first pack and firing a click on it runs treeNodeClick, which caches
            // that pack's id and loads its tasks.
            if (root.getChildren() != null && root.getChildren().size() > 0 && root.getChildren().get(0) != null) {
                packTree.focusNode(root.getChildren().get(0));
                packTree.treeNodeClick(root.getId(), root.getChildren().get(0).getId());
            } else {
                // With no pack to show, the stale pack id is dropped so that refreshTasks clears
                // the grid.
                this.getPageCache().remove("CACHE_SEL_TASK_PACK");
                this.refreshTasks();
            }
        }
    }

    /**
     * Returns null when the model field is empty or holds anything other than a DynamicObject.
     */
    public DynamicObject getSelModel() {
        Object obj = this.getModel().getValue("model");
        return obj instanceof DynamicObject ? (DynamicObject) obj : null;
    }

    /**
     * Shows a prompt and returns false when no model is selected.
     */
    protected boolean checkModel() {
        boolean check = true;
        DynamicObject model = this.getSelModel();
        if (model == null) {
            check = false;
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "BgTaskDecomposePlugin_4", "epm-eb-formplugin", new Object[0]));
        }

        return check;
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // The name is compared without regard to case, so both MODEL and model match.
        if ("MODEL".equalsIgnoreCase(propName)) {
            // The old pack id belongs to the previous model, so it is cleared before anything
            // reloads; if the new value is empty, the tree and grid are not rebuilt.
            this.getPageCache().remove("CACHE_SEL_TASK_PACK");
            Object obj = this.getModel().getValue("model");
            if (obj instanceof DynamicObject) {
                Long modelId = ((DynamicObject) obj).getLong("id");
                // Stores the user's model choice before the packs reload.
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                this.refreshTaskPacks();
            }
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (key.equals("model")) {
            // Only the model field gets the model filter; other F7 fields are not filtered by this
            // plugin.
            PluginUtils.setModelFilter(e, this.getView());
        }
    }

    public void treeNodeClick(TreeNodeEvent e) {
        String id = (String) e.getNodeId();
        // The clicked node id becomes the selected pack and the grid reloads; nodes without an id
        // are ignored.
        if (id != null) {
            this.getPageCache().put("CACHE_SEL_TASK_PACK", id);
            this.refreshTasks();
        }

    }

    @Override
    public Long getModelId() {
        // Returns 0 rather than null when no model is selected.
        Long modelId = 0L;
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }
    /**
     * Opens the reminder form as a modal, passing the serialized executor set as a custom
     * parameter.
     */
    private void openMessage(String executorid) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_taskmessageremin");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("executorid", executorid);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String backKey = closedCallBackEvent.getActionId();
        // Only the close of the import form, which fileImport tags with importPage, is handled
        // here.
        if ("importPage".equals(backKey)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof String) {
                // Each known result code maps to one notification. An unknown string code shows
                // nothing but still refreshes the grid, while non-string data skips the refresh.
                switch ((String)returnData) {
                    case "1":
                        this.getView().showTipNotification(ResManager.loadKDString("部分引入成功，失败部分请查看错误详情", "TaskDispatchImportPlugin_29", "epm-eb-formplugin", new Object[0]));
                        break;
                    case "2":
                        this.getView().showTipNotification(ResManager.loadKDString("引入失败，请查看失败详情", "TaskDispatchImportPlugin_30", "epm-eb-formplugin", new Object[0]));
                        break;
                    case "3":
                        this.getView().showSuccessNotification(ResManager.loadKDString("引入成功", "TaskDispatchImportPlugin_31", "epm-eb-formplugin", new Object[0]));
                        break;
                    case "4":
                        this.getView().showTipNotification(ResManager.loadKDString("无有效引入数据", "TaskDispatchImportPlugin_32", "epm-eb-formplugin", new Object[0]));
                        break;
                    default:
                        break;
                }
                refreshTasks();
            }
        }
    }

    /**
     * Opens the import form and passes it the model id, the current grid rows serialized to
     * Base64, and the selected pack id. The import plugin is added by class name, and the close
     * callback hands control back to closedCallBack.
     */
    private void fileImport() {

        DynamicObjectCollection distsInfo = checkData();
        if (distsInfo == null) {
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epm_import");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", this.getModelId());
        showParameter.setCustomParam("entryentity", SerializationUtils.serializeToBase64(distsInfo));
        showParameter.setCustomParam("CACHE_SEL_TASK_PACK", this.getPageCache().get("CACHE_SEL_TASK_PACK"));

        showParameter.setCaption(ResManager.loadKDString("任务分解 - 引入", "BgTaskDecomposePlugin_11", "epm-eb-formplugin", new Object[0]));
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin("kd.epm.eb.formplugin.task.importAndExport.TaskDecomposeImport");
        CloseCallBack callBack =new CloseCallBack(this,"importPage");
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 引入引出校验
     */
    private DynamicObjectCollection checkData() {
        // Returns the grid rows only when a model, a pack and at least one row exist; otherwise it
        // shows a prompt and returns null, which both callers treat as a signal to stop.
        Object model= this.getModel().getValue("model");
        if (model == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "BgTaskDecomposePlugin_7", "epm-eb-formplugin", new Object[0]));
            return null;
        }
        String taskPackid = this.getPageCache().get("CACHE_SEL_TASK_PACK");
        // A cached id of "0" counts as no pack selected.
        if (StringUtils.isEmpty(taskPackid) || "0".equals(taskPackid)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择左侧任务包节点", "BgTaskDecomposePlugin_10", "epm-eb-formplugin", new Object[0]));
            return null;
        }
        DynamicObjectCollection distsInfo = this.getModel().getEntryEntity("entryentity");
        if (distsInfo.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前任务包节点无任务", "BgTaskDecomposePlugin_10", "epm-eb-formplugin", new Object[0]));
            return null;
        }
        return distsInfo;
    }

    /**
     * Writes one spreadsheet row per grid row, using a template from the classpath, and triggers a
     * client download of the result.
     */
    private void exportData() {

        DynamicObjectCollection distsInfo = checkData();
        if (distsInfo == null) {
            return;
        }

        BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath("datacollection/taskdecompose_export.xlsx");
        // The four lists are reused for every row and cleared before they are refilled.
        List<String> executorNumber = new LinkedList<>();
        List<String> executorName = new LinkedList<>();
        List<String> supervisorNumber = new LinkedList<>();
        List<String> supervisorName = new LinkedList<>();
        excelWriter.setStarPosition(3, 0);
        for (DynamicObject object : distsInfo) {
            DynamicObject org = object.getDynamicObject("org");
            DynamicObject task = object.getDynamicObject("task");
            DynamicObject assigner = object.getDynamicObject("assigner");

            DynamicObjectCollection executor = object.getDynamicObjectCollection("executor");
            executorNumber.clear();
            executorName.clear();
            for (DynamicObject dynamicObject : executor) {
                String number = dynamicObject.getDynamicObject("fbasedataid").getString("number");
                // A blank number or name is replaced with placeholder text, which keeps the joined
                // number and name columns aligned item by item.
                executorNumber.add(StringUtils.isEmpty(number) ? ResManager.loadKDString("工号为空", "BgTaskDecomposePlugin_15", "epm-eb-formplugin", new Object[0]): number);
                String name = dynamicObject.getDynamicObject("fbasedataid").getString("name");
                executorName.add(StringUtils.isEmpty(name) ? ResManager.loadKDString("名称为空", "BgTaskDecomposePlugin_16", "epm-eb-formplugin", new Object[0]) : name);
            }
            DynamicObjectCollection supervisor = object.getDynamicObjectCollection("supervisor");
            supervisorNumber.clear();
            supervisorName.clear();
            for (DynamicObject dynamicObject : supervisor) {
                String number = dynamicObject.getDynamicObject("fbasedataid").getString("number");
                supervisorNumber.add(StringUtils.isEmpty(number) ? ResManager.loadKDString("工号为空", "BgTaskDecomposePlugin_15", "epm-eb-formplugin", new Object[0]) : number);
                String name = dynamicObject.getDynamicObject("fbasedataid").getString("name");
                supervisorName.add(StringUtils.isEmpty(name) ? ResManager.loadKDString("名称为空", "BgTaskDecomposePlugin_16", "epm-eb-formplugin", new Object[0]) : name);
            }

            // Columns are org number, org name, task name, assigner number and name, then the
            // comma-joined executor numbers and names and the supervisor numbers and names. A
            // missing assigner leaves two empty cells. Example: executors E1 and E2 export as
            // E1,E2.
            excelWriter.createRow(new Object[]{org.getString("number"),org.getString("name"),task.getString("name"),assigner == null ? "" : assigner.getString("number"), assigner == null ? "" : assigner.getString("name")
                    ,String.join(",",executorNumber), String.join(",",executorName), String.join(",",supervisorNumber), String.join(",",supervisorName)
            });
        }
        // The extension is passed as a format argument into the localized file name.
        String fileName = ResManager.loadResFormat("任务分解引出%1", "BgTaskDecomposePlugin_14_repair", "epm-eb-formplugin", new Object[]{".xlsx"});
        String url = excelWriter.getDownloadUrl(fileName);
        // The download URL is registered with the import/export utility before the client is told
        // to fetch it.
        ImportAndExportUtil.addTempFileCheck(url, "epm_model", ApplicationTypeEnum.BGMD.getAppnum(), 10000);

        this.getView().getService(IClientViewProxy.class).addAction("download", url);

    }

}

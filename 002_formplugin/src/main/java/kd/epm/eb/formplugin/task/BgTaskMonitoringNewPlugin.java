/*
 * Builds a budget-task monitoring page in two modes chosen by the "jc" show parameter: an overview
 * that lays the organisation tree out under each task package with counts of not-started,
 * unfinished and finished items, and a detail view that lists package, organisation and task rows.
 * Filter-container events load the model, task-package and organisation combos, then query
 * eb_taskprocess, classify each record's report state, build a node tree and write it depth-first
 * into the tree entry grid. The page cache carries state between events: the chosen model, state,
 * package and organisation ids, the valid combo id lists, and serialised trees reused by the
 * reminder and detail dialogs. Flags such as "refresh", "isFirst" and "clickAfterFirst" decide
 * whether filterContainerInit reloads data or leaves the grid as it is.
 */
package kd.epm.eb.formplugin.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 编制过程监控  新建树的插件
 */
public class BgTaskMonitoringNewPlugin extends AbstractListPlugin implements ClickListener, CellClickListener, HyperLinkClickListener {

    /**
     * Key of the tree entry grid; it is used for filling rows, expanding, collapsing and reading a
     * clicked row.
     */
    private static final String TREENTRYENTITY = "treeentryentity";    //编制进度分录的标识
    private static final String ORG_NAME = "org.name";     //组织过滤器的标识
    private static final String MODEL_NAME = "model.name";   //体系过滤器名称
    private static final String TASKPACKSGE_NAME = "task.name";   //任务包过滤器的名称
    private static final String TASKSTATE = "taskstate";    //任务状态过滤器过滤器名称
    /**
     * Hex colours given to a node by setNodeColor, chosen by which counter on the node is
     * non-zero.
     */
    private static final String UNFINSHCOLOR = "#bfbf00";   //编制中的颜色，即未完成
    private static final String FINSHCOLOR = "#00ff00";   //已完成的颜色
    private static final String NOSTARTCOLOR = "#000000";   //未启动的颜色

    /**
     * Filter columns kept between events so the after-search and refresh paths can read or reset
     * their defaults; getFilterCol fills them from the container's columns.
     */
    private CommonFilterColumn taskPackageFilterCol;  //任务包过滤器
    private CommonFilterColumn modeNameFilterCol;    //体系过滤器
    private CommonFilterColumn orgNameFilterCol;    // 组织过滤器

    //实体字段集合
    private static final List<String> propertyList = Lists.newArrayList(
            "name", "finish", "unfinished", "overdue", "color", "number",
            "rid", "executor", "nostart", "executorid", "taskpackageid","detail");

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 详情隐藏执行人列，总览隐藏查看详情列
        if (!isPandectView()) {
            this.getView().setVisible(false, new String[]{"executor"});
        } else {
            this.getView().setVisible(false, new String[]{"detail"});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Double-click handling (open a package's detail page or expand a row) is registered only
        // in the overview; hyperlinks on executor or detail cells work in both modes.
        TreeEntryGrid treeEntryGrid = this.getControl(TREENTRYENTITY);
        if (isPandectView()) {
            treeEntryGrid.addCellClickListener(this);
        }
        this.addItemClickListeners(new String[]{"toolbarap"});
        treeEntryGrid.addHyperClickListener(this);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        FilterContainerInitEvent filterContainerInitEvent = args.getFilterContainerInitEvent();
        List<FilterColumn> filterColumnList = filterContainerInitEvent.getCommonFilterColumns();

        //过滤器
        this.modelFilterContainerInit(filterColumnList);
        taskPackageFilterCol = this.getFilterCol(TASKPACKSGE_NAME, filterColumnList);

        //是否为重新刷新
        boolean isRefresh = "1".equals(this.getPageCache().get("refresh")) ? true : false;

        if (!isPandectView()) {   //详情
            orgNameFilterCol = this.getFilterCol(ORG_NAME, filterColumnList);
            this.taskPackageFilterContainerInit(filterColumnList);

            // "clickAfterFirst" is written at the end of firstSetDefault, so this block runs only
            // on the first initialisation of the detail page and takes model, state, package and
            // organisation from the show parameters.
            if (this.getPageCache().get("clickAfterFirst") == null) {
                this.orgNameFilterContainerInit(IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelId")));
                firstSetDefault(filterColumnList, isRefresh);
                this.getDetailPageDataFirst();
            }

            // On refresh the model comes from the cache instead of the show parameters, since the
            // user may have switched model since opening; the flag is cleared afterwards so a
            // later update does not reload again.
            if (isRefresh) {
                this.orgNameFilterContainerInit(IDUtils.toLong(this.getPageCache().get("modelId")));
                firstSetDefault(filterColumnList, isRefresh);
                this.getDetailPageDataRefreh();
                this.getPageCache().put("refresh", null);
            }
        } else {  //总览
            // The overview has no organisation filter, so that column is removed before defaults
            // are set.
            this.removeOrgFilterContainer(filterColumnList);
            this.taskPackageFilterContainerInit(filterColumnList);
            firstSetDefault(filterColumnList, isRefresh);

            // Data is loaded on the first render or after refresh; other re-initialisations keep
            // the grid as it is. The state defaults to "3" here, which changeDataSetToMon reads as
            // unprepared, underway or temp-saved.
            if (this.getPageCache().get("isFirst") == null || isRefresh) {
                Long modelId = this.getModelId(filterColumnList);
                String taskState = this.getPageCache().get("taskState") == null ? "3" : this.getPageCache().get("taskState");
                String str = this.getPageCache().get("taskId");
                Set<Long> set = new HashSet<Long>(16);
                // The cached "taskId" is the text of a Set such as "[1, 2]" written by the search
                // handler, or empty when no package was chosen.
                if (StringUtils.isNotEmpty(str)) {
                    set = (Set<Long>) JSONUtils.parse(str, Set.class);
                }
                this.getDataByFilterContainer(modelId, set, taskState);
                this.firstNotClickPutDataToChache(modelId, filterColumnList);
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        SearchClickEvent searchClickEvent = args.getSearchClickEvent();
        // Maps each filter property to its value; a multi-select filter gives a List and a single
        // value a Long, which the code below checks with instanceof.
        Map<String, Object> qFilterMap = this.getClickFilterMap(searchClickEvent);


        Long modelId = IDUtils.toLong(qFilterMap.get("model.id"));
        // When the model filter has no value, the first selected main-org id is used as the model
        // id; without either the search does nothing.
        if (IDUtils.isEmptyLong(modelId)) {
            if (CollectionUtils.isEmpty(searchClickEvent.getSelectMainOrgIds())) {
                return;
            }
            modelId = searchClickEvent.getSelectMainOrgIds().get(0);
            this.getPageCache().put("modelId", String.valueOf(modelId));
        }

        Object stateValue = qFilterMap.get(TASKSTATE);
        // A search without a state value keeps the state previously cached, so the grid does not
        // fall back to a different state.
        String state = stateValue == null ? this.getPageCache().get("taskState") : String.valueOf(stateValue);
        if (state != null) {
            this.getPageCache().put("taskState", state);
        }

        // The package combo is rebuilt for the model now in use, which also refreshes the cached
        // list of valid package ids read by isExitValue.
        this.changeTaskpackageComitem(modelId);
        Set<Long> taskIdSet = new HashSet<>(16);
        // isExitValue returns false only when the package filter has a value found among the valid
        // ids; otherwise taskIdSet stays empty and getTaskProcess then applies no package
        // condition.
        if (!this.isExitValue(searchClickEvent, "task.id")) {
            if (qFilterMap.get("task.id") instanceof List) {
                List<Long> list = (List<Long>) qFilterMap.get("task.id");
                list.forEach(taskIdSet::add);
            } else if (qFilterMap.get("task.id") != null) {
                taskIdSet.add((Long) qFilterMap.get("task.id"));
            }
            if (!taskIdSet.isEmpty()) {
                this.getPageCache().put("taskId", String.valueOf(taskIdSet));
            } else {
                this.getPageCache().put("taskId", "");
            }
        }

        if (this.isPandectView()) {
            this.getDataByFilterContainer(modelId, taskIdSet, state);
        } else {
            // The detail view also reloads the organisation combo for the model, which refreshes
            // the cached "orgIdList".
            this.orgNameFilterContainerInit(modelId);


            Set<Long> orgIds = new HashSet<>(16);
            if (!this.isExitValue(searchClickEvent, "org.id")) {
                if (qFilterMap.get("org.id") instanceof List) {
                    List<Long> list = (List<Long>) qFilterMap.get("org.id");
                    list.forEach(orgIds::add);
                } else if (qFilterMap.get("org.id") != null) {
                    orgIds.add((Long) qFilterMap.get("org.id"));
                }
                // An empty selection becomes {0}, the same placeholder the refresh path uses when
                // the organisation filter has no default.
                if (orgIds.isEmpty()) {
                    orgIds.add(0L);
                }
                this.getPageCache().put("orgIds", String.valueOf(orgIds));
            }
            this.getDetailDataByFilterContainer(modelId, taskIdSet, state, orgIds);
        }

        //保存体系
        if (modelId != null && modelId != 0L) {
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
        }
    }


    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);

        // Resets the package filter to empty when the searched value is absent or not among the
        // current packages, so the next render does not show a stale choice.
        this.afterClickSetDefault(args, "task.id", taskPackageFilterCol);
        this.afterClickModelSetDefault(args);
        if (this.isPandectView()) {
            // The overview reads the model back from the model filter's default, which
            // afterClickModelSetDefault has just updated.
            this.putModelIdToChache();
        } else {
            this.afterClickSetDefault(args, "org.id", orgNameFilterCol);

        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "refresh":
                // The overview also clears "isFirst" because its reload condition in
                // filterContainerInit tests that flag as well as the refresh flag.
                if (this.isPandectView()) {
                    this.getPageCache().put("isFirst", null);
                    this.getPageCache().put("refresh", "1");

                } else {
                    this.getPageCache().put("refresh", "1");

                }
                //有可用体系时刷新界面
                if (queryHasPremModel(null).hasNext()) {
                    this.getView().updateView();
                }
                break;
            case "close":
                this.getView().close();
                break;
            case "message":
                this.messageRemind();
                break;
            default:
                break;
        }
    }

    /**
     * 消息提醒
     */
    private void messageRemind() {
        // Opens the reminder dialog; the "jc" value passed tells it whether it receives the
        // overview tree or the detail tree.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_supervisionredmind");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        if (isPandectView()) {
            // TaskProcesList is the filtered record list cached by getDataByFilterContainer; an
            // empty list means nothing to remind, so a business exception is raised instead of
            // opening the dialog.
            List<BgTaskMonitorNewNodeModel> taskProcesList = (List<BgTaskMonitorNewNodeModel>) SerializationUtils
                    .deSerializeFromBase64(this.getPageCache().get("TaskProcesList"));
            if (taskProcesList.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("当前体系或状态没有可提醒的任务", "BgTaskMonitoringNewPlugin_4",
                        "epm-eb-formplugin", new Object[0]));
            }
            // Passes the serialised package/organisation tree and the package-to-organisation
            // executor map, both cached during the last overview load.
            formShowParameter.setCustomParam("root", this.getPageCache().get("root"));
            formShowParameter.setCustomParam("taskPackageMap", this.getPageCache().get("taskPackageMap"));
            formShowParameter.setCustomParam("jc", "1");
        } else {
            // "taskTree_size" is "0" when the last detail load found no records and "1" otherwise.
            String taskTree_size = this.getPageCache().get("taskTree_size");
            if ("0".equals(taskTree_size)) {
                throw new KDBizException(ResManager.loadKDString("当前任务或状态没有可提醒的模板", "BgTaskMonitoringNewPlugin_5",
                        "epm-eb-formplugin", new Object[0]));

            }
            formShowParameter.setCustomParam("orgAndTaskTree", this.getPageCache().get("orgAndTaskTree"));
            formShowParameter.setCustomParam("jc", "2");

        }
        this.getView().showForm(formShowParameter);
    }


    @Override
    public void cellClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        // A row with a package id opens the detail page for that organisation and package; package
        // root rows have the id cleared in addOrgToTaskPackage, so double-clicking them expands
        // the row instead.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREENTRYENTITY);
        DynamicObject doc = entryEntity.get(cellClickEvent.getRow());
        if (StringUtils.isNotEmpty(doc.getString("taskpackageid"))) {
            this.openNewPage(doc);
        } else {
            TreeEntryGrid treeEntryGrid = this.getControl(TREENTRYENTITY);
            treeEntryGrid.expandOne(cellClickEvent.getRow());
        }
    }

    /**
     * 体系过滤器点击后默认值
     *
     * @param args
     */
    private void afterClickModelSetDefault(FilterContainerSearchClickArgs args) {
        SearchClickEvent searchClickEvent = args.getSearchClickEvent();
        // Keeps the searched model as the filter default and as "moreOrg", which
        // filterContainerBeforeF7Select uses to limit the organisation and package F7 lists.
        Object filterValue = searchClickEvent.getFilterValue("model.id");
        if (filterValue == null) {
            return;
        }
        modeNameFilterCol.setDefaultValue(filterValue.toString());
        //多组织下使用
        this.getPageCache().put("moreOrg", filterValue.toString());
    }

    /**
     * 刷新获取数据
     */
    private void getDetailPageDataRefreh() {
        // The model is read from the model filter's default, which firstSetDefault has just filled
        // from the cache on this refresh pass.
        String modelId = modeNameFilterCol.getDefaultValues().get(0).toString();
        this.getPageCache().put("moreOrg", modelId);

        List<Object> defaultValues = orgNameFilterCol.getDefaultValues();
        //组织
        Set<Long> orgids = new HashSet<>(16);
        // No organisation default gives the placeholder set {0} rather than an empty set.
        if (defaultValues == null || defaultValues.size() == 0) {
            orgids.add(0L);
        } else {
            defaultValues.forEach(e -> {
                orgids.add(Long.valueOf(e.toString()));
            });
        }

        //任务包
        defaultValues = taskPackageFilterCol.getDefaultValues();
        Set<Long> taskIdSet = new HashSet<>(16);
        if (defaultValues != null && defaultValues.size() > 0) {
            for (Object e : defaultValues) {
                // Blank defaults are skipped; a blank package default is what afterClickSetDefault
                // writes when the package selection is reset.
                if (StringUtils.isNotEmpty(e.toString())) {
                    taskIdSet.add( Long.parseLong(e.toString()));
                }
            }
        }


        // Without a cached state the refresh shows every state ("0").
        String taskState = this.getPageCache().get("taskState") == null ? "0" : this.getPageCache().get("taskState");
        this.getDetailDataByFilterContainer(Long.valueOf(modelId), taskIdSet, taskState, orgids);
    }

    /***
     * 从总览点击模板进入
     */
    private void getDetailPageDataFirst() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The overview's openNewPage passes the model, state, package id and organisation rid as
        // custom parameters, and they are read back here.
        Long modelId = IDUtils.toLong(showParameter.getCustomParam("modelId"));
        this.getPageCache().put("moreOrg", String.valueOf(modelId));

        // taskState may be null here; changeDataSetToMon then keeps only completed records,
        // because null matches neither "0" nor "3".
        String taskState = (String) showParameter.getCustomParam("taskState");

        Set<Long> set = new HashSet<>(16);
        Long taskPackageId = IDUtils.toLong(showParameter.getCustomParam("taskPackageId"));
        set.add(taskPackageId);

        Set<Long> orgids = new HashSet<>(16);
        orgids.add(IDUtils.toLong(showParameter.getCustomParam("rid")));

        this.getDetailDataByFilterContainer(modelId, set, taskState, orgids);

    }

    /**
     * 详情组织和任务的合并
     *
     * @param orgAndTaskTree
     */
    private void dealOrgAndTaskTree(BgTaskMonitorNewNodeModel orgAndTaskTree) {
        // Post-order pass: children are processed first so their counts are final before being
        // added to this node's own counts.
        if (orgAndTaskTree.getChilds() != null && !orgAndTaskTree.getChilds().isEmpty()) {
            ListIterator<BgTaskMonitorNewNodeModel> iter = orgAndTaskTree.getChilds().listIterator();
            while (iter.hasNext()) {
                this.dealOrgAndTaskTree(iter.next());
            }
            // A node's totals are its own counts plus its children's; for example a task node with
            // finish 1 under an organisation that has another child with unfinished 1 gives the
            // organisation finish 1 and unfinished 1.
            int unstartcount = orgAndTaskTree.getNostart();
            int finishcount = orgAndTaskTree.getFinish();
            int unfinishcount = orgAndTaskTree.getUnfinished();

            for (BgTaskMonitorNewNodeModel child : orgAndTaskTree.getChilds()) {
                unstartcount += child.getNostart();
                finishcount += child.getFinish();
                unfinishcount += child.getUnfinished();
            }
            orgAndTaskTree.setNostart(unstartcount);
            orgAndTaskTree.setFinish(finishcount);
            orgAndTaskTree.setUnfinished(unfinishcount);
            if (orgAndTaskTree.getNostart() == 0 && orgAndTaskTree.getUnfinished() == 0
                    && orgAndTaskTree.getFinish() == 0) {
                iter.remove();
            }
        }
    }

    /**
     * 将任务处理数据转为任务包、组织、任务的树节点
     *
     * @param taskProcess
     * @return
     */
    private Map<String, BgTaskMonitorNewNodeModel> changeTaskProcess(List<BgTaskMonitorNewNodeModel> taskProcess) {
        // Groups records per package; each package's map holds its package node (parent "-10000"),
        // its organisation nodes (parent = package id) and its task nodes (parent = organisation
        // id), keyed by id.
        Map<String, Map<String, BgTaskMonitorNewNodeModel>> taskMap = new HashMap<>(16);
        // Counter for synthetic ids given to a task that appears under a second organisation, so
        // both copies can sit in one map; the first such id is "10000001" and the original task id
        // is kept in rid.
        int i = 10000000;
        Map<String, String> orgMap = new HashMap<>(16);
        for (BgTaskMonitorNewNodeModel taskProcessBg : taskProcess) {
            String tasklistId = taskProcessBg.getTaskpackageid();
            String tasklistName = taskProcessBg.getTaskpackagename();
            String orgId = taskProcessBg.getOrgid();
            String orgName = taskProcessBg.getOrgname();
            String state = taskProcessBg.getState();
            String taskId = taskProcessBg.getTaskid();
            String taskName = taskProcessBg.getTaskname();
            // First record of a package creates the package, organisation and task nodes together
            // and sets the task's counters from its state.
            if (!taskMap.containsKey(tasklistId)) {
                Map<String, BgTaskMonitorNewNodeModel> orgAndMon = new HashMap<>(16);
                this.setDataToTaskMap(tasklistId, tasklistName, "-10000", orgAndMon, tasklistId, false);
                this.setDataToTaskMap(orgId, orgName, tasklistId, orgAndMon, orgId, false);
                BgTaskMonitorNewNodeModel bg = this.setDataToTaskMap(taskId, taskName, orgId, orgAndMon, taskId, true);
                this.notContainKeySetNum(state, bg);
                taskMap.put(tasklistId, orgAndMon);
            } else {
                Map<String, BgTaskMonitorNewNodeModel> bg = taskMap.get(tasklistId);
                // A new organisation in a known package: if its task is already stored under
                // another organisation, a copy of the task is made under this one, and orgMap
                // records which organisation received that copy.
                if (!bg.containsKey(orgId)) {
                    this.setDataToTaskMap(orgId, orgName, tasklistId, bg, orgId, false);
                    if (bg.containsKey(taskId)) {
                        BgTaskMonitorNewNodeModel taskbg = bg.get(taskId);
                        if (!taskbg.getPid().equals(orgId)) {
                            ++i;
                            BgTaskMonitorNewNodeModel newBg = this.setDataToTaskMap(i + "", taskName, orgId, bg, taskId, true);
                            this.notContainKeySetNum(state, newBg);
                            orgMap.put(taskId, orgId);
                        }
                    }
                }

                // A task not yet in the package gets its own node; a known task with a different
                // parent and no copy recorded for this organisation gets a synthetic-id copy;
                // otherwise the existing task's counters are updated.
                if (!bg.containsKey(taskId)) {
                    BgTaskMonitorNewNodeModel newBg = this.setDataToTaskMap(taskId, taskName, orgId, bg, taskId, true);
                    this.notContainKeySetNum(state, newBg);
                } else {
                    BgTaskMonitorNewNodeModel taskbg = bg.get(taskId);
                    String org = orgMap.get(taskId);
                    if (!taskbg.getPid().equals(orgId) && (org == null || !org.equals(orgId))) {
                        ++i;
                        BgTaskMonitorNewNodeModel newBg = this.setDataToTaskMap(i + "", taskName, orgId, bg, taskId, true);
                        this.notContainKeySetNum(state, newBg);
                    } else {
                        this.containKeySetNum(state, taskbg);
                    }
                }
            }
        }
        //处理同个组织下包含多个任务包的情况
        Map<String, Map<String, String>> idAndNewId = new HashMap<>(16);  //任务包对应的新旧id
        // Organisation nodes are renumbered across packages so an organisation present in two
        // packages does not clash in the single tree map built next.
        Map<String, Map<String, BgTaskMonitorNewNodeModel>> newTaskMap = this.dealOrgByMorePackage(taskMap, idAndNewId);
        return this.dealMorePackage(newTaskMap, idAndNewId);
    }


    /**
     * 处理同组织下包含多个任务包的情况
     * @param taskMap
     * @param taskpackageIdAndNewId
     * @return
     */
    private Map<String, Map<String, BgTaskMonitorNewNodeModel>> dealOrgByMorePackage(Map<String, Map<String, BgTaskMonitorNewNodeModel>> taskMap, Map<String, Map<String, String>> taskpackageIdAndNewId) {
        // Running number shared by all packages; for example package P1 with organisations A and B
        // gives them "1" and "2", and package P2 with organisation A gives it "3".
        int j = 0;
        Map<String, Map<String, BgTaskMonitorNewNodeModel>> newTaskMap = new HashMap<>(16);
        for (Map.Entry<String, Map<String, BgTaskMonitorNewNodeModel>> entry : taskMap.entrySet()) {
            Map<String, BgTaskMonitorNewNodeModel> newBg = null;
            Map<String, String> idAndNewid = null;
            if (taskpackageIdAndNewId.containsKey(entry.getKey())) {
                idAndNewid = taskpackageIdAndNewId.get(entry.getKey());
            } else {
                idAndNewid = new HashMap<>(16);
                taskpackageIdAndNewId.put(entry.getKey(), idAndNewid);
            }
            if (newTaskMap.containsKey(entry.getKey())) {
                newBg = newTaskMap.get(entry.getKey());
            } else {
                newBg = new HashMap<>(16);
                newTaskMap.put(entry.getKey(), newBg);
            }
            Map<String, BgTaskMonitorNewNodeModel> bg = entry.getValue();
            for (Map.Entry<String, BgTaskMonitorNewNodeModel> entry1 : bg.entrySet()) {
                BgTaskMonitorNewNodeModel orgBg = entry1.getValue();
                // Organisation nodes are recognised by having the package id as parent; their
                // old-to-new id pair is recorded per package so task parents can be remapped
                // later.
                if (orgBg.getPid().equals(entry.getKey())) {
                    ++j;
                    idAndNewid.put(orgBg.getId(), String.valueOf(j));
                    orgBg.setId(j+ "");
                    newBg.put(j + "", orgBg);
                } else {
                    newBg.put(entry1.getKey(), orgBg);
                }
            }
        }
        return newTaskMap;
    }

    private Map<String, BgTaskMonitorNewNodeModel> dealMorePackage(Map<String, Map<String, BgTaskMonitorNewNodeModel>> taskMap, Map<String, Map<String, String>> taskpackageIdAndNewId) {
        Map<String, BgTaskMonitorNewNodeModel> treeMap = new HashMap<>(16);
        for (Map.Entry<String, Map<String, BgTaskMonitorNewNodeModel>> entry : taskMap.entrySet()) {
            Map<String, BgTaskMonitorNewNodeModel> bg = taskMap.get(entry.getKey());
            Map<String, String> idAndNewid = taskpackageIdAndNewId.get(entry.getKey());
            for (Map.Entry<String, BgTaskMonitorNewNodeModel> entry1 : bg.entrySet()) {
                BgTaskMonitorNewNodeModel orgBg = entry1.getValue();
                // Task nodes (parent neither the package nor "-10000") get their parent rewritten
                // to the renumbered organisation id; package and organisation nodes keep their
                // parents.
                if (!orgBg.getPid().equals(entry.getKey()) && !"-10000".equals(orgBg.getPid())) {
                    orgBg.setPid(idAndNewid.get(orgBg.getPid()));
                }
                treeMap.put(orgBg.getId(), orgBg);
            }
        }

        // Adds the shared root "-10000" with parent "0", which createTreeByEntity picks as the
        // tree root so every package hangs below it.
        this.setDataToTaskMap("-10000", null, "0", treeMap, "-10000", false);
        return treeMap;
    }

    /**
     * 已存在的任务节点根据状态设置数量
     *
     * @param bg
     */
    private void containKeySetNum(String state, BgTaskMonitorNewNodeModel bg) {
        // Counters are 0/1 flags with precedence not-started, then unfinished, then finished: once
        // nostart is set nothing changes, an underway state overrides finished, and finished is
        // set only when unfinished is still 0.
        if (bg.getNostart() == 0) {
            if (state.equals(BgTaskStateEnum.UNPREPARED.getNumber())) {
                bg.setNostart(1);
                bg.setFinish(0);
                bg.setUnfinished(0);
            } else if (state.equals(BgTaskStateEnum.UNDERWAY.getNumber()) || state.equals(BgTaskStateEnum.TEMPSAVE.getNumber())) {
                bg.setUnfinished(1);
                bg.setFinish(0);
            } else {
                if (bg.getUnfinished() == 0) {
                    bg.setFinish(1);
                }
            }
        }
    }


    /**
     * Sets the flag for a fresh task node: unprepared gives nostart, underway or temp-saved gives
     * unfinished, any other state gives finish.
     */
    private void notContainKeySetNum(String state, BgTaskMonitorNewNodeModel bg) {
        if (state.equals(BgTaskStateEnum.UNPREPARED.getNumber())) {
            bg.setNostart(1);
        } else if (state.equals(BgTaskStateEnum.UNDERWAY.getNumber()) || state.equals(BgTaskStateEnum.TEMPSAVE.getNumber())) {
            bg.setUnfinished(1);
        } else {
            bg.setFinish(1);
        }
    }

    /**
     * 设置基本数据
     *
     * @param id
     * @param name
     * @param parentId
     * @param taskMap
     * @return
     */
    private BgTaskMonitorNewNodeModel setDataToTaskMap(String id, String name, String parentId, Map<String, BgTaskMonitorNewNodeModel> taskMap, String rid, boolean isSetDetail) {
        // Creates the node and stores it in the given map under id, replacing a node already
        // there; rid keeps the id used for later lookups when id is synthetic. Only task nodes get
        // the "view details" label.
        BgTaskMonitorNewNodeModel bg = new BgTaskMonitorNewNodeModel();
        bg.setId(id);
        bg.setName(name);
        bg.setPid(parentId);
        bg.setRid(rid);
        if (isSetDetail) {
            bg.setDetail(ResManager.loadKDString("查看详情", "BgTaskMonitoringNewPlugin_0",
                    "epm-eb-formplugin", new Object[0]));
        }
        taskMap.put(id, bg);
        return bg;
    }

    /**
     * 从主页面模板编制进度点击进入后设置默认值
     *
     * @param filterColumnList
     * @param isRefresh
     */
    private void firstSetDefault(List<FilterColumn> filterColumnList, boolean isRefresh) {
        // For each filter the show parameter wins on a normal render, while on refresh (or when
        // the parameter is absent) the cached value is used, so the refresh path restores the
        // user's last search.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        //模板过滤器
        String modelId = (String) formShowParameter.getCustomParam("modelId");
        modeNameFilterCol = this.getFilterCol(MODEL_NAME, filterColumnList);
        if (!isRefresh && modelId != null) {
            this.getPageCache().put("modelId", modelId);
            modeNameFilterCol.setDefaultValue(modelId);
        } else {
            if (this.getPageCache().get("modelId") != null) {
                modeNameFilterCol.setDefaultValue(this.getPageCache().get("modelId"));
            }
        }

        //状态过滤器
        CommonFilterColumn StatefilterCol = this.getFilterCol(TASKSTATE, filterColumnList);
        String param = (String) formShowParameter.getCustomParam("taskState");
        if (!isRefresh && param != null) {
            StatefilterCol.setDefaultValue(param);
            this.getPageCache().put("taskState", param);
        } else {
            if (this.getPageCache().get("taskState") != null) {
                StatefilterCol.setDefaultValue(this.getPageCache().get("taskState"));
            }
        }

        //任务包过滤器
        taskPackageFilterCol = this.getFilterCol(TASKPACKSGE_NAME, filterColumnList);
        param = (String) formShowParameter.getCustomParam("taskPackageId");
        if (!isRefresh && param != null) {
            taskPackageFilterCol.setDefaultValue(param);
            this.getPageCache().put("taskId", param);
        } else {
            if (this.getPageCache().get("taskId") != null) {
                String taskid = this.getPageCache().get("taskId");
                // A cached package value may be the text of a list such as "[1, 2]" or a single
                // id; when parsing yields null the cached text is used as one default value.
                List<Object> set = (List<Object>) JSONUtils.parse(taskid, ArrayList.class);
                if (set == null) {
                    taskPackageFilterCol.setDefaultValue(taskid);
                } else {
                    String[] defaultValues = new String[set.size()];
                    for (int i = 0; i < set.size(); i++) {
                        defaultValues[i] = set.get(i).toString();
                    }
                    taskPackageFilterCol.setDefaultValues(defaultValues);
                }
            }
        }

        // Only the detail view has an organisation filter; the overview removed it earlier.
        if (!this.isPandectView()) {
            //组织下拉过滤器
            orgNameFilterCol = this.getFilterCol(ORG_NAME, filterColumnList);
            param = (String) formShowParameter.getCustomParam("rid");
            if (!isRefresh && param != null) {
                orgNameFilterCol.setDefaultValue(param);
                this.getPageCache().put("orgIds", param);
            } else {
                if (this.getPageCache().get("orgIds") != null) {
                    String orgids = this.getPageCache().get("orgIds");
                    List<Object> set = (List<Object>) JSONUtils.parse(orgids, ArrayList.class);
                    if (set == null) {
                        orgNameFilterCol.setDefaultValue(orgids);
                    } else {
                        String[] defaultValues = new String[set.size()];
                        for (int i = 0; i < set.size(); i++) {
                            defaultValues[i] = set.get(i).toString();
                        }
                        orgNameFilterCol.setDefaultValues(defaultValues);
                    }
                }
            }
        }
        // Marks first-time initialisation as done; filterContainerInit checks this flag before
        // loading from the show parameters again.
        this.getPageCache().put("clickAfterFirst", "1");     //由主页点击模板进入
    }

    /**
     * 第一次不点击进入
     *
     * @param modelId
     * @param filterColumnList
     */
    private void firstNotClickPutDataToChache(Long modelId, List<FilterColumn> filterColumnList) {
        // Records the model and state that the first overview load used, so later searches and the
        // double-click page start from them, and sets "isFirst" so the next initialisation does
        // not reload.
        this.getPageCache().put("modelId", String.valueOf(modelId));

        CommonFilterColumn stateFilterCol = this.getFilterCol(TASKSTATE, filterColumnList);
        String taskState = this.getPageCache().get("taskState") == null ? "0" : this.getPageCache().get("taskState");
        // The state defaults to "0" when nothing is cached; the state filter's first default is
        // used only when the cached value is an empty string.
        String state = StringUtils.isNotEmpty(taskState) ? taskState : stateFilterCol.getDefaultValues().get(0).toString();
        this.getPageCache().put("taskState", state);
        this.getPageCache().put("isFirst", "1");

    }

    /**
     * 组织名称过滤器初始化
     *
     * @param modelId
     */
    private void orgNameFilterContainerInit(Long modelId) {
        // Fills the organisation combo for a model from the entity dimension, leaving out the
        // member numbered "Entity"; setFilterContainer also caches the organisation ids read by
        // isExitValue.
        DataSet rows = getAllOrgToEntityDimension(modelId);
        List<BgTaskMonitorNewNodeModel> bgList = this.changeDataSetToOrgMon(rows);
        setFilterContainer(bgList, orgNameFilterCol);
    }

    /**
     * 查询的组织数据集转为Monitor类
     *
     * @param row
     * @return
     */
    private List<BgTaskMonitorNewNodeModel> changeDataSetToOrgMon(DataSet row) {
        List<BgTaskMonitorNewNodeModel> orgList = new ArrayList<>(16);
        Iterator<Row> rows = row.iterator();
        while (rows.hasNext()) {
            BgTaskMonitorNewNodeModel bg = new BgTaskMonitorNewNodeModel();
            Row next = rows.next();
            bg.setId(next.getString("id"));
            bg.setName(next.getString("name"));
            bg.setNumber(next.getString("number"));
            bg.setPid(next.getString("parent"));
            orgList.add(bg);
        }
        return orgList;
    }

    private void openNewPage(DynamicObject doc) {
        // Opens this same form in detail mode ("jc" "2") in a new tab, passing the row's
        // organisation rid and package id plus the cached model and state that
        // getDetailPageDataFirst reads.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setCustomParam("jc", "2");
        showParameter.setCustomParam("rid", doc.getString("rid"));
        showParameter.setCustomParam("taskPackageId", doc.getString("taskpackageid"));

        showParameter.setCustomParam("modelId", this.getPageCache().get("modelId"));
        showParameter.setCustomParam("taskState", this.getPageCache().get("taskState"));
        showParameter.setFormId("eb_taskmonitor_pandect");
        showParameter.setCaption(ResManager.loadKDString("任务完成进度", "BgTaskMonitoringNewPlugin_6",
                "epm-eb-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    private void afterClickSetDefault(FilterContainerSearchClickArgs args, String name, CommonFilterColumn filterColumn) {
        SearchClickEvent searchClickEvent = args.getSearchClickEvent();
        // A reset happens only when isExitValue reports the value missing or no longer valid; the
        // package filter then goes blank and the organisation filter falls back to its first combo
        // item, or "0" when the combo is empty.
        if (this.isExitValue(searchClickEvent, name)) {
            if (name.equals("task.id")) {
                filterColumn.setDefaultValue("");
                this.getPageCache().put("taskId", "");
            } else if (name.equals("org.id")) {
                String defaultValue = "0";
                if (filterColumn.getComboItems().size() > 0) {
                    defaultValue = filterColumn.getComboItems().get(0).getValue();
                }
                filterColumn.setDefaultValue(defaultValue);
                this.getPageCache().put("orgIds", defaultValue);
            }
        }
    }

    /**
     * Returns true when the filter has no condition or its first value is not among the ids cached
     * by setTaskPageToChache for that field; for a list value only the first element is checked.
     * Other field names with a condition return false.
     */
    private boolean isExitValue(SearchClickEvent searchClickEvent, String name) {
        QFilter qFilter = searchClickEvent.getQFilter(name);
        if (qFilter != null) {
            Object value = qFilter.getValue();
            if (!(value instanceof Long)) {
                value = ((List<Long>) value).get(0);
            }
            if (name.equals("task.id")) {
                if (!((List<Long>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("taskPackageidList"))).contains((Long) value)) {
                    return true;
                }
            } else if (name.equals("org.id")) {
                if (!((List<Long>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("orgIdList"))).contains((Long) value)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    private Map<String, Object> getClickFilterMap(SearchClickEvent searchClickEvent) {
        FilterParameter filterParameter = searchClickEvent.getFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        //qfilterMap包含过滤器的id和它对应的值
        Map<String, Object> qfilterMap = new HashMap<>(qFilters.size());
        // When two filters share a property, the later one's value replaces the earlier.
        for (QFilter qFilter : qFilters) {
            qfilterMap.put(qFilter.getProperty(), qFilter.getValue());
        }
        return qfilterMap;
    }

    //点击的时候得到filter上对应id
    private Object getClickAfterFilterId(SearchClickEvent searchClickEvent, String filterName) {
        // Returns the value of the last filter whose property matches filterName; a state value is
        // also cached, and a missing model value falls back to the first selected main-org id,
        // which is cached.
        Object taskPackageId = null;
        FilterParameter filterParameter = searchClickEvent.getFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        for (QFilter qf : qFilters) {
            if (qf.getProperty().equals(filterName)) {
                taskPackageId = qf.getValue();
            }
        }
        if (filterName.equals(TASKSTATE) && taskPackageId != null) {
            this.getPageCache().put("taskState", taskPackageId.toString());
        }


        //体系部分未被选择取默认值
        if ("model.id".equals(filterName) && taskPackageId == null) {
            taskPackageId = searchClickEvent.getSelectMainOrgIds().get(0);
            this.getPageCache().put("modelId", taskPackageId.toString());
        }
        return taskPackageId;
    }


    /**
     * 点击查询后重新设置任务包名称过滤器
     *
     * @param modelId
     */
    private void changeTaskpackageComitem(Long modelId) {
        // Reloads the package combo for a model; an empty result explicitly clears the combo items
        // before the shared setter runs.
        DataSet row = getAllTaskPackageByModel(modelId);
        List<BgTaskMonitorNewNodeModel> taskPackageList = this.changeTaskPackageMon(row);
        if (taskPackageList.size() == 0) {
            taskPackageFilterCol.setComboItems(new ArrayList<>(16));
        }
        setFilterContainer(taskPackageList, taskPackageFilterCol);
    }

    /**
     * 将任务包数据数据集转为BgTaskNodeMon
     *
     * @param row
     * @return
     */
    private List<BgTaskMonitorNewNodeModel> changeTaskPackageMon(DataSet row) {
        List<BgTaskMonitorNewNodeModel> taskPackageList = new ArrayList<>(16);
        Iterator<Row> rows = row.iterator();
        while (rows.hasNext()) {
            BgTaskMonitorNewNodeModel bg = new BgTaskMonitorNewNodeModel();
            Row memberRow = rows.next();
            // Rows without a name are skipped, so an unnamed package or model never reaches a
            // combo; modelFilterContainerInit reuses this conversion for models.
            if (StringUtils.isNotEmpty(memberRow.getString("name"))) {
                bg.setId(memberRow.get("id").toString());
                bg.setName(memberRow.getString("name"));
                bg.setNumber(memberRow.getString("number"));
                taskPackageList.add(bg);
            }
        }
        return taskPackageList;
    }

    /**
     * 详情根据过滤器查询
     *
     * @param modelId
     * @param taskPackageId
     * @param taskState
     */
    private void getDetailDataByFilterContainer(Long modelId, Set<Long> taskPackageId, String taskState, Set<Long> orgIds) {
        // The detail pipeline: query records for the chosen organisations and packages, keep those
        // matching the state, build the package/organisation/task tree, total the counts, cache it
        // for the reminder and detail dialogs, then fill the grid.
        DataSet dataSet = this.getTaskProcess(modelId, taskPackageId, orgIds);
        List<BgTaskMonitorNewNodeModel> TaskProcesList = this.changeDataSetToMon(dataSet, taskPackageId, taskState);
        // With no records the grid is emptied and the size flag set to "0", which makes
        // messageRemind refuse to open the reminder dialog.
        if (TaskProcesList.size() == 0) {
            this.putTaskTreeSizeToChache("0");
            this.getModel().deleteEntryData(TREENTRYENTITY);
            return;
        } else {
            this.putTaskTreeSizeToChache("1");
        }

        // createTreeByEntity returns the "-10000" root added by dealMorePackage, so the grid shows
        // packages at the first level.
        Map<String, BgTaskMonitorNewNodeModel> treeMap = this.changeTaskProcess(TaskProcesList);
        BgTaskMonitorNewNodeModel orgAndTaskTree = this.createTreeByEntity(treeMap);
        this.dealOrgAndTaskTree(orgAndTaskTree);
        this.putOrgAndTaskTreeToChache(orgAndTaskTree);
        this.fillDataToEntry(orgAndTaskTree);
    }

    /**
     * 将taskTree为空时放入chache中传给详情
     *
     * @param state
     */
    private void putTaskTreeSizeToChache(String state) {
        this.getPageCache().put("taskTree_size", state);
    }

    /**
     * 将合并后的taskTree放到chache中
     *
     * @param orgAndTaskTree
     */
    private void putOrgAndTaskTreeToChache(BgTaskMonitorNewNodeModel orgAndTaskTree) {
        // Serialised to Base64 so the tree can be stored as page-cache text and handed to the
        // reminder and detail dialogs as a custom parameter.
        this.getPageCache().put("orgAndTaskTree", SerializationUtils.serializeToBase64(orgAndTaskTree));
    }

    /**
     * 总览界面根据点击过滤器查询获取数据
     *
     * @param modelId
     * @param taskPackageId
     * @param state
     */
    private void getDataByFilterContainer(Long modelId, Set<Long> taskPackageId, String state) {

        // The overview passes no organisation set; getTaskProcess adds an organisation condition
        // only in the detail view.
        DataSet dataSet = this.getTaskProcess(modelId, taskPackageId, null);


        List<BgTaskMonitorNewNodeModel> TaskProcesList = this.changeDataSetToMon(dataSet, taskPackageId, state);   //数据库查询的数据数据


        // Cached before the empty check, so the reminder dialog sees an empty list when nothing
        // matched and raises its message.
        this.getPageCache().put("TaskProcesList", SerializationUtils.serializeToBase64(TaskProcesList));  //提醒时候用
        if (TaskProcesList.size() == 0) {
            this.getModel().deleteEntryData(TREENTRYENTITY);
            return;
        }


        // The full organisation tree of the model, ordered by level, is the template each
        // package's subtree is copied from.
        DataSet allOrgToEntityDimensionDataSet = this.getAllOrgToEntityDimensionByModel(modelId);  //组织数据


        List<BgTaskMonitorNewNodeModel> orgBgNodeList = this.changeOrgDataSetToBg(allOrgToEntityDimensionDataSet);


        // Organisations get sequential ids starting at 1 with the original id kept in rid;
        // packageNodeId later appends the package index to these short ids.
        Map<String, String> idAndNew = this.changeId(orgBgNodeList);

        Map<String, BgTaskMonitorNewNodeModel> orgTreeMap = this.changeOrgToTaskMonitor(orgBgNodeList, idAndNew);
        BgTaskMonitorNewNodeModel treeByEntity = this.createTreeByEntity(orgTreeMap);

        //任务组包和当前组织的状态，chache用于提醒时使用
        Map<String, Map<String, String>> taskPackageMap = new HashMap<>(16);
        // Produces package -> organisation -> aggregated state, and fills taskPackageMap with
        // package -> organisation -> "executorId@name".
        Map<String, Map<String, String>> taskpackageList = this.dealtaskProcessByModel(TaskProcesList, taskPackageMap);

        this.getPageCache().put("taskPackageMap", SerializationUtils.serializeToBase64(taskPackageMap));


        // The returned root has one child per package that has records, each a pruned copy of the
        // organisation tree with counts and executors.
        BgTaskMonitorNewNodeModel root = this.addOrgToTaskPackage(treeByEntity, taskpackageList, taskPackageMap);
        this.getPageCache().put("root", SerializationUtils.serializeToBase64(root));


        this.fillDataToEntry(root);
    }


    /**
     * 将查询的组织数据集转为BgTaskNodeMon
     *
     * @param row
     * @return
     */
    private List<BgTaskMonitorNewNodeModel> changeOrgDataSetToBg(DataSet row) {
        List<BgTaskMonitorNewNodeModel> orgList = new ArrayList<>(16);
        Iterator<Row> rows = row.iterator();
        while (rows.hasNext()) {
            BgTaskMonitorNewNodeModel bg = new BgTaskMonitorNewNodeModel();
            Row memberRow = rows.next();
            String id = memberRow.getString("id");
            String name = memberRow.getString("name");
            String number = memberRow.getString("number");
            String parentid = memberRow.getString("parent");
            bg.setId(id);
            bg.setName(name);
            bg.setNumber(number);
            bg.setPid(parentid);
            orgList.add(bg);
        }
        return orgList;
    }

    /**
     * 组织节点按顺序重新编号，原id存入rid
     *
     * @param orgBgNodeList
     * @return
     */
    private Map<String, String> changeId(List<BgTaskMonitorNewNodeModel> orgBgNodeList) {
        // Numbering starts at 1 in list order; for example organisations with ids 900 and 901
        // become "1" and "2", with rid "900" and "901" and idAndNewId {900→1, 901→2}.
        int i = 1;
        //新旧id的Map
        Map<String, String> idAndNewId = new HashMap<>(16);
        for (BgTaskMonitorNewNodeModel bg : orgBgNodeList) {
            String newId = String.valueOf(i);
            String id = bg.getId();
            bg.setRid(id);
            idAndNewId.put(id, newId);
            bg.setId(newId);
            ++i;

        }
        return idAndNewId;
    }

    /**
     * 处理taskProcessByModel方法查询到的数据，按任务包汇总各组织的状态，并记录各组织的执行人
     *
     * @param taskProcessByModel
     * @param taskpackageIdAndNewId 任务包中各组织的执行人
     * @return
     */
    private Map<String, Map<String, String>> dealtaskProcessByModel(List<BgTaskMonitorNewNodeModel> taskProcessByModel, Map<String, Map<String, String>> taskpackageIdAndNewId) {

        //第一层taskList 第二层为orgId  第三层为任务包中组织所包含的状态
        Map<String, Map<String, String>> tasklit = new HashMap<>(16);
        for (BgTaskMonitorNewNodeModel bg : taskProcessByModel) {
            String tasklistId = bg.getTaskpackageid();   //任务包id
            String orgId = bg.getOrgid();              //组织id
            String state = bg.getState();             //状态
            String executorId = bg.getExecutorid();   //执行人id
            String executorName = bg.getExecutorname();   //执行人名称
            // The executor is stored as "id@name"; addStateAndNum later splits it at the first "@"
            // to fill executor id and name.
            String executor = null;
            if (executorId != null && executorName != null) {
                executor = executorId + "@" + executorName;
            }
            if (executor != null) {
                this.dealExecutor(tasklistId, executor, taskpackageIdAndNewId, orgId);
            }
            this.dealNum(tasklit, tasklistId, orgId, state);
        }
        return tasklit;
    }


    /**
     * 处理同个任务包下状态数量
     *
     * @param tasklit
     * @param tasklistId
     * @param orgId
     * @param state
     * @return
     */
    private Map<String, Map<String, String>> dealNum(Map<String, Map<String, String>> tasklit, String tasklistId, String orgId, String state) {
        // One state per organisation within a package, with precedence UNSTARTED over UNDERWAY
        // over any other: an UNSTARTED value is never replaced, an UNDERWAY value only by
        // UNSTARTED, and any other value by either of these two.
        Map<String, String> orgAndState = null;
        if (tasklit.containsKey(tasklistId)) {
            orgAndState = tasklit.get(tasklistId);
            if (orgAndState.containsKey(orgId)) {
                if (!orgAndState.get(orgId).equals(BgTaskStateEnum.UNSTARTED.getNumber())) {
                    if (!orgAndState.get(orgId).equals(BgTaskStateEnum.UNDERWAY.getNumber())) {
                        if (state.equals(BgTaskStateEnum.UNSTARTED.getNumber()) || state.equals(BgTaskStateEnum.UNDERWAY.getNumber())) {
                            orgAndState.put(orgId, state);
                        }
                    } else {
                        if (state.equals(BgTaskStateEnum.UNSTARTED.getNumber())) {
                            orgAndState.put(orgId, state);
                        }
                    }
                }
            } else {
                orgAndState.put(orgId, state);
            }
        } else {
            orgAndState = new HashMap<>(16);
            orgAndState.put(orgId, state);
            tasklit.put(tasklistId, orgAndState);
        }
        return tasklit;
    }

    /**
     * 处理执行人
     *
     * @param tasklistId
     * @param executor
     * @param taskpackageIdAndNewId
     * @param orgId
     */
    private void dealExecutor(String tasklistId, String executor, Map<String, Map<String, String>> taskpackageIdAndNewId, String orgId) {
        // Keeps the first executor seen for an organisation within a package; later records for
        // the same organisation do not replace it.
        if (!taskpackageIdAndNewId.containsKey(tasklistId)) {
            Map<String, String> exMap = new HashMap<>(16);
            exMap.put(orgId, executor);
            taskpackageIdAndNewId.put(tasklistId, exMap);
        } else {
            Map<String, String> exMap = taskpackageIdAndNewId.get(tasklistId);
            if (executor != null && !exMap.containsKey(orgId)) {
                exMap.put(orgId, executor);
            }
        }
    }

    /**
     * 根据体系Id、任务包Id查任务处理数据
     *
     * @param modelId
     * @param taskPackageId
     * @param orgIds        可不传
     * @return
     */
    private DataSet getTaskProcess(Long modelId, Set<Long> taskPackageId, Set<Long> orgIds) {
        // Detail mode also selects task and organisation names, which changeDataSetToMon copies
        // onto the node only in that view.
        String selectFiled = "id,org.id,executor.id,executor.name,state,task.tasklist.id";

        QFBuilder qfBuilder = new QFBuilder();
        // An empty or null package set adds no package condition, so the query covers every
        // package of the model.
        if (!CollectionUtils.isEmpty(taskPackageId)) {
            qfBuilder.add(new QFilter("task.tasklist", "in", taskPackageId));
        }
        if (!isPandectView()) {     //如果是详情
            qfBuilder.add(new QFilter("org", "in", orgIds));
            selectFiled = selectFiled + ",task.id,task.name,task.tasklist.name,org.name";
        }
        qfBuilder.add(new QFilter("task.tasklist.model", "=", modelId));

        // 权限
        Set<Long> ids = MemberPermHelper.getLimitedModelListByUser();
        // When the model is not in the set returned by MemberPermHelper.getLimitedModelListByUser,
        // the records are limited to those the current user supervises.
        if (!ids.contains(modelId)) {
            qfBuilder.add(new QFilter("entryentity.supervisor.id", "=", UserUtils.getUserId()));
        }

        DataSet row = QueryServiceHelper.queryDataSet("epm",
                "eb_taskprocess", selectFiled, qfBuilder.toArrays(), null);

        return row;
    }

    /**
     * 将任务处理数据转为BgTaskMonitor
     *
     * @param row
     * @return
     */
    private List<BgTaskMonitorNewNodeModel> changeDataSetToMon(DataSet row, Set<Long> taskPackageId, String targetState) {

        List<BgTaskMonitorNewNodeModel> orgList = new ArrayList<>(16);

        Iterator<Row> rows = row.iterator();

        QFilter qFilter = null;
        if (CollectionUtils.isNotEmpty(taskPackageId)) {
            qFilter = new QFilter("task.tasklist", "in", taskPackageId);
        }
        // States come keyed by task-process id from ReportProcessUtil, using the model id held in
        // the page cache and the same package condition as the query; records with no state are
        // skipped.
        Map<String, String> reportProcessStatus = ReportProcessUtil.getReportProcessStatus(this.getModelId(), qFilter, false);    //获取状态
        while (rows.hasNext()) {
            BgTaskMonitorNewNodeModel bg = new BgTaskMonitorNewNodeModel();
            Row memberRow = rows.next();
            String tasklistId = memberRow.getString("task.tasklist.id");    //任务包id
            String orgId = memberRow.getString("org.id");
            String state = reportProcessStatus.get(memberRow.getString("id"));
            if (StringUtils.isNotEmpty(state)) {
                boolean isFilter = false;
                // Target state "0" keeps every state, "3" keeps unprepared, underway and
                // temp-saved, and any other value, null included, keeps only completed.
                if ("0".equals(targetState)) {
                    isFilter = true;
                } else if ("3".equals(targetState)) {
                    if (BgTaskStateEnum.UNPREPARED.getNumber().equals(state) ||
                            BgTaskStateEnum.UNDERWAY.getNumber().equals(state) ||
                            BgTaskStateEnum.TEMPSAVE.getNumber().equals(state)) {
                        isFilter = true;
                    }
                } else if (BgTaskStateEnum.COMPLETED.getNumber().equals(state)) {
                    isFilter = true;
                }
                if (isFilter) {
                    String executorId = memberRow.getString("executor.id");
                    String executorName = memberRow.getString("executor.name");
                    if (!this.isPandectView()) {     //详情
                        String tasklistname = memberRow.getString("task.tasklist.name");
                        String taskid = memberRow.getString("task.id");
                        String taskname = memberRow.getString("task.name");
                        String orgname = memberRow.getString("org.name");
                        bg.setTaskpackagename(tasklistname);
                        bg.setTaskid(taskid);
                        bg.setTaskname(taskname);
                        bg.setOrgname(orgname);
                    }
                    bg.setTaskpackageid(tasklistId);
                    bg.setOrgid(orgId);
                    bg.setState(state);
                    bg.setExecutorid(executorId);
                    bg.setExecutorname(executorName);
                    orgList.add(bg);
                }
            }
        }
        return orgList;
    }

    /**
     * 走到这一步，已经根据数据库查询到的数据生成了树，在这里位任务包树下挂叶子节点
     *
     * @param newTreeByEntity
     * @param i
     * @param orgAndState
     * @param taskPackageId
     * @return
     */
    private boolean dealRoot(BgTaskMonitorNewNodeModel newTreeByEntity, int i, Map<String, String> orgAndState, String taskPackageId, Map<String, String> exMap) {
        // Post-order pruning of one package's copy of the organisation tree; it returns true when
        // the node should be removed from its parent.
        boolean isneedremove = this.addStateAndNum(newTreeByEntity, i, orgAndState, taskPackageId, exMap);
        // A leaf is removed exactly when it has no state for this package.
        if (newTreeByEntity.getChilds() == null || newTreeByEntity.getChilds().isEmpty()) {
            return isneedremove;
        }
        ListIterator<BgTaskMonitorNewNodeModel> iter = newTreeByEntity.getChilds().listIterator();
        while (iter.hasNext()) {
            // Children are removed through the iterator while walking, so pruned branches leave no
            // empty rows in the grid.
            if (this.dealRoot(iter.next(), i, orgAndState, taskPackageId, exMap)) {
                iter.remove();
            }
        }


        // A node without its own state survives only if some child remains; for example a region
        // with no record whose one child has finish 1 is kept and ends with finish 1.
        if (isneedremove && newTreeByEntity.getChilds().isEmpty()) {
            return true;
        }
        // Totals are the node's own flag plus its remaining children's totals, computed after
        // their pruning; a node left with all three totals at 0 is also removed.
        int unstartcount = newTreeByEntity.getNostart();
        int finishcount = newTreeByEntity.getFinish();
        int unfinishcount = newTreeByEntity.getUnfinished();
        for (BgTaskMonitorNewNodeModel child : newTreeByEntity.getChilds()) {
            unstartcount += child.getNostart();
            finishcount += child.getFinish();
            unfinishcount += child.getUnfinished();
        }
        newTreeByEntity.setNostart(unstartcount);
        newTreeByEntity.setFinish(finishcount);
        newTreeByEntity.setUnfinished(unfinishcount);
        if (newTreeByEntity.getUnfinished() == 0 && newTreeByEntity.getFinish() == 0
                && newTreeByEntity.getNostart() == 0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * 为树添加状态数量，id数量，风险颜色，风险数量
     *
     * @param node
     * @param i
     * @param orgAndState
     * @param exMap
     */
    private boolean addStateAndNum(BgTaskMonitorNewNodeModel node, int i, Map<String, String> orgAndState, String taskPackageId, Map<String, String> exMap) {
        //此时节点的id和pid都是由原来的Org的id和pid组成的，为了减少树的遍历，使用原来的
        String pid = node.getPid();
        String id = node.getId();
        String rid = node.getRid();
        // exMap and orgAndState are keyed by the original organisation id, so the lookup uses rid
        // rather than the renumbered id.
        if (exMap.containsKey(rid)) {
            String executor = exMap.get(rid);
            node.setExecutorid(executor.substring(0, executor.indexOf("@")));
            node.setExecutorname(executor.substring(executor.indexOf("@") + 1, executor.length()));
        }
        // The package index i and its digit count are appended to id and pid so that each
        // package's copy of the organisation tree has distinct ids; for example, id "5" with
        // parent "2" in package 3 becomes "531" with parent "231".
        node.setId(packageNodeId(id, i));
        if (!id.equals(taskPackageId)) {
            node.setTaskpackageid(taskPackageId);
        }
        setNodeColor(node);
        // The tree root keeps parent "0", which expandNextLevel and createTreeByEntity use to
        // recognise root rows.
        if (!pid.equals("0")) {
            node.setPid(packageNodeId(pid, i));
        }
        // A node with a state for this package gets the one counter matching that state and is
        // kept; a node with none is reported for removal, subject to the child check in dealRoot.
        if (orgAndState != null && orgAndState.containsKey(rid)) {
            String state = orgAndState.get(rid);
            if (state.equals(BgTaskStateEnum.UNPREPARED.getNumber())) {
                node.setNostart(1);
            } else if (state.equals(BgTaskStateEnum.COMPLETED.getNumber())) {
                node.setFinish(1);
            } else if (state.equals(BgTaskStateEnum.UNDERWAY.getNumber()) || state.equals(BgTaskStateEnum.TEMPSAVE.getNumber())) {
                node.setUnfinished(1);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Appends the index and then its digit count; for example id "12" with index 10 becomes
     * "12102".
     */
    private String packageNodeId(String id, int i) {
        String suffix = String.valueOf(i);
        return id + suffix + suffix.length();
    }

    /**
     * 设置节点颜色
     *
     * @param node
     */
    private void setNodeColor(BgTaskMonitorNewNodeModel node) {
        // Not-started takes precedence: any nostart count gives the not-started colour, otherwise
        // an unfinished count gives the in-progress colour and a finished count the finished
        // colour; with all three at 0 no colour is set.
        if (node.getNostart() == 0) {
            if (node.getUnfinished() != 0) {
                node.setColor(UNFINSHCOLOR);
            } else if (node.getFinish() != 0) {
                node.setColor(FINSHCOLOR);
            }
        } else {
            node.setColor(NOSTARTCOLOR);
        }
    }

    /**
     * 填充分录
     *
     * @param root
     */
    private void fillDataToEntry(BgTaskMonitorNewNodeModel root) {
        this.getModel().deleteEntryData(TREENTRYENTITY);
        // One collapse slot per first-level child of the root; expandNextLevel records in it the
        // rows whose node has parent "0".
        int[] row = new int[root.getChilds().size()];
        fillTreeEntryEntity(this.getModel(), root, row);
        TreeEntryGrid control = this.getControl("treeentryentity");
        control.clearEntryState();
        control.collapse(row);
        this.getView().updateView(TREENTRYENTITY);
    }

    /**
     * 填充分录数据
     *
     * @param model
     * @param root
     * @param collapserow
     */
    private void fillTreeEntryEntity(IDataModel model, BgTaskMonitorNewNodeModel root, int[] collapserow) {
        // The count includes the root node itself, which is not written as a row, so one row per
        // descendant is created.
        int createNewEntryRow = getCreateNewEntryRow(root);
        if (createNewEntryRow > 1) {
            model.batchCreateNewEntryRow(TREENTRYENTITY, createNewEntryRow - 1);
        }
        int i = 0;
        this.expandNextLevel(model, -1, root, i, collapserow);

    }

    /**
     * 标记那些行是根节点
     *
     * @param model
     * @param row
     * @param root
     * @param i
     * @param collapserow
     * @return
     */
    private int expandNextLevel(IDataModel model, int row, BgTaskMonitorNewNodeModel root, int i, int[] collapserow) {
        // Writes the tree depth-first in preorder: each child takes the next row index and the
        // returned index lets its siblings continue after its subtree. For example children A
        // (with A1, A2) and B land on rows 0, 1, 2 and 3.
        List<BgTaskMonitorNewNodeModel> chilids = root.getChilds();
        for (BgTaskMonitorNewNodeModel chilid : chilids) {
            ++row;
            DynamicObject rowObj = model.getEntryRowEntity(TREENTRYENTITY, row);
            if (chilid.getPid().equals("0")) {
                collapserow[i] = row - 1;
                ++i;
            }
            //设置实体数据
            this.fillPropertyListLine(rowObj, chilid);
            // id and pid are written so the tree entry grid can nest each row under its parent
            // row.
            rowObj.set("id", chilid.getId());
            rowObj.set("pid", chilid.getPid());
            row = this.expandNextLevel(model, row, chilid, i, collapserow);
        }
        return row;
    }

    /**
     * 填充实体的数据
     *
     * @param doj
     * @param root
     */
    public void fillPropertyListLine(DynamicObject doj, BgTaskMonitorNewNodeModel root) {
        // Index i matches propertyList entry i: 8 is "nostart" and 9 is "executorid", so the two
        // lines below are paired correctly even though they appear out of order.
        doj.set(propertyList.get(0), root.getName());
        doj.set(propertyList.get(1), root.getFinish());
        doj.set(propertyList.get(2), root.getUnfinished());
        doj.set(propertyList.get(3), root.getOverdue());
        doj.set(propertyList.get(4), root.getColor());
        doj.set(propertyList.get(5), root.getNumber());
        doj.set(propertyList.get(6), root.getRid());
        doj.set(propertyList.get(7), root.getExecutorname());
        doj.set(propertyList.get(9), root.getExecutorid());
        doj.set(propertyList.get(8), root.getNostart());
        doj.set(propertyList.get(10), root.getTaskpackageid());
        doj.set(propertyList.get(11), root.getDetail());
    }

    /**
     * 得到需要创建的entryrow
     *
     * @param root
     * @return
     */
    private int getCreateNewEntryRow(BgTaskMonitorNewNodeModel root) {
        //层序遍历统计节点数
        int i = 0;
        // Breadth-first count of the root and every descendant, used to size the entry rows.
        Queue<BgTaskMonitorNewNodeModel> queue = new LinkedList<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            BgTaskMonitorNewNodeModel node = queue.poll();
            ++i;
            List<BgTaskMonitorNewNodeModel> childs = node.getChilds();
            if (childs != null) {
                for (BgTaskMonitorNewNodeModel child : childs) {
                    queue.add(child);
                }
            }
        }
        return i;
    }

    /**
     * 在任务包下挂根节点
     *
     * @param treeByEntity
     * @param taskpackageList 任务包中各组织的状态以及任务包id
     * @param taskPackageMap  任务包中各组织的执行人以及任务包id
     * @return
     */
    private BgTaskMonitorNewNodeModel addOrgToTaskPackage(BgTaskMonitorNewNodeModel treeByEntity, Map<String, Map<String, String>> taskpackageList, Map<String, Map<String, String>> taskPackageMap) {
        BgTaskMonitorNewNodeModel root = new BgTaskMonitorNewNodeModel();
        // The organisation tree is serialised once and deserialised for each package, giving every
        // package an independent copy that dealRoot can prune and renumber.
        String seTreeByEntity = SerializationUtils.serializeToBase64(treeByEntity);
        List<ComboItem> comboItems = this.taskPackageFilterCol.getComboItems();
        int i = 0;
        for (ComboItem com : comboItems) {
            BgTaskMonitorNewNodeModel newTreeByEntity = SerializationUtils.deSerializeFromBase64(seTreeByEntity);
            Map<String, String> orgAndState = null;
            Map<String, String> exMap = new HashMap<>(16);
            String taskPackageId = com.getValue();
            if (taskPackageMap.containsKey(taskPackageId)) {
                exMap = taskPackageMap.get(taskPackageId);
            }

            // Packages with no state data are skipped and do not advance i, so indices stay
            // consecutive over the packages actually shown and their node ids stay distinct.
            if (taskpackageList.containsKey(taskPackageId)) {
                orgAndState = taskpackageList.get(taskPackageId);
                this.dealRoot(newTreeByEntity, i, orgAndState, taskPackageId, exMap);
                newTreeByEntity.setName(com.getCaption().getLocaleValue());
                // Clearing the package id on the package's root row makes cellDoubleClick expand
                // it instead of opening a detail page.
                newTreeByEntity.setTaskpackageid(null);
                root.addChild(newTreeByEntity);
                ++i;
            }
        }


        return root;
    }

    /**
     * 任务包默认为空
     *
     * @return
     */
    private boolean taskPackageDefaultIsEpmty() {
        // True only when the first default is an empty string; no defaults at all gives false.
        return taskPackageFilterCol.getDefaultValues().isEmpty() ? false : StringUtils.isEmpty(taskPackageFilterCol.getDefaultValues().get(0).toString());
    }

    /**
     * orgTreeMap方式生成树
     *
     * @param orgTreeMap
     * @return
     */
    private BgTaskMonitorNewNodeModel createTreeByEntity(Map<String, BgTaskMonitorNewNodeModel> orgTreeMap) {
        BgTaskMonitorNewNodeModel root = new BgTaskMonitorNewNodeModel();
        for (Map.Entry<String, BgTaskMonitorNewNodeModel> entry : orgTreeMap.entrySet()) {
            BgTaskMonitorNewNodeModel node = entry.getValue();
            String pid = node.getPid();
            // The node with parent "0" becomes the root; if several exist the last one iterated
            // wins, and with none an empty node is returned.
            if (pid.equals("0")) {
                root = node;
                continue;
            }
            BgTaskMonitorNewNodeModel parentNode = orgTreeMap.get(pid);

            // A node whose parent is not in the map is left unattached and so drops out of the
            // tree.
            if (parentNode != null) {
                node.setParent(parentNode);
                parentNode.addChild(node);
            }
        }
        return root;
    }

    /**
     * 组织数据按新id设置上级，转成Map结构
     *
     * @param orgBgList
     * @return
     */
    private Map<String, BgTaskMonitorNewNodeModel> changeOrgToTaskMonitor(List<BgTaskMonitorNewNodeModel> orgBgList, Map<String, String> idAndNew) {
        Map<String, BgTaskMonitorNewNodeModel> orgMap = new HashMap<>(16);
        for (BgTaskMonitorNewNodeModel bg : orgBgList) {
            String id = bg.getId();
            String parentId = null;
            // Parents are translated to the sequential ids; an organisation whose parent is not in
            // the queried set is skipped, while a top node with parent "0" is kept.
            if (!"0".equals(bg.getPid())) {
                if (idAndNew.get(bg.getPid()) != null) {
                    parentId = idAndNew.get(bg.getPid());
                }
                bg.setPid(idAndNew.get(bg.getPid()));
            }
            if (parentId == null && !"0".equals(bg.getPid())) {
                continue;
            }
            orgMap.put(id, bg);
        }
        return orgMap;
    }

    /**
     * 根据模板查询打开的组织
     *
     * @param modelId
     * @return
     */
    private DataSet getAllOrgToEntityDimensionByModel(Long modelId) {

        String selectFiled = "id,number,name,parent";
        QFBuilder qfBuilder = new QFBuilder();
        // Only members of the model's entity dimension that are not exchange-rate members, ordered
        // by level.
        qfBuilder.add(new QFilter("model", "=", modelId).and("isexchangerate", "=", false));
        return QueryServiceHelper.queryDataSet("epm",
                SysDimensionEnum.Entity.getMemberTreemodel(), selectFiled, qfBuilder.toArrays(), "level");
    }

    /**
     * 根据模板查询打开的组织
     *
     * @param modelId
     * @return
     */
    private DataSet getAllOrgToEntityDimension(Long modelId) {

        String selectFiled = "id,number,name,parent";

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", modelId).and("isexchangerate", "=", false));
        // Same query as the by-model version but without the member numbered "Entity"; this list
        // feeds the organisation combo.
        qfBuilder.add(new QFilter("number", "!=", "Entity"));
        DataSet rows = QueryServiceHelper.queryDataSet("epm",
                SysDimensionEnum.Entity.getMemberTreemodel(), selectFiled, qfBuilder.toArrays(), "level");
        return rows;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // 增加管理员模式验证
        if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView())) return;
        int rowIndex = e.getRowIndex();
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity", rowIndex);
        if (entryRowEntity != null) {
            // The overview opens the executor's personal page by executor id; the detail view
            // opens the task-process dialog for the row's organisation rid.
            if (this.isPandectView()) {
                String executorid = entryRowEntity.getString("executorid");
                this.openPage(executorid, e.getFieldName());
            } else {
                String rid = entryRowEntity.getString("rid");
                this.openPage(rid, e.getFieldName());

            }
        }
    }

    /**
     * 任务包过滤器数据初始化  通过体系找下属任务包
     *
     * @param filterColumnList
     */
    private void taskPackageFilterContainerInit(List<FilterColumn> filterColumnList) {
        taskPackageFilterCol = this.getFilterCol(TASKPACKSGE_NAME, filterColumnList);
        // 通过体系查任务包
        Long modelID = 0L;
        // The overview takes the model from the model filter's default; the detail view prefers
        // the cached model and falls back to the show parameter, else 0.
        if (this.isPandectView()) {    //总览

            List<Object> values = this.getFilterCol(MODEL_NAME, filterColumnList).getDefaultValues();
            if (values != null && values.get(0) != null) {
                modelID = IDUtils.toLong(values.get(0));
            }
        } else {                      //详情
            if (this.getPageCache().get("modelId") != null) {
                modelID = IDUtils.toLong(this.getPageCache().get("modelId"));
            } else {
                modelID = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelId"));
            }
        }
        DataSet rows = getAllTaskPackageByModel(modelID);
        List<BgTaskMonitorNewNodeModel> taskPackageList = this.changeTaskPackageMon(rows);
        setFilterContainer(taskPackageList, taskPackageFilterCol);
    }

    /**
     * 通过体系查询任务包
     *
     * @param modelId
     * @return
     */
    private DataSet getAllTaskPackageByModel(Long modelId) {
        String selectField = "id,name,number";
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        DataSet row = QueryServiceHelper.queryDataSet("epm",
                "eb_tasklist", selectField, builder.toArrays(), null);
        return row;
    }

    /**
     * 体系过滤器数据初始化
     *
     * @param filterColumnList
     */
    private void modelFilterContainerInit(List<FilterColumn> filterColumnList) {

        modeNameFilterCol = this.getFilterCol(MODEL_NAME, filterColumnList);
        //模板下拉
        DataSet dataSet = this.queryHasPremModel(null);

        List<BgTaskMonitorNewNodeModel> modelList = this.changeTaskPackageMon(dataSet);
        // No permitted, named model means nothing to monitor, so initialisation stops with a
        // business exception.
        if (modelList.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("没有有权限的体系、或者没有对应的数据，请分配或新建体系",
                    "BgTaskMonitoringNewPlugin_3", "epm-eb-formplugin", new Object[0]));
        }
        setFilterContainer(modelList, modeNameFilterCol);
    }

    /**
     * 设置体系默认值
     *
     * @param filterCol
     * @param idList
     */
    private void setFilterContainerDefaultValue(CommonFilterColumn filterCol, List<Long> idList) {
        List<ComboItem> comboItems = filterCol.getComboItems();
        // Only a single-select column in the overview gets a default: the model last saved for the
        // user when it is in the combo, otherwise the first combo item.
        if (!filterCol.isMulti() && this.isPandectView()) {
            Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
            if (IDUtils.isNotNull(modelId) && idList.contains(modelId)) {
                filterCol.setDefaultValue(modelId.toString());
            } else {
                filterCol.setDefaultValue(comboItems.get(0).getValue());
            }
        }
    }

    /**
     * 根据树的Model类数据设置下拉值
     *
     * @param list      包名集合
     * @param FilterCol 任务包下拉变量名
     */
    private void setFilterContainer(List<BgTaskMonitorNewNodeModel> list, CommonFilterColumn FilterCol) {
        Map<Object, String> idAndName = new HashMap<>(16);
        List<Long> idList = new ArrayList<>(16);
        for (BgTaskMonitorNewNodeModel bg : list) {
            String id = bg.getId();
            // Ids are parsed as Long for the combo values and the cached id lists; a missing name
            // is shown as "id:" followed by the id.
            if (id == null) {
                continue;
            }
            idList.add(Long.parseLong(id));
            String name = new LocaleString(bg.getName()).getLocaleValue();
            if (name == null) {
                name = "id:" + id;
            }
            idAndName.put(id, name);

        }
        List<ComboItem> combos = new ArrayList<>(16);
        this.setCombos(idList, combos, idAndName);
        this.setTaskPageToChache(FilterCol, idList);
        FilterCol.setComboItems(combos);
        this.setFilterContainerDefaultValue(FilterCol, idList);
    }

    private void setTaskPageToChache(CommonFilterColumn filterCol, List<Long> idList) {
        // Stores the valid package or organisation ids under the key isExitValue reads for that
        // filter field.
        if (filterCol.getFieldName().equals("task.name")) {
            this.getPageCache().put("taskPackageidList", SerializationUtils.serializeToBase64(idList));
        } else if (filterCol.getFieldName().equals("org.name")) {
            this.getPageCache().put("orgIdList", SerializationUtils.serializeToBase64(idList));
        }
    }

    private void setCombos(List<Long> filterId, List<ComboItem> combos, Map<Object, String> idAndName) {
        for (Long id : filterId) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(idAndName.get(id.toString())));
            item.setValue(String.valueOf(id));
            combos.add(item);
        }
    }

    /**
     * 根据权限和当前用户查询当前用户的体系
     */
    private DataSet queryHasPremModel(List<QFilter> qfilters) {

        QFBuilder qfBuilder = new QFBuilder();
        String selectField = "id,name,number";
        // Permitted models are those in the user's limited-model set plus models of tasks the user
        // supervises, restricted to the BGMD report type.
        Set<Long> exectModel = queryMyexectTaskModel();
        Set<Long> ids = MemberPermHelper.getLimitedModelListByUser();
        ids.addAll(exectModel);
        QFilter qcf = new QFilter("reporttype", "=", ApplicationTypeEnum.BGMD.getIndex());
        qfBuilder.add(new QFilter("id", "in", ids));
        qfBuilder.add(qcf);
        // When a list is passed, as from the model F7, the same conditions are appended to it so
        // the F7 shows the same models.
        if (qfilters != null) {
            qfilters.addAll(qfBuilder.toList());
        }
        DataSet rows = QueryServiceHelper.queryDataSet("epm",
                "epm_model", selectField, qfBuilder.toArrays(), null);
        return rows;
    }

    /**
     * 查询我执行的任务的体系
     *
     * @return
     */
    private Set<Long> queryMyexectTaskModel() {
        Set<Long> list = new HashSet<>(16);
        String selectFiled = "task.model";
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("entryentity.supervisor.id",
                "=", UserUtils.getUserId()));
        DataSet rows = QueryServiceHelper.queryDataSet("epm",
                "eb_taskprocess", selectFiled, qfBuilder.toArrays(), null);
        while (rows.hasNext()) {
            Row next = rows.next();
            // Collected into a Set, so a model with many supervised tasks is listed once.
            list.add(next.getLong("task.model"));
        }
        return list;
    }

    /**
     * 通过名字得到过滤器名称
     *
     * @param FilterColName
     * @return
     */
    private CommonFilterColumn getFilterCol(String FilterColName, List<FilterColumn> filterColumnList) {
        for (FilterColumn filterColumn : filterColumnList) {
            if (filterColumn.getFieldName().equals(FilterColName)) {
                return (CommonFilterColumn) filterColumn;
            }
        }
        // An unmatched name yields a new, detached column, so callers can set defaults without a
        // null check but those defaults do not reach the container.
        return new CommonFilterColumn();
    }

    /**
     * 总览界面删除组织下拉过滤器
     *
     * @param filterColumnList
     */
    private void removeOrgFilterContainer(List<FilterColumn> filterColumnList) {
        for (FilterColumn filterColumn : filterColumnList) {
            if ("org.name".equals(filterColumn.getFieldName())) {
                filterColumnList.remove(filterColumn);
                // Stops after the first removal so the for-each loop does not continue over the
                // modified list.
                break;
            }
        }
    }

    /**
     * 查看的界面是总览还是详情
     *
     * @return
     */
    private boolean isPandectView() {
        // Only "jc" equal to "2" selects the detail view; any other value, or none, means the
        // overview.
        if ("2".equals(this.getView().getFormShowParameter().getCustomParam("jc"))) {
            return false;
        }
        return true;
    }

    /***
     * 当前的模板
     * @param filterColumnList
     * @return
     */
    private Long getModelId(List<FilterColumn> filterColumnList) {
        this.modeNameFilterCol = this.getFilterCol(MODEL_NAME, filterColumnList);
        // Takes the first default of the model filter, set by setFilterContainerDefaultValue or
        // firstSetDefault, and caches it for later queries.
        String modelId = modeNameFilterCol.getDefaultValues().get(0).toString();
        this.getPageCache().put("modelId", modelId);
        return Long.valueOf(modelId);
    }

    private void putModelIdToChache() {
        String modelId = modeNameFilterCol.getDefaultValues().get(0).toString();
        this.getPageCache().put("modelId", modelId);

    }

    public void openPage(String id, String name) {
        if (name.equals("executor")) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_personmessage");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setShowTitle(true);
            formShowParameter.setCustomParam("executorid", id);
            this.getView().showForm(formShowParameter);
        } else if (name.equals("detail")) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("eb_monitortaskprocess");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setShowTitle(true);
            showParameter.setCustomParam("orgAndTaskTree", this.getPageCache().get("orgAndTaskTree"));
            showParameter.setCustomParam("rid", id);
            // The detail dialog receives the cached organisation/task tree plus the row's rid, so
            // it can look up that organisation's tasks.
            showParameter.setCustomParam("modelId", this.getModelId());
            this.getView().showForm(showParameter);
        }

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {


        if (args.getFieldName().equals("org.id") || args.getFieldName().equals("task.id")) {
            List<QFilter> qfilters = args.getQfilters();
            Long modelid = 0L;
            // "moreOrg" holds the model last searched or loaded; 0 or missing falls back to the
            // cached "modelId", so organisation and package F7 lists stay within one model.
            if (this.getPageCache().get("moreOrg") != null) {
                modelid = IDUtils.toLong(this.getPageCache().get("moreOrg"));
            }
            if (modelid == 0) {
                modelid = this.getModelId();
            }
            qfilters.add(new QFilter("model", "=", modelid));
        }
        if (args.getFieldName().equals("model.id")) {
            List<QFilter> qfilters = args.getQfilters();
            queryHasPremModel(qfilters);
        }
    }

    @Override
    public Long getModelId() {
        String modelId = this.getPageCache().get("modelId");
        // Returns 0 when no model is cached yet, for example before the first data load.
        if (StringUtils.isNotEmpty(modelId)) {
            return Long.valueOf(modelId);
        } else {
            return 0L;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // 校验管理员模式，用于判断是否校验
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), getView(), Sets.newHashSet("close"));
    }
}

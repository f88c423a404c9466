/*
 * Builds the list view of budget task processes shown on a form: it queries eb_taskprocess rows
 * for the current model, context ids and user role, turns them into ListItemInfo rows, looks up a
 * report process per row, optionally prunes rows with filters kept in the page cache, then fills
 * the entry grid and colors its state column. build runs queryFromDB, updateControls and
 * fillListPanel in that order. The query step sets displayType, which updateControls reads. It
 * also fills listData and reportProcessMap, which fillListPanel reads.
 */
package kd.epm.eb.formplugin.task.command;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.ApproveBill.ApproveBillUtil;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;

/**
 * 列表视图绘制类
 */
public class ListPanelDraw implements BgTaskExecuteConstant {

    private Log log = LogFactory.getLog(ListPanelDraw.class);

    //展示类别 (任务包)
    public static final String DISPLAY_TYPE_TASKPACK = "1";
    //展示类别 (组织)
    public static final String DISPLAY_TYPE_ORG = "2";
    //展示类别 (任务)
    public static final String DISPLAY_TYPE_TASK = "3";


    /**
     * Key of the entry entity that fillListPanel clears and refills in the data model and
     * refreshes in the view.
     */
    public static final String ENTRYENTITY = "entryentity";


    /**
     * Used once per queryFromDB to fetch report processes for all collected template/org pairs in
     * one call.
     */
    private final ReportProcessAggService reportProcessAggService = ReportProcessAggService.getInstance();

    /**
     * Restricts the task process query to this model and is copied into each ListItemInfo as part
     * of its report process key.
     */
    private Long modelId;
    //当前任务列表ID
    private Long taskListId;

    /**
     * Null when the constructor got an empty string; when set it restricts the query to this org
     * and switches displayType to org mode unless taskId is also set.
     */
    private Long orgId;

    /**
     * Null when empty; when set it restricts the query to one task, selects task display mode and
     * widens the supervisor grouping key.
     */
    private Long taskId;

    /**
     * Only the value "supervisor" changes behavior; any other value is handled as an ordinary
     * executor.
     */
    private String userRole;

    /**
     * Expected values are "notsubmittednum", "submittednum", "overduenum" and "allnum"; an empty
     * value keeps every row, and a non-empty value matching none of them keeps no row.
     */
    private String filterState;

    private IFormView view;

    /**
     * Filled by queryFromDB, possibly pruned by filterTaskByFilterContain, then read by
     * fillListPanel; stays null until queryFromDB gets a non-null data set.
     */
    public List<ListItemInfo> listData;

    /**
     * Overwritten by getTaskProcessList before updateControls reads it, so the default only
     * applies if no query ran.
     */
    private String displayType = DISPLAY_TYPE_TASKPACK;

    /**
     * Groups (template, org) pairs under a "year#datatype#version" key so queryFromDB can build
     * one report process request per combination; rows are added here before the state filter
     * runs.
     */
    private Map<String, List<TemplateEntityDto>> pdvTemplateEntityMap = new HashMap<>(16);

    /**
     * Replaced by queryFromDB with the service's combination map and looked up with
     * ListItemInfo.getReportProcessKey by fillListPanel and getPropsMap.
     */
    public Map<String, ReportProcess> reportProcessMap = new HashMap<>(16);

    /**
     * When true for a supervisor, each row's org id is stored in orgIdRoot instead of orgId.
     */
    private Boolean isRoot;

    /**
     * Empty id strings become null, and non-numeric id strings make Long.valueOf throw
     * NumberFormatException.
     */
    public ListPanelDraw(Long modelId, String userRole,
                         String taskListIdStr, String orgIdStr, String taskIdStr,
                         String filterState, IFormView view, Boolean isRoot) {
        this.modelId = modelId;
        this.userRole = userRole;
        this.taskListId = StringUtils.isEmpty(taskListIdStr) ? null : Long.valueOf(taskListIdStr);
        this.orgId = StringUtils.isEmpty(orgIdStr) ? null : Long.valueOf(orgIdStr);
        this.taskId = StringUtils.isEmpty(taskIdStr) ? null : Long.valueOf(taskIdStr);
        this.filterState = filterState;
        this.view = view;
        this.isRoot = isRoot;
    }


    /**
     * 构建列表信息
     */
    public void build(boolean needFilterByContain) {
        // The query must run first because it sets displayType for updateControls and fills
        // listData and reportProcessMap for fillListPanel.
        queryFromDB(needFilterByContain);
        updateControls();
        fillListPanel();
    }


    /**
     * 修改各个控件的是否显示
     */
    protected void updateControls() {
        // Hides the editing buttons and panels and shows the list panel, then picks columns by
        // role and by displayType.
        view.setVisible(false, new String[]{"btn_save", "btn_commit", "btn_calculate", "import", "export", "btn_dataunit", "multrptpanel", "flexpanelap2",
                "flexpanelap21", "floatmenuap"});
        view.setVisible(true, new String[]{"flexpanelap1"});

        //如果是管理员,显示可执行数和已完成数列,隐藏组织和任务状态列
        if ("supervisor".equals(userRole)) {
            view.setVisible(true, new String[]{"ls_executablecount", "ls_completedcount"});
            view.setVisible(false, new String[]{"ls_orgname", "ls_taskstate"});
        } else {
            view.setVisible(true, new String[]{"ls_taskstate"});
            view.setVisible(false, new String[]{"ls_executablecount", "ls_completedcount"});
        }
        // Task pack mode shows all descriptive columns, but shows org name only to non-supervisors
        // because the supervisor branch above hid it; org mode drops org and task list context,
        // and task mode drops the task name as well.
        if (DISPLAY_TYPE_TASKPACK.equals(displayType)) {
            if (!"supervisor".equals(userRole))
                view.setVisible(true, new String[]{"ls_orgname"});
            view.setVisible(true, new String[]{"ls_taskname", "ls_tasklistname", "ls_catalog", "ls_datatype", "ls_year", "ls_version"});
        } else if (DISPLAY_TYPE_ORG.equals(displayType)) {
            view.setVisible(true, new String[]{"ls_taskname"});
            view.setVisible(false, new String[]{"ls_orgname", "ls_tasklistname", "ls_catalog", "ls_datatype", "ls_year", "ls_version"});
        } else if (DISPLAY_TYPE_TASK.equals(displayType)) {
            view.setVisible(false, new String[]{"ls_orgname", "ls_taskname", "ls_tasklistname", "ls_catalog", "ls_datatype", "ls_year", "ls_version"});
        }
    }

    /**
     * 填充ListPanel数据
     */
    protected void fillListPanel() {

        // The entries are deleted before the empty check, so an empty or null listData leaves the
        // grid cleared with no updateView call.
        IDataModel dataModel = this.view.getModel();
        //清空ListPanel
        dataModel.deleteEntryData(ENTRYENTITY);
        if (listData != null && listData.size() > 0) {
            dataModel.beginInit();
            //构建批量填充对象
            TableValueSetter vs = new TableValueSetter();
            // Maps each state number to the row indexes holding it, so setStateColor can build one
            // cell style per row.
            Map<String, Set<Integer>> colorMap = new HashMap<>(16);

            int listDataSize = listData.size();
            // Row index i is the item's position in listData, so grid rows follow the query's sort
            // order even though the loop runs backwards.
            for (int i = listDataSize - 1; i >= 0; i--) {
                ListItemInfo data = listData.get(i);
                vs.set("ls_catalog", data.catalog, i);
                vs.set("ls_taskListName", data.taskListName, i);
                vs.set("ls_year", data.year, i);
                vs.set("ls_datatype", data.dataType, i);
                vs.set("ls_version", data.version, i);
                vs.set("ls_taskname", data.taskName, i);
                vs.set("ls_taskid", data.taskId, i);
                vs.set("ls_reportname", data.templateName, i);
                vs.set("ls_templatenumber", data.templateNumber, i);
                vs.set("ls_reportid", data.templateId, i);
                vs.set("ls_reporttype", data.templateType, i);
                vs.set("ls_orgname", data.orgName, i);
                vs.set("ls_orgid", data.orgId, i);

                vs.set("ls_executablecount", data.executableCount, i);
                vs.set("ls_completedcount", data.completedCount, i);

                // Rows without a matching report process get an empty state string, which keeps
                // the later toString call non-null and sends them to the default color.
                String reportProcessKey = data.getReportProcessKey();
                ReportProcess reportProcess = reportProcessMap.get(reportProcessKey);
                if (reportProcess != null) {
                    String status = reportProcess.getStatus();
                    vs.set("reportprocess", reportProcess.getId(), i);
                    vs.set("ls_taskstate", status, i);
                    // The submit date is formatted to a "yyyy-MM-dd HH:mm:ss" string and passed
                    // through DateTimeUtils.formatFromStr before being stored.
                    if (reportProcess.getSubmitDate() != null) {
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String formatStr = formatter.format(reportProcess.getSubmitDate());
                        vs.set("ls_submitdate", DateTimeUtils.formatFromStr(formatStr), i);
                    }
                    // Missing submitter and submit entity names are written as empty strings
                    // instead of null.
                    vs.set("ls_submituser", StringUtils.isNotEmpty(reportProcess.getSubmitUserName()) ? reportProcess.getSubmitUserName() : "", i);
                    vs.set("ls_submitentity", StringUtils.isNotEmpty(reportProcess.getSubmitEntityName()) ? reportProcess.getSubmitEntityName() : "", i);
                    vs.set("approvebill", reportProcess.getBillno(), i);
                } else {
                    vs.set("ls_taskstate", "", i);
                }
                vs.set("ls_begindate", data.taskBeginTime, i);
                vs.set("ls_enddate", data.taskDeadline, i);

                vs.set("ls_assigner", data.assigner, i);
                vs.set("ls_assignerid", data.assignerId, i);
                vs.set("ls_executor", data.executor, i);
                vs.set("ls_executorid", data.executorId, i);
                vs.set("ls_taskprocessid", data.taskProcessId, i);

                vs.set("ls_tasklistid", data.taskListId, i);
                vs.set("ls_modifiedtime", data.modifydate, i);

                // Reads back the state just written, so rows without a report process group under
                // the empty string.
                String ls_taskstate = vs.get("ls_taskstate", i).toString();
                // getOrDefault hands back a fresh empty set for an unseen state; only that new set
                // is put into the map, because any stored set already holds at least one index.
                Set<Integer> orDefault = colorMap.getOrDefault(ls_taskstate, new HashSet<>());
                if (orDefault.isEmpty()) {
                    colorMap.put(ls_taskstate, orDefault);
                }
                orDefault.add(i);
            }
            ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow(ENTRYENTITY, vs);
            dataModel.endInit();
            // Styles are applied after endInit and before updateView, so they appear in the same
            // refresh as the data.
            setStateColor(colorMap);
            view.updateView(ENTRYENTITY);
        }
    }

    /**
     * Colors the ls_taskstate cell of each row: unprepared states get COLOR[0], completed gets
     * COLOR[1], and every other state, including the empty one, gets COLOR[2].
     */
    private void setStateColor(Map<String, Set<Integer>> map) {
        if (map == null || map.isEmpty()) {
            return;
        }
        Set<Map.Entry<String, Set<Integer>>> entries = map.entrySet();
        List<CellStyle> styleList = new ArrayList<>(16);

        for (Map.Entry<String, Set<Integer>> set : entries) {
            String key = set.getKey();
            // A single-element array holds the chosen color so the lambda below can read it.
            String color[] = {""};
            if (BgTaskStateEnum.UNPREPARED.getNumber().equals(key)) {
                color[0] = BgConstant.COLOR[0];
            } else if (BgTaskStateEnum.COMPLETED.getNumber().equals(key)) {
                color[0] = BgConstant.COLOR[1];
            } else {
                color[0] = BgConstant.COLOR[2];
            }
            set.getValue().forEach(it -> {
                CellStyle style = new CellStyle();
                style.setFieldKey("ls_taskstate");
                style.setRow(it);
                style.setForeColor(color[0]);

                styleList.add(style);
            });
        }
        // Looks the grid up by the same "entryentity" key used for the data model.
        EntryGrid entryGrid = (EntryGrid) view.getControl("entryentity");
        entryGrid.setCellStyle(styleList);
    }

    /**
     * 是否带有审批单据参数
     */
    private boolean isApproveBill() {
        // True when the form was opened with a non-empty "approveBill" custom parameter; ordinary
        // users then see rows of any executor.
        boolean flag = false;
        String idstr = (String) view.getFormShowParameter().getCustomParam("approveBill");
        if (StringUtils.isNotEmpty(idstr)) {
            flag = true;
        }
        return flag;
    }

    /**
     * Parses the "taskProcessIds" custom parameter as a JSON list of ids; returns null when the
     * parameter or the parsed list is empty, so the query stays unrestricted by id.
     */
    private QFilter getTaskPrecessIdQfilter() {
        String idstr = (String) view.getFormShowParameter().getCustomParam("taskProcessIds");
        if (StringUtils.isEmpty(idstr)) {
            return null;
        }
        List<Long> ids = IDUtils.toLongs(SerializationUtils.fromJsonString(idstr, List.class));
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        return new QFilter("id", "in", ids);
    }


    /**
     * Builds the task process query from model, optional id list, template, context ids and role,
     * then runs it sorted by task list, org long number, task sequence and template sequence,
     * which fixes the order of listData. It also sets displayType as a side effect.
     */
    public DataSet getTaskProcessList(Long templateId) {
        QFBuilder builder = new QFBuilder("task.tasklist.model", "=", modelId);
        //如果有此参数，只展现参数中指定的taskprocess
        QFilter qFilter = getTaskPrecessIdQfilter();
        if (qFilter != null)
            builder.add(qFilter);
        // The template condition is added only when IDUtils.isNotEmptyLong accepts templateId.
        if (IDUtils.isNotEmptyLong(templateId)) {
            builder.add("template", "=", templateId);
        }
        //只取单表模板
        builder.add("templatetype", "=", "eb_templateentity");

        if (this.taskListId != null) {
            builder.add("task.tasklist.id", "=", this.taskListId);
        }
        if (this.orgId != null) {
            builder.add("org.id", "=", this.orgId);
        }
        if (this.taskId != null) {
            builder.add("task.id", "=", this.taskId);
        }

        //如果是管理员,取负责人等于当前用户的数据
        if ("supervisor".equals(userRole)) {
            builder.add("entryentity.supervisor", "=", UserUtils.getUserId());
        }
        //普通用户在没有审批单据参数时取执行人等于当前用户的数据
        else {
            if (!this.isApproveBill()) {
                builder.add("executor", "=", UserUtils.getUserId());
            }
        }

        // Task takes precedence over org: with taskId 5 and orgId 9 both set, displayType becomes
        // "3"; with only orgId 9 it becomes "2"; with neither it stays "1".
        displayType = taskId != null ? DISPLAY_TYPE_TASK : orgId != null ? DISPLAY_TYPE_ORG : DISPLAY_TYPE_TASKPACK;
        return QueryServiceHelper.queryDataSet(
                "BgTaskExecuteHelper", "eb_taskprocess",
                "id,state,org.id as orgId,org.name as orgName,task.id as taskId,task.name as taskName,task.beginTime as taskBeginTime," +
                        "task.deadline as taskDeadline, task.tasklist.id as taskListId, task.tasklist.name as taskListName, " +
                        "assigner.id,assigner.name,executor.id,executor.name,template,template.templatetype as templatetype,template.name,template.number,org.longNumber," +
                        "task.taskseq,tempseq, task.tasklist.datatype as datatype, task.tasklist.version as version, task.tasklist.year as year," +
                        "task.modifydate as modifydate," +
                        "task.tasklist.catalog as catalog," +
                        "task.tasklist.year.name as yearName," +
                        "task.tasklist.datatype.name as dataTypeName," +
                        "task.tasklist.version.name as versionName",
                builder.toArray(),
                "task.tasklist.id,org.longNumber,task.taskseq,tempseq"
        );
    }


    /**
     * 查询数据库,填充listData,用于填充列表
     */
    private void queryFromDB(boolean needFilterByContain) {
        //1、根据当前用户的查询条件查询任务列表数据
        DataSet ds = getTaskProcessList(0L);
        // For supervisors, rows of the same task and template (and wider context when set)
        // collapse into one list item with counts.
        boolean isSupvervisor = false;
        if ("supervisor".equals(userRole)) {
            isSupvervisor = true;
        }
        // Holds the first list item per grouping key so later rows only bump its counters; used
        // only for supervisors.
        Map<Long, ListItemInfo> itemInfoMap = new HashMap<>(16);
        Long key = 0L;
        String UNPREPARED = BgTaskStateEnum.UNPREPARED.getNumber();
        String UNSTARTED = BgTaskStateEnum.UNSTARTED.getNumber();
        String UNDERWAY = BgTaskStateEnum.UNDERWAY.getNumber();
        String COMPLETED = BgTaskStateEnum.COMPLETED.getNumber();
        String TEMPSAVE = BgTaskStateEnum.TEMPSAVE.getNumber();

        // Server time used to judge overdue rows under the "overduenum" filter.
        Date now = TimeServiceHelper.now();
        boolean match = false;

        // These id sets collect only ids of rows that produce a new list item and are cached for
        // the list's filter choices.
        Set<Long> taskIdSet = new HashSet<Long>(16);
        Set<Long> templateIdSet = new HashSet<Long>(16);
        Set<Long> entityIdSet = new HashSet<Long>(16);
        Set<Long> assignerIdSet = new HashSet<Long>(16);

        if (ds != null) {

            // Row state comes from this map keyed by task process id text, not from the queried
            // state column; rows missing from the map are skipped below.
            Map<String, String> processStatusMap = ApproveBillUtil.loadTaskProcessStatusMap(view);
            listData = new LinkedList<>();
            while (ds.hasNext()) {
                Row task = ds.next();
                Long _taskListId = task.getLong("taskListId");
                Long _taskId = task.getLong("taskId");
                Long _orgId = task.getLong("orgId");
                Long _templateId = task.getLong("template");
                Long taskProcessId = task.getLong("id");
                String state = processStatusMap.get(taskProcessId.toString());
                // 状态映射中没有该填报任务则不加在结果集
                if (StringUtils.isEmpty(state)) {
                    continue;
                }
                Date taskDeadline = task.getDate("taskDeadline");
                Long datatype = task.getLong("datatype");
                Long version = task.getLong("version");
                Long year = task.getLong("year");

                // Example: year 11, data type 22 and version 33 give key "11#22#33", which is
                // split back into ids when requests are built.
                String keyStr = year + "#" + datatype + "#" + version;
                List<TemplateEntityDto> templateEntityDtos = pdvTemplateEntityMap.computeIfAbsent(keyStr, t -> new ArrayList<>(16));
                TemplateEntityDto templateEntityDto = new TemplateEntityDto(_templateId, _orgId);
                templateEntityDtos.add(templateEntityDto);

                //前端筛选逻辑
                match = false;
                // notsubmittednum keeps unprepared, unstarted and temp-saved rows; submittednum
                // keeps underway and completed rows; overduenum keeps non-completed rows whose
                // deadline is before now; allnum keeps all rows.
                if (StringUtils.isNotEmpty(state)) {
                    if ((UNPREPARED.equals(state) || UNSTARTED.equals(state) || TEMPSAVE.equals(state))
                            && ("notsubmittednum".equals(filterState))) {
                        match = true;
                    } else {
                        if ((UNDERWAY.equals(state) || COMPLETED.equals(state)) && ("submittednum".equals(filterState))) {
                            match = true;
                        } else {
                            if (!COMPLETED.equals(state) && taskDeadline.compareTo(now) < 0 && ("overduenum".equals(filterState))) {
                                match = true;
                            } else {
                                if ("allnum".equals(filterState)) {
                                    match = true;
                                }
                            }
                        }
                    }
                }

                // Filtering applies only when filterState is non-empty; with an empty value every
                // row with a state passes.
                if (!match && StringUtils.isNotEmpty(filterState)) {
                    continue;
                }

                ListItemInfo listItemInfo = null;
                // The grouping key is the arithmetic sum of the ids, not a concatenation: with no
                // task or org context, task 5 and template 7 give key 12. With taskId set the sum
                // also includes task list and org ids; with only orgId set it includes the org id.
                if (isSupvervisor) {
                    if (taskId != null) {
                        key = _taskListId + _orgId + _taskId + _templateId;
                    } else if (orgId != null) {
                        key = _orgId + _taskId + _templateId;
                    } else {
                        key = _taskId + _templateId;
                    }
                    listItemInfo = itemInfoMap.get(key);
                }
                // An existing group only has its completed or executable counter raised; the first
                // row's details stay as the group's display values.
                if (listItemInfo != null) {
                    if (COMPLETED.equals(state)) {
                        listItemInfo.completedCount++;
                    } else {
                        listItemInfo.executableCount++;
                    }
                    continue;
                }
                listItemInfo = new ListItemInfo();
                //填充任务开始时间和结束时间
                listItemInfo.taskBeginTime = task.getDate("taskBeginTime");
                listItemInfo.taskDeadline = task.getDate("taskDeadline");
                // For a root supervisor the org id goes to orgIdRoot, so getReportProcessKey falls
                // back to it while getPropsMap exposes a null org.id.
                if (isSupvervisor && isRoot) {
                    listItemInfo.orgIdRoot = task.getLong("orgId");
                } else {
                    listItemInfo.orgId = task.getLong("orgId");
                }

                entityIdSet.add(task.getLong("orgId"));
                listItemInfo.taskName = task.getString("taskName");
                listItemInfo.taskListName = task.getString("taskListName");
                listItemInfo.catalog = task.getString("catalog");
                listItemInfo.year = task.getString("yearName");
                listItemInfo.dataType = task.getString("dataTypeName");
                listItemInfo.version = task.getString("versionName");
                listItemInfo.taskId = task.getLong("taskId");
                taskIdSet.add(task.getLong("taskId"));
                listItemInfo.taskListId = task.getLong("taskListId");
                listItemInfo.orgName = task.getString("orgName");
                listItemInfo.templateId = task.getLong("template");
                templateIdSet.add(task.getLong("template"));

                listItemInfo.templateType = task.getString("templatetype");
                listItemInfo.templateName = task.getString("template.name");
                listItemInfo.templateNumber = task.getString("template.number");
                listItemInfo.taskProcessId = taskProcessId;

                listItemInfo.executorId = task.getLong("executor.id");
                listItemInfo.executor = task.getString("executor.name");
                listItemInfo.assignerId = task.getLong("assigner.id");
                listItemInfo.assigner = task.getString("assigner.name");
                assignerIdSet.add(task.getLong("assigner.id"));
                // A new item starts at executable 1 and completed 0, or the reverse when the state
                // is completed.
                listItemInfo.executableCount = BgTaskStateEnum.COMPLETED.getNumber().equals(state) ? 0 : 1;
                listItemInfo.completedCount = BgTaskStateEnum.COMPLETED.getNumber().equals(state) ? 1 : 0;
                listItemInfo.yearId = year;
                listItemInfo.dataTypeId = datatype;
                listItemInfo.versionId = version;
                listItemInfo.modelId = modelId;
                listItemInfo.modifydate = task.getDate("modifydate");

                listData.add(listItemInfo);
                // Registered after being added to listData so later rows with the same key
                // aggregate into this item.
                if (isSupvervisor) {
                    itemInfoMap.put(key, listItemInfo);
                }
            }
        }

        // Runs even when the data set was null; empty sets are not written, so earlier cached
        // values for those keys remain.
        cacheFilterId(taskIdSet, templateIdSet, entityIdSet, assignerIdSet);
        List<BaseRptProcessRequest> queryRptProcessRequests = new ArrayList<>(16);
        // One request per year/data type/version combination, carrying every template/org pair
        // seen for it.
        for (Map.Entry<String, List<TemplateEntityDto>> entry : pdvTemplateEntityMap.entrySet()) {
            String keyStr = entry.getKey();
            String[] split = keyStr.split("#");
            Long yearId = IDUtils.toLong(split[0]);
            Long dataTypeId = IDUtils.toLong(split[1]);
            Long versionId = IDUtils.toLong(split[2]);

            List<TemplateEntityDto> value = entry.getValue();
            BaseRptProcessRequest queryRptProcessRequest = new BaseRptProcessRequest(modelId, 0L, yearId, dataTypeId, versionId, value);
            queryRptProcessRequests.add(queryRptProcessRequest);
        }
        List<ReportProcess> reportProcessList = reportProcessAggService.getReportProcessListWithOtherMsg(queryRptProcessRequests);
        reportProcessMap = reportProcessAggService.convertReportProcessListToCombinationMap(reportProcessList);

        // 是否根据列表过滤条件筛选
        if (needFilterByContain) {
            filterTaskByFilterContain();
        }
    }

    /**
     * 缓存所有筛选ID
     */
    private void cacheFilterId(Set<Long> taskIdSet, Set<Long> templateIdSet, Set<Long> entityIdSet, Set<Long> assignerIdSet) {
        // Each set is serialized to Base64 and stored in the page cache under its own filter key.
        if (!taskIdSet.isEmpty()) {
            view.getPageCache().put("taskIdSetFilter", SerializationUtils.serializeToBase64(taskIdSet));
        }
        if (!templateIdSet.isEmpty()) {
            view.getPageCache().put("templateIdSetFilter", SerializationUtils.serializeToBase64(templateIdSet));
        }
        if (!entityIdSet.isEmpty()) {
            view.getPageCache().put("entityIdSetFilter", SerializationUtils.serializeToBase64(entityIdSet));
        }
        if (!assignerIdSet.isEmpty()) {
            view.getPageCache().put("assignerIdSetFilter", SerializationUtils.serializeToBase64(assignerIdSet));
        }
    }

    /**
     * 筛选符合列表过滤条件的任务
     */
    private void filterTaskByFilterContain() {
        // Items must satisfy every filter in the cached "qFilters" list, and for each group in
        // "fastFilters" at least one filter of that group. Example: fast filters [[a, b], [c]]
        // keep an item only when (a or b) and c hold. Missing cache entries mean no condition of
        // that kind.
        List<QFilter> qFilters = new ArrayList<>(10);
        String qFilterStr = this.view.getPageCache().get("qFilters");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(qFilterStr)) {
            qFilters = SerializationUtils.deSerializeFromBase64(qFilterStr);
        }
        String fastFilterStr = this.view.getPageCache().get("fastFilters");
        List<List<QFilter>> fastFilters = new ArrayList<>(16);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(fastFilterStr)) {
            fastFilters = SerializationUtils.deSerializeFromBase64(fastFilterStr);
        }
        Iterator<ListItemInfo> iterator = listData.iterator();
        while (iterator.hasNext()) {
            ListItemInfo next = iterator.next();
            // Each item's values are exposed to the evaluator under the names the filters use.
            Map<String, Object> propMap = this.getPropsMap(next);
            ConditionUtils utils = ConditionUtils.get();
            ConditionUtils.QFilterEvaluator evaluator = new ConditionUtils.QFilterEvaluator();
            evaluator.setValues(propMap);
            boolean needRemove = false;
            for (QFilter qFilter : qFilters) {
                if (!utils.run(qFilter, evaluator)) {
                    needRemove = true;
                    break;
                }
            }
            if (!needRemove) {
                for (List<QFilter> fastFilterList : fastFilters) {
                    boolean fastCheck = false;
                    for (QFilter qFilter : fastFilterList) {
                        if (utils.run(qFilter, evaluator)) {
                            fastCheck = true;
                            break;
                        }
                    }
                    if (!fastCheck) {
                        needRemove = true;
                        break;
                    }
                }
            }
            if (needRemove) {
                iterator.remove();
            }

        }
    }

    /**
     * 快捷查询/浮动查询属性赋值
     */
    private Map<String, Object> getPropsMap(ListItemInfo itemInfo) {
        // Puts values under both list column keys and entity property paths (for example
        // ls_orgname and org.name) so cached filters written against either name can be evaluated;
        // the state comes from the matching report process or is empty.
        Map<String, Object> propMap = new HashMap<>(16);
        String reportProcessKey = itemInfo.getReportProcessKey();
        ReportProcess reportProcess = reportProcessMap.get(reportProcessKey);
        if (reportProcess != null) {
            String status = reportProcess.getStatus();
            propMap.put("ls_taskstate", status);
        } else {
            propMap.put("ls_taskstate", "");
        }
        //填充任务名.
        propMap.put("ls_taskname", itemInfo.taskName);
        propMap.put("task.id", itemInfo.taskId);
        propMap.put("template", itemInfo.templateId);
        propMap.put("template.id", itemInfo.templateId);

        propMap.put("ls_orgname", itemInfo.orgName);
        propMap.put("org.id", itemInfo.orgId);
        propMap.put("org.name", itemInfo.orgName);

        //填充任务开始时间和结束时间
        propMap.put("ls_begindate", itemInfo.taskBeginTime);
        propMap.put("task.begintime", itemInfo.taskBeginTime);
        propMap.put("ls_enddate", itemInfo.taskDeadline);
        propMap.put("task.deadline", itemInfo.taskDeadline);
        propMap.put("ls_assigner", itemInfo.assigner);
        propMap.put("assigner.id", itemInfo.assignerId);

        propMap.put("task.modifydate", itemInfo.modifydate);
        propMap.put("task.name", itemInfo.taskName);
        propMap.put("task.tasktemplate.name", itemInfo.templateName);
        return propMap;
    }


    /**
     * One list row: either a single task process or, for supervisors, a group of them with
     * executable and completed counts.
     */
    public static class ListItemInfo implements Serializable {
        //任务列表ID
        private Long taskListId;
        //任务列表名称
        private String taskListName;
        //任务ID
        private Long taskId;
        //任务名称
        private String taskName;
        //组织ID
        private Long orgId;
        // 根组织
        private Long orgIdRoot;
        //组织名称
        private String orgName;
        //模板ID
        private Long templateId;
        //模板名称
        private String templateName;
        //模板编码
        private String templateNumber;
        //模板类型
        private String templateType;
        //taskProcess ID
        private Long taskProcessId;
        //指派人ID
        private Long assignerId;
        //指派人
        private String assigner;
        //执行人ID
        private Long executorId;
        //执行人姓名
        private String executor;
        //任务开始时间
        private Date taskBeginTime;
        //任务结束时间
        private Date taskDeadline;
        //可执行数
        private int executableCount = 0;
        //已完成数
        private int completedCount = 0;
        //年份/数据类别/版本
        private Long yearId;

        private Long dataTypeId;

        private Long versionId;

        /**
         * Copied from the outer modelId so the report process key can be built without the outer
         * instance.
         */
        private Long modelId;

        /**
         * Shown in ls_modifiedtime and matched by filters on task.modifydate.
         */
        private Date modifydate;

        //项目
        private String catalog;

        //年
        private String year;

        //数据类别
        private String dataType;

        //版本
        private String version;

        //用于关联到reportprocess
        public String getReportProcessKey() {
            // Uses orgId, or orgIdRoot when orgId is null. Example: model 1, template 2, org 3,
            // year 4, data type 5 and version 6 give "1#2#3#4#5#6".
            Long id = orgId == null ? orgIdRoot : orgId;
            return modelId + "#" + templateId + "#" + id + "#" + yearId + "#" + dataTypeId + "#" + versionId;
        }

        public Long getTaskId() {
            return taskId;
        }
    }
}

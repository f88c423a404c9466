/*
 * Drives a budget task dispatch form where a user picks a task list, sees its sub-tasks in one
 * grid, and edits the executing organizations of the selected sub-task in a second grid. Each org
 * row has an org, executor, supervisors, view and status. Rows are stored as draft records in
 * eb_taskdispatchsave, sent to eb_taskorg with status "1" by dispatch, or reset to "0" by
 * cancelDispatch. The page cache holds the shared state that every handler reads: model id, task
 * list id (TASKPACK), business model, year, current sub-task id, ids of deleted rows and reminder
 * recipients. Popups report back through closedCallBack, keyed by action id, and confirmations
 * through confirmCallBack, keyed by item or callback id.
 */
package kd.epm.eb.formplugin.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.OrgMemberUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.task.BgTaskPackServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.task.importAndExport.TaskDispatchExportPlugin;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 预算任务下达界面<br>
 */
public class BgTaskDispatchPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, CellClickListener {
    /**
     * Field, grid and page-cache keys; each value has to match a key in the form metadata or the
     * cache, or lookups by that key find nothing.
     */
    private static final String TASKLIST = "f7taskslist";//任务列表
    private static final String TASKLISTDESC = "tasklistdesc";//任务列表描述
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Sub-task grid; the row selected here decides the current sub-task whose org rows are shown
     * in ENTRYENTITY.
     */
    private static final String TASK_ENTRYENTITY = "taskentryentity";//任务信息
    private static final String TASK_ENTRY_COPY = "taskentry_copy";
    private static final String EXECUTOR = "executor";
    private static final String SUPERVISORS = "supervisors";
    private static final String ORG = "org";
    private static final String MODEL = "model";
    /**
     * Row status as used throughout this class: "1" means dispatched, "0" or null means not
     * dispatched.
     */
    private static final String TASKSTATUS = "taskstatus";
    /**
     * Page-cache keys for base64-serialized sets of executor ids and sender ids, which openMessage
     * passes to the reminder form.
     */
    private static final String EXECUTORID = "executorid";
    private static final String SENDID = "sendid";
    public static final String BIZMODEL = "bizmodel";
    public static final String BD_YEAR = "year";
    /**
     * Callback id of the confirm raised by checkExistNoMatchView; a Yes answer runs dispatch and
     * asynDealRule from confirmCallBack.
     */
    public static final String DEL_NO_MATCH_VIEW_DATA = "delNoMatchViewData";
    private static final String EB_FORM_PLUGIN = "epm-eb-formplugin";

    private static final Log log = LogFactory.getLog(BgTaskDispatchPlugin.class);

    /**
     * Registers this plugin as the F7 listener of the four basedata fields so beforeF7Select can
     * filter or block them, hooks the three toolbars into beforeItemClick and itemClick, makes the
     * org text cell open the org F7 through click, and lets cellClick switch the current sub-task.
     */
    @Override
    public void initialize() {
        super.initialize();
        final BasedataEdit tasklist = this.getControl(TASKLIST);
        tasklist.addBeforeF7SelectListener(this);
        final BasedataEdit executor = this.getControl(EXECUTOR);
        executor.addBeforeF7SelectListener(this);
        final BasedataEdit supervisors = this.getControl(SUPERVISORS);
        supervisors.addBeforeF7SelectListener(this);
        final BasedataEdit org = this.getControl(ORG);
        org.addBeforeF7SelectListener(this);
        this.addItemClickListeners("toolbarap", "advcontoolbarap","copytoolbar");
        final TextEdit f7text = this.getControl("orgtext");
        f7text.addClickListener(this);
        final EntryGrid entryGrid = this.getControl(TASK_ENTRYENTITY);
        entryGrid.addCellClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

    }

    /**
     * Copies the opener's custom parameters into the page cache, because every later handler reads
     * them from there and not from the show parameter. A missing TASKPACK is cached as "" so
     * getTaskPackId returns 0. The casts require KEY_MODEL_ID, bizmodel and year to arrive as
     * String and TASKPACK as Long.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String modelid = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        String bizmodelId = (String)this.getView().getFormShowParameter().getCustomParam(BIZMODEL);
        String yearId = (String)this.getView().getFormShowParameter().getCustomParam(BD_YEAR);
        Long taskpackid = (Long) this.getView().getFormShowParameter().getCustomParam("TASKPACK");
        this.getPageCache().put(BIZMODEL, bizmodelId);
        this.getPageCache().put(BD_YEAR, yearId);
        this.getPageCache().put("KEY_MODEL_ID", modelid);
        this.getPageCache().put("TASKPACK", taskpackid == null ? "" : String.valueOf(taskpackid));
        if (StringUtils.isNotEmpty(modelid)) {
            this.getModel().setValue(MODEL, modelid);
        }
        // Loads header, sub-task grid and org grid for the task list passed in, if any.
        refreshData();
    }

    /**
     * 刷新数据
     */
    private void refreshData() {
        // Order matters: the sub-task reload stores the first sub-task as currentTaskId, which the
        // org-grid refresh at the end reads. With no task list (id 0) only the header is cleared
        // and the sub-task grid emptied.
        long taskPackId = getTaskPackId();
        fillTaskListInfo(taskPackId);
        refreshTaskEntryEntity(taskPackId);
        if(taskPackId!=0) {
            this.getModel().setValue(TASKLIST, taskPackId);
            DynamicObject taskList = (DynamicObject) this.getModel().getValue(TASKLIST);
            // Shows the task list's description in the header field when it has one.
            String desc = taskList.getString("description");
            if (desc != null) {
                this.getModel().setValue(TASKLISTDESC, desc);
            }
            refreshEntryEntity(getCurrentTaskId());
        }
    }

    /**
     * 填充当前任务列表的所有任务
     * @param taskpackid
     */
    private void refreshTaskEntryEntity(Long taskpackid){
        //当前任务列表taskpackid.
        String selectProperty="id,name,begintime,deadline";
        // Loads only the fields the sub-task grid shows, for every eb_task whose tasklist is the
        // given id.
        DynamicObject[] tasklists = BusinessDataServiceHelper.load("eb_task",selectProperty,new QFilter[]{new QFilter("tasklist","=",taskpackid)});

        // Old rows are removed first so that sub-tasks of a previously shown list do not remain.
        this.getModel().deleteEntryData(TASK_ENTRYENTITY);
        if (tasklists.length > 0) {
            int i = 0;
            // Rows are created in one batch, then filled between beginInit and endInit so the
            // values are written in the model's initialization mode instead of as user edits.
            this.getModel().batchCreateNewEntryRow(TASK_ENTRYENTITY, tasklists.length);
            this.getModel().beginInit();
            for (DynamicObject dynamicObject : tasklists) {
                this.getModel().setValue("taskid", dynamicObject.getLong("id"), i);
                this.getModel().setValue("taskname", dynamicObject.getString("name"), i);
                this.getModel().setValue("begintime", dynamicObject.getDate("begintime"), i);
                this.getModel().setValue("deadline", dynamicObject.getDate("deadline"), i);
                i++;
            }
            this.getModel().endInit();
        }
        // Marks the freshly loaded rows as unchanged; beforeItemClick and cellClick use the dirty
        // flag to decide whether to ask about or perform a save.
        this.getModel().setDataChanged(false);
        this.getView().updateView(TASK_ENTRYENTITY);

        DynamicObject entryRowEntity;
        // The first sub-task becomes current. When the list has no sub-tasks, currentTaskId keeps
        // whatever value it held before.
        if ((entryRowEntity = this.getModel().getEntryRowEntity(TASK_ENTRYENTITY, 0)) != null) {
            this.getPageCache().put("currentTaskId", String.valueOf(entryRowEntity.getLong("taskid")));
        }
        log.info("refreshTaskEntryEntity end! tasklists.size:"+tasklists.length);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after binding so the sub-task grid exists and a row can be selected in it.
        this.initSelectSubTask();
    }

    /**
     * Selects the sub-task given by the subTaskId custom parameter, or the first row when there is
     * none or the grid is empty. The seq field is 1-based, so seq 3 selects row index 2. When no
     * row matches, currentTaskId is left as refreshTaskEntryEntity set it, and the org grid is
     * still reloaded for that id.
     */
    private void initSelectSubTask(){
        EntryGrid control = (EntryGrid)this.getView().getControl("taskentryentity");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentryentity");
        Object subTaskId = this.getFormCustomParam("subTaskId");
        if (CollectionUtils.isEmpty(entryEntity) || subTaskId == null) {
            control.selectRows(0);
        } else {
            for (DynamicObject object : entryEntity) {
                Long taskId = object.getLong("taskid");
                if (IDUtils.toLong(subTaskId).equals(taskId)) {
                    control.selectRows(object.getInt("seq") - 1);
                    this.getPageCache().put("currentTaskId", String.valueOf(subTaskId));
                    break;
                }
            }

            this.refreshEntryEntity(this.getCurrentTaskId());
        }
    }

    /**
     * 刷新执行信息
     */
    private void refreshEntryEntity(Long taskId) {
        // A null or zero id returns without touching the grid, so the rows of the previously shown
        // sub-task stay visible.
        if(taskId==null || taskId==0L){
            return;
        }
        // The task list's default org view is applied to rows that carry no view of their own.
        Long defaultViewId = getDefaultViewId();
        // Draft records are preferred; dispatched eb_taskorg records are shown only when the
        // sub-task has no drafts.
        DynamicObject[] disOrgs = getSelectedTaskList(taskId);
        this.getModel().deleteEntryData(ENTRYENTITY);
        if (disOrgs!=null && disOrgs.length!=0) {
            int i = 0;
            this.getModel().beginInit();
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY, disOrgs.length);
            for(DynamicObject d:disOrgs){
                String entityName = d.getDynamicObjectType().getName();
                this.getModel().setValue(ORG, d.get("distorg"), i);
                // When the record has no executor, the org's own executor is used.
                this.getModel().setValue(EXECUTOR, d.get(EXECUTOR)==null?d.get("distorg.executor"):d.get(EXECUTOR), i);
                // Supervisors come from the record's entry rows; rows whose supervisor is empty
                // are skipped.
                DynamicObjectCollection dcs = d.getDynamicObjectCollection(ENTRYENTITY);
                List<Long> list = Lists.newArrayListWithExpectedSize(dcs.size());
                if (dcs != null) {
                    for (int j = 0; j < dcs.size(); j++) {
                        DynamicObject entry = dcs.get(j);
                        if (entry.getString("supervisor") != null) {
                            list.add(entry.getLong("supervisor.id"));
                        }
                    }
                }
                this.getModel().setValue(TASKSTATUS, d.get(TASKSTATUS), i);
                // With no saved supervisors, the org's owner becomes the single supervisor, if the
                // org has one.
                if (list != null && list.size() > 0) {
                    this.getModel().setValue(SUPERVISORS, list.toArray(new Long[0]), i);
                }else{
                    if(d.get("distorg.owner.id")!=null){
                        this.getModel().setValue(SUPERVISORS,new Object[]{
                                d.get("distorg.owner.id")
                        }, i);
                    }
                }
                this.getModel().setValue("id", d.getLong("id"), i);
                this.getModel().setValue("orgtext",d.get("distorg.name"),i);
                this.getModel().setValue("modifier",d.get("modifier"),i);
                this.getModel().setValue("modifydate",d.get("modifydate"),i);
                //针对任务单（实际用户编辑对象）回填视图信息
                if("eb_taskdispatchsave".equals(entityName)){
                    long viewId = d.getLong("orgview.id");
                    if(viewId!=0){
                        this.getModel().setValue("orgview",viewId,i);
                    }else {
                        this.getModel().setValue("orgview", defaultViewId, i);
                    }
                }else{
                    this.getModel().setValue("orgview", defaultViewId, i);
                }
                i++;
            }
            this.getModel().endInit();
        }
        this.getModel().setDataChanged(false);
        this.getView().updateView(ENTRYENTITY);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        // Returns the grid to its first page and clears select-all, so a paging or selection state
        // from the previous sub-task does not carry over.
        int pageIndex = entryGrid.getEntryState().getCurrentPageIndex();
        if (pageIndex > 1) {
            entryGrid.setPageIndex(1);
        }
        entryGrid.getEntryState().setSelectAllRows(false);
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * Default view of the current task list, as given by BgTaskDeployListService.
     */
    private Long getDefaultViewId(){
        return getTaskListOrgViewId();
    }

    /**
     * Removes the selected org rows from the grid except dispatched ones. For example, selecting
     * rows 0, 2 and 3 where row 2 has status "1" deletes rows 0 and 3 and shows the skip tip. Ids
     * of the deleted saved rows go to the deleteRowIds cache entry, which getDeleteRowsIds later
     * reads so the matching draft records are deleted on the next partial save.
     */
    private void deleteEntryRow() {
        EntryGrid eg =this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        List<Integer> allowDel=new ArrayList<>(16);
        boolean flag=true;
        if (rows.length > 0) {
            //保存待删除的id
            Set<Long> set = new HashSet<>(16);
            for(int row:rows){
                if("1".equals((String) this.getModel().getValue(TASKSTATUS,row))){
                    flag=false;
                }else{
                    allowDel.add(row);
                    // New rows have no id yet and are removed from the grid only, with nothing to
                    // delete in storage.
                    if (StringUtils.isNotEmpty((String)this.getModel().getValue("id",row))){
                        set.add(IDUtils.toLong(this.getModel().getValue("id",row)));
                    }
                }
            }
            // The collected indexes are copied into the int array that deleteEntryRows takes.
            int[] dels=new int[allowDel.size()];
            int i=0;
            for(Integer integer:allowDel){
                dels[i]=integer;
                i++;
            }
            this.getModel().deleteEntryRows(ENTRYENTITY, dels);
            if(!flag){
                this.getView().showTipNotification(ResManager.loadKDString("已下达任务不可删除，系统已自动跳过。","BgTaskDispatchPlugin_26", EB_FORM_PLUGIN));
            }else {
                if (CollectionUtils.isNotEmpty(set)){
                    this.getPageCache().put("deleteRowIds",ObjectSerialUtil.toByteSerialized(set));
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BgTaskDispatchPlugin_27", EB_FORM_PLUGIN));
            }
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作的数据行。", "BgTaskDispatchPlugin_62", EB_FORM_PLUGIN));

        }
    }

    //点击文本控件orgtext时，触发
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if ("orgtext".equals(source.getKey())) {
            //执行相关操作
            openOrgF7();
        }
    }

    /**
     * 取消已下达任务
     */
    private void cancelDispatch(DynamicObjectCollection rowDynamics,boolean isShowTips){
        this.getPageCache().get("TASKPACK");
        EntryGrid eg = (EntryGrid)this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        List<Long> allowDel=new ArrayList<>(16);
        // Requires the model id in the page cache; Long.valueOf throws when it is missing.
        Long modelId = Long.valueOf(this.getPageCache().get("KEY_MODEL_ID"));
        DynamicObject taskList = (DynamicObject) getModel().getValue(TASKLIST);

        if(taskList==null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择任务列表。", "BgTaskDispatchPlugin_28", EB_FORM_PLUGIN));
            return;
        }
        boolean flag=true;
        if (rows.length > 0) {
            // An empty or null row set means the selection held no dispatched row.
            if(rowDynamics==null || rowDynamics.size()==0){
                if(isShowTips) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择已下达的任务。", "BgTaskDispatchPlugin_29", EB_FORM_PLUGIN));
                }
                return;
            }
            Set<Long> orgIds=new HashSet<>(16);
            rowDynamics.forEach(e ->{
               if(e!=null) {
                   DynamicObject org = e.getDynamicObject(ORG);
                   orgIds.add(org.getLong("id"));
               }
            });

            // Orgs whose process for the current sub-task is underway or completed; these cannot
            // be withdrawn.
            Set<Long> statusSet = checkStatus(taskList.getLong("id"), orgIds);
            for(DynamicObject rowDynamic:rowDynamics){
                if(rowDynamic==null) {
                    continue;
                }
                DynamicObject org = rowDynamic.getDynamicObject(ORG);
                if(taskList!=null && rowDynamic!=null && statusSet.contains(org.getLong("id"))){
                    flag=false;
                }else {
                    // Org ids allowed to be withdrawn; they become the distorg filter below.
                    allowDel.add(org.getLong("id"));
                }
            }
            Long[] dels=new Long[allowDel.size()];
            int i=0;
            for(Long str:allowDel){
                dels[i]=str;
                i++;
            }
            //进行状态重置
            QFilter taskQf = new QFilter("taskid","=",getCurrentTaskId());
            QFilter orgQf= new QFilter("distorg","in",dels);
            String selects="id,task,distorg,rangevalue,creater,createdate,modifier,modifydate,executor,taskstatus,entryentity.supervisor,taskid";
            // Draft records of the current sub-task for the allowed orgs get status "0" in memory;
            // they are saved only after the withdrawal steps below succeed.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_taskdispatchsave", selects, new QFilter[]{taskQf,orgQf});
            for(DynamicObject dynamicObject:dynamicObjects){
                dynamicObject.set(TASKSTATUS,"0");
            }
            // All storage changes run in a new transaction; an exception marks it for rollback and
            // is rethrown to the caller.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    // isDel true drops rows whose status is "0", so the requests cover only the
                    // selected rows that were dispatched.
                    List<BaseRptProcessRequest> reportProcess = createReportProcess(getCurrentTaskId(), modelId, true, false);
                    boolean hasApproveBill = reportProcessAggService.checkRequestHasApproveBill(reportProcess, modelId);
                    // An approval bill in any request stops the withdrawal; the return comes
                    // before any delete or save, so the transaction has changed nothing.
                    if (hasApproveBill) {
                        this.getView().showTipNotification(ResManager.loadKDString("选中的任务含有已生成报表记录任务。", "BgTaskDispatchPlugin_63", EB_FORM_PLUGIN));
                        return;
                    }
                    deleteReportProcess(reportProcess, modelId);
                    BgTaskPackServiceHelper.unDistOrgTask(this.getView(), modelId, getCurrentTaskId(), dels);
                    // Removes the dispatched records so getSelectedTaskList falls back to the
                    // drafts saved next.
                    DeleteServiceHelper.delete("eb_taskorg", new QFilter[]{taskQf, orgQf});
                    SaveServiceHelper.save(dynamicObjects);

                    if (isShowTips) {
                        if (!flag) {
                            this.getView().showTipNotification(ResManager.loadKDString("已自动跳过已提交、已审核的任务。", "BgTaskDispatchPlugin_30", EB_FORM_PLUGIN));
                        } else {
                            // More selected rows than dispatched rows means some selected rows
                            // were not dispatched, e.g. 5 selected with 3 dispatched.
                            if (rows.length > rowDynamics.size()) {
                                this.getView().showTipNotification(ResManager.loadKDString("取消任务下达成功,自动跳过未下达的任务。", "BgTaskDispatchPlugin_31", EB_FORM_PLUGIN));
                            } else {
                                this.getView().showSuccessNotification(ResManager.loadKDString("取消任务下达成功。", "BgTaskDispatchPlugin_32", EB_FORM_PLUGIN));
                            }
                        }
                    }

                    writeLog(ResManager.loadKDString("取消下达", "BgTaskDispatchPlugin_33", EB_FORM_PLUGIN),
                            ResManager.loadKDString("保存任务下达成功", "BgTaskDispatchPlugin_12", EB_FORM_PLUGIN));
                } catch (Exception ex) {
                    tx.markRollback();
                    throw ex;
                }
            }
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一条数据。", "BgTaskDispatchPlugin_34", EB_FORM_PLUGIN));
        }
    }

    /**
     * Delegates removal of the report processes built by createReportProcess to the shared
     * service.
     */
    private void deleteReportProcess(List<BaseRptProcessRequest> reportProcess, Long modelId) {
        reportProcessAggService.deleteReportProcess(reportProcess, modelId);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Result of importFromOtherTask: the chosen sub-task's records are copied into the current
        // sub-task.
        if ("import".equals(actionId)) {
            if (closedCallBackEvent.getReturnData()==null) {
                return;
            }
            //获取选中任务，获取配置好的子任务细节。复制到当前选中的任务
            ListSelectedRowCollection data =
                    (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // The list was opened single-select, so only the first returned row is read.
            Long id = (Long) data.get(0).getPrimaryKeyValue();
            //复制task下达信息
            DynamicObject[] source = getSelectedTaskList(id);
            //复制后的列表
            if(source==null || source.length==0){
                return;
            }
            int copyCount = doCopyTaskEntry(source, getCurrentTaskId(),0);
            if(copyCount>0){
                // A copy count equal to the source length means no record was skipped; a lower
                // count means some target orgs were already dispatched.
                if(copyCount==source.length){
                    this.getView().showSuccessNotification(ResManager.loadKDString("引入其他任务列表子任务下达信息成功。", "BgTaskDispatchPlugin_65", EB_FORM_PLUGIN));
                }else {
                    this.getView().showTipNotification(ResManager.loadKDString("已自动略过与当前存在数据冲突的数据。", "BgTaskDispatchPlugin_44", EB_FORM_PLUGIN));
                }
                // Invokes a row click on the first selected sub-task row so the grid is shown
                // again after the copy.
                EntryGrid control = this.getControl(TASK_ENTRYENTITY);
                int[] selectRows = control.getSelectRows();
                if(selectRows.length>0){
                    control.entryRowClick(selectRows[0]);
                }
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("已自动略过所有下达信息。", "BgTaskDispatchPlugin_64", EB_FORM_PLUGIN));
            }
        } else if ("org".equals(actionId)) {
            fillOrg(closedCallBackEvent);
        } else if ("batchsetexecutor".equals(actionId)) {
            if (closedCallBackEvent.getReturnData()==null) {
                return;
            }
            //批量设置执行人
            ListSelectedRowCollection data =
                    (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            String userid = data.get(0).getPrimaryKeyValue().toString();
            EntryGrid eg = (EntryGrid)this.getControl(ENTRYENTITY);
            int[] rows = eg.getSelectRows();
            DynamicObjectCollection dynamicObjects = getSelectedRow(true,false);
            for(DynamicObject dynamicObject:dynamicObjects){
                // seq is 1-based, so seq minus 1 is the model row index.
                this.getModel().setValue(EXECUTOR,userid,dynamicObject.getInt("seq")-1);
            }
            // More selected rows than updated rows means dispatched rows were skipped.
            if(rows.length>dynamicObjects.size()){
                this.getView().showTipNotification(ResManager.loadKDString("自动跳过已下达的任务。", "BgTaskDispatchPlugin_35", EB_FORM_PLUGIN));
            }
            this.getView().updateView(ENTRYENTITY);
            // Restores the selection after updateView, with the first originally selected row
            // focused.
            eg.selectRows(rows,rows[0]);
        } else if ("batchsetsupervisors".equals(actionId)) {
            if (closedCallBackEvent.getReturnData()==null) {
                return;
            }
            ListSelectedRowCollection data =
                    (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            Long[] ids = new Long[data.size()];
            for (int i = 0; i < data.size(); i++) {
                ids[i] = Long.parseLong(data.get(i).getPrimaryKeyValue().toString());
            }

            EntryGrid eg = (EntryGrid)this.getControl(ENTRYENTITY);
            int[] rows = eg.getSelectRows();
            //批量设置监督
            DynamicObjectCollection dynamicObjects = getSelectedRow(true,false);
            for(DynamicObject dynamicObject:dynamicObjects){
                this.getModel().setValue(SUPERVISORS,ids,dynamicObject.getInt("seq")-1);
            }
            if(rows.length>dynamicObjects.size()){
                this.getView().showTipNotification(ResManager.loadKDString("自动跳过已下达的任务。", "BgTaskDispatchPlugin_35", EB_FORM_PLUGIN));
            }
            this.getView().updateView(ENTRYENTITY);
            eg.selectRows(rows,rows[0]);
        } else if("importPage".equals(actionId)){
            //刷新执行信息页面
            refreshEntryEntity(getCurrentTaskId());
        } else if ("copyTaskEntry".equals(actionId)){
            long currentTaskId = getCurrentTaskId();
            Object returnData = closedCallBackEvent.getReturnData();
            if(returnData==null){
                return;
            }
            if(currentTaskId==0){
                return;
            }
            ListSelectedRowCollection data=(ListSelectedRowCollection)returnData;
            DynamicObject[] source = getSelectedTaskList(currentTaskId);
            if(source==null || source.length==0){
                return;
            }
            int copyCount=0;
            for(ListSelectedRow datum:data){
                Long primaryKeyValue = (Long) datum.getPrimaryKeyValue();
                // The count accumulates over all targets; with 4 source records and 2 targets a
                // full copy gives 8, which is what the check below compares against.
                copyCount = doCopyTaskEntry(source, primaryKeyValue, copyCount);
            }
            if(copyCount>0){
                if(copyCount==source.length*data.size()){
                    this.getView().showSuccessNotification(ResManager.loadKDString("复制下达信息成功。", "BgTaskDispatchPlugin_66", EB_FORM_PLUGIN));
                }else {
                    this.getView().showTipNotification(ResManager.loadKDString("已自动略过与当前存在数据冲突的数据。", "BgTaskDispatchPlugin_44", EB_FORM_PLUGIN));
                }
            }else{
                this.getView().showSuccessNotification(ResManager.loadKDString("已自动略过所有下达信息。", "BgTaskDispatchPlugin_64", EB_FORM_PLUGIN));
            }
        }
    }

    /**
     * Copies source records into the sub-task targetId and returns copyCount plus the number
     * saved. Target orgs already dispatched (status 1) are skipped; for other orgs the target's
     * existing record is loaded and overwritten, so no duplicate is created, while new orgs get a
     * new record with a global id. Every copy is saved with status "0", the current user as
     * creator and modifier, and the task list from the page cache.
     */
    private int doCopyTaskEntry(DynamicObject[] source,Long targetId,int copyCount) {
        Set<Long> issuedData= new HashSet<>(16);
        DynamicObject[] target = getSelectedTaskList(targetId);
        Map<Long,Long> entityMap= new HashMap<>(16);
        if(target!=null && target.length>0){
            for (DynamicObject dynamicObject : target) {
                if (dynamicObject.getInt(TASKSTATUS) == 1) {
                    issuedData.add(dynamicObject.getLong("distorg.id"));
                }
                // Maps each target org to its record id, including dispatched ones, which the
                // filter below excludes anyway.
                entityMap.put(dynamicObject.getLong("distorg.id"),dynamicObject.getLong("id"));
            }
        }
        List<DynamicObject> needCopy = Arrays.stream(source).filter(e -> !issuedData.contains(e.getLong("distorg.id"))).collect(Collectors.toList());
        Date date = new Date();
        Long userId = UserUtils.getUserId();
        List<DynamicObject> data=new ArrayList<>(needCopy.size());
        for(DynamicObject dynamicObject:needCopy){
            long distorg = dynamicObject.getLong("distorg.id");
            long executor = dynamicObject.getLong("executor.id");
            DynamicObjectCollection col = (DynamicObjectCollection) dynamicObject.get("entryentity");
            List<Long> supervisors=new ArrayList<>(10);
            // Supervisors are collected from the source's entry rows; empty supervisor references
            // are skipped.
            col.forEach(o1 -> {
                DynamicObject fbasedataid = o1.getDynamicObject("supervisor");
                if (fbasedataid!=null) {
                    supervisors.add((Long) fbasedataid.getPkValue());
                }
            });
            DynamicObject save;
            // An org id of 0 never reuses an existing record.
            if(entityMap.containsKey(distorg) && distorg!=0) {
                save = BusinessDataServiceHelper.loadSingle(entityMap.get(distorg), "eb_taskdispatchsave");
            }
            else {
                save = BusinessDataServiceHelper.newDynamicObject("eb_taskdispatchsave");
                save.set("id",  GlobalIdUtil.genGlobalLongId());
            }
            save.set("task",getTaskPackId());
            save.set("taskid",targetId);
            save.set("distorg",distorg);
            save.set("rangevalue","10");
            save.set("executor",executor);
            save.set("creater",userId);
            save.set("createdate",date);
            save.set("modifier",userId);
            save.set("modifydate",date);
            save.set(TASKSTATUS,"0");
            // A source without a view gets the task list's default view.
            long viewId = dynamicObject.getLong("orgview.id");
            if(viewId!=0){
                save.set("orgview",viewId);
            }else {
                save.set("orgview", getDefaultViewId());
            }
            DynamicObjectCollection dcs = save.getDynamicObjectCollection(ENTRYENTITY);
            // Existing supervisor rows of a reused record are cleared, so the copied supervisors
            // replace rather than extend them.
            dcs.clear();
            for (Long supervisor : supervisors) {
                DynamicObject supervisorRow = new DynamicObject(dcs.getDynamicObjectType());
                supervisorRow.set("supervisor", supervisor);
                dcs.add(supervisorRow);
            }
            save.set(ENTRYENTITY,dcs);
            data.add(save);
        }
        // Called even when every record was skipped, with an empty array.
        SaveServiceHelper.save(data.toArray(new DynamicObject[0]));
        return copyCount+data.size();
    }

    /**
     * Returns 0 when the cache entry is missing or ""; a non-numeric value makes parseLong throw.
     */
    private long getTaskPackId(){
        String taskPack = this.getPageCache().get("TASKPACK");
        if(StringUtils.isNotEmpty(taskPack)){
            return Long.parseLong(taskPack);
        }
        return 0L;
    }

    /**
     * Same rule as getTaskPackId: 0 when no sub-task is current.
     */
    private long getCurrentTaskId(){
        String currentTaskId = this.getPageCache().get("currentTaskId");
        if(StringUtils.isNotEmpty(currentTaskId)){
            return Long.parseLong(currentTaskId);
        }
        return 0L;
    }

    /**
     * True only when a sub-task is current and still exists in eb_task; otherwise a tip is shown
     * and false returned, which beforeItemClick uses to cancel the clicked item.
     */
    private boolean hasSelectTask(){
        long currentTaskId = getCurrentTaskId();
        if(currentTaskId!=0L){
            DynamicObject task=QueryServiceHelper.queryOne("eb_task","id",new QFilter("id","=",currentTaskId).toArray());
            if(task!=null){
                return true;
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("当前选中子任务不存在", "BgTaskDispatchPlugin_75", EB_FORM_PLUGIN));
                return false;
            }
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("请先选择任务再进行操作。", "BgTaskDispatchPlugin_67", EB_FORM_PLUGIN));
            return false;
        }
    }

    /**
     * Handles the org F7 result by replacing the first selected org row with the picked orgs. A
     * single pick of the root "Entity" is rejected. The picks then lose the root, orgs executing
     * any sub-task of the list, and orgs already in the grid apart from the row being replaced.
     * For example, with row 2 selected and orgs A and B picked, row 2 is deleted, A is inserted at
     * 2 and B at 3.
     */
    private void fillOrg(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData()==null) {
            return;
        }
        ListSelectedRowCollection dcs =
                (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (dcs.size() == 0) {
            return;
        }
        if (dcs != null && dcs.size() == 1) {
            if ("Entity".equals(dcs.get(0).getNumber())) {
                this.getView().showTipNotification(ResManager.loadKDString("不可选取Entity组织。", "BgTaskDispatchPlugin_36", EB_FORM_PLUGIN));
                return;
            }
        }
        // 去掉Entity
        ListSelectedRowCollection tmpDcs = removeRootEntity(dcs);
        // 去掉执行中的任务组织
        tmpDcs = removeExecutingTask(tmpDcs);
        // 去掉已经存在的组织
        // 校验重复性
        ListSelectedRowCollection orgsDcs = removeExistOrg(tmpDcs);
        // Nothing left after dropping executing orgs; the second check covers picks that were all
        // present in the grid already.
        if (tmpDcs == null || tmpDcs.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("所选组织正在执行该任务列表的任务。", "BgTaskDispatchPlugin_37",EB_FORM_PLUGIN));
            return;
        }
        if (orgsDcs == null || orgsDcs.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("所选组织在任务执行列表已存在。", "BgTaskDispatchPlugin_38",EB_FORM_PLUGIN));
            return;
        }
        // 用所选组织替换当前选中行
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);

        // Requires a selected row; openOrgF7 opens the F7 for the first selected row, which is the
        // one replaced here.
        int[] selectRows = entryGrid.getSelectRows();

        // The row edits are made inside beginInit and endInit; executor, supervisors and org text
        // are set explicitly below rather than left to propertyChanged.
        this.getModel().beginInit();
        //保存待删除的id
        String deleteRowIds = this.getPageCache().get("deleteRowIds");
        Set<Long> set=new HashSet<>(16);
        if (StringUtils.isNotEmpty(deleteRowIds)){
            set = (Set) ObjectSerialUtil.deSerializedBytes(deleteRowIds);
        }
        set.add(IDUtils.toLong(this.getModel().getValue("id",selectRows[0])));
        this.getPageCache().put("deleteRowIds",ObjectSerialUtil.toByteSerialized(set));
        this.getModel().deleteEntryRow(ENTRYENTITY, selectRows[0]);
        for (int i = 0; i < orgsDcs.size(); i++) {
            // Inserting at the replaced row's index plus i keeps the picked orgs in their picked
            // order.
            int row = this.getModel().insertEntryRow(ENTRYENTITY, selectRows[0] + i);
            ListSelectedRow listSelectedRow = orgsDcs.get(i);
            Map<String, Object> dataMap = listSelectedRow.getDataMap();
            this.getModel().setValue(ORG, listSelectedRow.getPrimaryKeyValue(), row);
            DynamicObject d = (DynamicObject) this.getModel().getValue(ORG, row);
            if (dataMap != null) {
                // The view chosen inside the F7 is copied to the row only when the F7 returned
                // one.
                Object viewId = dataMap.get("viewid");
                if (viewId != null) {
                    this.getModel().setValue("orgview", viewId, row);
                }
            }
            if (d != null) {
                // Each inserted row takes the org's executor and its owner as the only supervisor.
                String executor = d.getString("executor.id");
                Long supervisors = d.getLong("owner.id");
                this.getModel().setValue(ORG + "text", d.getString("name"), row);
                if (executor != null) {
                    this.getModel().setValue(EXECUTOR, executor, row);
                }
                if (supervisors != null) {
                    this.getModel().setValue(SUPERVISORS, new Long[] {supervisors}, row);
                } else {
                    this.getModel().setValue(SUPERVISORS, new Long[] {}, row);
                }
            }
        }
        this.getModel().endInit();
        // Picks were dropped as root or executing orgs; equal sizes afterwards mean no duplicate
        // was removed. For example, 5 picks with 1 executing and 1 duplicate give 4 and 3, which
        // selects the second message.
        if (tmpDcs.size() < dcs.size()) {
            if (orgsDcs.size() == tmpDcs.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("已自动略过正在执行或执行完成该任务列表任务的组织。", "BgTaskDispatchPlugin_39",EB_FORM_PLUGIN));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("已自动略过执行列表存在、正在执行或执行完成该任务列表任务的组织。", "BgTaskDispatchPlugin_40",EB_FORM_PLUGIN));
            }
        } else {
            // Only duplicates were dropped.
            if (orgsDcs.size() < tmpDcs.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("已自动略过该任务执行列表存在的组织。", "BgTaskDispatchPlugin_41",EB_FORM_PLUGIN));
            }
        }
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * 剔除根组织Entity
     *
     * @param dynamicObjects
     */
    private ListSelectedRowCollection removeRootEntity(ListSelectedRowCollection dynamicObjects) {
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return dynamicObjects;
        }
        for (ListSelectedRow dynamicObject:dynamicObjects){
            if ("Entity".equals(dynamicObject.getNumber())) {
                dynamicObjects.remove(dynamicObject);
                break;
            }
        }
        return dynamicObjects;
    }



    /**
     * 剔除这个任务已经下达的组织
     */
    private ListSelectedRowCollection removeExistOrg(ListSelectedRowCollection dynamicObjects) {
        DynamicObjectCollection existDcs = this.getModel().getEntryEntity(ENTRYENTITY);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        // 获取当前选中行
        int[] selectRows = entryGrid.getSelectRows();
        String selectedRow = "";

        // 判断当前选中行的组织是否为空
        DynamicObject rowData = (DynamicObject) this.getModel().getValue(ORG, selectRows[0]);
        if (rowData != null && rowData.getString("id") != null) {
            selectedRow = rowData.getString("id");
        }

        Set<Long> existOrgId = new HashSet<>(16);
        for (DynamicObject dc : existDcs) {
            if (dc.get("org.id") != null) {
                // 当前选中行自身的组织不计入已存在组织

                if (selectedRow.equals(dc.getString("org.id"))
                    && selectRows[0] + 1 == dc.getInt("seq")) {
                } else {
                    existOrgId.add(dc.getLong("org.id"));
                }
            }
        }
        if (existOrgId.size() == 0) {
            return dynamicObjects;
        }
        ListSelectedRowCollection result = new ListSelectedRowCollection();
        for (ListSelectedRow dynamicObject:dynamicObjects) {
            if (!existOrgId.contains(Long.parseLong(dynamicObject.getPrimaryKeyValue().toString()))) {
                result.add(dynamicObject);
            }
        }

        return result;
    }

    /**
     * Drops picks whose org has an underway or completed process for any sub-task of the current
     * task list; a null input gives an empty collection. The cached TASKPACK must hold a number,
     * or parseLong throws.
     */
    private ListSelectedRowCollection removeExecutingTask(ListSelectedRowCollection dynamicObjects) {
        if (dynamicObjects==null ) {
            return new ListSelectedRowCollection();
        }
        Set<Long> executeOrgs = getExecuteTaskOrg(Long.parseLong(this.getPageCache().get(
            "TASKPACK")));
        if (executeOrgs == null || executeOrgs.size() == 0) {
            return dynamicObjects;
        }
        ListSelectedRowCollection result = new ListSelectedRowCollection();
        for (ListSelectedRow dynamicObject:dynamicObjects) {
            if (!executeOrgs.contains(Long.parseLong(dynamicObject.getPrimaryKeyValue().toString()))) {
                result.add(dynamicObject);
            }
        }
        return result;
    }

    /**
     * Returns the draft records of a sub-task, including their view, or, when there are none, its
     * dispatched eb_taskorg records, which are loaded without a view field. When both are empty it
     * returns the draft result, so callers test for null and length 0.
     */
    private DynamicObject[] getSelectedTaskList(Long taskId) {
        String entityName="eb_taskdispatchsave";
        String selects1="id,task,distorg,executor,creater,createdate,modifier,modifydate,entryentity.supervisor,taskstatus,taskid";
        String selects2=selects1+",orgview";
        DynamicObject[] d = BusinessDataServiceHelper.load(entityName,selects2,new QFilter[]{new QFilter("taskid","=", taskId)});
        if(d==null || d.length==0){
            entityName="eb_taskorg";
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityName,selects1,new QFilter[]{new QFilter("taskid","=", taskId)});
            if(dynamicObjects==null || dynamicObjects.length==0){
                return d;
            }else {
                return dynamicObjects;
            }
        }else {
            return d;
        }
    }

    /**
     * 导入其他任务的任务下达信息
     */
    private void importFromOtherTask() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("eb_task");
        showParameter.setFormId("bos_listf7");
        CloseCallBack closeCallBack = new CloseCallBack(this, "import");
        showParameter.setCloseCallBack(closeCallBack);
        List<QFilter> qFilterList = new ArrayList<>(16);
        qFilterList.add(new QFilter(MODEL, "=", Convert.toLong(this.getPageCache().get("KEY_MODEL_ID"))));
        qFilterList.add(new QFilter("tasklist", "in", queryTaskListByBizModel()));
        showParameter.getListFilterParameter().setQFilters(qFilterList);
        showParameter.getListFilterParameter().setOrderBy("tasklist.modifydate desc,modifydate desc");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setHeight("680");
        css.setWidth("1060");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setShowApproved(true);
        showParameter.setShowTitle(false);
        this.getView().showForm(showParameter);
    }

    /**
     * Ids of the task lists of the cached business model, except the one shown in the form (id 0
     * when none is shown).
     */
    private List<Long> queryTaskListByBizModel() {
        QFilter bizmodel = new QFilter(BIZMODEL, "=", Convert.toLong(this.getPageCache().get(BIZMODEL)));
        DynamicObject taskList = (DynamicObject) getModel().getValue(TASKLIST);
        long currentTaskList=0L;
        if (taskList != null) {
            currentTaskList=taskList.getLong("id");
        }
        QFilter taskFilter = new QFilter("id","!=",currentTaskList);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_tasklist", "id", new QFilter[]{taskFilter,bizmodel});
        List<Long> ids = new ArrayList<>(10);
        if (query != null) {
            for (DynamicObject dynamicObject : query) {
                ids.add(dynamicObject.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * Opens the user tree F7 for the selected org rows. The item key is reused as the action id,
     * so closedCallBack can tell executor from supervisor results; multiSelect is false for the
     * executor and true for supervisors.
     */
    private void batchSetUser(String key,boolean multiSelect) {
        EntryGrid eg = this.getControl(ENTRYENTITY);
        int[] rows =eg.getSelectRows();
        if(rows.length==0){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作的数据行。", "BgTaskDispatchPlugin_62", EB_FORM_PLUGIN));
        }else{
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("bos_user");
            showParameter.setFormId("bos_usertreelistf7");
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setHeight("680");
            css.setWidth("1060");
            showParameter.getOpenStyle().setInlineStyleCss(css);
            showParameter.setLookUp(true);
            showParameter.setMultiSelect(multiSelect);
            showParameter.setShowApproved(true);
            showParameter.setShowTitle(false);
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if(!"close".equals(itemKey) && !"refresh".equals(itemKey) && !hasSelectTask()){
            evt.setCancel(true);
        } else if("close".equals(itemKey) || "copy".equals(itemKey)|| "fileimport".equals(itemKey)|| "fileexport".equals(itemKey)){
            boolean dataChanged = getModel().getDataChanged();
            if(dataChanged){
                evt.setCancel(true);
                Map<Integer,String> btnNames=new HashMap<>(2);
                String cancel = ResManager.loadKDString("不保存退出", "BgTaskDispatchPlugin_70", EB_FORM_PLUGIN);
                String save = ResManager.loadKDString("保存并退出", "BgTaskDispatchPlugin_71", EB_FORM_PLUGIN);
                String msg = ResManager.loadKDString("存在部分下达信息未保存，请确认是否退出？", "BgTaskDispatchPlugin_69", EB_FORM_PLUGIN);
                if("copy".equals(itemKey) || "fileimport".equals(itemKey)|| "fileexport".equals(itemKey)){
                    cancel = ResManager.loadKDString("不保存", "BgTaskDispatchPlugin_73", EB_FORM_PLUGIN);
                    save = ResManager.loadKDString("保存", "BgTaskDispatchPlugin_74", EB_FORM_PLUGIN);
                    msg = ResManager.loadKDString("存在部分下达信息未保存，请确认是否保存？", "BgTaskDispatchPlugin_72", EB_FORM_PLUGIN);
                }
                btnNames.put(2,cancel );
                btnNames.put(6,save );
                this.getView().showConfirm(msg, "",
                        MessageBoxOptions.OKCancel,
                        ConfirmTypes.Default, new ConfirmCallBackListener(itemKey), btnNames);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case ("addrow"): {
                // Adds an empty org row without firing change handling for it.
                this.getModel().beginInit();
                this.getModel().createNewEntryRow(ENTRYENTITY);
                this.getModel().endInit();
                this.getView().updateView(ENTRYENTITY);
                break;
            }
            case ("deleterow"):
                deleteEntryRow();
                this.getView().updateView(ENTRYENTITY);
                break;
            case ("refresh"):
                refreshData();
                break;
            case ("copy"):
                //打开select form
                importFromOtherTask();
                break;
            case ("batchsetexecutor"):
                //批量设置执行人
                batchSetUser(key,false);
                break;
            case ("batchsetsupervisors"):
                //批量设置监督人
                batchSetUser(key,true);
                break;
            // Saves the whole grid of the current sub-task with a tip, then reloads so new rows
            // show their stored ids.
            case ("save"): {
                String taskPack = this.getPageCache().get("TASKPACK");
                saveEntryEntiyData(taskPack, true,true,false);
                refreshEntryEntity(getCurrentTaskId());
                break;
            }
            // Each check may stop dispatch. checkExistNoMatchView stops it after showing a
            // confirm; a Yes answer then runs dispatch and asynDealRule from confirmCallBack.
            case ("dispatch"):
                //任务下达
                if (!checkBeforeDispatch()) {
                    break;
                }
                //校验选中下达组织数据中系统参数年份维度是否合法，若不合法则不允许下达
                if(checkYearVarValidByTaskList()){
                    break;
                }
                //校验选中下达组织所含有视图进行过滤，若导致清除旧数据则提示用户（视图一致 直接下达）
                if(checkExistNoMatchView()){
                    break;
                }
                dispatch();
                asynDealRule();
                break;
            // Saves the selected rows first so drafts exist, then withdraws the selected
            // dispatched rows and reloads the grid.
            case "canceldispatch": {
                //取消任务下达
                String taskPack = this.getPageCache().get("TASKPACK");
                if (StringUtils.isEmpty(taskPack)) {
                    this.getView().showTipNotification(ResManager.loadKDString("任务列表为空", "BgTaskDispatchPlugin_45", EB_FORM_PLUGIN));
                    return;
                }
                //先保存
                saveEntryEntiyData(taskPack,false,false,false);
                cancelDispatch(getSelectedRow(false,false),true);
                refreshEntryEntity(getCurrentTaskId());
                break;
            }
            case "messagedinmin":
                //消息提醒
                messagedinmin();

                break;
            case ("fileimport"):
                // 文件引入
                fileImport();
                break;
            case ("fileexport"):
                // 文件导出
                fileExport();
                break;
            case (TASK_ENTRY_COPY):
                showTaskSelectForCopy();
                break;
            default:
                break;
        }
    }

    /**
     * Opens a modal multi-select list of the other sub-tasks of the current task list in the same
     * model; the picks return under the "copyTaskEntry" action id. The cached TASKPACK must be
     * numeric.
     */
    private void showTaskSelectForCopy() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("eb_task");
        showParameter.setFormId("bos_listf7");
        CloseCallBack closeCallBack = new CloseCallBack(this, "copyTaskEntry");
        showParameter.setCloseCallBack(closeCallBack);
        List<QFilter> qFilterList = new ArrayList<>(16);
        qFilterList.add(new QFilter(MODEL, "=", IDUtils.toLong(this.getPageCache().get("KEY_MODEL_ID")) ));
        qFilterList.add(new QFilter("tasklist","=", Long.parseLong(this.getPageCache().get("TASKPACK"))));
        qFilterList.add(new QFilter("id","!=",getCurrentTaskId()));
        showParameter.getListFilterParameter().setQFilters(qFilterList);
        showParameter.getListFilterParameter().setOrderBy("modifydate desc");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setHeight("680");
        css.setWidth("1060");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(true);
        showParameter.setShowApproved(true);
        showParameter.setShowTitle(false);
        showParameter.setCaption(ResManager.loadKDString("请选择子任务粘贴下达信息", "BgTaskDispatchPlugin_68", EB_FORM_PLUGIN));
        this.getView().showForm(showParameter);
    }

    /**
     * Returns true, meaning stop, when the year variables of the task list are reported invalid;
     * the errors are shown as one notification. With no cached task list it returns false.
     */
    private boolean checkYearVarValidByTaskList(){
        Long modelId=Long.valueOf(this.getPageCache().get("KEY_MODEL_ID"));
        String taskpack = this.getPageCache().get("TASKPACK");
        if(taskpack==null){
            return false;
        }
        Long tasklistId = Long.parseLong(taskpack);
        Collection<String> errInfo = ReportVarUtil.checkYearVarValidByTaskList(modelId, tasklistId);
        if(errInfo!=null && !errInfo.isEmpty()){
            this.getView().showErrorNotification(errInfo.toString());
            return true;
        }
        return false;
    }

    /**
     * Opens the reminder form for the selected rows. Any selected row that is not dispatched
     * throws KDBizException, which aborts the whole action. Each row adds its executor to the
     * reminder set and its modifier to the sender set; both sets are serialized into the page
     * cache for openMessage, so the last write holds every row.
     */
    private void messagedinmin() {
        if(this.getModel().getValue(TASKLIST)==null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择任务列表。", "BgTaskDispatchPlugin_48", EB_FORM_PLUGIN));
            return;
        }
        EntryGrid eg =this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        Set<String> remindSet=new HashSet<>(rows.length);
        Set<String> sendSet=new HashSet<>(rows.length);
        if(rows.length>0) {
            for (int row : rows) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
                if ("0".equals(entryRowEntity.getString(TASKSTATUS)) || entryRowEntity.getString(TASKSTATUS) == null) {
                    throw new KDBizException(ResManager.loadKDString("任务未下达无法提醒。", "BgTaskDispatchPlugin_46", EB_FORM_PLUGIN));
                } else {
                    String sendId = entryRowEntity.getString("modifier.id");
                    sendSet.add(sendId);
                    String personId = entryRowEntity.getString("executor.id");
                    remindSet.add(personId);
                    this.getPageCache().put(EXECUTORID, SerializationUtils.serializeToBase64(remindSet));
                    this.getPageCache().put(SENDID, SerializationUtils.serializeToBase64(sendSet));
                }
            }
            openMessage();
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要消息提醒的任务。", "BgTaskDispatchPlugin_47", EB_FORM_PLUGIN));
        }
    }

    /**
     * Shared report-process service used for building, checking, saving and deleting report
     * processes.
     */
    private final ReportProcessAggService reportProcessAggService = ReportProcessAggService.getInstance();

    /**
     * Dispatches the selected org rows. Complete rows that are dispatched, or that use the default
     * view, become new eb_taskorg records with status "1". The process distribution and report
     * processes are then created, the selected drafts are re-saved with non-default-view
     * undispatched rows left out, and the grid is reloaded. A disabled org aborts before anything
     * is saved.
     */
    private void dispatch() {
        // 下达保存
        DynamicObjectCollection entryentity=getSelectedRow(true,true);
        // Size before filtering, compared later to tell whether rows were skipped.
        int beforeRemoveSize = entryentity.size();
        //去除组织执行人为null的数据条目
        entryentity.removeIf(e -> e.get("org") == null || e.get("executor") == null);
        Long taskListOrgViewId = getTaskListOrgViewId();
        //去除未下达且组织视图不等于默认视图的条目数据
        entryentity.removeIf(e -> !"1".equals(e.getString(TASKSTATUS)) && taskListOrgViewId!=e.getLong("orgview.id") );
        int afterRemoveSize = entryentity.size();

        EntryGrid eg = (EntryGrid)this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
        Long modelId=Long.valueOf(this.getPageCache().get("KEY_MODEL_ID"));
        String taskpack = this.getPageCache().get("TASKPACK");
        Map<String, DynamicObject> map= new HashMap<>(16);
        // Model member cache, used to look up each org as a member of the Entity dimension.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());

        if(entryentity!=null && !entryentity.isEmpty()){
            Date date=new Date();
            Long userId = UserUtils.getUserId();
            entryentity.removeIf(e -> e.get("org") == null && e.get("executor") == null && e.get("supervisors") == null);
            for(DynamicObject dob:entryentity){
                long orgId = dob.getLong("org.id");
                // A disabled org member stops the whole dispatch with a tip, before any record has
                // been saved.
                Member org = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), orgId);
                if(org.isDisable()){
                    this.getView().showTipNotification(ResManager.loadResFormat("组织成员%1已禁用，不允许下达。", "ReportSchemeAssignPlugin_25", EB_FORM_PLUGIN,dob.getString("org.name")));
                    return ;
                }
                // New eb_taskorg record for the row, keyed by task list and org id for the process
                // distribution call.
                DynamicObject dynamicObject = setRowToTaskOrgData(dob, taskpack, userId.toString(), date,"eb_taskorg");
                dynamicObject.set(TASKSTATUS,"1");
                dynamicObjects.add(dynamicObject);
                String mapKey = taskpack + "_" + dob.getLong("org.id");
                map.put(mapKey, dynamicObject);
            }
        }
        // With no selected row the method ends here; nothing has been saved yet.
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "BgTaskDispatchPlugin_49", EB_FORM_PLUGIN));
            return;
        }

        Set<String> remindSet=new HashSet<>(16);
        Set<String> sendSet=new HashSet<>(16);
        // Org units of the rows getDistOrg accepts, which the distribution call receives.
        Map<Long, DynamicObject> orgUnitMap = OrgMemberUtils.getSelectOrgUnits(modelId, getDistOrg(Long.valueOf(taskpack), false));
        try {
            //任务下达
            if( !dynamicObjects.isEmpty() ){
                SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                for(DynamicObject dyn:dynamicObjects){
                    // The executor and sender values are read by property index rather than by
                    // name; an empty sender falls back to the executor.
                    String personId = dyn.get(8).toString();
                    if(!StringUtils.isEmpty(personId)) {
                        remindSet.add(personId);
                    }
                    String sendId = dyn.get(14).toString();
                    if(!StringUtils.isEmpty(sendId)) {
                        sendSet.add(sendId);
                    }else{
                        sendSet.add(personId);
                    }
                }
                this.getPageCache().put(EXECUTORID, SerializationUtils.serializeToBase64(remindSet));
                this.getPageCache().put(SENDID, SerializationUtils.serializeToBase64(sendSet));
                // The process distribution and the report-process save run in their own new
                // transaction; any exception marks it for rollback.
                try (TXHandle tx = TX.requiresNew("dispatchTask")) {
                    try {
                        BgTaskPackServiceHelper.distributionTaskProcess(modelId,getCurrentTaskId(),getDistOrg(Long.valueOf(taskpack),false),orgUnitMap,null,map);
                        //保存报表任务
                        List<BaseRptProcessRequest> saveRptProcessRequests = createReportProcess(getCurrentTaskId(), modelId, false, true);
                        reportProcessAggService.saveReportProcess(saveRptProcessRequests, modelId);
                    } catch (Exception ex) {
                        tx.markRollback();
                        throw ex;
                    }
                }

                // Marks the dispatched rows "1" in the grid so the draft save below stores them
                // with status "1".
                for (DynamicObject dynamicObject : entryentity) {
                    this.getModel().setValue(TASKSTATUS,"1",dynamicObject.getInt("seq")-1);
                }
            }
            // Partial save with isRemoveNoMatchView true: the selected drafts are deleted and
            // re-saved, except undispatched rows outside the default view, whose drafts are thus
            // removed.
            saveEntryEntiyData(taskpack,false,false,true);
            writeLog(ResManager.loadKDString("保存","BgTaskDispatchPlugin_11",EB_FORM_PLUGIN),ResManager.loadKDString("保存任务下达成功","BgTaskDispatchPlugin_12",EB_FORM_PLUGIN));
            // Fewer rows after filtering means some were skipped; when none remained, only a tip
            // is shown. Otherwise a confirm with callback "del_taskpack" offers the reminder form.
            if(beforeRemoveSize > afterRemoveSize ){
                if(afterRemoveSize==0){
                    this.getView().showTipNotification(ResManager.loadKDString("所选行不存在满足下达条件的数据。", "BgTaskDispatchPlugin_50", EB_FORM_PLUGIN));
                }else {
                    this.getView().showConfirm(ResManager.loadKDString("已完成下达,是否需要进行消息提醒?", "BgTaskDispatchPlugin_51", EB_FORM_PLUGIN), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("del_taskpack", this));
                    this.getView().showTipNotification(ResManager.loadKDString("任务下达成功，已跳过未填写完整的数据行信息。", "BgTaskDispatchPlugin_52", EB_FORM_PLUGIN));
                }
            }else{
                this.getView().showConfirm(ResManager.loadKDString("已完成下达,是否需要进行消息提醒?", "BgTaskDispatchPlugin_51",EB_FORM_PLUGIN), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("del_taskpack", this));
                this.getView().showSuccessNotification(ResManager.loadKDString("任务下达成功。", "BgTaskDispatchPlugin_53", EB_FORM_PLUGIN));
            }
        } catch (Exception ex) {
            throw ex;
        }
        refreshEntryEntity(getCurrentTaskId());
    }

    //异步按任务列表重新分配规则到模板
    private void asynDealRule(){
        String traceId = RequestContext.getOrCreate().getTraceId();
        //异步处理规则
        EpmThreadPools.CommPools.execute(() -> {
            RequestContext.getOrCreate().setTraceId(traceId);
           RuleRelationService.getInstance().reassignRuleToTemplateByTasklist(getModelId(), Long.parseLong(this.getPageCache().get("TASKPACK")),Convert.toLong(this.getPageCache().get(BIZMODEL)));
        });
        this.getView().updateView(ENTRYENTITY);
    }

    //按组织视图为当前任务的下达组织构建报表流程请求
    private List<BaseRptProcessRequest> createReportProcess(Long taskId,Long modelId,boolean isDel,boolean isAll){
        Long[] taskListIds= {Long.valueOf(this.getPageCache().get("TASKPACK"))};
        Map<Long, Map<Long, Integer>> orgIdSetViewMap = getOrgIdSetViewMap(taskId, isDel,isAll);
        Set<Long> templateIdSet = getTemplateIdSet(taskId);
        Map<Long, Map<String, Long>> pdvIdMapMap = getPdvIdMap(taskListIds);
        List<BaseRptProcessRequest> saveRptProcessRequests = new ArrayList<>(16);
        for (Map.Entry<Long, Map<String, Long>> pdvEntry : pdvIdMapMap.entrySet()) {
            Map<String, Long> pdvIdMap = pdvEntry.getValue();
            Long year = pdvIdMap.get("year");
            Long datatype = pdvIdMap.get("datatype");
            Long version = pdvIdMap.get("version");
            for (Map.Entry<Long, Map<Long, Integer>>entry:orgIdSetViewMap.entrySet()) {
                Long orgViewId = entry.getKey();
                Map<Long,Integer> orgIdRangeMap = entry.getValue();
                List<TemplateEntityDto> templateEntityDtoList = new ArrayList<>(16);
                for (Long templateId : templateIdSet) {
                    for (Map.Entry<Long,Integer> entityEntry:orgIdRangeMap.entrySet()) {
                        Long entityId = entityEntry.getKey();
                        Integer entityRange = entityEntry.getValue();
                        TemplateEntityDto templateEntityDto =
                                new TemplateEntityDto(templateId, entityId, entityRange);
                        templateEntityDtoList.add(templateEntityDto);
                    }
                }
                BaseRptProcessRequest saveRptProcessRequest =
                        new BaseRptProcessRequest(modelId, orgViewId, year, datatype, version,
                                templateEntityDtoList);
                saveRptProcessRequests.add(saveRptProcessRequest);
            }
        }
        return saveRptProcessRequests;
    }



    /**
     * Template ids linked to the sub-task through t_eb_taskreftemplate; appendIn adds the id as a
     * bound IN parameter, and the DataSet is closed by the try-with-resources block.
     */
    private Set<Long> getTemplateIdSet(Long taskId) {
        Set<Long> templateIdSet = new HashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        List<Long> taskIds = new ArrayList<>(1);
        taskIds.add(taskId);
        sqlBuilder.append("select a.ftemplateid as templateId from t_eb_taskreftemplate a, t_eb_task b where a.fid = b.fid and ");
        sqlBuilder.appendIn("b.fid", taskIds.toArray());
        try (DataSet ds = DB.queryDataSet("getTemplateIdSetByTaskIds", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row next = ds.next();
                templateIdSet.add(next.getLong("templateId"));
            }
        }
        return templateIdSet;
    }

    /**
     * Year, data type and version per task list. The join with t_eb_task yields one row per
     * sub-task, each writing the same values, so a task list without sub-tasks has no entry at
     * all.
     */
    private Map<Long, Map<String, Long>> getPdvIdMap(Long[] taskListIds) {
        Map<Long, Map<String, Long>> result = new HashMap<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();

        sqlBuilder.append("select b.fid as taskListId, b.fyearid as year, b.fdatetypeid as datatype, b.fversionid as version from t_eb_task a, t_eb_tasklist b where a.ftasklistid = b.fid and ");
        sqlBuilder.appendIn("b.fid", taskListIds);
        try (DataSet ds = DB.queryDataSet("getPdvIdMap", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row next = ds.next();
                Long taskListId = next.getLong("taskListId");
                Map<String, Long> pdvIdMap = result.computeIfAbsent(taskListId, t -> new HashMap<>(16));
                pdvIdMap.put("year", next.getLong("year"));
                pdvIdMap.put("datatype", next.getLong("datatype"));
                pdvIdMap.put("version", next.getLong("version"));
            }
        }
        return result;
    }

    /**
     * Groups the selected complete rows by view id, mapping each org to range 10. isAll selects
     * every selected row instead of only dispatched ones; isDel then skips rows whose status is
     * "0", while a null status is not skipped. A row with no view is grouped under 0, and an org
     * repeated within one view appears once.
     */
    private Map<Long,Map<Long,Integer>> getOrgIdSetViewMap(Long taskId, boolean isDel,boolean isAll) {
        Map<Long, Map<Long, Integer>> result = new HashMap<>(16);
        DynamicObjectCollection selOrgs = getSelectedRow(false,isAll);
        selOrgs.removeIf(e -> e.get("org") == null||e.get("executor")==null);

        Set<Long> orgIds = new HashSet<>(16);
        selOrgs.forEach(e -> orgIds.add(e.getDynamicObject(ORG).getLong("id")));

        for (DynamicObject selOrg : selOrgs) {
            String taskstatus = selOrg.getString(TASKSTATUS);
            if (isDel && StringUtils.equals("0", taskstatus)) {
                continue;
            }
            DynamicObject dynamicObject = selOrg.getDynamicObject(ORG);
            long id = dynamicObject.getLong("id");
            long orgViewId = selOrg.getLong("orgview.id");
            Map<Long,Integer> orgIdRangeMap=result.computeIfAbsent(orgViewId,t -> new HashMap<>(16));
            orgIdRangeMap.put(id,10);
        }
        return result;
    }

    /**
     * Returns the selected org rows in a new collection, so removing from it leaves the grid
     * unchanged. isall wins over isneedsave: isall gives every selected row, isneedsave gives
     * selected rows not dispatched, and neither gives selected dispatched rows.
     */
    private DynamicObjectCollection getSelectedRow(boolean isneedsave,boolean isall) {
        DynamicObjectCollection entryentity = new DynamicObjectCollection();
        EntryGrid eg =this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        if(isall){
            for(int row:rows){
                DynamicObject d = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
                if (d != null) {
                    entryentity.add(d);
                }
            }
        }else if(isneedsave){//选中的未下达
            for(int row:rows){
                DynamicObject d = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
                if (d != null && !"1".equals(d.getString(TASKSTATUS))) {
                    entryentity.add(d);
                }
            }
        }else{
            for(int row:rows){
                DynamicObject d = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
                if (d != null && "1".equals(d.getString(TASKSTATUS))) {
                    entryentity.add(d);
                }
            }
        }
        return entryentity;
    }

    /**
     * Rewrites draft records. With isSave, every draft of the current sub-task is deleted and the
     * whole grid saved, even when empty, which clears the drafts. Otherwise only the selected rows
     * are rewritten, after deleting drafts whose ids belong to those rows or to the deleteRowIds
     * cache. Status is kept as "1" for dispatched rows and set to "0" for the rest.
     */
    private void saveEntryEntiyData(String taskPack,boolean isShowTips,boolean isSave,boolean isRemoveNoMatchView) {
        //保存
        DynamicObjectCollection entity=null;
        if(isSave){
            entity = this.getModel().getEntryEntity(ENTRYENTITY);
        }else {
            entity = getSelectedRow(false, true);
        }

        List<DynamicObject> dylists= new ArrayList<>(16);

        if(entity!=null&&!entity.isEmpty()){
            Date date=new Date();
            Long userId = UserUtils.getUserId();
            // Only rows with org, executor and supervisors all empty are dropped.
            entity.removeIf(e -> e.get("org") == null && e.get("executor") == null && e.get("supervisors") == null);
            //该任务列表的任务默认视图id
            Long taskListOrgViewId = getTaskListOrgViewId();
            for(DynamicObject dob:entity){
                DynamicObject dynamicObject = setRowToTaskOrgData(dob, taskPack, userId.toString(), date,"eb_taskdispatchsave");
                if("1".equals(dob.getString(TASKSTATUS))){
                    dynamicObject.set(TASKSTATUS,"1");
                }else {
                    //保存状态为未下达
                    dynamicObject.set(TASKSTATUS, "0");
                }
                //如果要移除不一致的则不添加到插入队列
                if (isRemoveNoMatchView && dob.get("org") != null && dob.get("executor") != null && !"1".equals(dob.getString(TASKSTATUS)) && taskListOrgViewId!=dob.getLong("orgview.id")){
                    continue;
                }
                dylists.add(dynamicObject);
            }
        }
        try {
            //从保存表单中删除已存在的 避免主键冲突
            QFilter qFilter;
            // Deleting by sub-task also covers rows removed from the grid, so the deleteRowIds
            // cache is read only in the partial mode.
            if(isSave){
                qFilter= new QFilter("taskid","=", getCurrentTaskId());
            }else {
                qFilter=new QFilter("id","in",getDeleteRowsIds(entity));
            }
            DeleteServiceHelper.delete("eb_taskdispatchsave", qFilter.toArray());
            // A full save runs even with nothing to save so the tip and log still appear; a
            // partial save with nothing to save only deletes.
            if(!dylists.isEmpty() || isSave) {
                SaveServiceHelper.save(dylists.toArray(new DynamicObject[0]));
                writeLog(ResManager.loadKDString("保存", "BgTaskDispatchPlugin_11", EB_FORM_PLUGIN), ResManager.loadKDString("保存任务下达成功", "BgTaskDispatchPlugin_12", EB_FORM_PLUGIN));
                log.info("save success! dylists.size:"+dylists.size());
                Map<String,String> numberMap=new HashMap<>();
                if(entity!=null){
                    for(DynamicObject dynamicObject:entity) {
                        if(dynamicObject==null){
                            continue;
                        }
                        DynamicObject org = (DynamicObject) dynamicObject.get(ORG);
                        if(org==null){
                            continue;
                        }
                        numberMap.put(org.getString("id"),org.getString("number"));
                    }
                }
                if(isShowTips) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BgTaskDispatchPlugin_55", EB_FORM_PLUGIN));
                }
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Ids to delete before a partial save: the ids of the given rows, skipping new rows without an
     * id, plus the ids cached by row deletions and org replacements.
     */
    private Set<Long> getDeleteRowsIds(DynamicObjectCollection entity) {
        Set<Long> result=new HashSet<>(16);
        for (DynamicObject dynamicObject : entity) {
            if (StringUtils.isNotEmpty(dynamicObject.getString("id"))){
                result.add(dynamicObject.getLong("id"));
            }
        }
        String deleteRowIds = this.getPageCache().get("deleteRowIds");
        if (StringUtils.isNotEmpty(deleteRowIds)){
            Set<Long> set = (Set) ObjectSerialUtil.deSerializedBytes(deleteRowIds);
            result.addAll(set);
        }
        return result;
    }

    /**
     * Builds a new record of the given entity from an org row, for the current sub-task and the
     * given task list, with range "10" and the given user as creator and modifier. The row's
     * supervisors are read from its multi-select value through fbasedataid, and one entry row is
     * written per supervisor. The view goes to orgview for drafts and to distorgview for
     * dispatched records.
     */
    private DynamicObject setRowToTaskOrgData(DynamicObject rowData, String taskpack,
                                              String userId,
                                              Date date,String entity) {
        DynamicObjectCollection col = (DynamicObjectCollection) rowData.get(SUPERVISORS);
        List<Long> supervisors=new ArrayList<>(16);
        col.forEach(o -> {
            DynamicObject fbasedataid = o.getDynamicObject("fbasedataid");
            if (fbasedataid!=null) {
                supervisors.add((Long) fbasedataid.getPkValue());
            }
        });
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entity);
        dynamicObject.set("task",Long.parseLong(taskpack));
        dynamicObject.set("taskid",getCurrentTaskId());
        dynamicObject.set("distorg",Long.valueOf(rowData.getLong("org.id")));
        dynamicObject.set("rangevalue","10");
        dynamicObject.set("executor",Long.valueOf(rowData.getLong("executor.id")));
        dynamicObject.set("creater",Long.parseLong(userId));
        dynamicObject.set("createdate",date);
        dynamicObject.set("modifier",Long.parseLong(userId));
        dynamicObject.set("modifydate",date);
        //补充，视图带入任务下达表单中
        if("eb_taskdispatchsave".equals(entity)){
        dynamicObject.set("orgview",Long.valueOf(rowData.getLong("orgview.id")));
        }else{
            dynamicObject.set("distorgview",Long.valueOf(rowData.getLong("orgview.id")));
        }
        DynamicObjectCollection dcs = dynamicObject.getDynamicObjectCollection(ENTRYENTITY);
        for (Long supervisor : supervisors) {
            DynamicObject supervisorRow = new DynamicObject(dcs.getDynamicObjectType());
            supervisorRow.set("supervisor", supervisor);
            dcs.add(supervisorRow);
        }
        dynamicObject.set("entryentity",dcs);
        return dynamicObject;
    }

    /**
     * Reacts to edits of the task list, an org or the org text in the form.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Reloads everything for the newly chosen task list: header, cached business model and
        // TASKPACK, sub-task grid (which makes the first sub-task current) and its org grid.
        // Clearing the list empties both grids and resets the cached ids to "", which the id
        // getters read as 0.
        if (key.equals(TASKLIST)) {// 任务列表.
            // 当前任务列表.
            DynamicObject newValueObj = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if(newValueObj!=null){
                String desc = newValueObj.getString("description");
                if(desc!=null){
                    this.getModel().setValue(TASKLISTDESC,desc);
                }
                fillTaskListInfo(newValueObj.getLong("id"));
                //更新缓存业务模型
                String bizmodelid = newValueObj.getString("bizmodel.id");
                this.getPageCache().put(BIZMODEL,bizmodelid);
                this.getPageCache().put("TASKPACK",newValueObj.getString("id"));
                //根据当前任务列表获取当前任务列表的所有任务
                refreshTaskEntryEntity(newValueObj.getLong("id"));
                refreshEntryEntity(getCurrentTaskId());
                //加载前选中第一行
                EntryGrid control = (EntryGrid) this.getView().getControl(TASK_ENTRYENTITY);
                control.selectRows(0);
            } else {
                this.getModel().deleteEntryData(TASK_ENTRYENTITY);
                this.getModel().deleteEntryData(ENTRYENTITY);
                removeCache();
                fillTaskListInfo(0L);
            }
        }else if(ORG.equals(key)){
            //org变化时，同时改变执行人、责任人
            DynamicObject oldValueObj = (DynamicObject) e.getChangeSet()[0].getOldValue();
            // A first org in a row, or no task list in the cache, needs no status check.
            if(oldValueObj==null || this.getPageCache().get("TASKPACK")==null){

            }else {
                Set<Long> orgIds= new HashSet<>(16);
                orgIds.add(oldValueObj.getLong("id"));
                // An org whose process for the current sub-task is underway or completed cannot be
                // replaced; the old org is written back.
                Set<Long> statusSet = checkStatus(Long.valueOf(this.getPageCache().get("TASKPACK")), orgIds);
                if(statusSet.contains(oldValueObj.getLong("id"))){
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织的任务分配记录已经执行，不能再修改。", "BgTaskDispatchPlugin_60", EB_FORM_PLUGIN));
                    this.getModel().setValue(ORG,oldValueObj.getString("id"), e.getChangeSet()[0].getRowIndex());
                }
            }
            // The row's executor, text and supervisors follow whatever org the row holds now,
            // which is the old org when it was just restored.
            int index = e.getChangeSet()[0].getRowIndex();
            DynamicObject d = (DynamicObject) this.getModel().getValue(ORG, index);
            if(d!=null){
                String executor = d.getString("executor.id");
                Long supervisors = d.getLong("owner.id");
                this.getModel().setValue(EXECUTOR,executor,index);
                this.getModel().setValue(ORG+"text",d.getString("name"),index);
                if(supervisors!=null) {
                    this.getModel().setValue(SUPERVISORS, new Long[]{supervisors}, index);
                }else{
                    this.getModel().setValue(SUPERVISORS, new Long[]{}, index);
                }
            }
        }else if("orgtext".equals(key)){
            //orgtext
            String newOrgText = (String) e.getChangeSet()[0].getNewValue();
            String oldOrgText = (String) e.getChangeSet()[0].getOldValue();
            int index= e.getChangeSet()[0].getRowIndex();
            // Clearing the text of a dispatched row is undone with a tip; clearing it on any other
            // row also clears the org and the view.
            if(StringUtils.isEmpty(newOrgText)){
                if (StringUtils.isNotEmpty(oldOrgText) && "1".equals((String) this.getModel().getValue(TASKSTATUS,index))){
                    this.getView().showTipNotification(ResManager.loadKDString("取消任务下达后才可进行修改。", "BgTaskDispatchPlugin_56", EB_FORM_PLUGIN));
                    this.getModel().setValue("orgtext",oldOrgText,index);
                    return;
                }
                this.getModel().setValue(ORG,null,index);
                this.getModel().setValue("orgview",null,index);
            }
        }
    }

    /**
     * Writes "" instead of removing the keys, so getTaskPackId and getCurrentTaskId return 0
     * afterwards.
     */
    private void removeCache(){
        this.getPageCache().put("TASKPACK","");
        this.getPageCache().put("currentTaskId","");
    }

    /**
     * Copies data type, year, version and catalog of the task list into the header; id 0 clears
     * them.
     */
    private void fillTaskListInfo(long taskPackId) {
        if(taskPackId!=0) {
            DynamicObject dynamicObject=BusinessDataServiceHelper.loadSingle(taskPackId,"eb_tasklist","datatype,year,version,catalog");
            if (dynamicObject!=null){
                this.getModel().setValue("datatype", dynamicObject.getLong("datatype.id"));
                this.getModel().setValue(BD_YEAR, dynamicObject.getLong("year.id"));
                this.getModel().setValue("version", dynamicObject.getLong("version.id"));
                this.getModel().setValue("catalog", dynamicObject.getString("catalog"));
            }
        }else {
            this.getModel().setValue("datatype", "");
            this.getModel().setValue(BD_YEAR, "");
            this.getModel().setValue("version", "");
            this.getModel().setValue("catalog", "");
        }
    }

    /**
     * Opens the org member F7 for the first selected org row; it requires a selected row.
     * Dispatched rows are blocked. The F7 is multi-select on the model's Entity dimension, without
     * the root, permission checks or disabled members, and excludes numbers ending in
     * "offsetentry". It uses the row's view, or the default view, and preselects the row's org.
     * The result returns under "org" to fillOrg.
     */
    private void openOrgF7() {
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        int row = selectRows[0];
        DynamicObject org=(DynamicObject) this.getModel().getValue(ORG,row);
        DynamicObject orgView=(DynamicObject) this.getModel().getValue("orgview",row);

        if(this.getModel().getValue(TASKLIST)==null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择任务列表。", "BgTaskDispatchPlugin_48", EB_FORM_PLUGIN));
            return;
        }
        //已下达的行不允许选择
        if(org!=null){
            if("1".equals((String)this.getModel().getValue(TASKSTATUS,row))) {
                this.getView().showTipNotification(ResManager.loadKDString("取消任务下达后才可进行修改。", "BgTaskDispatchPlugin_56", EB_FORM_PLUGIN));
                return;
            }
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "org");
        Long modelId = getModelId();
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,
                NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber()),
                ListSelectedRow.class.getName());
        f7Param.setBusModelId(getBizModelId());
        f7Param.setCanSelectRoot(false);
        f7Param.setVerifyPermission(false);
        f7Param.setShowDisableVisible(false);
        if(orgView!=null){
            f7Param.setViewId(orgView.getLong("id"));
        }else {
            f7Param.setViewId(getTaskListOrgViewId());
        }
        f7Param.addCustomFilter(new QFilter("number", "not like", "%offsetentry"));
        if (org != null) {
            f7Param.setSelectId(org.getLong("id"));
        }
        NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
    }

    /**
     * Narrows or blocks an F7 before it opens. The task list F7 lists only lists of the cached
     * model whose business model and year match and that contain at least one sub-task. The
     * executor and supervisor F7s are cancelled for dispatched rows.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (key.equals(TASKLIST)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(key)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            qFilterList.add(new QFilter("model", "=", IDUtils.toLong(this.getPageCache().get("KEY_MODEL_ID"))));
            String bizModelId = this.getPageCache().get(BIZMODEL);
            String bgYear = this.getPageCache().get(BD_YEAR);
            if (bizModelId == null || bgYear == null) {
                this.getView().showTipNotification(ResManager.loadKDString("参数为空。", "BgTaskDispatchPlugin_57", EB_FORM_PLUGIN));
                e.setCancel(true);
            }

            // Task lists of the business model and year that have sub-tasks.
            Set<Long> hasTaskIds = getHasTask(IDUtils.toLong(bizModelId), IDUtils.toLong(bgYear));
            qFilterList.add(new QFilter("id","in",hasTaskIds));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList,null));
        }
        if (EXECUTOR.equals(key)||SUPERVISORS.equals(key)) {
            int index = e.getRow();
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG,index);
            if(org!=null){
                if("1".equals((String)this.getModel().getValue(TASKSTATUS,index))) {
                    this.getView().showTipNotification(ResManager.loadKDString("取消任务下达后才可进行修改。", "BgTaskDispatchPlugin_56", EB_FORM_PLUGIN));
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * 获取任务执行列表
     *
     * @return
     */
    private List<Object[]> getDistOrg(Long taskPackId,boolean isDelorg) {
        // The selected rows are filtered as dispatch filters the rows it saves: rows without org
        // or executor, and undispatched rows not in the default view, are dropped; isDelorg
        // further drops orgs whose process is already running or finished.
        DynamicObjectCollection selOrgs = getSelectedRow(true,true);
        // Returns one pair of org id and range "10" per kept row.
        Long taskListOrgViewId = getTaskListOrgViewId();
        selOrgs.removeIf(e -> e.get(ORG)==null||e.get(EXECUTOR)==null||(!"1".equals(e.getString(TASKSTATUS))&&taskListOrgViewId!=e.getLong("orgview.id")));
        List<Object[]> distOrgs = new ArrayList<>(16);

        Set<Long> orgIds= new HashSet<>(16);
        selOrgs.forEach(e -> orgIds.add(e.getDynamicObject(ORG).getLong("id")));
        // With isDelorg true, orgs whose process is underway or completed are left out as well.
        Set<Long> statusSet = checkStatus(taskPackId, orgIds);
        for (DynamicObject selOrg : selOrgs) {
            if(isDelorg) {
                if (!statusSet.contains(selOrg.getDynamicObject(ORG).getLong("id"))) {
                    distOrgs.add(new Object[]{selOrg.getDynamicObject(ORG).getLong("id"), "10"});
                }
            }else{
                distOrgs.add(new Object[]{selOrg.getDynamicObject(ORG).getLong("id"), "10"});
            }
        }
        return distOrgs;
    }

    /**
     * 检查将要下达的任务组织是否重复，以及模板变量是否合法；
     *
     * @return
     */
    private boolean checkBeforeDispatch() {
        DynamicObjectCollection dcs = getSelectedRow(false,true);
        if (dcs == null || dcs.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择任务执行数据行。", "BgTaskDispatchPlugin_58", EB_FORM_PLUGIN));
            return false;
        }
        Map<String,String> map=new HashMap<>(16);
        for (DynamicObject dc : dcs) {
            if (dc.get(ORG) == null || dc.get(EXECUTOR) == null) {
                continue;
            }
            if (map.containsKey(dc.getDynamicObject(ORG).getString("id")) && !map.get(dc.getDynamicObject(ORG).getString("id")).equals(dc.get("seq").toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("任务执行组织不允许相同，请修改后重试。", "BgTaskDispatchPlugin_59", EB_FORM_PLUGIN));
                return false;
            }
            map.put(dc.getDynamicObject(ORG).getString("id"),dc.get("seq").toString());
        }

        Long taskPack = getTaskPackId();
        String errInfo = TemplateVarUtil.checkVarInTemplate(taskPack, ModelUtils.getBizModel(getModelId()), null, null, "dispatch");
        if(StringUtils.isEmpty(errInfo)){
            return true;
        }else {
            this.getView().showErrorNotification(errInfo);
            return false;
        }
    }

    /**
     * 检查选中的组织是否已经下达了报表任务
     *
     * @param taskPackId
     * @param distOrgIds
     */
    private Set<Long> checkStatus(Long taskPackId, Set<Long> distOrgIds) {

        QFilter taskListQFilter = new QFilter("id", "=", taskPackId);
        DynamicObject tasklist = QueryServiceHelper.queryOne("eb_tasklist",
            "datatype,year,version", taskListQFilter.toArray());
        String taskListStr = tasklist.getString("year") +"#"+ tasklist.getString("version")
                +"#"+ tasklist.getString("datatype") +"#";
        QFilter taskQFilter = new QFilter("tasklist", "=", taskPackId);
        DynamicObjectCollection tasks =
                QueryServiceHelper.query("eb_task", "id", taskQFilter.toArray());
        Set<Long> taskIds = new HashSet<>(16);
        tasks.forEach(e -> taskIds.add(e.getLong("id")));

        QFilter processQFilter= new QFilter("task","=",getCurrentTaskId());
        DynamicObjectCollection processes = QueryServiceHelper.query("eb_taskprocess","org,template",processQFilter.toArray());
        Map<String,String> map=new HashMap<>(16);
        // Report processes of every selected row except those with status "0" provide the
        // statuses.
        List<BaseRptProcessRequest> reportProcess = createReportProcess(getCurrentTaskId(), getModelId(), true,true);
        List<ReportProcess> reportProcessList = reportProcessAggService.getReportProcessList(reportProcess);
        for (ReportProcess process : reportProcessList) {
            String str=process.getPeriodId()+"#"+process.getVersionId()+"#"+process.getDataTypeId()+"#"+process.getTemplateId()+"#"+process.getEntityId();
            map.put(str,process.getStatus());
        }

        Set<Long> result=new HashSet<>(16);
        for(DynamicObject process:processes){
            String str=taskListStr+process.getString("template")+"#"+process.getString(ORG);
            String status=map.get(str);
            if(StringUtils.equals(status, BgTaskStateEnum.UNDERWAY.getNumber())
                    || StringUtils.equals(status, BgTaskStateEnum.COMPLETED.getNumber())){
                result.add(process.getLong(ORG));
            }
        }

        return result;
    }

    /**
     * Org ids with an underway or completed process in any sub-task of the task list, read from
     * eb_taskprocess state directly, unlike checkStatus, which uses report-process statuses of the
     * current sub-task only.
     */
    private Set<Long> getExecuteTaskOrg(Long taskListId) {
        Set<String> states= new HashSet<>(16);
        Set<Long> set= new HashSet<>(16);
        Set<Long> exeTaskId=new HashSet<>(16);
        states.add(BgTaskStateEnum.UNDERWAY.getNumber());
        states.add(BgTaskStateEnum.COMPLETED.getNumber());
        QFBuilder builder=new QFBuilder();
        DynamicObjectCollection taskRows = QueryServiceHelper.query("eb_task", "id", new QFilter("tasklist", "=", taskListId).toArray());
        if (taskRows==null) {
            return set;
        }
        for (DynamicObject taskRow : taskRows) {
            exeTaskId.add(taskRow.getLong("id"));
        }
        builder.add(new QFilter("task","in",exeTaskId));
        builder.add(new QFilter("state","in", states));
        DynamicObjectCollection dcs = QueryServiceHelper.query("eb_taskprocess", "id,org", builder.toArrays());
        if(dcs==null){
            return set;
        }
        for(DynamicObject dc:dcs){
            set.add(dc.getLong("org"));
        }
        return set;
    }

    /**
     * 返回当前模型ID
     *
     * @return
     */
    @Override
    public Long getModelId() {
        long modelId = 0L;
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result=event.getResult();
        switch (callBackId) {
            case ("del_taskpack"):
                if(MessageBoxResult.Yes==result){
                    openMessage();
                }
                this.getView().updateView(ENTRYENTITY);
                break;
            case ("close"):
                if(MessageBoxResult.Yes==result){
                    String taskPack = this.getPageCache().get("TASKPACK");
                    saveEntryEntiyData(taskPack,true,true,false);
                    this.getView().returnDataToParent(ResManager.loadKDString("保存成功。", "BgTaskDispatchPlugin_55", EB_FORM_PLUGIN));
                }
                this.getView().invokeOperation("close");
                break;
            case ("copy"):
            case ("fileexport"):
            case ("fileimport"):
                if(MessageBoxResult.Yes == result){
                    String taskPack = this.getPageCache().get("TASKPACK");
                    saveEntryEntiyData(taskPack, true, true,false);
                    this.getModel().setDataChanged(false);
                } else{
                    refreshEntryEntity(getCurrentTaskId());
                }
                break;
            case DEL_NO_MATCH_VIEW_DATA:
                if(MessageBoxResult.Yes==result){
                    dispatch();
                    asynDealRule();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the reminder form with the serialized executor and sender sets last stored in the page
     * cache.
     */
    private void openMessage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_taskmessageremin");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam(EXECUTORID,this.getPageCache().get(EXECUTORID));
        formShowParameter.setCustomParam(SENDID,this.getPageCache().get(SENDID));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens the generic import form with the model, task list, current sub-task, default view and
     * business model, plus the task dispatch import plugin; closing it reloads the org grid
     * through "importPage".
     */
    private void fileImport(){
        Object tasklist = this.getModel().getValue(TASKLIST);
        if (tasklist == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择任务列表。","BgTaskDispatchPlugin_28",EB_FORM_PLUGIN));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epm_import");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("modelName", ((DynamicObject)this.getModel().getValue(MODEL)).getString("name"));

        showParameter.setCustomParam("taskListId", ((DynamicObject)tasklist).getString("id"));
        showParameter.setCustomParam("taskId", getCurrentTaskId());
        showParameter.setCustomParam("viewId",String.valueOf(getDefaultViewId()));
        showParameter.setCustomParam("bizModelId",String.valueOf(getBizModelId()));
        showParameter.setCaption(ResManager.loadKDString("任务执行 - 引入","BgTaskDispatchPlugin_61",EB_FORM_PLUGIN));
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin("kd.epm.eb.formplugin.task.importAndExport.TaskDispatchImportPlugin");
        CloseCallBack callBack = new CloseCallBack(this,"importPage");
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Exports the current sub-task's dispatch data through the export plugin.
     */
    private void fileExport() {
        TaskDispatchExportPlugin.getInstance(getCurrentTaskId(),getView()).loadData();
    }

    /**
     * Business model of the task list shown in the form, or 0 when none is chosen.
     */
    private long getBizModelId() {
        DynamicObject tasklist = (DynamicObject)this.getModel().getValue(TASKLIST);
        if (tasklist == null) {
            return 0L;
        }
        return tasklist.getLong("bizmodel.id");
    }

    /**
     * Ids of the task lists of the business model and year that have at least one sub-task;
     * repeated task list ids from several sub-tasks collapse in the set.
     */
    private Set<Long> getHasTask(Long bizModelId,Long bgYear) {
        Set<Long> ids= new HashSet<>(16);
        QFilter qFilter=new QFilter(BIZMODEL,"=",bizModelId);
        QFilter qFilter1 = new QFilter(BD_YEAR,"=",bgYear);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_tasklist", "id", new QFilter[]{qFilter, qFilter1});
        if(dynamicObjects==null || dynamicObjects.size()==0){
            return ids;
        }
        Set<Long> taskpackids=new HashSet<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            taskpackids.add(dynamicObject.getLong("id"));
        }
        DynamicObjectCollection tasks = QueryServiceHelper.query("eb_task", "tasklist", new QFilter[]{new QFilter("tasklist", "in", taskpackids)});
        if (tasks==null || tasks.size()==0) {
            return ids;
        }
        for (DynamicObject task : tasks) {
            ids.add(task.getLong("tasklist"));
        }
        return ids;
    }

    /**
     * Switches the current sub-task when a row of the sub-task grid is clicked; row -1 clears the
     * current sub-task and the org grid. Unsaved edits of the previous sub-task are saved first,
     * which has to happen before the cache is updated, because the save deletes and writes drafts
     * under getCurrentTaskId.
     */
    public void cellClick(CellClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String entryKey = entryGrid.getEntryKey();
        if (TASK_ENTRYENTITY.equals(entryKey)){
            int row = evt.getRow();
            if (row == -1){
                this.getPageCache().put("currentTaskId","");
                this.getModel().deleteEntryData(ENTRYENTITY);
                return;
            }
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(TASK_ENTRYENTITY, row);
            long taskId = entryRowEntity.getLong("taskid");
            String currentTaskId = this.getPageCache().get("currentTaskId");
            if( StringUtils.isNotEmpty(currentTaskId) && this.getModel().getDataChanged()){
                String taskPack = this.getPageCache().get("TASKPACK");
                saveEntryEntiyData(taskPack, true, true,false);
            }
            this.getPageCache().put("currentTaskId",String.valueOf(taskId));
            refreshEntryEntity(taskId);
        }
    }

    /**
     * Required by CellClickListener; double clicks need no handling here.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    //需要校验，若存在组织现有视图与当前选中视图不同，则需要提示用户（视图一致 直接下达）
    private boolean checkExistNoMatchView() {
        DynamicObjectCollection dcs = getSelectedRow(false, true);
        Long defaultViewId = getTaskListOrgViewId();
        for(DynamicObject dc:dcs){
            if(dc.get("org")!=null && dc.get("executor")!=null && (!"1".equals(dc.getString(TASKSTATUS)) && defaultViewId!=dc.getLong("orgview.id"))){
                //存在已保存但是组织的视图冲突
                DynamicObject viewObject = QueryServiceHelper.queryOne("eb_dimensionview", "name", new QFilter("id", "=",defaultViewId).toArray());
                this.getView().showConfirm(ResManager.loadResFormat("目前组织视图选择为“%1视图”，存在不同组织视图的下达记录，是否确认删除非“%2视图”的暂存下达记录？","BgTaskDispatchPlugin_76",EB_FORM_PLUGIN,viewObject.getString("name"),viewObject.getString("name")),MessageBoxOptions.YesNo,new ConfirmCallBackListener(DEL_NO_MATCH_VIEW_DATA,this));
                return true;
            }
        }
        return false;
    }

    /**
     * Default org view for the model, business model and task list of the form, as given by
     * BgTaskDeployListService.
     */
    private Long getTaskListOrgViewId(){
        return BgTaskDeployListService.getInstance().getDefaultViewId(getModelId(),getBizModelId(),getTaskPackId());
    }


}

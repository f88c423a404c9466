package kd.epm.eb.formplugin.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTaskOrg;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.reportview.CommonUtils;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.command.SaveCommand;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

import org.apache.commons.collections4.CollectionUtils;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission, BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, EbMembPerm, IRptMutexSupport, EntryGridBindDataListener, FilterContainerInitListener, MainPage{


    private AbstractReportPlugin abstractReportPlugin =null;

    private Long modelId = 0L;


    @Override
    public void workFlowStatusChanged(){
        // Buttons are updated only when both a process and a report are cached for the current
        // selection.
        if (StringUtils.isNotEmpty(getPageCache().get("current_processid")) && StringUtils.isNotEmpty(getPageCache().get("current_rpt"))) {
            // When the page is opened from the relation graph it is read-only, whatever the
            // approval state.
            if(isFromRelationGraph()){
                getView().setEnable(Boolean.valueOf(false),new String[]{ "save",  "delattachement", "btn_import_data",  "btn_export_template", "currency_convert", "btn_attachement"  });
                getView().setVisible(false, new String[] {  "cancelcommit" });
                getView().setVisible(false, new String[] { "commit" , "approved" });
            }else {
                int existApproveBill = BgTaskExecuteHelper.isExistApproveBill(IDUtils.toLong(getPageCache().get("current_report_id")));
                // The approval state from isExistApproveBill must be 0 to 3. Any other value
                // throws an exception with an empty message.
                switch (existApproveBill) {
                    case 0:
                        getView().setEnable( true, new String[] {  "save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert","btn_attachement"});
                        getView().setVisible(true, new String[] {  "commit" });
                        getView().setVisible(false, new String[] {  "cancelcommit" , "approved" });
                        break;
                    case 1:
                        // Unlike the other states, btn_attachement is left as it was here.
                        getView().setEnable( false, new String[] {  "save", "delattachement", "btn_import_data", "btn_export_template",  "currency_convert"});
                        getView().setVisible(true, new String[] {  "cancelcommit" });
                        getView().setVisible(false, new String[] {  "commit" , "approved" });

                        break;
                    case 2:
                        getView().setVisible(true, new String[] {  "approved" });
                        getView().setVisible(false, new String[] {  "commit","cancelcommit" });
                        // "approved" is shown but disabled, so it only shows the state.
                        getView().setEnable( false, new String[] {  "save" ,"delattachement", "btn_import_data","btn_export_template", "approved", "currency_convert"});
                        break;
                    case 3:
                        getView().setEnable( true, new String[] {  "save" ,"delattachement", "btn_import_data","btn_export_template",  "currency_convert","btn_attachement"});
                        getView().setVisible(false, new String[] {  "cancelcommit", "approved" });
                        // Commit stays hidden when this is an approval bill, even though editing
                        // is enabled again.
                        if (isApproveBill()){
                            getView().setVisible(false, new String[] {  "commit" });
                        }else {
                            getView().setVisible(true, new String[] {  "commit" });
                        }
                        break;
                    default:
                        throw new KDBizException("");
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
                // Answering Yes to exit with unsaved, saveable changes asks again under
                // "confirmexit". That callback then goes through the save-or-discard branch below.
                if (isModified() && canSaveReport()) {
                    String msg=ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "ReportBySchemePlugin_1", "epm-eb-formplugin", new Object[0]);
                    showConfirm(msg, "confirmexit");
                } else {
                    getView().close();
                }
            }

        } else if ("treeNodeClickCallback".equals(callBackId)|| "btncloseCallback".equals(callBackId)|| "confirmexit".equals(callBackId)|| "saveTipCallback".equals(callBackId) ) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                if (BgTaskExecuteHelper.isTaskClosed(IDUtils.toLong(getPageCache().get("current_task")))) {
                    getView().showErrorNotification(ResManager.loadKDString("该任务已禁用，无法进行此操作。", "BgTaskExecutePlugin_23", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // The flag is set before saving so the save runs as part of this callback.
                getView().getPageCache().put("callbackflag", "false");
                getReportProcessPlugin().saveReportData();
                if("treeNodeClickCallback".equals(callBackId)){
                    fireClickNodeEvent();
                }else if("saveTipCallback".equals(callBackId)) {
                    handleCommit("commit");
                }else {
                    getView().close();
                }
            } else {
                // The modified flag is cleared before navigating. This matters for
                // "saveTipCallback", since clickRefresh refuses to run while the report is
                // modified.
                if (isModified()) {
                    getReportProcessPlugin().setModified(false);
                } 
                if("treeNodeClickCallback".equals(callBackId)){
                    fireClickNodeEvent();
                }else if("saveTipCallback".equals(callBackId)) {
                    clickRefresh();
                }else{
                    getView().close();
                }
            }

        } else if ("callback_delete_attachement".equals(callBackId) || "callback_delete_cell_attachement".equals(callBackId)) {
            RptPluginCommonLogic.getInstance(this).confirmCallBack(e);
        } else if (callBackId.equals("adjustAndDecomposeConfirm")) {
            CommonUtils.checkConfirmCallBack(e, abstractReportPlugin.getPageCache(), abstractReportPlugin);
        } else if ("orgcommit".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                // This expects a selected node in the task tree. With none selected, get(0)
                // throws.
                TreeView orgtree = (TreeView) getView().getControl("tasktree");
                List<Map<String, Object>> selectedNodes = orgtree.getTreeState().getSelectedNodes();
                Map<String, Object> map = selectedNodes.get(0);
                String nodeId = (String) map.get("id");
                TreeNode cacheLeftRoot = getCacheLeftRoot();
                Set<Long> taskIds = new HashSet<>(16);
                if (cacheLeftRoot != null) {
                    TreeNode treeNode = cacheLeftRoot.getTreeNode(nodeId, 100);
                    List<TreeNode> children = treeNode.getChildren();
                    if (CollectionUtils.isNotEmpty(children)) {
                        for (TreeNode child : children) {
                            // task child node ids have three parts, the middle one being the task id
                            String id = child.getId();
                            String[] s = id.split("_");
                            if (s.length == 3) {
                                taskIds.add(Long.parseLong(s[1]));
                            }
                        }
                    }
                }
                // Type 1 means a commit check. Unfinished pre-tasks stop the org commit before it
                // runs.
                if (!checkPreTask(taskIds, 1)) {
                    return;
                }
                new CommitCommandBGMTaskOrg("orgcommit").execute(this);
                this.doRefresh();
            }
            return;
        } else if ("sortInfoConfirm".equals(callBackId)) {
            if (MessageBoxResult.Yes == e.getResult()) {
                // The flag tells the save that it comes from an item click. Answering No skips
                // saving and commits directly.
                getView().getPageCache().put("isFromItemClickSave", "true");
                new SaveCommand().execute(this);
            } else {
                this.handleCommit("commit");
            }
        } 

        // All callbacks reach the report process plugin here except "orgcommit", which returns
        // early.
        getReportProcessPlugin().confirmCallBack(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // This assumes the change set has at least one entry, and uses the first.
        Object ob = e.getChangeSet()[0].getNewValue();
        Object obOld = e.getChangeSet()[0].getOldValue();
        if(e.getProperty().getName().equals("model")) {
            Long modelId = ob == null ? null : Long.valueOf(((DynamicObject) ob).getLong("id"));
            // A cleared model is not accepted. The previous model is put back and its id is used
            // for the rest of the reset.
            if (IDUtils.isNull(modelId) && obOld != null) {
                modelId = ((DynamicObject) obOld).getLong("id");
                setModelObject(obOld);
            }
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(),modelId);
            Set<String> keys = new HashSet<>(16);
            // page cache entries kept when the model changes; all others are cleared
            Set<String> cacheToReserve = new HashSet<>(Lists.newArrayList("FormShowParameter", "lockLeftTree", "isPageDimsVisible", "qFilters",  "isShowExamineReportList"));
            // Keys are gathered first and removed in a second pass, so the cache is not changed
            // while its key set is being read.
            getPageCache().getAll().keySet().forEach(key -> {
                if(!cacheToReserve.contains(key)) {
                    keys.add(key);
                }
            });
            keys.forEach(key -> getPageCache().remove(key));
            setItemvisible(false, "flexpanelap1", "flexpanelap2", "flexpanelap21", "multrptpanel");
            this.showExamineReportListPanel(this.isShowExamineReportList());
            this.cacheModelId(modelId);
            updateModelLables();
            // Year is cleared before queryYear runs. It is then set from the "lastYear" cache
            // entry, so year never keeps a value from the old model.
            this.getModel().setValue("year",null);
            statusNumberClick("notsubmittednum");
            queryYear();
            getModel().setValue("year" ,IDUtils.toLong(getPageCache().get("lastYear")));
        }else if ("year".equals(e.getProperty().getName())){
            ChangeData[] changeSet = e.getChangeSet();
            Object newValue = changeSet[0].getNewValue();
            Object oldValue   = changeSet[0].getOldValue();
            if(newValue==null){
                // A cleared year is not accepted. The previous year is put back.
                getModel().setValue("year", Long.valueOf(((DynamicObject)oldValue).getLong("id")));
            }else {
                statusNumberClick("notsubmittednum");
            }
        }
        // Only F7 fields whose new value is a DynamicObject with a non-null id are passed on to
        // the common report logic.
        if (null != ob && ob instanceof DynamicObject && ((DynamicObject) ob).getString("id") != null && BgTaskExecuteHelper.isF7Key(e.getProperty().getName())) {
            RptPluginCommonLogic.getInstance(this).propertyChanged(e);
        }
    }



    @Override
    public void clickRefresh() {
        // A refresh would reload the current tree node and lose unsaved edits, so it is refused
        // while the report is modified.
        if (isModified()) {
            this.getView().showErrorNotification(ResManager.loadKDString("执行刷新前请先保存。", "BgTaskExecutePlugin_31", "epm-eb-formplugin", new Object[0]));
            return;
        }
        fireCurrTreeNodeClick();
    }


    /**
     * 检查前置任务
     *
     * @param type 1. 提交时调用  2. 编辑时调用
     */
    public boolean checkPreTask(Set<Long> taskIds, int type) {

        // A null set means the check fails, while an empty set has nothing to check and passes.
        if (taskIds == null) {
            return false;
        }

        if (taskIds.isEmpty()) {
            return true;
        }

        Set<Long> preTaskIds = new HashSet<>(16);
        Map<Long, String> preTasksMap = new HashMap<>(16);
        QFilter qb = new QFilter("id", "in", taskIds);
        DynamicObject[] tasks = BusinessDataServiceHelper.load("eb_task", "id,name,relytasks", qb.toArray());
        for (DynamicObject task : tasks) {
            DynamicObjectCollection preTasks = task.getDynamicObjectCollection("relytasks");
            for (DynamicObject preTask : preTasks) {
                preTaskIds.add(preTask.getLong("fbasedataid_id"));
                preTasksMap.put(preTask.getLong("fbasedataid_id"), preTask.getString("fbasedataid_id"));
            }
        }

        // None of the tasks depend on another task, so there is nothing to check.
        if (preTasksMap.isEmpty()) {
            return true;
        }

        String str = getPageCache().get("CHECK_PRETASK_RESULT");
        if (StringUtils.isNotEmpty(str)) {
            // An earlier check on this page already found some of these pre-tasks unfinished.
            // Matching one here fails at once, using the cached name and skipping the database
            // queries.
            Map<Long, String> preTaskCache =  (Map<Long, String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("CHECK_PRETASK_RESULT"));
            for (Map.Entry<Long, String> entry: preTasksMap.entrySet()) {
                if (preTaskCache.containsKey(entry.getKey())) {
                    checkPreTaskError(preTaskCache.get(entry.getKey()), type);
                    return false;
                }
            }
        }

        QFilter taskQFilter = new QFilter("task", "in", preTaskIds);

        DynamicObjectCollection taskProcesses = QueryServiceHelper.query("eb_taskprocess","id,template,org,task.name,task.id",taskQFilter.toArray());
        // Pre-tasks with no task process at all place no condition on the caller.
        if(taskProcesses.isEmpty()){
            return true;
        }
        Map<Long,String> taskIdAndName = new HashMap<>(16);

        Map<Long,List<String>> map = new HashMap<>(16);

        for (DynamicObject taskProcess :taskProcesses){
            // The key is template and org joined by '#'. It has to match the template#entity key
            // built from report processes below.
            String templateAndOrg = taskProcess.getString("template") + '#' + taskProcess.getString("org");
            Long taskId = taskProcess.getLong("task.id");
            List<String> list = null;
            if(map.containsKey(taskId)){
                list = map.get(taskId);
            }else{
                list  = new ArrayList<>(16);
            }
            list.add(templateAndOrg);
            map.put(taskId,list);
            taskIdAndName.put(taskId,taskProcess.getString("task.name"));
        }

        Long modelId = getModelId();
        Map<String, Long> dvbMap = getDVBByCurrentTaskp();
        Long datatype =dvbMap.get(SysDimensionEnum.DataType.getNumber());
        Long version = dvbMap.get(SysDimensionEnum.Version.getNumber());
        Long period = dvbMap.get(SysDimensionEnum.BudgetPeriod.getNumber());

        QFilter reportProcessQFilter = new QFilter("model", "=", modelId);
        reportProcessQFilter.and("period", "=", period);
        reportProcessQFilter.and("version", "=", version);
        reportProcessQFilter.and("datatype", "=", datatype);

        DynamicObjectCollection reportProcesses = QueryServiceHelper.query("eb_reportprocess","template,entity,status",reportProcessQFilter.toArray());
        Map<String,String> reportProcessMap = new HashMap<>(16);
        for( DynamicObject dynamicObject :reportProcesses ){

            reportProcessMap.put(dynamicObject.getString("template") +'#'+dynamicObject.getString("entity"),dynamicObject.getString("status"));
        }

        Map<Long, String> unCompleted = new HashMap<>(16);

        String errorName = null;
        boolean finishAll = true;
        Iterator it = map.entrySet().iterator();

        // A pre-task counts as finished only when every template#org pair it has a task process
        // for maps to a COMPLETED report process. A pair with no report process under the current
        // model, period, version and data type counts as unfinished.
        while(it.hasNext()){
            Map.Entry entry = (Map.Entry)it.next();
            List<String> value = (List<String>)entry.getValue();
            finishAll = true;
            for(String templateAndOrg : value){
                if(!BgTaskStateEnum.COMPLETED.getNumber().equals(reportProcessMap.get(templateAndOrg))) {
                    finishAll = false;
                    break ;
                }
            }

            if(!finishAll){
                // Only the first unfinished pre-task is named in the message. HashMap iteration
                // decides which one that is, so with several unfinished pre-tasks the named one is
                // not fixed.
                if (errorName == null) {
                    errorName = taskIdAndName.get(entry.getKey());
                }
                unCompleted.put((Long) entry.getKey(), taskIdAndName.get(entry.getKey()));
            }

        }

        // The cache entry is overwritten on every full check, with an empty map when all pre-tasks
        // are done. It is cleared when the model changes, because it is not one of the kept cache
        // keys.
        getPageCache().put("CHECK_PRETASK_RESULT", ObjectSerialUtil.toByteSerialized(unCompleted));

        if (StringUtils.isNotEmpty(errorName)) {
            checkPreTaskError(errorName, type);
            return false;
        }
        return true;
    }

    /**
     * 根据类型进行错误提示
     */
    private void checkPreTaskError(String taskName, int type) {
        // An empty name, or a type other than 1 or 2, shows nothing, but the caller still gets
        // false.
        if (StringUtils.isNotEmpty(taskName)) {
            if (type == 1) {
                getView().showErrorNotification(ResManager.loadResFormat("%1前置任务未完成，不可提交报表。",
                        "BgTaskExecutePlugin_1",
                        "epm-eb-formplugin", new Object[]{taskName}));
            } else if (type == 2) {
                getView().showErrorNotification(ResManager.loadResFormat("%1前置任务未完成，不可编辑报表。",
                        "BgTaskExecutePlugin_2",
                        "epm-eb-formplugin", new Object[]{taskName}));
            }
        }
    }
}

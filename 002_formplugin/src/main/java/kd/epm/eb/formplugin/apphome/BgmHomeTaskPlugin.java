/*
 * Counts the current user's budget task processes by state, shows the counts in clickable labels,
 * and opens the execute-task form for the label clicked. After creation it queries the processes,
 * resets rows that are in progress but belong to no submitted approval bill, counts the rows, and
 * writes the counts to the labels. The reset runs before the counting, so reset rows are counted
 * as pending. Clicks pass the label key as isFormBegin so the opened form knows which count was
 * chosen.
 */
package kd.epm.eb.formplugin.apphome;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.utils.ApproveBill.ApproveBillUtil;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 主页-当前任务插件
 *
 */
public class BgmHomeTaskPlugin extends AbstractFormPlugin {

    /**
     * The three counters begin at 0 and are incremented only by setData. Because setData runs once
     * per creation, each count reflects a single query.
     */
    private int task_submitnum;
    private int task_pendingnum;
    private  int task_allnum;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("submitnum","pendingnum","allnum");
        String parentPage = this.getView().getParentView().getPageId();
        // Saves the parent page id in the page cache under "appPageId" when listeners are
        // registered.
        this.getPageCache().put("appPageId",parentPage);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObjectCollection  dynamicObjects = queryTaskProcess();
        //校验状态，处理进行中但审批单未提交的脏数据，需要刷新状态
        checkAndHandleOldData(dynamicObjects);
        setData(dynamicObjects);
        Map<String, Integer> taskMap = addKeyToMap();
        setLableValue(taskMap);
    }

    /**
     * Each map key is also the key of a Label control, so every count goes to the label of the
     * same name.
     */
    private void setLableValue(Map<String, Integer> taskMap) {
        for (Map.Entry<String,Integer> entry:taskMap.entrySet())
        {
            ((Label) this.getControl(entry.getKey())).setText(entry.getValue().toString());
        }
    }

    /**
     * allnum counts every row, whatever its state. For example, rows in the states unstarted,
     * underway and completed give pending 1, submit 2 and all 3.
     */
    private void setData(DynamicObjectCollection dynamicObjects) {
        task_allnum = dynamicObjects.size();
        for (DynamicObject dynamicObject:dynamicObjects) {
            if(dynamicObject.getString("state").equals(BgTaskStateEnum.UNSTARTED.getNumber()))
                task_pendingnum++;
            if (dynamicObject.getString("state").equals(BgTaskStateEnum.UNDERWAY.getNumber()) || dynamicObject.getString("state").equals(BgTaskStateEnum.COMPLETED.getNumber())) {
                task_submitnum++;
            }
        }
    }

    private DynamicObjectCollection queryTaskProcess() {
        Long userId = UserUtils.getUserId();
        return QueryServiceHelper.query("eb_taskprocess", "id,task.id,task.deadline,state", new QFilter[]{new QFilter("executor","=",userId)});
    }

    private Map<String,Integer> addKeyToMap() {
        Map<String, Integer> taskMap = new HashMap<>(16);
        taskMap.put("submitnum",task_submitnum);
        taskMap.put("pendingnum",task_pendingnum);
        taskMap.put("allnum",task_allnum);
        return taskMap;
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        // Each of the six keys opens the same form and differs only in the isFormBegin value.
        switch (control.getKey()){
            case "submitnum":
            case "comingovernum":
            case "donenum":
            case "pendingnum":
            case "overnum":
            case "allnum":
                this.showForm(control.getKey());
                break;
            default:break;
        }
    }

    private void showForm(String key) {
        FormShowParameter param = new FormShowParameter();
        param.setPageId(StringUtils.join(param.getFormId(), "_", this.getView().getPageId()));
        param.setCustomParam("formid","eb_executetask");
        param.setCustomParam("showtype","10");
        param.setCustomParam("isFormBegin",key);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setFormId("eb_executetask");
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            param.setParentPageId(parentView.getPageId());
        }
        // If a view already exists under this page id, it is activated and refreshed; a new one is
        // opened only when none exists.
        IFormView childFormView = this.getView().getView(param.getPageId());
        if (childFormView != null) {
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            this.getView().showForm(param);
        }
    }

    /**
     * A row counts as dirty when its state is UNDERWAY and its id appears in no submitted approval
     * bill. Dirty rows are set back to UNSTARTED.
     */
    private void checkAndHandleOldData(DynamicObjectCollection dynamicObjects) {
        //获取审批单中已提交的状态
        Set<Long> submittedProcessids = this.getSubmitProcessIdsFromApproveBill();
        //获取任务的脏数据
        List<DynamicObject> dirtyData = dynamicObjects.stream().filter(e -> e.getString("state").equals(BgTaskStateEnum.UNDERWAY.getNumber())
                        &&!submittedProcessids.contains(e.getLong("id")))
                .collect(Collectors.toList());
        if(dirtyData == null || dirtyData.isEmpty()){
            return;
        }
        List<DynamicObject> processes = new ArrayList<>(16);
        dirtyData.forEach(
                e ->
                {
                    // Each update object holds only id and state, so only the state column is
                    // written for that process.
                    DynamicObject dy = new DynamicObject(EntityMetadataCache.getDataEntityType("eb_taskprocess"));
                    dy.set("id",e.getLong("id"));
                    dy.set("state",BgTaskStateEnum.UNSTARTED.getNumber());
                    processes.add(dy);
                    //同时设置原来的查询到的值，不必查库直接set
                    e.set("state",BgTaskStateEnum.UNSTARTED.getNumber());
                }
        );
        SaveServiceHelper.update(processes.toArray(new DynamicObject[]{}));
    }

    private Set<Long> getSubmitProcessIdsFromApproveBill() {
        Set<Long> processIds = new HashSet<>(16);
        // Loads bills with billstatus "B" whose rptProcessType is not the REPORT index, then
        // collects the process ids parsed from each entry's taskprocessjson. Entries with empty
        // JSON are skipped.
        DynamicObject[] bills = BusinessDataServiceHelper.load("eb_approvebill", "id,entryentity.taskprocessjson",
                new QFilter[]{new QFilter("billstatus","=","B"),new QFilter("rptProcessType","!=", ProcessTypeEnum.REPORT.getIndex()+"")});
        if(bills!= null && bills.length > 0){
            for(DynamicObject d:bills){
                DynamicObjectCollection entryentity = d.getDynamicObjectCollection("entryentity");
                for (DynamicObject object : entryentity){
                    String json = object.getString("taskprocessjson");
                    if(StringUtils.isNotEmpty(json)){
                       processIds.addAll(ApproveBillUtil.getTaskProcessIdSet(json));
                    }
                }
            }
        }
        return processIds;
    }

}

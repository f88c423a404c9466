package kd.epm.eb.formplugin.decompose.plugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.decompose.DecDimensionUtil;
import kd.epm.eb.business.decompose.entity.DecDimension;
import kd.epm.eb.business.decompose.entity.SchemeType;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.business.decompose.service.DecomposeTaskService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.DecomposeStatus;
import kd.epm.eb.common.decompose.DynamicObjectUtil;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.enums.AadType;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustDeomposeStatus;
import kd.epm.eb.common.utils.adjustdecompose.AdjustUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * Form plugin for a decomposition task. It saves or submits the decomposition grid as log records,
 * and in ADJUST schemes it also writes adjust records.
 */
public class DecomposeTaskPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, ItemClickListener, TreeNodeClickListener, RowClickEventListener
        , TabSelectListener, CellClickListener, BeforeF7SelectListener{

    private DecomposeTaskService decomposeTaskService = DecomposeTaskService.getInstance();

    /**
     * Entries from this plugin are logged under the DataDecomposeService category.
     */
    private static final Log log = LogFactory.getLog(DataDecomposeService.class);

    /**
     * isSubmit false only saves the logs with submitflag 0. isSubmit true also marks leaves and
     * the current dimension, locks the grid, writes adjust records in ADJUST schemes, saves to
     * OLAP and moves to the next tab.
     */
    private void submitDecLog(boolean isSubmit){
        validScheme();
        getPageCache().put("change_flag_cache", "0");

        String schemeType = getSchemeType();

        DynamicObject scheme = (DynamicObject)getModel().getValue("scheme");

        IModelCacheHelper modelCacheContext = ModelCacheContext.getOrCreate(this.getModelId());

        DecDimension thisDecDimension =  JSON.parseObject(getPageCache().get("thisDecDimensionCache"),DecDimension.class);

        if (thisDecDimension == null) {
            return;
        }
        // Long.parseLong throws if currentTaskId is missing from the page cache.
        Long taskId = Long.parseLong(getPageCache().get("currentTaskId"));
        DynamicObject task = getTask(taskId);
        if(TaskStatus.DONE.getValue() == task.getInt("status")){
            getView().showTipNotification(ResManager.loadKDString("任务状态为已处理，不可提交或保存。","DecomposeTaskPlugin_12","epm-eb-formplugin",new Object[0]));
            return;
        }
        if (TaskStatus.DONE.getValue().equals(thisDecDimension.getStatus())) {
            getView().showTipNotification(ResManager.loadKDString("已分解数据不可再次提交或保存。","DecomposeTaskPlugin_1","epm-eb-formplugin",new Object[0]));
            return;
        }

        DynamicObjectCollection entryEntity = getModel().getEntryEntity("tree_entryentity");
        DynamicObjectCollection decomposeLogs = new DynamicObjectCollection();
        DynamicObjectCollection decomposeAdjusts = new DynamicObjectCollection();
        Set<Long> idList = new HashSet<>(16);
        Set<Long> pidList = new HashSet<>(16);
        HashMap<Long, BigDecimal> pendingtrialMap = new HashMap<>(16);
        HashMap<Long, BigDecimal> changeMap = new HashMap<>(16);

        // Holds the id of the most recent row with pid 0, so each child row is linked to the
        // parent row above it. This relies on the grid listing every parent before its children;
        // child rows above any parent get 0.
        Long parent = 0L;
        for (DynamicObject entryRowEntity : entryEntity) {
            long id = entryRowEntity.getLong("id");
            long pid = entryRowEntity.getLong("pid");
            //分解值
            BigDecimal value = getNewSaveAmount(entryRowEntity.getBigDecimal("tab_value"));
            //实际分解值
            BigDecimal change = getNewSaveAmount(entryRowEntity.getBigDecimal("tab_change"));
            //待分配值
            BigDecimal pendingtrial = getNewSaveAmount(entryRowEntity.getBigDecimal("tab_pendingtrial"));
            String srcdimensionjson =  entryRowEntity.getString("tab_dimensionjson");
            Map<String,String> srcdimensionMap = decomposeTaskService.stringtoMap(srcdimensionjson);
            if (pid != 0) {//子节点

                idList.add(id);

                DynamicObject log = BusinessDataServiceHelper.newDynamicObject("eb_decompose_log");
                log.set("id", id);
                log.set("pid", pid);
                log.set("task",taskId);
                // value stores the actual decomposed amount (tab_change), not the target
                // tab_value.
                log.set("value", change);
                log.set("change", change);
                log.set("pendingtrial", pendingtrial);
                log.set("parent", parent);
                log.set("issueflag",entryRowEntity.getString("issueflag"));
                log.set("srcdimensionjson", AdjustUtil.toJsonString(srcdimensionMap));

                List<DecDimension> list = DecDimensionUtil.getDecDimensionListFromSrc(modelCacheContext, srcdimensionjson,scheme);

                if (isSubmit){//提交分解表
                    // An empty sub-dimension list means this node cannot be decomposed further.
                    if (list.size() < 1) {//没有子节点，说明为最末级，标记为末级
                        log.set("status", DecomposeStatus.LEAF.getValue());
                    }
                    if(SchemeType.ADJUST.getValue().equals(schemeType)){
                        boolean isLeaf = false;
                        if (list.size() < 1) {//没有子节点，说明为最末级，标记为末级
                            isLeaf = true;
                        }
                        // Rows whose actual decomposed amount is zero produce no adjust record.
                        if(BigDecimal.ZERO.compareTo(change)!=0){//实际分解为0不生成
                            decomposeAdjusts.add(getAdjustDynamicObject(id,modelCacheContext,entryRowEntity,isLeaf));
                        }
                    }
                    // The current decomposition dimension is written into the log only on submit.
                    DecDimensionUtil.setDecDimension(log,thisDecDimension);// 在每个分解数据中记录
                    log.set("submitflag", "1");
                } else {// 保存分解表
                    log.set("submitflag", "0");
                }
                decomposeLogs.add(log);
            }else{
                parent = id;//父节点的ID
                pidList.add(parent);
                pendingtrialMap.put(parent,pendingtrial);
                changeMap.put(parent,change);

                // On submit, a parent row whose target differs from its actual decomposed value is
                // rejected only when its metric member aggregates. This return happens before any
                // delete or save, so nothing is written.
                if (isSubmit && value.compareTo(change)!=0){
                    //校验指标是否为最末级指标, 若不是末级不允许提交
                    Member metricMember = decomposeTaskService.getMemberFromJson(modelCacheContext,srcdimensionMap,SysDimensionEnum.Metric.getNumber(),0L);
                    if(metricMember.hasAgg()){
                        getView().showTipNotification(ResManager.loadKDString("分解目标值不等于分解值，不允许提交。","DecomposeTaskPlugin_6","epm-eb-formplugin",new Object[0]));
                        return;
                    }
                }
            }
        }

        // If the grid has no child rows, nothing is written and no message is shown.
        if (decomposeLogs.size() > 0) {
            QFilter qFilter = new QFilter("id", "in", idList);
            // Existing logs with the child ids are deleted first, then saved again with the same
            // ids. Repeated saves therefore replace the rows instead of adding more.
            DeleteServiceHelper.delete("eb_decompose_log", qFilter.toArray());

            SaveServiceHelper.save(decomposeLogs.toArray(new DynamicObject[0]));//新的日志数据

            // Parent logs are reloaded by id. Their pending and actual values are refreshed from
            // the grid, and they are marked DONE only on submit.
            DynamicObject[] logs = decomposeTaskService.queryDecLogsByIds(pidList);
            for (DynamicObject log : logs) {
                if (isSubmit) {
                    log.set("status", DecomposeStatus.DONE.getValue());
                }
                log.set("pendingtrial", pendingtrialMap.get(log.getLong("id")));
                log.set("change", changeMap.get(log.getLong("id")));
            }
            SaveServiceHelper.save(logs);

            updateDecomposeTask(task, thisDecDimension, entryEntity,isSubmit);

            if (isSubmit) {
                if(SchemeType.ADJUST.getValue().equals(schemeType)){
                    updateAdjustSub(taskId);
                    saveDecomposeAdjusts(decomposeAdjusts);
                }
                olapSave(entryEntity,modelCacheContext);
                activeNextTab();
                getView().showSuccessNotification(ResManager.loadKDString("提交成功。","DecomposeTaskPlugin_4","epm-eb-formplugin",new Object[0]));
            } else {
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。","DecomposeTaskPlugin_10","epm-eb-formplugin",new Object[0]));
            }
        }

    }

    /**
     * 分解调整子表数据 状态修改 已分解
     */
    private void updateAdjustSub(Long taskId){
        // Headers are selected because one of their sub rows points to this task. Every sub row
        // loaded with them is then set to FINISHED.
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", this.getModelId());
        builder.add("eb_decomposeadjustsub.decomposetask", "=", taskId);

        DynamicObject[] adjusts =  BusinessDataServiceHelper.load("eb_decomposeadjust", "eb_decomposeadjustsub.status",builder.toArray());
        for(DynamicObject adjust : adjusts){
            DynamicObjectCollection dynamicObjects = adjust.getDynamicObjectCollection("eb_decomposeadjustsub");
            for(DynamicObject dynamicObject : dynamicObjects){
                dynamicObject.set("status", AdjustDeomposeStatus.FINISHED.getNumber());
            }
        }
        SaveServiceHelper.save(adjusts);
    }

    private void updateDecomposeTask(DynamicObject task){
        DynamicObjectUtil.init2Update(task);
        SaveServiceHelper.save(new DynamicObject[]{task});
    }

    private void updateDecomposeTask(DynamicObject task,DecDimension thisDecDimension,DynamicObjectCollection entryEntity,boolean isSubmit){
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Long taskId = task.getLong("id");
        // Every save or submit sets the task back to START, whatever its earlier status.
        task.set("status", TaskStatus.START.getValue());
        String newDecdimensionjson = task.getString("decdimensionjson");
        if (isSubmit) {
            thisDecDimension.setStatus(DecomposeStatus.DONE.getValue());
            updateTreeNodeStatus(DecomposeStatus.DONE.getText());

            // 锁定分解表
            for (int i = 0; i < entryEntity.size(); i++) {
                // Submitting locks the editable value columns of every row, then the agent field
                // and the toolbar actions.
                view.setEnable(false, i, "tab_result", "tab_change", "tab_ratio");
            }
            view.setEnable(false, "decompose_agent", "dec_save", "dec_submit", "clear_value","btn_import");
        }
        // 更改代理
        String agent = (String) getModel().getValue("decompose_agent");
        thisDecDimension.setAgent(agent);
        // The next submitDecLog reads this cached copy, including the status and agent set here.
        getPageCache().put("thisDecDimensionCache", JSON.toJSONString(thisDecDimension));// 短期缓存当前分解维度
        newDecdimensionjson = DecDimensionUtil.setThisDecDimension(newDecdimensionjson,thisDecDimension);
        getPageCache().put("thisDecdimensionjsonCache", newDecdimensionjson);// 短期缓存当前分解维度

        //保存目标表的分解维度
        task.set("decdimensionjson",newDecdimensionjson);

        updateDecomposeTask(task);

        DynamicObjectCollection targetEntryEntity = getModel().getEntryEntity("target_entryentity");
        // Only the first target row whose targetid equals this task is refreshed.
        for(int i = 0 ; i < targetEntryEntity.size() ; i ++) {
            DynamicObject entry = (DynamicObject) targetEntryEntity.get(i);
            Long targetid = entry.getLong("targetid");
            if (taskId.equals(targetid)) {
                model.setValue("target_decdimensionjson", newDecdimensionjson, i);
                model.setValue("target_status", TaskStatus.getTextByValue(task.getInt("status")),i);
                break;
            }
        }

        setEntryGridColor("target_entryentity","target_status");
    }

    private void updateTreeNodeStatus(String status){
        DynamicObjectCollection treeEntryEntity = this.getModel().getEntryEntity("tree_entryentity");
        for(int i = 0 ; i < treeEntryEntity.size() ; i ++) {
            DynamicObject entry = (DynamicObject) treeEntryEntity.get(i);
            long pid = entry.getLong("pid");
            // Only top-level rows (pid 0) show the decomposition status.
            if (pid == 0) {
                getModel().setValue("tab_status", status, i);
            }
        }
    }

    /**
     * Finds stored adjust records by hashcode first, then matches them exactly with
     * isEqualJsonStr, because different dimension maps can share a hashcode. A matching record
     * gets its dataset overwritten and the new sub rows appended; a record with no match is
     * inserted whole. If several stored records match, each one gets the sub rows.
     */
    private void saveDecomposeAdjusts(DynamicObjectCollection decomposeAdjusts){
        //查询的hashcode 列表
        List<Integer> hashcodeList = new LinkedList<>();
        for(DynamicObject adjust : decomposeAdjusts){
            hashcodeList.add(adjust.getInt("hashcode"));
        }

        QFilter qFilter = new QFilter("model", "=",this.getModelId());
        qFilter.and("bizmodel", "=", this.getBizModelId());
        qFilter.and("hashcode", "in", hashcodeList);
        String selectProperties = "dataset,dimensionjson,eb_decomposeadjustsub.status,eb_decomposeadjustsub.type,eb_decomposeadjustsub.pendingtrial,eb_decomposeadjustsub.adjusttrial,eb_decomposeadjustsub.fixtrial,eb_decomposeadjustsub.modifyoperator,eb_decomposeadjustsub.modifytime";
        DynamicObject[] adjusts =  BusinessDataServiceHelper.load("eb_decomposeadjust",selectProperties,qFilter.toArray());

        DynamicObjectCollection newAdjusts = new DynamicObjectCollection();//数据库中没有

        for(DynamicObject adjust : decomposeAdjusts){
            boolean hasOldInDb = false;
            for(DynamicObject adjustDb : adjusts){
                if(AdjustUtil.isEqualJsonStr(adjust.getString("dimensionjson"),adjustDb.getString("dimensionjson"))){

                    adjustDb.set("dataset",adjust.getLong("dataset"));
                    //调整子表合并
                    DynamicObjectCollection adjustsubCollection = adjust.getDynamicObjectCollection("eb_decomposeadjustsub");
                    DynamicObjectCollection saveAdjustsubCollection = adjustDb.getDynamicObjectCollection("eb_decomposeadjustsub");
                    for(DynamicObject sub : adjustsubCollection){
                        // Each sub row is copied into a new object of the stored collection's type
                        // instead of moving the object from the new adjust.
                        DynamicObject savesub = new DynamicObject(saveAdjustsubCollection.getDynamicObjectType());
                        savesub.set("type", sub.get("type"));
                        savesub.set("pendingtrial", sub.getBigDecimal("pendingtrial"));
                        savesub.set("adjusttrial", sub.getBigDecimal("adjusttrial"));
                        savesub.set("fixtrial", sub.getBigDecimal("fixtrial"));
                        savesub.set("modifyoperator", sub.getLong("modifyoperator"));
                        savesub.set("modifytime", sub.getDate("modifytime"));
                        savesub.set("status", sub.getString("status"));
                        savesub.set("id", sub.getLong("id"));
                        saveAdjustsubCollection.add(savesub);
                    }
                    hasOldInDb = true;
                }
            }
            if(!hasOldInDb){
                newAdjusts.add(adjust);
            }
        }
        if(newAdjusts.size()>0){
            SaveServiceHelper.save(newAdjusts.toArray(new DynamicObject[0]));//新的调整数据
        }
        // Stored records are saved even when no new sub rows were added to them.
        SaveServiceHelper.save(adjusts);
    }

    /**
     * @param isLeaf 是否末级
     */
    private DynamicObject getAdjustDynamicObject(Long logId,IModelCacheHelper modelCacheContext,DynamicObject entryRowEntity,boolean isLeaf){

        String srcdimensionjson =  entryRowEntity.getString("tab_dimensionjson");
        Map<String,String> srcdimensionMap = decomposeTaskService.stringtoMap(srcdimensionjson);
        DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("eb_decomposeadjust");
        adjust.set("id", GlobalIdUtil.genGlobalLongId());
        adjust.set("model", this.getModelId());
        adjust.set("bizmodel", this.getBizModelId());
        adjust.set("dataset", DecDimensionUtil.getDatasetId(modelCacheContext,srcdimensionMap));
        String srcString = AdjustUtil.toJsonString(srcdimensionMap);
        adjust.set("dimensionjson", srcString);
        // Map.hashCode sums the entry hashes, so it does not depend on key order.
        // saveDecomposeAdjusts uses it only as a coarse filter before comparing the JSON.
        adjust.set("hashcode", srcdimensionMap.hashCode());
        adjust.set("md5",AdjustUtil.md5(srcString));

        adjust.set("entity",decomposeTaskService.getMemberIdFromJson(modelCacheContext,srcdimensionMap,SysDimensionEnum.Entity.getNumber()));
        adjust.set("account",decomposeTaskService.getMemberIdFromJson(modelCacheContext,srcdimensionMap,SysDimensionEnum.Account.getNumber()));
        adjust.set("budgetperiod",decomposeTaskService.getMemberIdFromJson(modelCacheContext,srcdimensionMap,SysDimensionEnum.BudgetPeriod.getNumber()));
        adjust.set("version",decomposeTaskService.getMemberIdFromJson(modelCacheContext,srcdimensionMap,SysDimensionEnum.Version.getNumber()));
        adjust.set("datatype",decomposeTaskService.getMemberIdFromJson(modelCacheContext,srcdimensionMap,SysDimensionEnum.DataType.getNumber()));
        adjust.set("audittrail",decomposeTaskService.getMemberIdFromJson(modelCacheContext,srcdimensionMap,SysDimensionEnum.AuditTrail.getNumber()));
        adjust.set("currency",decomposeTaskService.getMemberIdFromJson(modelCacheContext,srcdimensionMap,SysDimensionEnum.Currency.getNumber()));

        DynamicObjectCollection adjustsubCollection = adjust.getDynamicObjectCollection("eb_decomposeadjustsub");
        DynamicObject adjustsub = new DynamicObject(adjustsubCollection.getDynamicObjectType());
        adjustsub.set("type", AadType.DECOMPOSE.getNumber());
        adjustsub.set("pendingtrial",getNewSaveAmount(entryRowEntity.getBigDecimal("tab_pendingtrial")));
        adjustsub.set("adjusttrial", getNewSaveAmount(entryRowEntity.getBigDecimal("tab_change")));
        // fixtrial comes from tab_result, while adjusttrial comes from the actual decomposed
        // value.
        adjustsub.set("fixtrial", getNewSaveAmount(entryRowEntity.getBigDecimal("tab_result")));
        adjustsub.set("modifyoperator", UserUtils.getUserId());
        adjustsub.set("modifytime", TimeServiceHelper.now());
        // The sub row reuses the decompose log id, which links the adjust entry to its log row.
        adjustsub.set("id", logId);

        // 已下达且非末级的节点还需继续分解，其余直接完成
        if  (!"0".equals(entryRowEntity.getString("issueflag")) && !isLeaf){
            adjustsub.set("status", AdjustDeomposeStatus.START.getNumber());
        }else {
            adjustsub.set("status", AdjustDeomposeStatus.FINISHED.getNumber());
        }

        adjustsubCollection.add(adjustsub);
        return adjust;
    }


    private void beforeIssue(){
        // When the change confirmation is shown, issuing stops here and is left to the
        // confirm_issue_click handling.
        if(showChangeFlagConfirm("confirm_issue_click")){
            return;
        }
        validScheme();
        issue();
    }

}

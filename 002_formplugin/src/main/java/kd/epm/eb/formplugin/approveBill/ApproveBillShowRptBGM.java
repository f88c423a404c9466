/*
 * Opens a report form in the "reportlist" container of an approval-bill view, with the bill's
 * dimension values passed as custom parameters. showTplReport reloads the bill and calls setDimId
 * first, because the instance fields it fills (model, period, version, data type, org, org view,
 * source and template ids) are read later by getTaskProcessIds and getReportProcess. When the
 * bill's process type is not REPORT, the target is the task form and the parameters carry
 * execution-task process ids. Otherwise the target is a report preparation form and the parameters
 * carry report-process ids found over the org range. temp_id is only ever added to, so ids from
 * earlier bills stay in it if one instance is reused.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.model.utils.ModelUtil;

public class ApproveBillShowRptBGM {
    protected static final String CON_CTL_DIMORG = "dim_entity";
    protected static final String CON_CTL_DIMENSTIONJSON = "dimensionjson";
    private long model_id;
    private long dimPeriod_id;
    private long dimVersion_id;
    private long dimDatatype_id;
    private long org_id;
    private long orgview_id;
    private long source_id;
    /**
     * Template ids taken from the bill's entry rows by setDimId; getReportProcess uses them as the
     * template IN filter.
     */
    private Set<Long> temp_id = new HashSet<>(16);


    /**
     * Nothing is shown when setDimId rejects the bill, for example when it has no entries or a
     * required dimension is empty.
     */
    public void showTplReport(IFormView view, List<Long> auditors, String curNodeName, String billstatus) {
        IDataModel model = view.getModel();
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(
                model.getDataEntity().getLong("id"), "eb_approvebill");
        if(!setDimId(bill)){
            return;
        }
        // Any rptProcessType other than the REPORT index counts as task-sourced, so the task form
        // and task process ids are used.
        boolean isFromTask = ProcessTypeEnum.REPORT.getIndex() != bill.getInt("rptProcessType");
        Map<String, Object> paramsMap = buildCustomParamsMap(view, bill, isFromTask);
        // Auditors are serialized to JSON only when the list is non-empty; otherwise the key is
        // left out of the parameters.
        if(auditors != null && auditors.size() != 0){
            paramsMap.put("auditors", SerializationUtils.toJsonString(auditors));
        }
        paramsMap.put("CurrentAuditNode",curNodeName);
        paramsMap.put("billstatus",billstatus);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setTargetKey("reportlist");
        formShowParameter.setCustomParams(paramsMap);

        if (isFromTask) {
            formShowParameter.setFormId("eb_executetask");
        } else {
            DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
            if (entryentity != null) {
                // BG models open eb_rptpreparation_nbg and all other models open
                // bgm_rptpreparation; model_id comes from the bill via setDimId.
                if (ModelUtil.isBGModel(model_id)) {
                    formShowParameter.setFormId("eb_rptpreparation_nbg");
                } else {
                    formShowParameter.setFormId("bgm_rptpreparation");
                }
                Set<Long> processIds = new HashSet<>(16);
                List<String> process = new ArrayList<>(16);
                getReportProcess(view, process);
                // getReportProcess returns ids as strings, so they are parsed back to longs here
                // and collapsed into a set before serializing.
                process.forEach(e-> processIds.add(Long.parseLong(e)));
                paramsMap.put("BILL_ORGID",org_id);
                paramsMap.put("BILL_PROCESSID", SerializationUtils.toJsonString(processIds));
                if(source_id != 0){
                    paramsMap.put("source", source_id);
                }
            }
        }

        formShowParameter.setCaption(ResManager.loadKDString("审核任务","ApproveBillEditPlugin_12",
                "epm-eb-formplugin",new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        view.showForm(formShowParameter);
    }

    /**
     * Returns false when the bill has no entry rows, when any row lacks a template, when any of
     * model, period, version, data type or org is missing, or when source is 0. Template ids read
     * before a failing row or check are still added to temp_id. Only org view is optional, and 0
     * stands for no view.
     */
    public boolean setDimId(DynamicObject bill){
        DynamicObject modelid = bill.getDynamicObject("modelid");
        DynamicObject dimPeriod = bill.getDynamicObject("dim_period");
        DynamicObject dimVersion = bill.getDynamicObject("dim_version");
        DynamicObject dimDatatype = bill.getDynamicObject("dim_datatype");
        DynamicObject eborgid = bill.getDynamicObject("eborgid");
        DynamicObject orgviewid = bill.getDynamicObject("orgviewid");
        Long source  = bill.getLong("source_id");
        DynamicObjectCollection entryentity = (DynamicObjectCollection) bill.get("entryentity");
        if(entryentity != null && entryentity.size() != 0){
            for(DynamicObject object : entryentity) {
                DynamicObject tempid = (DynamicObject) object.get("tempid");
                if(tempid == null){
                    return false;
                }
                temp_id.add(tempid.getLong("id"));
            }
            if(eborgid != null && modelid != null && dimPeriod != null && dimVersion != null && dimDatatype != null && source != 0){
                model_id = modelid.getLong("id");
                dimPeriod_id = dimPeriod.getLong("id");
                dimVersion_id = dimVersion.getLong("id");
                dimDatatype_id = dimDatatype.getLong("id");
                org_id = eborgid.getLong("id");
                // orgview_id 0 makes getReportProcess take the plain descendant lookup instead of
                // the view-based range.
                if(orgviewid != null){
                    orgview_id = orgviewid.getLong("id");
                }else{
                    orgview_id = 0;
                }
                source_id = source;
            }else{
                return false;
            }
        }else{
            return false;
        }
        return true;
    }

    /**
     * Sets modelid, tabkey and approveBill for both routes, and adds task process ids and orgid
     * only for task-sourced bills. The model id from getModelId then goes through getParamsMap,
     * which throws when it is 0.
     */
    public Map<String, Object> buildCustomParamsMap(IFormView view, DynamicObject bill, boolean isFromTask) {
        Map<String, Object> paramsMap = new HashMap<>(16);
        List<String> taskProcessIds = new ArrayList<String>(16);
        DynamicObject billDy = view.getModel().getDataEntity();

        paramsMap.put("modelid", bill.getString("modelid.id"));
        paramsMap.put("tabkey", "tab_myreport");//首次默认选中我的填报页签
        if (isFromTask) {
            //执行任务id
            taskProcessIds = getTaskProcessIds(view, bill.getLong("id"));
            paramsMap.put("taskProcessIds", SerializationUtils.toJsonString(taskProcessIds));
            // org_id is only valid after setDimId has run, so this method must be called after it.
            paramsMap.put("orgid", String.valueOf(org_id));
        }
        paramsMap.put("approveBill", "2");
        long  modelId =  getModelId(view);
        return getParamsMap(paramsMap, billDy, modelId);
    }

    /**
     * Returns an empty list when the id is null or no bill matches. Otherwise it reloads the
     * bill's org, period, version, data type and template ids, expands the org to the children
     * returned by the model cache, and queries eb_taskprocess ids. The query filters on those
     * orgs, those templates, the same year, version and data type, and a task list equal to
     * source_id.
     */
    private List<String> getTaskProcessIds(IFormView view,Long approveBillId) {
        List<String> resul = new ArrayList<>(16);
        if(IDUtils.isNotNull(approveBillId)){
            QFilter qFilter = new QFilter("id","=",approveBillId);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_approvebill","eborgid,dim_datatype,dim_period,dim_version,entryentity.tempid",qFilter.toArray());
            if(null != dynamicObject){
                Long period = dynamicObject.getLong("dim_period.id");
                Long version = dynamicObject.getLong("dim_version.id");
                Long datatype = dynamicObject.getLong("dim_datatype.id");
                Set<Long> tempIds = new HashSet<>(16);
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                entryentity.forEach(e-> tempIds.add(e.getLong("tempid.id")));
                Set<Long> entityIds =  new HashSet<>(16);
                Long entity = dynamicObject.getLong("eborgid.id");
                //获取单据的组织子级
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId(view));
                Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entity);
                List<Member> entitys = modelCacheHelper.getChildren(member,true);
                entitys.forEach(e-> entityIds.add(e.getId()));
                //查询执行任务
                qFilter = new QFilter("org","in",entityIds);
                qFilter.and("template","in",tempIds);
                qFilter.and("task.tasklist.year","in",period);
                qFilter.and("task.tasklist.version","in",version);
                qFilter.and("task.tasklist.datatype","in",datatype);
                qFilter.and("task.tasklist","=",source_id);
                DynamicObjectCollection ids = QueryServiceHelper.query("eb_taskprocess", "id", qFilter.toArray());
                ids.forEach(e->
                        resul.add(e.getString("id")));
            }
        }
        return resul;
    }


    /**
     * A model id of 0 is rejected with a business exception; any other value is stored as a string
     * under "model".
     */
    public Map<String, Object> getParamsMap(Map<String, Object> paramsMap, DynamicObject billDy, long modelId) {
        if (modelId == 0)
        {
            throw new KDBizException(ResManager.loadKDString("单据体系为空","ApproveBillEditPlugin_13",
                    "epm-eb-formplugin",new Object[0]));
        }
        paramsMap.put("model",modelId+"");
        return paramsMap;
    }

    /**
     * 获取模型id
     */
    public static Long getModelId(IFormView view){
        // The page-cached "modelid" string takes priority; otherwise the view's modelId field is
        // read, and that field must be filled or getLong fails on null.
        String modelId = view.getPageCache().get("modelid");
        if(modelId == null){
            DynamicObject model = (DynamicObject) (view.getModel()).getValue("modelId");
            return model.getLong("id");
        }else {
            return Long.valueOf(modelId);
        }
    }


    /**
     * Appends the matched ids as strings to the caller's list rather than returning a new one. It
     * relies on the dimension fields and temp_id that setDimId has set.
     */
    public void  getReportProcess(IFormView view, List<String> taskProcessIds){
        Set<Long> entityIdSetByView = null;
        Long modelId = getModelId(view);
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        // With no org view the range is the org's children from the model cache. With a view,
        // MemberHelper resolves the range using the RangeEnum.VALUE_50 value.
        if(orgview_id == 0){
            Member member = orCreate.getMember(SysDimensionEnum.Entity.getNumber(), org_id);
            List<Member> children = orCreate.getChildren(member, true);
            entityIdSetByView = children.stream().map(e-> e.getId()).collect(Collectors.toSet());
        }else{
            entityIdSetByView =  MemberHelper.getEntityIdSetByView(orCreate, orgview_id,org_id, RangeEnum.VALUE_50.getValue());
        }
        // Period, data type, version and model must match exactly, while entity and template must
        // fall inside the collected sets.
        QFBuilder qfBuilder = new QFBuilder("period", "=", dimPeriod_id);
        qfBuilder.add(new QFilter("datatype", "=",dimDatatype_id));
        qfBuilder.add(new QFilter("version", "=", dimVersion_id));
        qfBuilder.add(new QFilter("model", "=", model_id));
        qfBuilder.add(new QFilter("entity", "in", entityIdSetByView));
        qfBuilder.add(new QFilter("template", "in", temp_id));

        // Template is loaded alongside id, but only id is copied out.
        DynamicObject[] fromCache = BusinessDataServiceHelper.load("eb_reportprocess", "id,template", qfBuilder.toArrays());
        for (DynamicObject dynamicObject : fromCache) {
            taskProcessIds.add(String.valueOf(dynamicObject.getLong("id")));
        }
    }
}

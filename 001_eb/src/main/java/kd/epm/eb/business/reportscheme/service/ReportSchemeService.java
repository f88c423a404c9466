/*
 * Reads and writes report schemes (eb_rptscheme), their template-to-organization allocation
 * records (eb_templateorg) and scheme variable rows in table t_eb_taskvariableset, and checks
 * whether apply bills exist. Callers share one instance from getInstance, and the class holds no
 * mutable state. saveScheme builds the scheme object, the allocation objects and the variable rows
 * first. It then writes all three inside one required transaction, marking rollback and rethrowing
 * as KDBizException if any write fails. deleteSchemes removes schemes and their allocation records
 * in one transaction, while variable rows are removed only through deleteVar.
 */
package kd.epm.eb.business.reportscheme.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.reportscheme.entity.TebScheme;
import kd.epm.eb.business.reportscheme.entity.TebTemplateAssignOrg;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;

public class ReportSchemeService {
    /**
     * Eagerly created singleton; the private constructor below means this is the only instance.
     */
    private final static ReportSchemeService instance = new ReportSchemeService();

    private ReportSchemeService() {
    }

    public static ReportSchemeService getInstance() {
        return instance;
    }


    /**
     * 查询记录eb_templateorg
     */
    public DynamicObjectCollection queryRecordBySchemeId(Long schemeId) {
        // Returns the scheme's allocation rows ordered by recordseq, with ordinary template fields
        // only; templatetype and applytemplate are not selected here.
        String selectFields = "id,template,template.number,template.name,org,org.number,org.id,org.name,allocater,allocatetime,orgrange,recordseq";
        QFilter qf = new QFilter("scheme", QCP.equals, schemeId);
        return QueryServiceHelper.query("eb_templateorg", selectFields,new QFilter[]{qf},"recordseq");

    }

    public DynamicObjectCollection querySchemeByModelId(String selectFields, Long modelId) {
        return QueryServiceHelper.query("eb_rptscheme", selectFields,new QFilter[]{new QFilter("model", QCP.equals, modelId)},"schemeseq");
    }

    public int getMaxSeq(Long modelId) {
        // Sorts the model's schemes by schemeseq descending and fetches one row, so the top value
        // is the maximum; for example, stored seqs 1, 3 and 2 give 3, and a model with no schemes
        // gives 0.
        QFilter qf = new QFilter("model", QCP.equals, modelId);
        DynamicObjectCollection list = QueryServiceHelper.query("eb_rptscheme", "schemeseq", new QFilter[]{qf},"schemeseq desc",1);
        if (list == null || list.size() == 0) {
            return 0;
        }else {
            return list.get(0).getInt("schemeseq");
        }
    }

    /**
     * 保存方案，包括eb_rptscheme、eb_templateorg
     */
    public void saveScheme(TebScheme scheme,boolean isNew) {
        // All objects are built before the transaction opens, so a missing allocation list or an
        // unloadable existing scheme throws before anything is written.
        DynamicObject schemeObj = packageSchemeObject(scheme,isNew);// 方案
        List<DynamicObject> dynamicObjectList = packageAllocateObjects(scheme);// 方案对应分配信息
        List<Object[]> varObject = packageVarObject(scheme.getVar(),scheme.getId());
        String sql = "insert into t_eb_taskvariableset(fid,fentryid,fseq,fdimension,fvariablenumber,fvariable,fvariablejsontext) values(?,?,?,?,?,?,?)";
        // TX.required joins the caller's transaction or starts one; markRollback makes the scheme
        // save, allocation save and variable insert commit together or not at all, and only the
        // original message survives in the rethrown KDBizException.
        try(TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{schemeObj});
                SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
                // A null list means the scheme has no variables, so the batch insert is skipped.
                if(varObject!=null){
                    DB.executeBatch(BgBaseConstant.epm,sql,varObject);
                }
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }

    }


    public void deleteVar(Long schemeId){
        // Removes every variable row whose fid is this scheme id; it runs in its own required
        // transaction and rolls back on failure.
        String sql = "delete from t_eb_taskvariableset where fid= "+schemeId;
        try(TXHandle tx = TX.required()) {
            try {
                DB.execute(BgBaseConstant.epm,sql,null);
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }
    /**
     * Each variable becomes an Object[7] in the insert's column order: scheme id as fid, a fresh
     * global id as fentryid, a 1-based position as fseq, then dimension, variable number, variable
     * and its JSON text; returns null for a null or empty collection.
     */
    private List<Object[]> packageVarObject(DynamicObjectCollection var,Long schemeId){
        if(var==null || var.size()==0){
            return null;
        }else{
            List<Object[]> objs = new ArrayList<>(16)  ;
            // One batch of ids sized to the collection, so id[i] pairs with row i; for three
            // variables the rows get seq 1, 2, 3 and three distinct ids.
            long[] id = GlobalIdUtil.genGlobalLongIds(var.size());
            for(int i=0;i<var.size();i++){
                int seq = i+1;
                Object[] obj = new Object[7];
                obj[0] = schemeId;
                obj[1] = id[i];
                obj[2] = seq;
                obj[3] = var.get(i).get("dimension.id");
                obj[4] = var.get(i).get("variablenumber.id");
                obj[5] = var.get(i).get("variable");
                obj[6] = var.get(i).get("variablejson");
                objs.add(obj);
            }
            return objs;
        }
    }



    /**
     * 删除方案信息。
     */
    public void deleteSchemes(List<Long> schemeIds) {
        try(TXHandle tx = TX.required()) {
            try{
                // Scheme rows are deleted first, then their allocation records by the same ids;
                // both are undone together on failure.
                DeleteServiceHelper.delete("eb_rptscheme", new QFilter[]{new QFilter("id", QCP.in, schemeIds)});
                deleteRecord(schemeIds);
            }catch (Throwable t){
                tx.markRollback();
                throw new KDBizException(t.getMessage());
            }
        }
    }

    /**
     * 删除对应的记录
     */
    public void deleteRecord(List<Long> schemeIds){
        // A null or empty list is skipped, so no delete runs with an empty IN filter.
        if (schemeIds != null && schemeIds.size() > 0) {
            DeleteServiceHelper.delete("eb_templateorg", new QFilter[]{new QFilter("scheme", QCP.in, schemeIds)});
        }
    }

    /**
     * 删除对应的记录
     */
    public void deleteRecord(Long schemeId) {
        // Single-id variant; a null id deletes nothing.
        if (schemeId != null ) {
            DeleteServiceHelper.delete("eb_templateorg", new QFilter[]{new QFilter("scheme", QCP.equals, schemeId)});
        }
    }

    /**
     * 封装方案对象
     */
    private DynamicObject packageSchemeObject(TebScheme scheme,boolean isNew) {
        DynamicObject dyScheme = null;
        // Creator, create date and scheme sequence are set only for a new scheme; an existing
        // scheme is loaded by id so those stored values are kept.
        if(isNew){
            dyScheme = getNewDynamicObject("eb_rptscheme");
            dyScheme.set("creater", scheme.getCreatorId());
            dyScheme.set("createdate", scheme.getCreateTime());
            dyScheme.set("schemeseq",scheme.getSeq());
        }else{
            dyScheme = BusinessDataServiceHelper.loadSingle(scheme.getId(),"eb_rptscheme");
        }
        // Reached when loading an existing scheme finds nothing, for example because it was
        // deleted meanwhile.
        if (dyScheme == null) {
            throw new KDBizException(ResManager.loadKDString("方案保存失败。", "ReportSchemeService_1", "epm-eb-formplugin"));
        }

        // The id is set in both branches so a new object carries the caller's id, the same id
        // written into allocation records and variable rows.
        dyScheme.set("id", scheme.getId());
        dyScheme.set("number", scheme.getNumber());
        dyScheme.set("name",scheme.getName());
        dyScheme.set("applyscope", scheme.getApplyscope());
        dyScheme.set("status", scheme.isStatus());
        dyScheme.set("description", scheme.getDescription());
        dyScheme.set("modifier", scheme.getModifierId());
        // Modify date takes the scheme's create time, not the current time.
        dyScheme.set("modifydate", scheme.getCreateTime());// 默认修改时间是创建时间
        dyScheme.set("model", scheme.getModelId());
        dyScheme.set("bizrange", scheme.getBizRangeId());
        dyScheme.set("orgview", scheme.getOrgViewId());
        return dyScheme;
    }

    private List<DynamicObject> packageAllocateObjects(TebScheme scheme) {
        List<TebTemplateAssignOrg> allocateRecords = scheme.getAllocateRecords();
        // A scheme cannot be saved without at least one allocation record.
        if (allocateRecords == null || allocateRecords.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("模板未分配组织。", "ReportSchemeService_2", "epm-eb-formplugin"));
        }
        List<DynamicObject> result = new ArrayList<>(allocateRecords.size());
        DynamicObject obj = null;
        Long templateId = 0L;
        for (TebTemplateAssignOrg allocateRecord : allocateRecords) {
            obj = getNewDynamicObject("eb_templateorg");
            templateId = 0L;
            // Type "0" stores the id in template and type "1" stores it in applytemplate; any
            // other type sets neither field, yet templatetype itself is still stored below.
            switch (allocateRecord.getTemplateType()) {
                case "0":
                    templateId = allocateRecord.getTemplateId();
                    obj.set("template", templateId);
                    break;
                case "1":
                    templateId = allocateRecord.getApplyTemplateID();
                    obj.set("applytemplate", templateId);
                    break;
            }
            obj.set("templatetype", allocateRecord.getTemplateType());
            obj.set("org", allocateRecord.getOrgId());
            obj.set("allocater", allocateRecord.getAllocatorId());
            obj.set("allocatetime", allocateRecord.getAllocateTime());
            obj.set("orgrange", allocateRecord.getOrgRange());
            // Each record is tied to the scheme by its id and keeps the caller's sequence as
            // recordseq, which the queries sort by.
            obj.set("scheme", scheme.getId());
            obj.set("recordseq", allocateRecord.getSeq());
            result.add(obj);
        }
        return result;
    }

    private DynamicObject getNewDynamicObject(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /**
     * 更新方案状态（启用/停用）
     */
    public void updateStatus(boolean status, List<Long> schemeIds) {
        // Only the fields being changed are loaded; each scheme is stamped with the current user
        // and server time, and ids that load nothing are simply absent from the save.
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        DynamicObject[] objs = BusinessDataServiceHelper.load("eb_rptscheme", "id,status,modifier,modifydate",
                new QFilter[]{new QFilter("id", QCP.in, schemeIds)});
        for (DynamicObject obj : objs) {
            obj.set("status", status);
            obj.set("modifier", userId);
            obj.set("modifydate", now);
        }
        SaveServiceHelper.save(objs);
    }

    /**
     * 加载多个方案
     */
    public DynamicObject[] loadSchemes(Long[] schemeIds) {
        // A new empty object is created only to obtain the eb_rptscheme entity type for the bulk
        // load.
        return BusinessDataServiceHelper.load(schemeIds, BusinessDataServiceHelper.newDynamicObject("eb_rptscheme").getDynamicObjectType());

    }

    /**
     * 判断是否存在相同的方案
     *
     * @param schemeId  避免和自己本身进行比较
     */
    public boolean exist(Long modelId, String field, String expectStr, Long schemeId) {
        QFilter qf1 = new QFilter("model", QCP.equals, modelId);
        // field is the column being checked, such as name or number; the match is limited to the
        // same model.
        QFilter qf2 = new QFilter(field, QCP.equals, expectStr);// 方案名称或者编码相同
        // A null or 0 id means a new scheme, so nothing is excluded; otherwise the scheme's own
        // row is excluded, so scheme 5 keeping its own name reports false.
        if (schemeId != null && schemeId != 0) {
            qf2.and(new QFilter("id", QCP.not_equals, schemeId));
        }
        return QueryServiceHelper.exists("eb_rptscheme", new QFilter[]{qf1, qf2});
    }

    public Set<String> getSchemeName(String field, String cur) {
        Set<String> set = new HashSet<>(16);
        // Prefix match on the given column across all models with no model filter; the set removes
        // duplicates, so cur "A" returns values such as "A" and "A1".
        DynamicObjectCollection query = QueryServiceHelper.query("eb_rptscheme", field, new QFilter[]{new QFilter(field, QCP.like, cur + "%")});
        for (DynamicObject dynamicObject : query) {
            set.add(dynamicObject.getString(field));
        }
        return set;
    }

    /**
     * 查询记录eb_templateorg
     */
    public DynamicObjectCollection queryRecordBySchemeId2(Long schemeId) {
        // Same query as queryRecordBySchemeId, but it adds template type and apply template fields
        // and drops org.id.
        String selectFields = "id,template,template.number,template.name,org,org.number,org.name,allocater,allocatetime,orgrange,recordseq,templatetype,applytemplate,applytemplate.name,applytemplate.number";
        QFilter qf = new QFilter("scheme", QCP.equals, schemeId);
        return QueryServiceHelper.query("eb_templateorg", selectFields,new QFilter[]{qf},"recordseq");

    }

    public DynamicObjectCollection queryApRecordBySchemeId(Long schemeId) {
        String selectFields = "id,template,template.number,template.name,org,org.number,org.name,allocater,allocatetime,orgrange,recordseq,templatetype,applytemplate,applytemplate.name,applytemplate.number";
        QFilter qf = new QFilter("scheme", QCP.equals, schemeId);
        // Keeps only records of template type "1", those that use applytemplate.
        QFilter qf1 = new QFilter("templatetype",QCP.equals,"1");
        return QueryServiceHelper.query("eb_templateorg", selectFields,new QFilter[]{qf,qf1},"recordseq");

    }


    public Map<Long,DynamicObject> getTemplateByID(Long modelId) {
        Map<Long,DynamicObject> map = new HashMap<>();
        QFilter qf = new QFilter("model", QCP.equals, modelId);
        // Report templates and apply templates of the model go into one map keyed by id; on an id
        // clash the apply template, put second, wins.
        DynamicObjectCollection rpt_templates = QueryServiceHelper.query("eb_templateentity", "id,name,number",new QFilter[]{qf});
        if(rpt_templates != null) {
            for(DynamicObject object : rpt_templates){
                map.put(object.getLong("id"),object);
            }
        }
        // The same model filter is reused for the second entity.
        DynamicObjectCollection budget_templates = QueryServiceHelper.query("eb_applytemplate", "id,name,number",new QFilter[]{qf});
        if(budget_templates != null) {
            for(DynamicObject object : budget_templates){
                map.put(object.getLong("id"),object);
            }
        }
        return map;
    }



    public Boolean isExistApReport(Long schemeId) {
        // True if any apply bill in any model refers to this scheme.
        return QueryServiceHelper.exists("eb_bgapplybill",
                new QFilter[]{new QFilter("applyscheme", QCP.equals, schemeId)});
    }

    public Boolean isExistApReport(Long model,Long schemeId,Long year,Long version,Long datatype) {
        // All five conditions are ANDed, so a match needs the same model, scheme, year, version
        // and data type.
        QFBuilder qf1 = new QFBuilder("model", QCP.equals, model);
        qf1.and("applyscheme", QCP.equals, schemeId);
        qf1.and("year",QCP.equals,year);
        qf1.and("version",QCP.equals,version);
        qf1.and("datatype",QCP.equals,datatype);
        return QueryServiceHelper.exists("eb_bgapplybill", qf1.toArrays());
    }

    public Boolean isExistCurrentApCoBill(Long modelId ,Long billId) {
        QFBuilder qf1 = new QFBuilder("id", QCP.equals, billId);
        qf1.and("model",QCP.equals,modelId);
        return QueryServiceHelper.exists("eb_bgapplybill", qf1.toArrays());
    }

    public Boolean isExistCurrentAuditBill(Long modelId, Long billId) {
        QFBuilder qf1 = new QFBuilder("id", QCP.equals, billId);
        qf1.and("model",QCP.equals,modelId);
        // Same id-and-model check as isExistCurrentApCoBill, but against eb_centralappbill.
        return QueryServiceHelper.exists("eb_centralappbill", qf1.toArrays());
    }

    public DynamicObjectCollection queryTemplateBySchemeIds(List<Long> schemeIds) {
        String selectFields = "scheme,scheme.id,scheme.name,template,template.name,allocatetime,recordseq,templatetype,applytemplate,applytemplate.name";
        QFilter qf = new QFilter("scheme", QCP.in, schemeIds);
        // Rows come back unsorted, unlike the single-scheme queries that order by recordseq.
        return QueryServiceHelper.query("eb_templateorg", selectFields,new QFilter[]{qf});


    }

    public DynamicObjectCollection queryRecordBySchemeAndTemplate(List<Long> schemeIds, List<Long> templateIds) {
        String selectFields = "scheme,scheme.id,scheme.name,template,template.name,allocatetime,recordseq,templatetype,applytemplate,applytemplate.name";
        QFilter qf = new QFilter("scheme", QCP.in, schemeIds);
        // template OR applytemplate is grouped in qf1 and then ANDed with the scheme filter, so a
        // row matches whichever template kind holds the id.
        QFilter qf1 = new QFilter("template",QCP.in,templateIds);
        qf1.or(new QFilter("applytemplate",QCP.in,templateIds));
        return QueryServiceHelper.query("eb_templateorg", selectFields,new QFilter[]{qf,qf1});
    }

    //获取表样信息
    public DynamicObjectCollection queryRecordBySchemeIds(Set<Long> schemeIds) {
        // Only type "1" records, with the scheme's create date and the organization fields added.
        String selectFields = "scheme,scheme.id,scheme.name,scheme.createdate,template,template.name,allocatetime,recordseq,templatetype,applytemplate,applytemplate.name,org,org.name,org.number,orgrange";
        QFilter qf = new QFilter("scheme", QCP.in, schemeIds);
        QFilter qf1 = new QFilter("templatetype",QCP.equals,"1");
        return QueryServiceHelper.query("eb_templateorg", selectFields,new QFilter[]{qf,qf1});

   }

    public DynamicObjectCollection getApplyRecordsByScheme(Long schemeId) {
        String selectFields = "scheme,scheme.id,org,applytemplate,orgrange,org.number";
        // QCP.in is given a single id here.
        QFilter qf = new QFilter("scheme", QCP.in, schemeId);
        QFilter qf2 = new QFilter("templatetype",QCP.equals,"1");

        return QueryServiceHelper.query("eb_templateorg", selectFields,new QFilter[]{qf,qf2});
   }

    public Boolean isSchemeClose(Long schemeId) {
        // Returns true only when the stored status reads "false", meaning the scheme is disabled;
        // a scheme that is not found yields false.
        QFilter qf = new QFilter("id", QCP.in, schemeId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_rptscheme", "status",new QFilter[]{qf});
        if (dynamicObject != null){
            String status = dynamicObject.getString("status");
            return "false".equals(status);
        }
        return false;
    }

}

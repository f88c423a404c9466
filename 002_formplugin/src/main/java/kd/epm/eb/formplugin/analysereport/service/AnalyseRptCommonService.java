/*
 * Static helpers shared by the analysis report forms. Validation helpers show a tip notification
 * on the given view and return false when a number or name fails. Other helpers seed the default
 * variable type and one parameter per dimension for a model and business model pair, fill entry
 * rows, and build a report tree grouped by business model whose leaf ids getTempIdFromTree later
 * collects. The eb_analyserpt_user rows link reports to users: updateUserAndRptRelation keeps them
 * in step with a user set, and the read-flag queries, count and update work on those same rows.
 */
package kd.epm.eb.formplugin.analysereport.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;
import kd.epm.eb.common.analysereport.constants.FilterEnum;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

public class AnalyseRptCommonService {

    /**
     * copyAdd skips these fields, so a copy gets its own id, number, name and audit fields instead
     * of the source's.
     */
    private static final Set<String> copyIngoreKeys = new HashSet<>(Arrays.asList(
            "id", "number", "name",
            "creater", "modifier", "createdate", "modifydate"
    ));


    public static boolean numberFormatCheck(String number, IFormView formView) {
        if (!CheckStringsUtil.checkNumber(number)) {
            formView.showTipNotification(ResManager.loadKDString("编码只能存在字母、数字和小数点，且不能存在连续的两个小数点以及以小数点开头和结尾。"
                    ,"AnalyseRptCommonService_0","epm-eb-formplugin",new Object[0]));
            return false;
        }
        return true;
    }
    
    /**
     * Null, empty and whitespace-only names are all rejected.
     */
    public static boolean nameFormatCheck(String name, IFormView formView) {
        if (StringUtils.isEmpty(name)
                || name.trim().length() == 0) {
            formView.showTipNotification(ResManager.loadKDString("名称不能为空",
                    "AnalyseRptCommonService_3", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Any existing record in the same model with this number counts as a duplicate, because no
     * record is excluded.
     */
    public static boolean numberOnlyCheck(String number, long modelid, String metaDataKey, IFormView formView){
        QFBuilder qf = new QFBuilder("model","=",modelid);
        qf.add("number","=",number);
        if (QueryServiceHelper.exists(metaDataKey, qf.toArrays())){
            formView.showTipNotification(ResManager.loadKDString("该编码已经存在。",
                    "AnalyseRptCommonService_1", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * currentId excludes the record being edited. For example, resaving record 5 with its own
     * number passes, but a new record with currentId 0 fails on that number.
     */
    public static boolean numberOnlyCheck(String number, long modelid, long bizmodelid, String metaDataKey, IFormView formView, long currentId){
        QFBuilder qf = new QFBuilder("model","=",modelid);
        qf.add("bizmodel","=",bizmodelid);
        qf.add("number","=",number);
        if(currentId != 0){
            qf.add("id", "!=",currentId);
        }
        if (QueryServiceHelper.exists(metaDataKey, qf.toArrays())){
            formView.showTipNotification(ResManager.loadKDString("该编码已经存在。",
                    "AnalyseRptCommonService_1", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Passes 0L, so no record is excluded from the uniqueness check.
     */
    public static boolean numberOnlyCheck(String number, long modelid, long bizmodelid, String metaDataKey, IFormView formView){
        return numberOnlyCheck(number,modelid,bizmodelid,metaDataKey,formView,0L);
    }

    /**
     * Seeding happens only when the model and business model pair has no variable type yet, so
     * later calls do nothing.
     */
    public static void checkAndBuildDefVariable(long modelid, long bizmodelid) {
        QFBuilder qf = new QFBuilder("model", "=", modelid);
        qf.add("bizmodel", "=", bizmodelid);
        if (!QueryServiceHelper.exists("eb_reportvariabletype", qf.toArray())) {
            buildAnalyseReportVariableType(modelid, bizmodelid);
        }
    }

    /**
     * Builds one Parameter variable type plus one eb_dimensionparameter per dimension of the
     * business model, and saves both inside a new transaction.
     */
    private static void buildAnalyseReportVariableType(long modelid, long bizmodelid) {
        List<DynamicObject> parameters = new ArrayList<>(20);
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelid);
        List<Dimension> dimensionList = orCreate.getDimensionListByBusModel(bizmodelid);
        for (Dimension dimension : dimensionList) {
            parameters.add(createParameter(modelid, bizmodelid, dimension));
        }

        DynamicObject[] res = new DynamicObject[] { createVariableType(modelid,bizmodelid,VariableTypeEnum.Parameter)};
        try (TXHandle tx = TX.requiresNew("saveVariableType")){
            try {
                SaveServiceHelper.save(res);
                SaveServiceHelper.save(parameters.toArray(new DynamicObject[0]));
            }catch (Exception e) {
                // On failure the transaction is marked for rollback and the exception is not
                // rethrown, so the caller gets no signal.
                tx.markRollback();
            }finally {
                // The model cache context is removed whether or not the save succeeded.
                ModelCacheContext.remove();
            }
        }
    }

    /**
     * The common columns are always copied into row roeIndex. Function rows also take showfields
     * and the record's type as functiontype. Combination rows take formula_show as formula and the
     * DimGroupTypeEnum name for the stored index as functiontype, falling back to NUMBER's name
     * when the index is empty.
     */
    public static void fillEntryEntityRow(DynamicObject object, IDataModel iDataModel,
                                          int roeIndex,String typeNumber, VariableTypeEnum variableType){
        iDataModel.setValue("id", object.getString("id"), roeIndex);
        iDataModel.setValue("number", object.get("number"), roeIndex);
        iDataModel.setValue("name", object.get("name"), roeIndex);
        iDataModel.setValue("modifier", object.get("modifier"), roeIndex);
        iDataModel.setValue("modifydate", object.get("modifydate"), roeIndex);
        iDataModel.setValue("creater", object.get("creater"), roeIndex);
        iDataModel.setValue("createdate", object.get("createdate"), roeIndex);
        iDataModel.setValue("description", object.get("description"), roeIndex);

        if(typeNumber != null){
            iDataModel.setValue("type", typeNumber, roeIndex);
        }
        if(VariableTypeEnum.Function == variableType){
            iDataModel.setValue("showfields", object.getString("showfields"), roeIndex);
            iDataModel.setValue("functiontype", object.getString("type"), roeIndex);
        }else if(VariableTypeEnum.Combination == variableType){
            iDataModel.setValue("formula", object.getString("formula_show"), roeIndex);
            String dimGroupType = object.getString("dimgrouptype");
            if(StringUtils.isNotEmpty(dimGroupType)){
                dimGroupType = DimGroupTypeEnum.getDimGroupEnumByIndex(dimGroupType).getName();
            }else{
                dimGroupType = DimGroupTypeEnum.NUMBER.getName();
            }
            iDataModel.setValue("functiontype", dimGroupType, roeIndex);
        }
    }

    /**
     * prefix is placed in front of every field read, so the same tree can be built from records
     * whose report fields sit under a reference path.
     */
    public static void buildAnalyseRptListTree(TreeNode root, Map<Object, DynamicObject> map, String prefix) {
        Map<String, List<DynamicObject>> collect = map.values().stream().collect(Collectors.groupingBy(c -> c.getString(prefix + "bizmodel.id")));
        TreeNode bizModelNode = null;
        for(Map.Entry<String, List<DynamicObject>> entry : collect.entrySet()){
            for (DynamicObject ob : entry.getValue()) {
                // Each business-model group gets one node under root, created at its first record
                // and marked with long number "bizmodel", which getTempIdFromTree uses to tell
                // group nodes from report nodes.
                if(bizModelNode == null){
                    bizModelNode = new TreeNode(root.getId(), entry.getKey(), ob.getString(prefix + "bizmodel.name"));
                    bizModelNode.setLongNumber("bizmodel");
                    root.addChild(bizModelNode);
                }

                // A record whose id is already under the group node is skipped, so duplicate
                // records add one child.
                if(bizModelNode.getTreeNode(ob.getString(prefix+"id"),20) == null){
                    bizModelNode.addChild( new TreeNode(entry.getKey(), ob.getString(prefix + "id") , ob.getString(prefix + "name")));
                }
            }
            // Resetting the node makes the next group create its own business-model node.
            bizModelNode = null;
        }
    }


    /**
     * Brings the share rows up to date with userids. For example, existing users {A,B} and new
     * userids {B,C} delete A's row and add C's row with isread '0'. An empty userids deletes every
     * share row of the report.
     */
    public static void updateUserAndRptRelation(Set<Long> userids, Long reportId, Long modelid) {
        Map<Long, Long> shareUsers = queryUseridsByReportid(reportId, modelid);
        Set<Long> deleteIds = shareUsers.entrySet().stream().filter(s -> !userids.contains(s.getValue())).map(s -> s.getKey()).collect(Collectors.toSet());
        Set<Long> addUserIds = userids.stream().filter(u -> !shareUsers.values().contains(u)).collect(Collectors.toSet());
        List<DynamicObject> objects = new ArrayList<>(addUserIds.size());
        for (Long userid : addUserIds) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_analyserpt_user");
            object.set("user",userid);
            object.set("report", reportId);
            object.set("model", modelid);
            object.set("isread",'0');
            objects.add(object);
        }
        if(deleteIds.size() > 0){
            DeleteServiceHelper.delete("eb_analyserpt_user", new QFilter[]{new QFilter("id","in",deleteIds)});
        }
        if(objects.size() > 0){
            SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Maps each share row id to its user id; deletion works on row ids while comparison works on
     * user ids.
     */
    private static Map<Long, Long> queryUseridsByReportid(Long reportId, Long modelid) {
        QFBuilder qf = new QFBuilder("report","=", reportId);
        qf.add("model","=",modelid);
        Map<Object, DynamicObject> maps = BusinessDataServiceHelper.loadFromCache("eb_analyserpt_user", "id,user.id", qf.toArrays());
        return maps.entrySet().stream().collect(Collectors.toMap(e -> (Long) e.getKey(), e -> e.getValue().getLong("user.id")));
    }


    /**
     * A new global id is generated, and the current user and time fill both the creation and the
     * modification audit fields.
     */
    private static DynamicObject createVariableType(long modelid,long bizmodelid, VariableTypeEnum value) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_reportvariabletype");
        object.set("id", DBServiceHelper.genGlobalLongId());
        object.set("number", value.getNumber());
        object.set("name", value.getName());
        object.set("varmetadatakey", value.getMetadata());
        object.set("model", modelid);
        object.set("bizmodel", bizmodelid);
        long userId = UserUtils.getUserId();
        object.set("creater", userId);
        object.set("modifier", userId);
        Date now = TimeServiceHelper.now();
        object.set("createdate", now);
        object.set("modifydate", now);
        return object;
    }

    private static DynamicObject createParameter(long modelid, long bizmodelid, Dimension dimension) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_dimensionparameter");
        object.set("id", DBServiceHelper.genGlobalLongId());
        object.set("number", dimension.getNumber());
        object.set("name", dimension.getName());
        object.set("model", modelid);
        object.set("bizmodel", bizmodelid);
        object.set("dimension", dimension.getId());
        long userId = UserUtils.getUserId();
        object.set("creater", userId);
        object.set("modifier", userId);
        Date now = TimeServiceHelper.now();
        object.set("createdate", now);
        object.set("modifydate", now);
        return object;
    }



    /**
     * Selects only ffileid from attachments whose interior id is one of fileids and whose bill
     * type is the report template.
     */
    public static DynamicObject[] getFileObj(List<String> fileids){
        String selectFields = "ffileid";
        QFilter qf = new QFilter("finterid","in",fileids);
        QFilter qf1 = new QFilter("fBillType","=","eb_analysereporttemplate");
        return BusinessDataServiceHelper.load("bos_attachment", selectFields, new QFilter[]{qf,qf1});
    }

    /**
     * Recurses into children marked "bizmodel" and parses every other child id as a Long, so those
     * leaf ids must be numeric. The node passed in is never added itself, and a null set is
     * replaced by a new one.
     */
    public static Set<Long> getTempIdFromTree(TreeNode node, Set<Long> tempids ){
        if(tempids == null){
            tempids = new HashSet<>(16);
        }
        List<TreeNode> children = node.getChildren();
        if(children!=null){
            for (TreeNode child : children) {
                String longNumber = child.getLongNumber();
                if(StringUtils.isNotEmpty(longNumber) && "bizmodel".equals(longNumber)){
                    getTempIdFromTree(child, tempids);
                } else {
                    tempids.add(Long.parseLong(child.getId()));
                }
            }
        }
        return tempids;
    }

    /**
     * Model id 0 returns an empty set without querying. A null status is treated as unread; a
     * status that is neither read nor unread adds no isread filter, so every report shared with
     * the current user is returned.
     */
    public static Set<Long> queryReadReportIds(Long modelid, String filterStatus) {
        if (modelid == 0L) {
            return new HashSet<>();
        }
        QFBuilder qf = new QFBuilder("model", "=", modelid);
        if (filterStatus == null){
            filterStatus = FilterEnum.unRead.getIndex();
        }
        if(filterStatus.equals(FilterEnum.read.getIndex())){
            qf.add("isread", "=", '1');
        }else if(filterStatus.equals(FilterEnum.unRead.getIndex())){
            qf.add("isread", "=", '0');
        }


        qf.add("user","=", UserUtils.getUserId());
        Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache("eb_analyserpt_user", "id,report.id", qf.toArrays());
        return datas.values().stream().map(d -> d.getLong("report.id")).collect(Collectors.toSet());
    }

    public static String getReportCount(boolean isRead,Long modelid) {
        String sql = "select count(*) as c from t_eb_analysereport_user where fuserid = ? and fisread = ? and fmodelid = ?";
        // isRead becomes '1' or '0' to match the stored char flag, and the count comes back as a
        // string, with "0" when no row returns.
        try (DataSet rows = DB.queryDataSet("getReportCount", DBRoute.of("EPM"), sql, new Object[]{UserUtils.getUserId(), isRead ? '1' : '0', modelid})) {
            if(rows== null || rows.isEmpty()){
                return "0";
            }
            return rows.next().getLong("c") + "";
        }
    }

    public static void updateReportRead(Long pkid) {
        QFBuilder qf = new QFBuilder("report","=", pkid);
        qf.add("user","=", UserUtils.getUserId());
        // Matches on report id and the current user, so it reads that user's share row for the
        // report.
        DynamicObject load = BusinessDataServiceHelper.loadSingleFromCache("eb_analyserpt_user", "isread", qf.toArrays());
        // The row is saved only when it exists and is still unread, so opening an already read
        // report writes nothing.
        if(load != null && !load.getBoolean("isread")){
            load.set("isread",'1');
            SaveServiceHelper.save(new DynamicObject[]{load});
        }
    }

    public static void copyAdd(IFormView View, IDataModel model) {
        Object copyId = View.getFormShowParameter().getCustomParam("copyId");
        // Nothing is copied when copyId is absent or 0, or when the source record no longer
        // exists; otherwise every field but copyIngoreKeys is copied into the current data entity.
        if(copyId != null && 0 != (long)copyId){
            DynamicObject ob = BusinessDataServiceHelper.loadSingle(copyId, model.getDataEntityType());
            if(ob == null){
                return;
            }
            DynamicObjectUtils.copy(ob, model.getDataEntity(), copyIngoreKeys);
        }
    }


    public static boolean tempIsEnable(Long tempId) {
        DynamicObject status = BusinessDataServiceHelper.loadSingle(tempId, "eb_analysereporttemplate", "status");
        // A missing template raises a business exception asking the user to refresh; otherwise the
        // template's status flag is returned.
        if(status == null){
            throw new KDBizException(ResManager.loadKDString("当前模板可能已被删除，请刷新后重试。",
                    "AnalyseRptCommonService_2", "epm-eb-formplugin", new Object[0]));
        }
        return status.getBoolean("status");
    }
}

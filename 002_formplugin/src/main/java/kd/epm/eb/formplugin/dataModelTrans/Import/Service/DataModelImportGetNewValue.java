/*
 * Maps the values and primary keys of rows being imported into a data model onto IDs in the target
 * model. updated2TargetValue picks the route for the current line: the special-field handler
 * first, then child-table rules, then the field-to-referenced-table map. Reference values go
 * through getTargetValue, which handles bad data, applies the number-based remapping and flags
 * members that already hold saved data, then falls back to getNewPKID. All working state is read
 * from and written to the passed DataModelGlobalParam and DataModelInnerParam, apart from a
 * per-thread model cache helper.
 */
package kd.epm.eb.formplugin.dataModelTrans.Import.Service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelConfig;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.DMDataCheckFile;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.DMSpecialFeildImport;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelImportUtil;

public class DataModelImportGetNewValue {

    /**
     * Holder idiom: the JVM creates the single instance when getInstance first touches this class.
     * The class has no instance fields, so the shared instance carries no state between callers.
     */
    private static class InnerClass{
        private static DataModelImportGetNewValue instance=new DataModelImportGetNewValue();
    }

    public static DataModelImportGetNewValue getInstance(){
        return DataModelImportGetNewValue.InnerClass.instance;
    }
    private DataModelImportGetNewValue(){
    }

    /**
     * Holds the target model's cache helper for the current thread; checkIsAlreadySaveData fills
     * it on first need and reuses it afterwards.
     */
    public static ThreadLocal<IModelCacheHelper> modelCacheHelperThreadLocal = new ThreadLocal<>();

    /**
     *  フィールド値の更新
     */
    public Object updated2TargetValue(Map<String,String> languageChildTableMap,
            DataModelGlobalParam globlaParams, DataModelInnerParam innerParam){

        // When the special-field handler claims the line, whatever value it left on the line is
        // returned and no lookup runs.
        if(DMSpecialFeildImport.getInstance().getSpeicalFieldString_Import(innerParam,globlaParams)){
            return innerParam.getCurrentLine().getValue();
        }

        //子表字段
        if(!innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase(innerParam.getCurrentLine().getTableName())){
            // updateSecondTableValue writes the remapped ID back into the line, so reading
            // getValue here returns the new ID.
            if(updateSecondTableValue(languageChildTableMap,globlaParams, innerParam)){
                return innerParam.getCurrentLine().getValue();
            }
        }

        //字段没有对应的引用表时保持原值
        if(!innerParam.getCurrentLine().getFieldAndTypeMap().containsKey(innerParam.getCurrentLine().getTableName())){
            // Fields whose table has no entry in the reference map are not references, so the
            // value is kept.
            return innerParam.getCurrentLine().getValue();
        }
        if(!innerParam.getCurrentLine().getFieldAndTypeMap().get(innerParam.getCurrentLine().getTableName()).containsKey(innerParam.getCurrentLine().getFieldName())){
            return innerParam.getCurrentLine().getValue();
        }
        // The map gives, per table, the table each field refers to. For example, {"t_a":
        // {"fparent": "t_b"}} with table t_a and field fparent resolves the value against t_b.
        String fieldTableName=innerParam.getCurrentLine().getFieldAndTypeMap().get(innerParam.getCurrentLine().getTableName()).get(innerParam.getCurrentLine().getFieldName());
        return getTargetValue(innerParam.getCurrentLine().getValue().toString(),fieldTableName,globlaParams,innerParam);
    }

    /**
     *  更新子表中指向主表的ID字段或 fbasedataid 字段的值；已处理时返回 true
     */
    private boolean updateSecondTableValue(Map<String, String> languageChildTableMap, DataModelGlobalParam globlaParams, DataModelInnerParam innerParam) {
        // The default link-field name comes from the child table's name; languageChildTableMap
        // overrides it per main table.
        String FID=DataModelTransEnum.getFIDName(innerParam.getCurrentLine().getTableName());
        String str= languageChildTableMap.get(innerParam.getCurrentLine().getMainTableName());
        if(str!=null){
            FID=str;
        }
        // A null value becomes "" so the lookups below still receive a string.
        String value = innerParam.getCurrentLine().getValue()==null ? "":innerParam.getCurrentLine().getValue().toString();
        if(FID.equalsIgnoreCase(innerParam.getCurrentLine().getFieldName())){
            // The child row's link to its parent is remapped against the main table's IDs.
            innerParam.getCurrentLine().setValue(getTargetValue(value,innerParam.getCurrentLine().getMainTableName(),globlaParams,innerParam));
            return true;
        }

        if("fbasedataid".equalsIgnoreCase(innerParam.getCurrentLine().getFieldName())){
            // For fbasedataid, the referenced table is found in the main table's map under the
            // child table name in upper case.
            String baseDataTable = innerParam.getCurrentLine().getFieldAndTypeMap().get(innerParam.getCurrentLine().getMainTableName()).get(innerParam.getCurrentLine().getTableName().toUpperCase());
            innerParam.getCurrentLine().setValue(getTargetValue(value,baseDataTable,globlaParams,innerParam));
            return true;
        }
        // False lets the caller continue with the general reference lookup.
        return false;
    }

    /**
     * フィールド主キーの更新
     */
    public Long update2NewPKID(DataModelGlobalParam globlaParams, DataModelInnerParam innerParam){
        //子表主键
        if(!innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase(innerParam.getCurrentLine().getTableName())){
            // Child-table keys are assigned by the special-field handler instead of the mapping
            // below.
            return DMSpecialFeildImport.getInstance().getPkID(innerParam);
        }
        return getNewPKID(innerParam.getCurrentLine().getValue().toString(),innerParam.getCurrentLine().getTableName(),globlaParams,innerParam);
    }

    /**
     * フィールド更新した主キーの取得
     */
    private Long getNewPKID(String value, String tableName, DataModelGlobalParam globlaParams, DataModelInnerParam innerParam) {
        // Lower-casing makes the name match the keys of the global maps; null passes through
        // unchanged.
        tableName=getTableName(tableName);
        Long valueToid = IDUtils.toLong(value);
        // needUpdatePKIDMap holds old-to-new IDs per table, so a key already assigned, for example
        // by a previously imported row, is reused.
        Map<Long, Long> entryMap=globlaParams.getNeedUpdatePKIDMap().get(tableName);
        if(entryMap!=null){
            Long id = entryMap.get(valueToid);
            if(id!=null){
                return id;
            }
        }

        //大于1时生成新主键，否则返回原始PKID
        if(valueToid.compareTo(1L)>0){
            // Example: "1024" with no mapping gets a freshly generated ID, while "0" or "1" come
            // back unchanged.
            return DMSpecialFeildImport.getInstance().getNewID(innerParam,value,tableName,globlaParams);
        }
        return valueToid;
    }

    private String getTableName(String tableName) {
        return tableName==null?tableName:tableName.toLowerCase();
    }

    /**
     *  引用字段的值替换为目标体系中的ID
     */
    public Long getTargetValue(String value,String tableName,DataModelGlobalParam globlaParams, DataModelInnerParam innerParam){
        // Normalised so that the bad-data check, the number map and the saved-data check all look
        // up the same key.
        tableName=getTableName(tableName);
        //检查数据质量  垃圾数据
        if(DataModelImportUtil.isRubishData(tableName,IDUtils.toLong(value),globlaParams)){
            // For bad data, the value returned by the logging call becomes the result, and no
            // remapping is done.
            return DMDataCheckFile.getInstance().logValiadData(IDUtils.toLong(value),tableName,innerParam.getCurrentLine().getTableName(),innerParam.getCurrentLine().getFieldName(),innerParam,globlaParams,false);
        }
        //1  取新的ID
        Map<Long, Long> entryMap=globlaParams.getNeedUpdateNumberMap().get(tableName);

        //判断要导入的明细成员对应的存量数据是否已经发生变化  Check whether the verification data has been saved
        checkIsAlreadySaveData(IDUtils.toLong(value),tableName,globlaParams,innerParam);

        // A match by number takes priority over the PKID mapping and over generating a new ID.
        if(entryMap!=null){
            Long str = entryMap.get(IDUtils.toLong(value));
            if(str!=null){
                return str;
            }
        }
        // No number match, so the PKID path either reuses a mapped ID or may allocate a new one.
        return getNewPKID(value,tableName,globlaParams,innerParam);
    }

    /**
     * 判断要导入的明细成员对应的存量数据是否已经发生变化
     */
    private void checkIsAlreadySaveData(Long value, String tableName, DataModelGlobalParam globlaParams, DataModelInnerParam innerParam) {
        // Without a table name there is no set of used members to check against.
        if(StringUtils.isEmpty(tableName)){ return;}

        if(!"3".equals(innerParam.getImportParam().getImportType())){//导入类型为3时不判断明细成员相关的单据是否已经保存过数据
            ConcurrentHashMap<String, CopyOnWriteArraySet<Long>> areadyUsed = globlaParams.getJsonDimMemberIsAreadyUsed();
            // No recorded used members means there is nothing to flag.
            if(areadyUsed==null || areadyUsed.size()==0){return;}

            // An ID of 0 or null is an empty reference and is never flagged.
            if(value == null || "0".equals(value.toString())){return;}

            Set<Long> areadyUsedSet = areadyUsed.get(tableName);
            // The check fires only when this ID is recorded as used under this table.
            if(areadyUsedSet!=null && areadyUsedSet.contains(value)){

                IModelCacheHelper modelCacheHelper = modelCacheHelperThreadLocal.get();
                Long modelId = innerParam.getImportParam().getToModelID();
                if(modelCacheHelper == null){
                    // The helper is built for the target model's ID and then cached on the thread.
                    modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                    modelCacheHelperThreadLocal.set(modelCacheHelper);
                }

                // The dimension is the SysDimensionEnum entry for this member tree table, or the
                // table name itself when there is none.
                String dimen = (SysDimensionEnum.getEnumByMemberTreeTable(tableName)==null?tableName : SysDimensionEnum.getEnumByMemberTreeTable(tableName));
                if(tableName.equalsIgnoreCase("t_eb_structofdefined")){
                    String dimenNumber = globlaParams.getJsonDimNumberMap().get(tableName).get(value);
                    // For t_eb_structofdefined, the stored string is split on "!": part 1 is a
                    // dimension ID, resolved to its number through the t_eb_dimension map. For
                    // example, "M01!123" gives the number of dimension 123.
                    dimen = dimenNumber.split("!")[1];
                    dimen = globlaParams.getNumberJsonMap().get("t_eb_dimension").get(IDUtils.toLong(dimen));
                }

                String memberStr = globlaParams.getJsonDimNumberMap().get(tableName).get(value);
                if(tableName.equalsIgnoreCase("t_eb_structofdefined")){
                    String dimenNumber = globlaParams.getJsonDimNumberMap().get(tableName).get(value);
                    // Part 0 of the same string is the member number, "M01" in the example above.
                    memberStr = dimenNumber.split("!")[0];
                }
                Member member = modelCacheHelper.getMember(dimen, memberStr);
                // One of two localized messages is chosen depending on whether the member exists
                // in the target model.
                String tipMsg = member!=null ?
                    ResManager.loadResFormat("JSON\u6587\u4ef6\u4e2d\u7684\u7ef4\u5ea6\u3010%1\u3011\u975e\u660e\u7ec6\u6210\u5458\u3010%2\u3011\u5728\u76ee\u6807\u4f53\u7cfb\u4e2d\u4e3a\u660e\u7ec6\u6210\u5458\u5e76\u4e14\u5df2\u7ecf\u4fdd\u5b58\u4e86\u6570\u636e\u3002","DataModelImportGetNewValue_0","epm-eb-formplugin",dimen,member.getNumber()) :
                    ResManager.loadResFormat("JSON\u6587\u4ef6\u4e2d\u7684\u7ef4\u5ea6\u3010%1\u3011\u6210\u5458\u3010%2\u3011\u6216\u5176\u4e0a\u7ea7\u7ef4\u5ea6\u6210\u5458\u5728\u76ee\u6807\u4f53\u7cfb\u4e2d\u4e3a\u660e\u7ec6\u6210\u5458\u5e76\u4e14\u5df2\u7ecf\u4fdd\u5b58\u4e86\u6570\u636e\u3002","DataModelImportGetNewValue_1","epm-eb-formplugin",dimen,memberStr);

                // For rows whose main table is not a member table, the message is prefixed with
                // the owning record's description from getMainTableNumber.
                if(!DataModelConfig.membertable.contains(innerParam.getCurrentLine().getMainTableName())){
                    String mainTipMsg = DMDataCheckFile.getInstance().getMainTableNumber(innerParam, globlaParams);
                    tipMsg = String.format(ResManager.loadKDString("%1$s\u7684\u7ef4\u5ea6\u3010%2$s\u3011\u6210\u5458\u3010%3$s\u3011\u6216\u5176\u4e0a\u7ea7\u7ef4\u5ea6\u6210\u5458\u5728\u76ee\u6807\u4f53\u7cfb\u4e2d\u4e3a\u660e\u7ec6\u6210\u5458\u5e76\u4e14\u5df2\u7ecf\u4fdd\u5b58\u4e86\u6570\u636e","DataModelImportGetNewValue_3","epm-eb-formplugin"),mainTipMsg,dimen,memberStr);
                }

                // The set rejects duplicate messages, so each message is recorded only once in
                // tipInfoMap, grouped by main table and then by member number.
                if(innerParam.getResult().getTipInfosMust().add(tipMsg)){
                    Map<String, Map<String, List<Object>>> tipInfoMap = innerParam.getResult().getTipInfoMap();
                    Map<String, List<Object>> stringListMap = tipInfoMap.computeIfAbsent(innerParam.getCurrentLine()
                            .getMainTableName(), t -> new LinkedHashMap<>(16));
                    String memberNumber = null;
                    if(member!=null){
                        memberNumber = member.getNumber();
                    }else{
                        memberNumber = memberStr;
                    }
                    List<Object> objects = stringListMap.computeIfAbsent(memberNumber, t -> new ArrayList<>(16));
                    objects.add(tipMsg);
                }

                // Even when the message is a duplicate, the line is skipped and the result is
                // marked as having erroneous data.
                innerParam.getCurrentLine().setSkip(true);
                innerParam.getResult().setHasErrorData(true);
            }
        }
    }
}

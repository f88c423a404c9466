/*
 * Builds SQL WHERE fragments that limit which rows of a given table a main/sub model export reads.
 * addSpecialFilter picks a business-model branch or a partial main/sub branch by export type code,
 * and returns an empty string for any other type. Each branch first narrows rows by the ModelParam
 * ids, then getSyncFilter adds sync-status and date conditions from the main/sub export options.
 * Ids are joined straight into in-lists, and an empty id set becomes an always-false condition.
 * One shared instance is reached through getInstance, and the class keeps no mutable state.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelExportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.ModelParam;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 主子模型导出时的特殊过滤
 */
public class DMMainSubExportSpecialFilter {
    private static final DMMainSubExportSpecialFilter instance = new DMMainSubExportSpecialFilter();

    private DMMainSubExportSpecialFilter(){
    }

    public static DMMainSubExportSpecialFilter getInstance(){
        return instance;
    }

    /**
     * 获取特殊字段的过滤SQL
     * @param filterSql
     * @param table
     * @param dmParam
     * @return
     */
    public String addSpecialFilter(String filterSql, String table, DataModelExportParam dmParam){
        // Types are matched by code. BIZMODEL gets dataset-based filters and PARTIAL_MAINSUB gets
        // model and dimension filters. Any other type returns "", which discards the incoming
        // filterSql.
        if (dmParam.getExportType().getCode() == OutputTypeEnum.BIZMODEL.getCode() ){
            //按业务模型
            return this.addSpecialFilterDataSet(filterSql, table, dmParam);
        }else if( dmParam.getExportType().getCode() == OutputTypeEnum.PARTIAL_MAINSUB.getCode()){
            return this.addSpecialFilterPart(filterSql, table, dmParam);
        }else{
            return "";
        }
    }

    /**
     * 获取特殊过滤的SQL
     * @param filterSql
     * @param table
     * @param dmParam
     * @return
     */
    private String addSpecialFilterPart(String filterSql, String table, DataModelExportParam dmParam) {
        // With no table there is nothing to match, so the incoming filter is returned unchanged.
        if (StringUtils.isBlank(table)){
            return filterSql;
        }
        // Seeds a neutral condition so every later clause can start with " and ".
        if (StringUtils.isBlank(filterSql)){
            filterSql = " 1 = 1 ";
        }
        ModelParam modelParam = dmParam.getModelParam();

        // With no ModelParam and neither sync option set, the always-false "1 != 1" means no rows
        // are exported.
        if (modelParam == null
                && !dmParam.getMainSubExportParam().isSyncSpecialFilter()
                && !dmParam.getMainSubExportParam().isSubModelSync()){
            filterSql += " and 1 != 1";
            return filterSql;
        }

        DataModelTransEnum transEnum = DataModelTransEnum.getEnumByTableName(table);
        // Tables unknown to DataModelTransEnum keep the filter built so far and skip the sync
        // conditions as well.
        if (transEnum == null){
            return filterSql;
        }
        if (modelParam != null) {
            switch (transEnum) {
                case customproperty:
                case periodvariable:
                case dimensionvariable:
                    // Example: models {"10"} with dimension ids {3,4} append " and <model field>
                    // in (10) " and then " and fdimensionid in (3,4) ".
                    filterSql = this.addFilterStr(modelParam.getModels(), transEnum.getFilterModelField(), filterSql);
                    //需判断维度部分更新
                    Set<Long> dimenstionids = dmParam.getFilterMaps().get("epm_dimension");
                    // The epm_dimension entry of the filter map limits these tables to the chosen
                    // dimensions; if it is absent or empty, no dimension limit is added.
                    if (dimenstionids!=null && dimenstionids.size()>0) {
                        filterSql += String.format(" and fdimensionid in (" + String.join(",", IDUtils.toStringCollection(dimenstionids)) + ") ");
                    }
                    break;
                case applicationscenario:
                    filterSql = this.addFilterStr(modelParam.getModels(), transEnum.getFilterModelField(), filterSql);
                    break;
                default:
                    break;
            }
        }

        // Sync conditions are added for every known table, including when modelParam is null.
        filterSql = this.getSyncFilter(filterSql, table, dmParam, transEnum);

        return filterSql;
    }

    /**
     * 获取特殊过滤的SQL
     * @param filterSql
     * @param table
     * @param dmParam
     * @return
     */
    private String addSpecialFilterDataSet(String filterSql, String table, DataModelExportParam dmParam) {
        if (StringUtils.isBlank(table)){
            return filterSql;
        }
        if (StringUtils.isBlank(filterSql)){
            filterSql = " 1 = 1 ";
        }
        ModelParam modelParam = dmParam.getModelParam();
        if (modelParam == null
                && !dmParam.getMainSubExportParam().isSyncSpecialFilter()
                && !dmParam.getMainSubExportParam().isSubModelSync()){
            filterSql += " and 1 != 1";
            return filterSql;
        }

        DataModelTransEnum transEnum = DataModelTransEnum.getEnumByTableName(table);
        if (transEnum == null){
            return filterSql;
        }
        if (modelParam != null) {
            switch (transEnum) {
                case customproperty:
                case periodvariable:
                case dimensionvariable:
                case applicationscenario:
                    // These tables drop the incoming filter and are limited by model id only.
                    filterSql = " 1 = 1 ";
                    filterSql = this.addFilterStr(modelParam.getModels(), transEnum.getFilterModelField(), filterSql);
                    break;
                // From here on each table is filtered on its own column, either by business model
                // ids or, for templateentity and diffanalyzescheme, by dataset ids.
                case bizmodel:
                    filterSql = this.addFilterStr(modelParam.getBizmodels(), "fid", filterSql);
                    break;
                case dataset:
                    filterSql = this.addFilterStr(modelParam.getBizmodels(), "fbizmodelid", filterSql);
                    break;
                case templateentity:
                    filterSql = this.addFilterStr(modelParam.getDatasets(), "fdatasetid", filterSql);
                    break;
                case examine:
                    // Examine rows are matched through their group. The subquery selects the
                    // categories of the first model id that belong to the chosen business models,
                    // e.g. " fgroup in (select fid from t_eb_examinecategory where FMODELID = 10
                    // and fbusinessmodel in (5,6) ) ". This replaces any earlier conditions.
                    StringBuilder sqlBuilder = new StringBuilder("select fid from t_eb_examinecategory where ");
                    Object[] objects = modelParam.getModels().toArray();
                    sqlBuilder.append("FMODELID = ").append(objects[0]);
                    sqlBuilder.append(String.format(StringUtils.join(new String[]{" and %s in (", String.join(",", modelParam.getBizmodels()), ") "}), "fbusinessmodel"));
                    filterSql = String.format(StringUtils.join(new String[]{" %s in (", sqlBuilder.toString(), ") "}), "fgroup");
                    break;
                case examinecategory:
                    filterSql = this.addFilterStr(modelParam.getBizmodels(), "fbusinessmodel", filterSql);
                    break;
                case bizruleset:
                    filterSql = this.addFilterStr(modelParam.getBizmodels(), "fbizctrlrangeid", filterSql);
                    break;
                case Account:
                    // Example: datasets {"7"} give " and fdataset in (7,0) " (order follows the
                    // set), so accounts with dataset 0 are always included.
                    Set<String> accounts = new HashSet<>(16);
                    accounts.addAll(modelParam.getDatasets());
                    //同时包含数据集为0的科目
                    accounts.add("0");
                    filterSql = this.addFilterStr(accounts, "fdataset", filterSql);
                    break;
                case offsetrule:
                case offsetentry:
                case offsetrulecatalog:
                    filterSql = this.addFilterStr(modelParam.getBizmodels(), "fbusmodelid", filterSql);
                    break;
                case diffanalyzescheme:
                    filterSql = this.addFilterStr(modelParam.getDatasets(), "fdatasetid", filterSql);
                    break;
                case execanalyzescheme:
                    filterSql = this.addFilterStr(modelParam.getBizmodels(), "fbizmodelid", filterSql);
                    break;
                default:
                    break;
            }
        }

        //获取增量数据
        filterSql = this.getSyncFilter(filterSql, table, dmParam, transEnum);

        return filterSql;
    }

    /**
     * Adds two independent groups of conditions: sync-status exclusion during a sub-model sync,
     * and a date cut-off when the special-filter option is on. transEnum is non-null here, because
     * both callers return earlier when it is null.
     */
    private String getSyncFilter(String filterSql, String table, DataModelExportParam dmParam, DataModelTransEnum transEnum){
        if (dmParam.getMainSubExportParam().isSubModelSync()
                &&  DMMainSubConfig.subModelSyncFormIds.contains(transEnum.getFormID())){
            //子模型进行同步的情况，所有主子模型下发主模型的数据仅第一次进行同步
            if (DMMainSubConfig.subModelCanEditNumberFormIdSet.contains(transEnum.getFormID())){
                //需要判断是否拥有该字段
                DynamicObject dynamicObject = BusinessDataServiceHelper
                        .newDynamicObject(transEnum.getFormID());
                // A blank DynamicObject of the form is created only to inspect its type; the SQL
                // column name comes from the property alias.
                DynamicProperty syncmainnumber = dynamicObject.getDynamicObjectType().getProperty("syncmainnumber");
                if (syncmainnumber != null){
                    // Keeps rows that are not yet synced, plus synced rows whose syncmainnumber
                    // column is not a single space. Forms without that property get no status
                    // condition.
                    filterSql += " and (fsyncstatus != '1' or " + syncmainnumber.getAlias() + " != ' ')";
                }
            }else{
                // Forms whose number the sub model cannot edit skip every row already marked as
                // synced ('1').
                filterSql += " and fsyncstatus != '1'";
            }
        }

        if (dmParam.getMainSubExportParam().isSyncSpecialFilter()){
            // The table name match ignores case.
            if (DataModelTransEnum.model.getTableName().equalsIgnoreCase(table)){
                //模型信息记录更新时间，可以更新
                return filterSql;
            }
            //需要判断是否拥有创建时间字段
            DynamicObject dynamicObject = BusinessDataServiceHelper
                    .newDynamicObject(transEnum.getFormID());
            if (dynamicObject != null){
                // The first property found among createdate, createtime, modifydate and modifytime
                // decides the column. A form with none of them gets no date condition.
                DynamicProperty createdate = dynamicObject.getDynamicObjectType().getProperty("createdate");
                if (createdate == null){
                    createdate = dynamicObject.getDynamicObjectType().getProperty("createtime");
                }
                if (createdate == null){
                    createdate = dynamicObject.getDynamicObjectType().getProperty("modifydate");
                    if (createdate == null){
                        createdate = dynamicObject.getDynamicObjectType().getProperty("modifytime");
                    }
                }
                if (createdate != null){
                    // The Date is written as yyyy-MM-dd HH:mm:ss, and a null syncDate gives
                    // the text 'null'.
                    filterSql += " and " + createdate.getAlias() + " > '" + this.toSqlDate(dmParam.getMainSubExportParam().getSyncDate()) + "'";
                }
            }
        }

        return filterSql;
    }

    /**
     * A new formatter is created on each call, so no SimpleDateFormat, which is not thread-safe,
     * is shared by the singleton.
     */
    private String toSqlDate(Date date){
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * Appends the values unquoted, e.g. {"5","6"} with "fid" gives " and fid in (5,6) ". A null or
     * empty set appends " and 1 != 1", so the filter matches nothing.
     */
    private String addFilterStr(Set<String> paramSet, String fieldName, String filterSql){
        if (paramSet == null || paramSet.size() == 0){
            filterSql += " and 1 != 1";
        }else{
            filterSql += String.format(" and %s in (" + String.join(",", paramSet) + ") ", fieldName);
        }
        return filterSql;
    }
}

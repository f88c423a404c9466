/*
 * Supplies main/sub-model values for the sync bookkeeping columns and records per-row log messages
 * during import. getSpecialValues overrides a column value based on the current line's table and
 * field and on the sync flags in the import parameters. noNeedQuery asks DMMainSubConfig whether a
 * table's column needs no query. setSyncLogInfo files messages into the result's tip map, keyed by
 * table and then by record number.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelConfig;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;

/**
 * 主子模型的新增同步字段处理类
 */
public class DMMainSubSpecial {

    private static class InnerClass {
        private static DMMainSubSpecial instance = new DMMainSubSpecial();
    }

    public static DMMainSubSpecial getInstance() {
        return InnerClass.instance;
    }


    /**
     * The config maps each table name to a single field name. The field must match exactly, and
     * the comparison is case-sensitive.
     */
    public boolean noNeedQuery(String tableName, String fieldName) {
        return DMMainSubConfig.getInstance().noNeedQuerys.containsKey(tableName)
                && DMMainSubConfig.getInstance().noNeedQuerys.get(tableName).equals(fieldName);

    }

    /**
     * 特殊字段的处理
     *
     * @param innerParam
     * @param returnObject
     * @return
     */
    public Object getSpecialValues(DataModelInnerParam innerParam, Object returnObject) {
        // Starts from the incoming value, so fields not handled below pass through unchanged.
        Object result = returnObject;
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        String field = currentLine.getFieldName();
        String table = currentLine.getTableName();
        //主子模型
        boolean isMainSubModel = innerParam.getImportParam().getMainSubImportParam().isMainSubModel();
        //分配模型
        Boolean subSync = innerParam.getImportParam().getMainSubImportParam().getSubSync();
        Date syncDate = innerParam.getImportParam().getMainSubImportParam().getSyncDate();
        // Only tables listed in DMMainSubConfig.mainSubModelFields are touched, and only when the
        // import is for a main/sub model.
        if (DMMainSubConfig.mainSubModelFields.contains(table) && isMainSubModel) {
            if ("FSYNCDATE".equalsIgnoreCase(field)) {
                // For example, subSync true with syncDate set stores that date. If subSync is
                // false or syncDate is missing, the current server time is stored instead.
                if (subSync && syncDate != null) {
                    //主子模型分配同步，使用分配过去的时间
                    result = syncDate;
                } else {
                    //主子模型，分配（非分配同步），则使用当前时间
                    result = TimeServiceHelper.now();
                }
            }
            if ("FSYNCSTATUS".equalsIgnoreCase(field)) {
                // Sync status is forced to "1" on every main/sub write, whatever value was read.
                result = "1";
            }
            // Change-date columns from DataModelConfig are overridden only during distribution
            // sync. In plain distribution they keep the incoming value.
            if (subSync && DataModelConfig.changeDateFields.contains(field)) {
                if (syncDate != null) {
                    result = syncDate;
                } else {
                    result = TimeServiceHelper.now();
                }
            }
        }
        return result;
    }

    /**
     * 设置日志数据
     * @param errorInfo
     * @param innerParam
     * @param curTableName
     */
    public void setSyncLogInfo(String errorInfo, DataModelInnerParam innerParam,String curTableName){
        // The tip map is nested: table name, then record number, then messages. Its LinkedHashMap
        // keeps record numbers in first-seen order.
        Map<String, Map<String, List<Object>>> tipInfoMap = innerParam.getResult().getTipInfoMap();
        Map<String, List<Object>> stringListMap = tipInfoMap.computeIfAbsent(curTableName, t -> new LinkedHashMap<>(16));
        DataModelTransEnum enumByTableName = DataModelTransEnum.getEnumByTableName(curTableName);
        // A table with no DataModelTransEnum entry still gets an empty per-table map, but no
        // message is added.
        if(enumByTableName!=null){
            // Reads the record number from the current line's JSON, using the enum's number column
            // name in upper case. The line object must therefore already be set for this row.
            String fnumber = innerParam.getCurrentLine().getLineJsonObj().getString(enumByTableName.getFnumber().toUpperCase());
            List<Object> objects = stringListMap.computeIfAbsent(fnumber, t -> new ArrayList<>(16));
            objects.add(errorInfo);
        }


    }



}

/*
 * Helper steps for importing data-model rows, each building or using string keys of the form
 * "number,part,part" so that JSON rows can be matched against database rows.
 * getUniqueFieldsKeyByJson builds that key from a JSON line, and getJsonId builds the same shape
 * from a database Row and looks it up. The per-table "unique fields" list comes from
 * DataModelTransEnum. Rows whose unique parts cannot be resolved are recorded in the shared
 * rubbish sets held by DataModelGlobalParam. putSubTableRelate gathers id pairs into a
 * caller-supplied map for a later update.
 */
package kd.epm.eb.formplugin.dataModelTrans.Import.Service;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelConfig;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.TableEntity;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;

import org.apache.commons.lang3.StringUtils;

public class DataModelImportPrepareSpecial {
    /**
     * Holder class: the JVM creates the single instance when getInstance first touches this class,
     * and class initialisation guarantees it is built once even under concurrent calls.
     */
    private static class InnerClass {
        private static DataModelImportPrepareSpecial instance = new DataModelImportPrepareSpecial();
    }
    public static DataModelImportPrepareSpecial getInstance() {
        return InnerClass.instance;
    }
    private DataModelImportPrepareSpecial(){}
    
    /**
     * Keeps only the text before the first comma of each key. For example, "A001,m,d" becomes
     * "A001". Keys that share a leading number collapse into one entry, and a key without a comma
     * is kept whole.
     */
    public Set<String> getNumberSet(Map<String, Long> numberValueMap) {
        Set<String> returns = new HashSet<>(numberValueMap.size());
        for (Map.Entry<String, Long> numberValue : numberValueMap.entrySet()) {
            String[] numberArr = numberValue.getKey().split(",");
            returns.add(numberArr[0]);
        }
        return returns;
    }
    
    /**
     * Starts from numberValue and appends ",<resolved value>" for each field in the table's
     * comma-separated unique-field list, in list order. With numberValue "A001" and two unique
     * fields, the result is "A001,x,y". The key must be built the same way as in getJsonId, or
     * lookups there miss.
     */
    public String getUniqueFieldsKeyByJson(DataModelGlobalParam globlaParams, String numberValue, TableEntity tableEntity, JSONObject curLineData) {
        String tableName = tableEntity.getTableName();
        Set<String> columns = tableEntity.getColumns();
        
        DataModelTransEnum enumObj = DataModelTransEnum.getEnumByTableName(tableName);
        String uniqueFields = enumObj.getUniqueFields();
        // The table's rubbish set is created before the early return, so it exists even for tables
        // without unique fields.
        Set<Long> rubishDatas = globlaParams.getRubishDatas().computeIfAbsent(tableName, k-> new HashSet<>(16));
        if (StringUtils.isEmpty(uniqueFields)) {
            return numberValue;
        }
    
        String[] fields = uniqueFields.split(",");
        String fieldKey = numberValue;
        for (String field : fields) {
            // 根据字段取字段值
            Long fieldId = IDUtils.toLong(DataModelCommon.getInstance().getFieldValueFromJson(curLineData, field, columns));
            // 根据名称和ID判断字段值为有效值
            String uniqueStr = DataModelConfig.getInstance().getUniqueFieldKeyNumber(globlaParams, fieldId, field, false);
            // StringUtils.join with no separator simply concatenates; a null part adds nothing, so
            // the key ends with a bare comma.
            fieldKey = StringUtils.join(fieldKey, ",", uniqueStr);
            // An unresolvable unique field marks the whole row, identified by its FID value, as
            // rubbish. Building the key continues anyway.
            if (StringUtils.isEmpty(uniqueStr)) {
                rubishDatas.add(IDUtils.toLong(DataModelCommon.getInstance().getFieldValueFromJson(curLineData, "FID", columns)));
            }
        }
    
        return fieldKey;
    }
    
    /**
     * Rebuilds the composite key from a database Row, reading each unique field as a long column
     * and passing true as the last flag instead of false. It then returns the id stored under that
     * key, or null when no JSON row produced the same key.
     */
    public Long getJsonId(DataModelGlobalParam globlaParams, Row dataRow, Map<String, Long> uniqueFieldsMap, String tableName, String number) {
        DataModelTransEnum enumObj = DataModelTransEnum.getEnumByTableName(tableName);
        String uniqueFields = enumObj.getUniqueFields();
        
        String fieldKey = number;
        if (!StringUtils.isEmpty(uniqueFields)) {
            String[] fields = uniqueFields.split(",");
            for (String field : fields) {
                fieldKey = StringUtils.join(fieldKey, ",", DataModelConfig.getInstance().getUniqueFieldKeyNumber(globlaParams, dataRow.getLong(field), field, true));
            }
        }
        
        return uniqueFieldsMap.get(fieldKey);
    }
    
    public void putSubTableRelate(Map<String, String> subTableRelateTables, DataModelCurrentLine currentLine, Map<String, Map<Long, Long>> needUpdateNumberMap) {
        // Only acts when the current table has a relate entry and that entry's text contains the
        // current field name. The check is a substring test on a String, not a set lookup.
        if (subTableRelateTables.containsKey(currentLine.getTableName()) && subTableRelateTables.get(currentLine.getTableName()).contains(currentLine.getFieldName())) {
            Map<Long, Long> nameMap = needUpdateNumberMap.get(currentLine.getTableName());
            if (null == nameMap) {
                nameMap = new HashMap<>(16);
                needUpdateNumberMap.put(currentLine.getTableName(), nameMap);
            }
            // The map key is the long read from the line's JSON under the relate column, and the
            // value is the current cell converted to a long. A repeated key overwrites the earlier
            // value.
            nameMap.put(currentLine.getLineJsonObj().getLong(subTableRelateTables.get(currentLine.getTableName())), IDUtils.toLong(currentLine.getValue()));
        }
    }
}

/*
 * Builds the parameterised insert, delete and update SQL templates for one table of the import,
 * plus empty parameter lists with the same "insert", "delete" and "update" keys. Which columns
 * appear in the insert and update statements is decided per field by DMSpecialFeildImport.
 * Placeholder order follows the table's field list, so callers must fill parameter arrays in that
 * same order. An update is built only for main tables, and a statement that comes out blank is
 * left out of the returned map.
 */
package kd.epm.eb.formplugin.dataModelTrans.Import.Service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.FieldInfo;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.TableEntity;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.DMSpecialFeildImport;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelUtil;

import org.apache.commons.collections4.CollectionUtils;

public class DataModelImportSql {
    
    
    private static class InnerClass {
        private static DataModelImportSql instance = new DataModelImportSql();
    }
    
    public static DataModelImportSql getInstance() {
        return DataModelImportSql.InnerClass.instance;
    }
    
    /**
     * The constructor and getFeildImportInstance are protected, so a subclass can replace the
     * field filter while reusing the SQL building.
     */
    protected DataModelImportSql() {}
    
    /**
     * Each template is generated once per table rather than per row. A null or blank template,
     * such as the null update for a non-main table, leaves its key absent, so callers must check
     * for the key before using it.
     */
    public Map<String, String> iniSqlStrs(JSONArray jsonCurTableAllDatas, Map<String, String> languageChildTableMap, DataModelInnerParam innerParam) {
        Map<String, String> returns = new HashMap<>(16);
        TableEntity tableEntity = innerParam.getCurrentLine().getTableEntity();
        String sqlInsert = getInsertSql(tableEntity.getFields(), tableEntity.getTableName(), innerParam.getImportParam());
        String sqlDelete = getDeleteSql(languageChildTableMap, tableEntity.getTableName(), jsonCurTableAllDatas, innerParam.getCurrentLine().getMainTableName());
        String sqlUpdate = getUpdateSql(jsonCurTableAllDatas, tableEntity.getFields(), tableEntity.getTableName(), tableEntity.getPkids(), innerParam);
        if (StringUtils.isNotBlank(sqlInsert)) {
            returns.put("insert", sqlInsert);
        }
        if (StringUtils.isNotBlank(sqlDelete)) {
            returns.put("delete", sqlDelete);
        }
        if (StringUtils.isNotBlank(sqlUpdate)) {
            returns.put("update", sqlUpdate);
        }
        return returns;
    }
    
    /**
     * Gives one empty parameter list per statement kind, keyed like iniSqlStrs, so rows can be
     * batched against the matching template.
     */
    public Map<String, List<Object[]>> iniSqlValues() {
        Map<String, List<Object[]>> sqlValues = new HashMap<>(16);
        List<Object[]> insertSqlList = new ArrayList<>(16);
        List<Object[]> deleteSqlList = new ArrayList<>(16);
        List<Object[]> updateSqlList = new ArrayList<>(16);
        sqlValues.put("insert", insertSqlList);
        sqlValues.put("delete", deleteSqlList);
        sqlValues.put("update", updateSqlList);
        return sqlValues;
    }
    
    public String getDeleteSql(Map<String, String> languageChildTableMap, String table, JSONArray jsonCurTableAllDatas, String mainTableThisTime) {
        // When this run's main table is a language child table, the delete keys on the relation
        // column named by the first row's "fatherrelationfield". That branch expects at least one
        // row in the array.
        if (languageChildTableMap.containsKey(mainTableThisTime)) {
            JSONObject jsonobj = (JSONObject) jsonCurTableAllDatas.get(0);
            String relationfield = jsonobj.getString("fatherrelationfield");
            return getDeleteSql(table, relationfield);
        }
        return getDeleteSql(table, null);
    }
    
    private String getDeleteSql(String table, String relationfield) {
        String fid = relationfield;
        // A missing or empty relation column falls back to the table's FID column. The result is
        // "delete from <table> where <column> = ? ", with one parameter.
        if (StringUtils.isEmpty(fid)) {
            fid = DataModelTransEnum.getFIDName(table);
        }
        return "delete from " + table + " where " + fid + " = ? ";
    }
    
    public String getUpdateSql(JSONArray jsonCurTableAllDatas, List<FieldInfo> columnNames, String table, List<String> pkid, DataModelInnerParam innerParam) {
        Boolean isMainTable = DataModelUtil.isMainTable(table);
        // Non-main tables return null, so iniSqlStrs stores no update for them; a main table with
        // no columns returns an empty string.
        if (!isMainTable) {
            return null;
        }
        StringBuilder strflag = new StringBuilder();
        if (CollectionUtils.isEmpty(columnNames)) {
            return "";
        }
        for (FieldInfo col : columnNames) {
            if (!getFeildImportInstance().isUpdateField(innerParam, table, col.getFieldName())) {
                continue;
            }
            if (isMainTable && pkid.contains(col.getFieldName())) {
                continue;
            }
            // Primary-key columns and fields the filter marks as not updatable are skipped. The
            // FID placeholder comes last, so each parameter array is the set values in field order
            // followed by the id.
            strflag.append(StringUtils.join(new String[]{col.getFieldName(), " = ?,"}));
        }
        // Drops the trailing comma. For example, "fnumber = ?,fname = ?," becomes "fnumber =
        // ?,fname = ?".
        String values = strflag.substring(0, strflag.length() - 1);
        String FID = DataModelTransEnum.getFIDName(table);
        String where = " where " + FID + " = ? ";
        return "update " + table + " set " + values + where;
    }
    
    public String getInsertSql(List<FieldInfo> fieldInfos, String table, DataModelImportParam importParam) {
        StringJoiner joiner = new StringJoiner(",");
        StringBuilder strflag = new StringBuilder();
        if (CollectionUtils.isEmpty(fieldInfos)) {
            return "";
        }
        // The column list and the "?" list grow together, so each placeholder lines up with its
        // column. With three fields of which two are insertable, the result is "insert into t
        // (a,b)  values (?,?)".
        for (FieldInfo fieldInfo : fieldInfos) {
            if (!getFeildImportInstance().isInsertField(importParam, table, fieldInfo.getFieldName())) {
                continue;
            }
            strflag.append("?,");
            joiner.add(fieldInfo.getFieldName());
        }
        
        
        String values = strflag.substring(0, strflag.length() - 1);
        return "insert into " + table + " (" + joiner.toString() + ")  values (" + values + ")";
    }
    
    protected DMSpecialFeildImport getFeildImportInstance() {
        return DMSpecialFeildImport.getInstance();
    }
}

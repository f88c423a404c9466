/*
 * Holds one shared helper for the data model transfer. It reads a model's custom dimensions
 * through the query service, and it reads the rows of a named table through SQL built from that
 * table's enum entry. It chooses which of a table's columns take part by checking them against a
 * sample row of exported JSON. It also looks models up by number or name, reads import flags, and
 * saves JSON text as a temporary download file. The methods keep no state between calls, and
 * getInstance always returns the one instance.
 */
package kd.epm.eb.formplugin.dataModelTrans.Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Constant.DataModelConstant;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.Entity.TableEntity;

import org.apache.commons.lang3.StringUtils;

public class DataModelCommon {

    /**
     * Marker batch size: isSpecSqlBatch is true only when the import parameter carries exactly
     * this value, so the 999 that DataModelImportUtil.getImportParam sets does not match it.
     */
    public final static int logBatch = 8886;

    /**
     * Holder idiom: the JVM initializes InnerClass only when getInstance first reads it, and class
     * initialization runs once, so only one instance is ever built.
     */
    private static class InnerClass {
        private static DataModelCommon instance= new DataModelCommon();
    }

    public static DataModelCommon getInstance(){
        return InnerClass.instance;
    }

    private DataModelCommon(){
    }

    /**
     * Returns only the non-system dimensions of the model. membermodel is aliased to formid and
     * membertable to tablename, so callers can find each dimension's member entity and table.
     */
    public DataSet queryUserDefinDim(final Long modelID){
        String selectFields = "id,number,shortnumber,name,membermodel as formid,membertable as tablename ";
        QFilter qFilter = new QFilter("model", "=",modelID);
        qFilter.and(new QFilter("issysdimension", "=",false));
        String formID = "epm_dimension";
        return QueryServiceHelper.queryDataSet(DataModelConstant.CLASSNAME, formID, selectFields, qFilter.toArray(), null);
    }

    /**
     * Selects the enum's id and number columns, plus its unique fields when it defines any. The
     * model condition is added only when the enum names a model column; without one, every row of
     * the table is returned.
     */
    public DataSet queryRecordByTableName(final Long modelID, String tableName){
        DataModelTransEnum enumObj = DataModelTransEnum.getEnumByTableName(tableName);
        String FmodelID = enumObj.getFilterModelField();
        String FID = enumObj.getFID();
        String FNumber = enumObj.getFnumber();
        String selectFields = FID + "," + FNumber;
        selectFields = selectFields +(StringUtils.isEmpty(enumObj.getUniqueFields())?"":","+enumObj.getUniqueFields());
        SqlBuilder whereB = new SqlBuilder();
        // The constant 1=1 lets the optional model condition always be appended with a leading "
        // and ".
        whereB.append(" where 1=1 ");
        if(FmodelID.length() > 0){
            whereB.append(" and ").append(FmodelID).append(" = ").append(modelID.toString());
        }
        SqlBuilder sqlB = new SqlBuilder();
        sqlB.append(" select ").append(selectFields);
        sqlB.append(" from ").append(tableName);
        sqlB.appendSqlBuilder(whereB);
        return DB.queryDataSet(DataModelConstant.CLASSNAME,BgFormConstant.DBROUTE, sqlB);
    }

    /**
     * Primary keys are upper-cased. The column and field collections are attached to the entity
     * before they are filled, so the entity holds whatever the loops below add.
     */
    public TableEntity getTableEntity(String table, JSONArray jsonCurTableAllDatas){
        TableEntity tableEntity = new TableEntity();
        List<String> pkids = DB.getPrimaryKeys(BgFormConstant.DBROUTE, table);
        pkids = pkids.stream().map(String::toUpperCase).collect(Collectors.toList());
        tableEntity.setPkids(pkids);
        tableEntity.setTableName(table);
        Set<String> columnNameReturn = new HashSet<>(16);
        List<FieldInfo> fieldInfoReturn = new ArrayList<>(16);
        tableEntity.setColumns(columnNameReturn);
        tableEntity.setFields(fieldInfoReturn);
        List<String> columnNames = DB.getColumnNames(BgFormConstant.DBROUTE, table);
        List<FieldInfo> fieldInfo = DB.getFieldInfo(BgFormConstant.DBROUTE, table);
        JSONObject jsonobj = null;
        // The sample row is index 1, or index 2 for the period structure table. When the array has
        // one row or none, jsonobj stays null and the entity is returned with keys but with no
        // columns or fields.
        int count=jsonCurTableAllDatas.size();
        if(count >1){
            jsonobj = (JSONObject)jsonCurTableAllDatas.get(1);
            // 期间框架表取第三行数据作为字段样本
            if(table.equalsIgnoreCase( "t_eb_structofbperiod")){
                jsonobj = (JSONObject)jsonCurTableAllDatas.get(2);
            }
        }
        if(jsonobj == null){
            return tableEntity;
        }
        // Matching uses upper-cased database names as JSON keys, so a column whose key is not
        // upper case in the JSON is left out.
        for(String columnName:columnNames){
            if(jsonobj.containsKey(columnName.toUpperCase())){
                columnNameReturn.add(columnName.toUpperCase());
            }
        }
        for(FieldInfo info:fieldInfo){
            String fieldName = info.getFieldName().toUpperCase();
            if(jsonobj.containsKey(fieldName)){
                // A new FieldInfo is built with the upper-cased name and the original data type,
                // so its name matches the entries in the columns set.
                fieldInfoReturn.add(new FieldInfo(fieldName,info.getDataType()));
            }
        }
        return tableEntity;
    }

    /**
     * Returns null both when the field is not among the table's columns and when the JSON value is
     * null.
     */
    public String getFieldValueFromJson(JSONObject curLineData, String fieldName, Set<String> columnNames){
        String value = null;
        if(columnNames.contains(fieldName)) {
            value = curLineData.getString(fieldName);
        }
        return value;
    }

    /**
     * True only for a model with this id whose reporttype is the BGMD index.
     */
    public boolean isModelExist(Long modelId) {
        QFilter filter = new QFilter("id","=",modelId);
        filter.and(new QFilter("reporttype","=", ApplicationTypeEnum.BGMD.getIndex()));
        return QueryServiceHelper.exists("epm_model",filter.toArray());
    }

    /**
     * Matches on shownumber, widened to name when a name is given, and limited to the given report
     * type. Returns 0 when nothing is found, so callers treat 0 as "does not exist".
     */
    public Long isExistAndModelID(String fromModeNumber, String fromModelName, String reportType) {
        QFilter filter = new QFilter("shownumber","=",fromModeNumber);
        if(!StringUtils.isEmpty(fromModelName)){
            filter.or(new QFilter("name","=",fromModelName));
        }
        filter.and(new QFilter("reporttype","=",reportType));
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("epm_model",
                "id", new QFilter[]{filter});
        if(dy != null){
            return dy.getLong("id");
        }
        return 0L;
    }

    public boolean isSpecSqlBatch(DataModelImportParam importParam){
        return importParam.getSqlBatch() == logBatch;
    }

    /**
     * True when breaking on errors is enabled and errors were recorded, or whenever the run is
     * check-only.
     */
    public boolean isBreakImport(DataModelImportResult result, DataModelImportParam importParam){
        if((importParam.isBreakImport() && result.isHasErrorData()) || importParam.isOnlyCheckDataValiad()){
            return true;
        }
        return false;
    }

    /**
     * Writes the text of jsonData as UTF-8 bytes into memory and stores them in the temp file
     * cache under fileName plus ".json". The value returned is whatever saveAsUrl returns. An
     * IOException becomes a KDBizException that carries its message.
     */
    public String downloadJsonFile(Object jsonData,String  fileName) {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        String cacheKey = null;

        try {
            outStream = new ByteArrayOutputStream();
            outStream.write(jsonData.toString().getBytes("UTF-8"));
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        cacheKey = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName+".json", inStream, 10000);
        return cacheKey;
    }

    /**
     * 获取异常信息及异常栈字符串
     */
    public String getStackTraceStr(Throwable e) {
        // The message comes first, then one CRLF-terminated line per stack frame. Causes and
        // suppressed exceptions are not included.
        StackTraceElement[] arr = e.getStackTrace();
        StringBuilder sb = new StringBuilder();
        sb.append(e.getMessage()).append("\r\n");
        for (StackTraceElement ele : arr) {
            sb.append(ele.toString()).append("\r\n");
        }
        return sb.toString();
    }
}

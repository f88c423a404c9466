/*
 * Imports one table of a model transfer at a time from its JSON array. importDataSingleTable
 * checks the array, records child-table relations from the head row and decides whether to skip
 * the table. importRows then walks the rows, setting each field on the shared current line so the
 * helpers can validate and map it, and collects parameter arrays for delete, insert and update.
 * doSave runs them in that order. languageChildTableMap and updateMainTableSet live on the
 * instance across calls, so parents must be imported before their child tables for them to take
 * effect.
 */
package kd.epm.eb.formplugin.dataModelTrans.Import.Service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelConfig;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.TableEntity;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.DMDataCheckFile;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.DMSpecialFeildImport;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelImportUtil;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelLogUtil;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelUtil;
import kd.epm.eb.formplugin.dataModelTrans.enums.ImportTypeEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 导入一张表的json数据：每行的每个字段换成目标体系的值(新主键、引用的新ID、特殊字段、当前用户与时间)，
 * then deletes, inserts and updates the rows in the target database.
 * <p>
 * Row 0 of every table array is its head ({fathertable, fatherrelationfield}); a main table's row
 * whose number matches a record of the target is updated, any other main row is inserted, and the
 * rows of a child table replace the rows its parents had.
 */
public class DataModelImportJsonService {

    /**
     * Written only after a table's save.
     */
    private static final Log log = LogFactory.getLog(DataModelImportJsonService.class);

    /**
     * Its current line is overwritten for every row and field; all helpers read the row and field
     * being mapped from it.
     */
    protected DataModelInnerParam innerParam;

    /**
     * Set anew by each importDataSingleTable call. getSpecialValues and doSave read it, so they
     * rely on that call having come first.
     */
    protected DataModelGlobalParam globlaParams;

    /** parent table (itself a child table) -> the column of its child rows that holds the parent's key */
    protected Map<String, String> languageChildTableMap = new HashMap<>(16);

    /** main tables whose rows all matched existing records of the target (nothing new in them) */
    protected Set<String> updateMainTableSet = new HashSet<>(16);

    /**
     * One instance is meant to import several tables in turn, since the two maps above build up
     * across calls.
     */
    public DataModelImportJsonService(DataModelInnerParam innerParam) {
        this.innerParam = innerParam;
    }

    /**
     * Imports the rows of the current table (innerParam's current line names it).
     */
    public void importDataSingleTable(DataModelGlobalParam globlaParams, JSONArray jsonCurTableAllDatas) {
        this.globlaParams = globlaParams;
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        TableEntity tableEntity = currentLine.getTableEntity();
        // An array of fewer than two elements holds only the head row, so there is nothing to
        // import.
        if (tableEntity == null || CollectionUtils.isEmpty(tableEntity.getFields()) || jsonCurTableAllDatas.size() < 2) {
            return;
        }
        String table = tableEntity.getTableName();
        boolean isMainTable = DataModelUtil.isMainTable(table);
        JSONObject head = (JSONObject) jsonCurTableAllDatas.get(0);
        // A relation is recorded only when the parent is itself a child table. A later table whose
        // main table is that parent then uses the recorded column as its relation field.
        if (!isMainTable && head.containsKey("fathertable")) {
            String fatherTable = head.getString("fathertable");
            if (!DataModelUtil.isMainTable(fatherTable) && StringUtils.isNotEmpty(head.getString("fatherrelationfield"))) {
                languageChildTableMap.put(fatherTable, head.getString("fatherrelationfield"));
            }
        }
        // This runs after the relation is recorded, so a table that is skipped still passes its
        // relation on to its own children.
        if (isNotNeedTable(innerParam, updateMainTableSet)) {
            return;
        }
        // The map is handed over through a static setter and cleared in finally, so it does not
        // carry over to the next table even when an exception is thrown.
        DMSpecialFeildImport.setCurrentPKIDMap(globlaParams.getNeedUpdatePKIDMap());
        try {
            importRows(table, isMainTable, tableEntity, jsonCurTableAllDatas);
        } finally {
            DMSpecialFeildImport.setCurrentPKIDMap(null);
        }
    }

    private void importRows(String table, boolean isMainTable, TableEntity tableEntity, JSONArray jsonCurTableAllDatas) {
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        DataModelImportSql importSql = getImportSqlInstance();
        Map<String, String> sqlStrs = importSql.iniSqlStrs(jsonCurTableAllDatas, languageChildTableMap, innerParam);
        Map<String, List<Object[]>> sqlValues = importSql.iniSqlValues();
        List<FieldInfo> fields = tableEntity.getFields();
        List<String> pkids = tableEntity.getPkids();
        // Compared with field names exactly as given (equals, contains), so field names are
        // expected in upper case.
        String fidName = DataModelTransEnum.getFIDName(table).toUpperCase(Locale.ROOT);
        // For a child table this is the column recorded for its main table when that main table is
        // a child itself; otherwise it is getFIDName, which gives the second table's relation
        // column or "FID".
        String relationField = isMainTable ? fidName : languageChildTableMap.getOrDefault(currentLine.getMainTableName(), fidName).toUpperCase(Locale.ROOT);
        boolean keepExisting = ImportTypeEnum.INCREMENT.getCode().equals(innerParam.getImportParam().getImportType());
        // Old id mapped to the target id, for records the target already has under the same
        // number. Tables are keyed in lower case.
        Map<Long, Long> existingIds = globlaParams.getNeedUpdateNumberMap().get(table.toLowerCase(Locale.ROOT));
        // A missing main table name looks up the key "".
        Map<Long, Long> existingParentIds = globlaParams.getNeedUpdateNumberMap().get(
                currentLine.getMainTableName() == null ? "" : currentLine.getMainTableName().toLowerCase(Locale.ROOT));
        Set<Long> deleteKeys = new LinkedHashSet<>(16);
        boolean anyNew = false;

        // Starts at 1 to pass over the head row; any other element that carries fathertable is
        // also a head and is skipped.
        for (int i = 1; i < jsonCurTableAllDatas.size(); i++) {
            JSONObject line = (JSONObject) jsonCurTableAllDatas.get(i);
            if (line == null || line.isEmpty() || line.containsKey("fathertable")) {
                continue;
            }
            currentLine.setLineJsonObj(line);
            currentLine.setSkip(false);
            // For a main table this is the row's own id; for a child table it is the parent's old
            // key.
            Long oldFid = line.getLong(isMainTable ? fidName : relationField);
            // Rubbish rows are logged and dropped before they can mark the table as having new
            // rows.
            if (isMainTable && DataModelImportUtil.isRubishData(table.toLowerCase(Locale.ROOT), oldFid, globlaParams)) {
                DMDataCheckFile.getInstance().logValiadData(innerParam, globlaParams);
                continue;
            }
            // Only main-table rows can become updates; child rows are always inserted.
            boolean isUpdate = isMainTable && existingIds != null && existingIds.containsKey(oldFid);
            currentLine.setUpdate(isUpdate);
            // Set before the increment and skip checks. A non-matching main row therefore counts
            // as new even when it is skipped later, which keeps its child tables from being left
            // out.
            if (!isUpdate) {
                anyNew = true;
            }
            // an increment keeps what the target has: its existing rows and their child rows stay as they are
            if (keepExisting && (isUpdate || (!isMainTable && existingParentIds != null && existingParentIds.containsKey(oldFid)))) {
                continue;
            }
            if (getFeildImportInstance().isSkipLine(innerParam, globlaParams)) {
                continue;
            }
            Map<String, Object> newValues = new HashMap<>(fields.size() * 2);
            for (FieldInfo fieldInfo : fields) {
                String fieldName = fieldInfo.getFieldName();
                currentLine.setFieldName(fieldName);
                currentLine.setValue(line.get(fieldName));
                // A single invalid field skips the whole row.
                if (!DMDataCheckFile.getInstance().checkJsonDataIsValid(innerParam, globlaParams)) {
                    currentLine.setSkip(true);
                    break;
                }
                Object value;
                if (isUpdate && fieldName.equals(fidName)) {
                    // an existing record keeps its id in the target
                    value = existingIds.get(oldFid);
                } else if (pkids.contains(fieldName) && (isMainTable || !fieldName.equals(relationField))) {
                    value = DataModelImportGetNewValue.getInstance().update2NewPKID(globlaParams, innerParam);
                } else {
                    value = getSpecialValues(fieldInfo, innerParam);
                }
                // The value helpers can also mark the line as skipped.
                if (currentLine.isSkip()) {
                    break;
                }
                // Set before putSubTableRelate so that call sees the mapped value, not the one
                // from the file.
                currentLine.setValue(value);
                DataModelImportPrepareSpecial.getInstance().putSubTableRelate(DataModelConfig.getInstance().getSubTableRelateTables(),
                        currentLine, globlaParams.getNeedUpdateNumberMap());
                newValues.put(fieldName, DataModelUtil.getFieldByInfo(innerParam, currentLine, fieldInfo, value));
            }
            if (currentLine.isSkip()) {
                continue;
            }
            // The target key: a main row's id, or a child row's new parent key.
            Object keyValue = newValues.get(isMainTable ? fidName : relationField);
            if (isUpdate) {
                // The order must match the update statement from iniSqlStrs: updatable non-key
                // fields in field order, then the key last.
                List<Object> updateValues = new ArrayList<>(fields.size());
                for (FieldInfo fieldInfo : fields) {
                    String fieldName = fieldInfo.getFieldName();
                    if (getFeildImportInstance().isUpdateField(innerParam, table, fieldName) && !pkids.contains(fieldName)) {
                        updateValues.add(newValues.get(fieldName));
                    }
                }
                updateValues.add(keyValue);
                sqlValues.get("update").add(updateValues.toArray());
                DataModelLogUtil.doSizeLog(globlaParams, innerParam, currentLine, oldFid, updateValues, "update");
            } else {
                // Only the insert fields are kept, in field order, to match the insert statement's
                // columns.
                List<Object> insertValues = new ArrayList<>(fields.size());
                for (FieldInfo fieldInfo : fields) {
                    if (getFeildImportInstance().isInsertField(innerParam.getImportParam(), table, fieldInfo.getFieldName())) {
                        insertValues.add(newValues.get(fieldInfo.getFieldName()));
                    }
                }
                sqlValues.get("insert").add(insertValues.toArray());
                DataModelLogUtil.doSizeLog(globlaParams, innerParam, currentLine, oldFid, insertValues, "insert");
                // a child row replaces the rows its parent had in the target
                if (!isMainTable && keyValue != null) {
                    deleteKeys.add(IDUtils.toLong(keyValue));
                }
            }
        }
        // A main table whose rows all matched the target, or were all rubbish, is recorded; on an
        // increment its child tables are then skipped by isNotNeedTable.
        if (isMainTable && !anyNew) {
            updateMainTableSet.add(table.toLowerCase(Locale.ROOT));
        }
        // Deletes are added only after all rows are read, once for each parent.
        for (Long deleteKey : deleteKeys) {
            sqlValues.get("delete").add(new Object[]{deleteKey});
        }
        // merge adds to any earlier count for the same table instead of replacing it.
        innerParam.getResult().getAddMap().merge(table, sqlValues.get("insert").size(), Integer::sum);
        innerParam.getResult().getUpdateMap().merge(table, sqlValues.get("update").size(), Integer::sum);
        DataModelLogUtil.doSizeLog(innerParam, currentLine, sqlValues, sqlStrs, globlaParams);
        // A check-only run still counts and logs the rows but writes nothing.
        if (innerParam.getImportParam().isOnlyCheckDataValiad()) {
            return;
        }
        doSave(table, jsonCurTableAllDatas, sqlStrs, sqlValues);
    }

    /**
     * The user the import runs as (written into the creator/modifier fields).
     */
    protected Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /**
     * The target value of the current field: user and change-time fields get the importing user
     * and now, special fields their rewritten text, references the target's ids, dates a date.
     */
    protected Object getSpecialValues(FieldInfo fieldInfo, DataModelInnerParam innerParam) {
        // User and change-time fields are checked first, so they ignore whatever value the file
        // holds.
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        String field = fieldInfo.getFieldName().toUpperCase(Locale.ROOT);
        if (DataModelConfig.defaultUserFields.contains(field)) {
            return getUserId();
        }
        if (DataModelConfig.changeDateFields.contains(field)) {
            return TimeServiceHelper.now();
        }
        Object value = DataModelImportGetNewValue.getInstance().updated2TargetValue(languageChildTableMap, globlaParams, innerParam);
        String dataType = fieldInfo.getDataType() == null ? "" : fieldInfo.getDataType().toLowerCase(Locale.ROOT);
        // A field is treated as a date by its name or by its column type.
        if (DataModelConfig.defaultDateFields.contains(field) || dataType.startsWith("timestamp") || dataType.startsWith("date")) {
            return toDate(value);
        }
        return value;
    }

    /** the file holds dates as text ("" for none) */
    private static Object toDate(Object value) {
        // Text in the full timestamp form is parsed first, and a date-only text falls back to the
        // second pattern. Text that matches neither is returned unchanged.
        if (value == null || value instanceof Date) {
            return value;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return Timestamp.valueOf(text);
        } catch (IllegalArgumentException e) {
            try {
                return new Timestamp(new SimpleDateFormat("yyyy-MM-dd").parse(text).getTime());
            } catch (ParseException ex) {
                return value;
            }
        }
    }

    /**
     * Whether the current table is left out: on an increment, the child tables of a main table
     * that brought nothing new (its rows are all kept as the target has them).
     */
    protected boolean isNotNeedTable(DataModelInnerParam innerParam, Set<String> updateMainTableSet) {
        // Never skips a main table, a table without a main table, or any table outside an
        // increment.
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        if (!ImportTypeEnum.INCREMENT.getCode().equals(innerParam.getImportParam().getImportType())
                || DataModelUtil.isMainTable(currentLine.getTableName()) || currentLine.getMainTableName() == null) {
            return false;
        }
        return updateMainTableSet.contains(currentLine.getMainTableName().toLowerCase(Locale.ROOT));
    }

    /**
     * Protected so a subclass can supply another SQL builder.
     */
    protected DataModelImportSql getImportSqlInstance() {
        return DataModelImportSql.getInstance();
    }

    protected DMSpecialFeildImport getFeildImportInstance() {
        return DMSpecialFeildImport.getInstance();
    }

    /**
     * Writes one table: deletes, inserts, updates, then the special handling after the save.
     */
    public void doSave(String table, JSONArray jsonCurTableAllDatas, Map<String, String> sqlStrs, Map<String, List<Object[]>> sqlValues) {
        // Deletes run before inserts so the new child rows replace the parent's old ones; updates
        // run last.
        DMSpecialFeildImport.getInstance().beforeSave(table, sqlStrs, sqlValues);
        this.doSaveBatch(sqlStrs.get("delete"), sqlValues.get("delete"));
        this.doSaveBatch(sqlStrs.get("insert"), sqlValues.get("insert"));
        this.doSaveBatch(sqlStrs.get("update"), sqlValues.get("update"));
        // Runs after the writes and before the post-save hook.
        DMDataCheckFile.getInstance().doDelErrMainTableDatas(innerParam, globlaParams);
        DMSpecialFeildImport.getInstance().afterSave(table, jsonCurTableAllDatas, innerParam, globlaParams);
        DataModelUtil.doLog("after_doSave_afterSave:" + table, log);
    }

    /**
     * Runs the statement for the rows, in batches of the import's batch size.
     */
    public void doSaveBatch(String sql, List<Object[]> values) {
        // A missing statement or an empty row list runs nothing.
        if (StringUtils.isEmpty(sql) || values == null || values.isEmpty()) {
            return;
        }
        int batch = innerParam.getImportParam().getSqlBatch();
        // A batch size of 0 or less, or one covering all rows, gives a single call. Otherwise 2500
        // rows with a batch of 1000 run as slices 0–1000, 1000–2000 and 2000–2500.
        if (batch <= 0 || batch >= values.size()) {
            DB.executeBatch(BgFormConstant.DBROUTE, sql, values);
            return;
        }
        for (int from = 0; from < values.size(); from += batch) {
            DB.executeBatch(BgFormConstant.DBROUTE, sql, values.subList(from, Math.min(from + batch, values.size())));
        }
    }
}

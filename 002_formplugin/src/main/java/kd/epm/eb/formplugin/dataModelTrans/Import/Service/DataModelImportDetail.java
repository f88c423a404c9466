package kd.epm.eb.formplugin.dataModelTrans.Import.Service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.TableEntity;
import kd.epm.eb.formplugin.dataModelTrans.Part.DataModelThread;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.DMSpecialFeildImport;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.DMSpecialFeildModel;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelMetaDataFields;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelUtil;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;

/**
 * Detail import service
 */
public class DataModelImportDetail {

    private static final Log log = LogFactory.getLog(DataModelImportDetail.class);

    // to check the second table is belong to which main table, when need manageColsAndBase and
    // import case.
    private Map<String, String> mainSecondTableRelates;

    /**
     * import data main method.
     * 
     * @param importParam
     *            params object.
     * @return import result.
     */
    public DataModelImportResult importDataLoop(DataModelImportParam importParam) {

        DataModelUtil.doLog("import_From_before_readJsonFile", log);
        JSONObject jsonAllObject = DataModelReadJsonFile.getInstance().readJsonFile(importParam, null);

        if (jsonAllObject == null) {
            return null;
        }

        DataModelUtil.doLog("import_From_before_getTableEntitys", log);
        Map<String, TableEntity> tableEntitys = DataModelThread.getInstance().getTableEntitys(jsonAllObject);

        DataModelUtil.doLog("import_From_before_prepareData", log);
        DataModelGlobalParam globlaParams =
            DataModelImportPrepare.getInstance().prepareData(importParam, jsonAllObject, tableEntitys);

        DataModelUtil.doLog("import_From_before_preparePKIDData", log);
        DataModelThread.getInstance().preparePKIDData(importParam, jsonAllObject, globlaParams, tableEntitys);

        // reSet model id.
        reSetModelID(globlaParams, importParam);

        // check has modify data of used dimen.
        DataModelUtil.doLog("import_From_before_checkGlobalVarForAlreadyUsedDimen", log);
        DataModelOlapCheck.getInstance().checkAlreadyUsedDimen(importParam, globlaParams);

        // import and save data to db.
        DataModelUtil.doLog("import_From_before_save_importDataLoop", log);
        return importDataLoop(importParam, jsonAllObject, tableEntitys, globlaParams);

    }

    private Set<String> getDBTableNames() {
        final List<String> dbTables = DB.getTables(BgFormConstant.DBROUTE);

        // The initial capacity is only a sizing hint, so undersizing it just triggers rehashing.
        final Set<String> returns = new HashSet<>(dbTables.size() / 2);

        for (final String dbTable : dbTables) {
            final String dbTmp = dbTable.toLowerCase(Locale.getDefault());
            // Only t_eb_ tables can be imported into. Log, rows and tmp tables are left out, so
            // json naming any of them fails the existence check below.
            if (!dbTmp.startsWith("t_eb_") || dbTmp.startsWith("t_eb_log") || dbTmp.startsWith("t_eb_rows")
                    || dbTmp.startsWith("t_eb_tmp_")) {
                continue;
            }
            returns.add(dbTmp);
        }
        return returns;
    }

    /**
     * loop every main table, all data from view field must saved to db, so this check and error
     * treatment with outside.
     * 
     * @param importParam
     *            params object.
     * @param jsonAllObject
     *            all data object.
     * @param tableEntitys
     *            table entity info.
     * @param globlaParams
     *            global params.
     * @return import result.
     */
    protected DataModelImportResult importDataLoop(DataModelImportParam importParam, JSONObject jsonAllObject,
        Map<String, TableEntity> tableEntitys, DataModelGlobalParam globlaParams) {

        DataModelInnerParam innerParam = iniInnerParam(importParam);

        DataModelImportJsonService importJsonService = getImportJsonService(innerParam);

        // The order of this list is the import order, so main tables whose rows others reference
        // should come earlier in it.
        List<String> dimFormIds = DataModelTransEnum.getAllMainTableFormID(OutputTypeEnum.DEFAULT.getCode());

		Set<String> dbTableNames = getDBTableNames();
        // main,second table mapping
        mainSecondTableRelates = new HashMap<String, String>(16);

        // Every table across all forms is written in this one transaction. Any failure, or a break
        // decided after the loop, rolls back the whole import.
        try (TXHandle tx = TX.required();) {
            try {
                for (String strEntityName : dimFormIds) {

                    JSONObject entityData = jsonAllObject.getJSONObject(strEntityName);
                    if (entityData == null) {
                        continue;
                    }
                    // The error ids are reset per form entry, because they refer only to rows of
                    // the main table currently being imported.
                    innerParam.getCurMainTableErrIds().clear();

                    String mainTableThisTime = null;
                    for (Map.Entry<String, Object> entry : entityData.entrySet()) {
                        String table = entry.getKey();

                        DataModelUtil.doLog("import_From_before_importDataSingleTable:" + table, log);
                        
                        // An unknown table aborts the whole import, even when its row array is
                        // empty, because this check runs before the emptiness test.
                        if (!dbTableNames.contains(table.toLowerCase(Locale.getDefault()))) {
    						throw new KDBizException(table + " does not exist.");
    					}

                        JSONArray jsonCurTableAllDatas = (JSONArray)entry.getValue();
                        if (jsonCurTableAllDatas == null || jsonCurTableAllDatas.size() == 0) {
                            continue;
                        }

                        // get main table
                        if (DataModelUtil.isMainTable(table)) {
                            mainTableThisTime = table;
                        } else {
                            // For a non-main table, row 0 names its parent in "fathertable". That
                            // parent may itself be a second table, which is resolved through
                            // mainSecondTableRelates.
                            mainTableThisTime = ((JSONObject)jsonCurTableAllDatas.get(0)).getString("fathertable");
                        }
                        // This has to run before iniCurrentLineObj, which reads the relation that
                        // is recorded here.
                        addMainSecondTableRelates(mainTableThisTime, table);
                        innerParam.setCurrentLine(iniCurrentLineObj(mainTableThisTime, strEntityName, table, tableEntitys));
                        setGlobalParams(globlaParams, innerParam, jsonAllObject);

                        importJsonService.importDataSingleTable(globlaParams, jsonCurTableAllDatas);

                        DataModelUtil.doLog("import_From_after_importDataSingleTable:" + table, log);
                    }
                }

                // The mandatory tips are merged into the general tips before the break decision,
                // so they are reported in both cases.
                innerParam.getResult().getTipInfos().addAll(innerParam.getResult().getTipInfosMust());
                if (DataModelCommon.getInstance().isBreakImport(innerParam.getResult(), importParam)) {
                    // The break path returns the result without throwing. The caller must look at
                    // the result, because createSuc stays false.
                    tx.markRollback();
                    jsonAllObject = null;
                    return innerParam.getResult();
                }

                // there is no error before commit.
                DMSpecialFeildModel.getInstance().updateModelError(innerParam);

                beforeCommitTrans(importParam);

                // the transaction commits when it is closed.
                innerParam.getResult().setCreateSuc(true);
                jsonAllObject = null;

            } catch (Throwable e) {
                log.info("模型传输错误:", e);
                tx.markRollback();
                jsonAllObject = null;

                DataModelUtil.doLog(e.getMessage() + DataModelCommon.getInstance().getStackTraceStr(e), log);
                throw new KDBizException(
                    ResManager.loadResFormat("发生异常，请联系管理员查看日志[%1]。", "DataModelImportDetail_01", "epm-eb-formplugin",
                        RequestContext.get().getTraceId()));
            }
        }
        return innerParam.getResult();
    }

    /**
     * hook called before the transaction commits.
     * @param importParam
     *            params object.
     */
    protected void beforeCommitTrans(DataModelImportParam importParam) {

    }

    /**
     * add secondtable to main table releates when need manageColsAndBase and import case.
     * 
     * @param mainTableThisTime
     *            main table.
     * @param secondTable
     *            second table.
     */
    private void addMainSecondTableRelates(String mainTableThisTime, String secondTable) {
        // A parent that is itself a second table is recorded directly. For example, for t3 with
        // parent t2, t3 maps to t2.
        if (!DataModelUtil.isMainTable(mainTableThisTime)) {
            mainSecondTableRelates.put(secondTable, mainTableThisTime);
        }
        // If the parent already has an entry, the child also maps to the parent's entry. For
        // example, with t2 mapped to t1, t3 maps to t1 and overwrites t3 -> t2. Parents must be
        // processed before their children.
        String mainSecondTableRalatesValue = mainSecondTableRelates.get(mainTableThisTime);
        if (mainSecondTableRalatesValue != null) {
            mainSecondTableRelates.put(secondTable, mainSecondTableRalatesValue);
        }
    }

    /**
     * initialize inner params object.
     * 
     * @param importParam
     *            params object.
     * @return inner params.
     */
    private DataModelInnerParam iniInnerParam(DataModelImportParam importParam) {
        DataModelInnerParam innerParam = new DataModelInnerParam();
        innerParam.setImportParam(importParam);
        innerParam.setResult(iniVar());
        innerParam.setCurMainTableErrIds(new HashSet<>(16));
        return innerParam;
    }

    /**
     * set global params.
     * 
     * @param globlaParams
     *            global params.
     * @param innerParam
     *            inner params.
     * @param jsonAllObject
     *            all data info.
     */
    private void setGlobalParams(DataModelGlobalParam globlaParams, DataModelInnerParam innerParam,
        JSONObject jsonAllObject) {
        globlaParams
            .setSpecialMapFromJson(DMSpecialFeildImport.getInstance().prepareSpecialMapFromJson(innerParam, jsonAllObject));
    }

    /**
     * when a new model is imported, take the from and to model ids from the prepared PKID mapping.
     * 
     * @param globlaParams
     *            global params.
     * @param importParam
     *            importParam object.
     */
    protected void reSetModelID(DataModelGlobalParam globlaParams, DataModelImportParam importParam) {

        // check model pkid
        Map<String, Map<Long, Long>> needUpdatePKIDMap = globlaParams.getNeedUpdatePKIDMap();
        // This applies only to a new-model import. The first key in the t_eb_model mapping is
        // taken as the source id. A missing t_eb_model entry, while other tables have mappings,
        // throws NullPointerException.
        if (!importParam.isExist() && needUpdatePKIDMap.size() > 0) {
            importParam.setFromModelID(needUpdatePKIDMap.get("t_eb_model").keySet().iterator().next());
            importParam.setToModelID(needUpdatePKIDMap.get("t_eb_model").get(importParam.getFromModelID()));
        }
    }

    /**
     * initialize current import info.
     * 
     * @param mainTableThisTime
     *            main table.
     * @param strEntityName
     *            form ID.
     * @param table
     *            table name.
     * @param tableEntitys
     *            table entity info.
     * @return current line info object, often used reference.
     */
    private DataModelCurrentLine iniCurrentLineObj(String mainTableThisTime, String strEntityName, String table,
        Map<String, TableEntity> tableEntitys) {

        // init currentLine

        DataModelCurrentLine currentLine = new DataModelCurrentLine();
        currentLine.setFormID(strEntityName);
        currentLine.setMainTableName(mainTableThisTime);
        currentLine.setTableName(table);
        currentLine.setTableEntity(getTableEntitysByTableName(tableEntitys, table));
        currentLine.setFieldAndTypeMap(DataModelMetaDataFields.getInstance().getFieldAndTypeMap(table));
        // The field map of a non-main table is widened with its main table's fields, and also with
        // the intermediate table's fields, so that inherited columns can be typed. Later putAll
        // calls overwrite earlier entries that share a key.
        if (!mainTableThisTime.equalsIgnoreCase(table)) {
            // some column is in main table but not in second table always is case.
            currentLine.getFieldAndTypeMap()
                .putAll(DataModelMetaDataFields.getInstance().getFieldAndTypeMap(mainTableThisTime));
            // some column is in main table and second table but not in thirdtable always is case.
            if (mainSecondTableRelates.get(table) != null) {
                currentLine.getFieldAndTypeMap()
                    .putAll(DataModelMetaDataFields.getInstance().getFieldAndTypeMap(mainSecondTableRelates.get(table)));
            }
        }
        return currentLine;
    }

    /**
     * get table info by table name
     * 
     * @param tableEntitys
     *            all table info.
     * @param tableName
     *            table name.
     * @return table entity object.
     */
    private TableEntity getTableEntitysByTableName(Map<String, TableEntity> tableEntitys, String tableName) {
        if (tableEntitys == null) {
            return null;
        }
        // tableEntitys keys are expected in lower case, using the default locale, the same way
        // table names are lowered in getDBTableNames.
        return tableEntitys.get(tableName.toLowerCase(Locale.getDefault()));
    }

    /**
     * initialize import result object.
     * 
     * @return import result object.
     */
    private DataModelImportResult iniVar() {
        DataModelImportResult result = new DataModelImportResult();
        Map<String, Integer> addMap = new LinkedHashMap<>(16);
        Map<String, Integer> updateMap = new LinkedHashMap<>(16);
        Map<String, List<Object[]>> sqlValues = new LinkedHashMap<>(16);
        // Insertion-ordered sets keep the tips in the order they were raised and drop duplicates.
        Set<Object> tipInfos = new LinkedHashSet<>(16);
        Set<Object> tipInfosMust = new LinkedHashSet<>(16);
        result.setAddMap(addMap);
        result.setUpdateMap(updateMap);
        result.setSqlValues(sqlValues);
        result.setTipInfos(tipInfos);
        result.setTipInfosMust(tipInfosMust);
        return result;
    }

    /**
     * get import service object, can be overridden by subclasses.
     * @param innerParam  inner params.
     * @return import service object.
     */
    protected DataModelImportJsonService getImportJsonService(DataModelInnerParam innerParam) {
        return new DataModelImportJsonService(innerParam);
    }

}

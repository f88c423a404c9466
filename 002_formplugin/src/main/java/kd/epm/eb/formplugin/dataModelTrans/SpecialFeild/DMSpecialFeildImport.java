package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelConfig;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.IDMSpeicalFieldImportInterFace;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelUtil;

/**
 * 导入时特殊字段的统一入口：按表和字段分派到各个 DMSpecialFeild* 处理类
 * (serialized conditions, templates, schemes and other values holding ids of the source model),
 * and gives the child tables' rows their new ids.
 */
public class DMSpecialFeildImport implements IDMSpeicalFieldImportInterFace {

    /** 插入时也不带入的字段：无 (every column of the file is inserted); update leaves these alone */
    private static final String[] NO_UPDATE_FIELDS = {"FCREATETIME", "FCREATEDATE"};

    /**
     * Holder idiom: a single shared instance, created on first use.
     */
    private static class InnerClass {
        private static DMSpecialFeildImport instance = new DMSpecialFeildImport();
    }

    public static DMSpecialFeildImport getInstance() {
        return InnerClass.instance;
    }

    /**
     * The constructor is protected so subclasses can exist, though getInstance still returns this
     * class.
     */
    protected DMSpecialFeildImport() {
    }

    /**
     * An existing row keeps its creator and creation time (and a model its number, parent number and name); its key columns are never set.
     */
    @Override
    public boolean isUpdateField(DataModelInnerParam paramInner, String formID, String fieldKey) {
        // A null field name is never updated.
        if (fieldKey == null) {
            return false;
        }
        // Names are upper-cased so the file's case does not matter when matching.
        String field = fieldKey.toUpperCase(Locale.ROOT);
        if (DataModelConfig.noUpdateUserFields.contains(field)) {
            return false;
        }
        for (String noUpdate : NO_UPDATE_FIELDS) {
            if (noUpdate.equals(field)) {
                return false;
            }
        }
        // the target model's row is matched by its id, not its number: it keeps its own number, parent number and name
        return !("t_eb_model".equalsIgnoreCase(formID) && ("FNUMBER".equals(field) || "FSHOWNUMBER".equals(field)
                || "FPARENTNUMBER".equals(field) || "FNAME".equals(field)));
    }

    @Override
    public boolean isInsertField(DataModelImportParam importParam, String formID, String fieldKey) {
        // Every named field is inserted. Nothing is left out on insert.
        return fieldKey != null;
    }

    /** Only main tables have rows that are updated in place; child rows are deleted and inserted again. */
    @Override
    public boolean isUpdateTable(String tableName) {
        return DataModelUtil.isMainTable(tableName);
    }

    /** A canvas box that the target already holds is not imported again, nor the name of a target model that is there. */
    @Override
    public boolean isSkipLine(DataModelInnerParam paramInner, DataModelGlobalParam globalParam) {
        DataModelCurrentLine currentLine = paramInner.getCurrentLine();
        // A language row of a model the target already holds (matched in t_eb_model by "FID") is
        // skipped, so the target keeps its own model names.
        if ("t_eb_model_l".equalsIgnoreCase(currentLine.getTableName())) {
            Map<Long, Long> models = globalParam.getNeedUpdateNumberMap().get("t_eb_model");
            return models != null && models.containsKey(currentLine.getLineJsonObj().getLong("FID"));
        }
        if ("t_eb_analysiscanvas_box".equalsIgnoreCase(currentLine.getTableName())) {
            return DMSpecialFieldExecAnalysisCanvas.getInstance().checkAnalysisCanvasBoxExisted(currentLine);
        }
        return false;
    }

    /** The new key of a child-table row; the same old key always gets the same new one. */
    @Override
    public Long getPkID(DataModelInnerParam paramInner) {
        DataModelCurrentLine currentLine = paramInner.getCurrentLine();
        Long oldId = IDUtils.toLong(currentLine.getValue());
        // An id of 0 stays 0 and takes no entry in the key maps.
        if (oldId.compareTo(0L) == 0) {
            return oldId;
        }
        // With no global param, newId uses the thread-local maps set by the import service.
        return newId(paramInner.getCurrentLine().getTableName(), oldId, null);
    }

    /**
     * The new id of a row of a table the transfer writes (t_eb_*) that is not matched yet; ids of
     * the host's own data (users, orgs, currencies, ...) and of rows the target model already holds stay as they are.
     */
    @Override
    public Long getNewID(DataModelInnerParam paramInner, String key, String label, DataModelGlobalParam paramGlobal) {
        Long oldId = IDUtils.toLong(key);
        // The label is compared case-insensitively. A table outside t_eb_ keeps the source id.
        if (label == null || !label.toLowerCase(Locale.ROOT).startsWith("t_eb_")) {
            return oldId;
        }
        String modelField = DataModelTransEnum.getModelFilterNameByTableName(label);
        // A table with no model column skips this check. An id that already exists under the
        // target model keeps its value. Boolean.TRUE.equals covers a null query result.
        if (!modelField.isEmpty() && Boolean.TRUE.equals(DB.query(BgFormConstant.DBROUTE, "select 1 from " + label + " where "
                + DataModelTransEnum.getFIDName(label) + " = ? and " + modelField + " = ?",
                new Object[]{oldId, paramInner.getImportParam().getToModelID()}, ResultSet::next))) {
            return oldId;
        }
        return newId(label, oldId, paramGlobal);
    }

    private Long newId(String tableName, Long oldId, DataModelGlobalParam paramGlobal) {
        String table = tableName.toLowerCase(Locale.ROOT);
        // The global param's maps come first, then the thread-local ones.
        Map<String, Map<Long, Long>> pkidMap = paramGlobal != null ? paramGlobal.getNeedUpdatePKIDMap() : currentPKIDMap.get();
        if (pkidMap == null) {
            // Without maps, every call makes a fresh id, so the same old id can get different new
            // ones.
            return DBServiceHelper.genGlobalLongId();
        }
        // The lock stops two callers from making two new ids for one old id, because
        // HashMap.computeIfAbsent is not thread-safe.
        synchronized (pkidMap) {
            Map<Long, Long> tableMap = pkidMap.computeIfAbsent(table, k -> new HashMap<>(16));
            return tableMap.computeIfAbsent(oldId, k -> DBServiceHelper.genGlobalLongId());
        }
    }

    /** the id maps of the import running on this thread (set by the import service per table) */
    private static final ThreadLocal<Map<String, Map<Long, Long>>> currentPKIDMap = new ThreadLocal<>();

    public static void setCurrentPKIDMap(Map<String, Map<Long, Long>> pkidMap) {
        // Null removes the entry instead of storing null, so a reused thread holds nothing.
        if (pkidMap == null) {
            currentPKIDMap.remove();
        } else {
            currentPKIDMap.set(pkidMap);
        }
    }

    /**
     * The maps the handlers read while the current main table is imported (index 0, and for rule
     * sets index 1); always at least one map.
     */
    @Override
    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam importParam, JSONObject jsonObject) {
        DataModelCurrentLine currentLine = importParam.getCurrentLine();
        // A null main table becomes "" and falls to the default branch.
        String mainTable = currentLine.getMainTableName() == null ? "" : currentLine.getMainTableName().toLowerCase(Locale.ROOT);
        switch (mainTable) {
            case "t_eb_template":
                return DMSpecialFeildTemplate.getInstance().prepareSpecialMapFromJson(importParam, jsonObject);
            case "t_eb_bizruleset":
                return DMSpecialFeildBizruleSet.getInstance().prepareSpecialMapFromJson(importParam, jsonObject);
            case "t_eb_examine":
                return DMSpecialFeildExamine.getInstance().prepareSpecialMapFromJson(importParam, jsonObject);
            case "t_eb_offsetrule":
                return DMSpecialFieldOffSetRule.getInstance().prepareSpecialMapFromJson(importParam, jsonObject);
            case "t_eb_currencyconvertschem":
                return DMSpecialFeildCurrency.getInstance().prepareSpecialMapFromJson(importParam, jsonObject);
            case "t_eb_dimensionrelation":
                return DMSpecialFeildDimensionRelation.getInstance().prepareSpecialMapFromJson(importParam, jsonObject);
            case "t_eb_customproperty":
                return DMSpecialFeildCustomProperty.getInstance().prepareSpecialMapFromJson(importParam, jsonObject);
            case "t_eb_diffanalyzescheme":
                return DMSpecialFeildAnalyse.getInstance().prepareSpecialMapFromJson(importParam, jsonObject);
            case "t_eb_structofaccount":
                return DMSpecialFieldAccountMetric.getInstance().prepareSpecialMapFromJson(importParam, jsonObject);
            default:
                // One empty map, so callers can always read index 0.
                List<Map<String, Object>> returns = new ArrayList<>(1);
                returns.add(new HashMap<>(16));
                return returns;
        }
    }

    /**
     * Rewrites the current value when the field holds ids inside serialized text (or needs a value
     * worked out); true when the field was one of those, so the caller keeps the value as set.
     */
    @Override
    public boolean getSpeicalFieldString_Import(DataModelInnerParam paramInner, DataModelGlobalParam paramGlobal) {
        DataModelCurrentLine currentLine = paramInner.getCurrentLine();
        String table = currentLine.getTableName() == null ? "" : currentLine.getTableName().toLowerCase(Locale.ROOT);
        String field = currentLine.getFieldName() == null ? "" : currentLine.getFieldName().toUpperCase(Locale.ROOT);

        // Period fields are tried first for every table. If periodDateFields returns false, the
        // table's own handling below still runs.
        Set<String> periodFields = DataModelConfig.getInstance().getSpeicalFormId().get(table);
        if (periodFields != null && periodFields.contains(field)
                && DataModelRepairPeriod.getInstance().periodDateFields(currentLine)) {
            return true;
        }
        switch (table) {
            case "t_eb_bizruleset":
                switch (field) {
                    case "FUSESCOPE":
                    case "FEXECUTERANGE":
                        DMSpecialFeildBizruleSet.getInstance().getSpeicalFieldString_Import(paramInner, paramGlobal);
                        return true;
                    case "FPERIODOFFSET":
                        DMSpecialFeildBizruleSet.getInstance().getSpeicalFieldString2_Import(paramInner, paramGlobal);
                        return true;
                    case "FSUCCESSORS":
                        DMSpecialFeildBizruleSet.getInstance().getSpeicalFieldString3_Import(paramInner, paramGlobal);
                        return true;
                    case "FBIZMODELS":
                        DMSpecialFeildBizruleSet.getInstance().getSpeicalBizmodels_Import(paramInner, paramGlobal);
                        return true;
                    case "FLEFTMEMBERID":
                        DMSpecialFeildBizruleSet.getInstance().getSpeicalLeftmemberid_Import(paramInner, paramGlobal);
                        return true;
                    default:
                        return false;
                }
            case "t_eb_bizruleformulaacc":
                if ("FMEMBERID".equals(field)) {
                    DMSpecialFeildBizruleSet.getInstance().getSpeicalFieldMemberId_Import(paramInner, paramGlobal);
                    return true;
                }
                if ("FDIMENSTIONJSONFIX".equals(field)) {
                    DMSpecialFeildBizruleSet.getInstance().getSpeicalFieldString4_Import(paramInner, paramGlobal);
                    return true;
                }
                return false;
            case "t_eb_template":
                if ("FDATA".equals(field)) {
                    DMSpecialFeildTemplate.getInstance().getSpeicalFieldString_Import(paramInner, paramGlobal);
                    return true;
                }
                return false;
            case "t_eb_analyzeschemecols":
                if ("FCOLCONFIGJSON".equals(field)) {
                    DMSpecialFeildAnalyse.getInstance().getSpeicalFieldString_Import(paramInner, paramGlobal);
                    return true;
                }
                return false;
            case "t_eb_diffanalyzescheme":
                if ("FSTATUS".equals(field)) {
                    DMSpecialFeildAnalyse.getInstance().getSpecialFieldStatus_Import(paramInner);
                    return true;
                }
                return false;
            case "t_eb_currencyconvertschem":
                if ("FENTITYRANG_TAG".equals(field)) {
                    DMSpecialFeildCurrency.getInstance().getSpeicalFieldString_Import(paramInner, paramGlobal);
                    return true;
                }
                return false;
            case "t_eb_dimmemberrelation":
                // This handler decides per field itself and returns whether it handled it.
                return DMSpecialFeildDimensionRelation.getInstance().dimmemberrelationFields(paramInner, paramGlobal);
            case "t_eb_execanalysescheme":
                if ("FMEMBERJSON".equals(field)) {
                    DMSpecialFieldExecAnalyse.getInstance().getSpecialFieldString_Import(paramInner, paramGlobal);
                    return true;
                }
                return false;
            case "t_eb_analysiscanvas":
                if ("FITEM".equals(field)) {
                    DMSpecialFieldExecAnalysisCanvas.getInstance().getSpecialFieldString_Import(paramInner, paramGlobal);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public void afterSave(String formID, JSONArray jsonDatas, DataModelInnerParam paramInner, DataModelGlobalParam paramGlobal) {
        DMSpecialFeildImportAfterSave.getInstance().afterSave(formID, jsonDatas, paramInner, paramGlobal);
    }

    @Override
    public void beforeSave(String tableName, Map<String, String> allKeyNew, Map<String, List<Object[]>> formDataList) {
        DMSpecialFeildImportBeforeSave.getInstance().beforeSave(tableName, allKeyNew, formDataList);
    }
}

/*
 * Stateless facade that the Excel client entry point calls into. Each method creates a fresh
 * helper (`ExcelDimension`, `ExcelSystem`, `ExcelFormula`, `ExcelOpenReportHelper`,
 * `ExcelReportHelper`, `ExcelReportQueryHelper`, `ExcelReportQuery` or `ExcelQueryOlap`) and
 * passes the call on, or calls static `ExcelReportQuerySchema` methods. Dimension, model and
 * system queries take a parameter map and hand it over unchanged. Open-report operations take a
 * raw JSON string, which fastjson parses into `ExcelOpenReportParams` before the helper runs.
 * Nothing is kept between calls, so any state a report session needs must travel inside the
 * parameters.
 */
package kd.epm.eb.formplugin.excel;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.license.api.LicenseCheckResult;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimMemberEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimPropertyEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimensionEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimensionViewEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDynamicMemberEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelEnumValueEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelPermissionEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelRptSchemeEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelUserInfoEntity;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.excel.excelEntity.report.TemplateCatalog;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolution;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolutionDimMember;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.ExcelApiOutput;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.ExcelViewSolution;
import kd.epm.eb.formplugin.excel.formula.ExcelFormula;
import kd.epm.eb.formplugin.excel.report.ExcelOpenReportHelper;
import kd.epm.eb.formplugin.excel.report.ExcelReportHelper;
import kd.epm.eb.formplugin.excel.reportQuery.ExcelQueryOlap;
import kd.epm.eb.formplugin.excel.reportQuery.ExcelReportQuery;
import kd.epm.eb.formplugin.excel.reportQuery.ExcelReportQueryHelper;
import kd.epm.eb.formplugin.excel.reportQuery.ExcelReportQuerySchema;

/**
 * No fields: because a helper is instantiated per call, no state carries over between calls
 * through this class.
 */
public class ExcelApiService {

    /**
     * Dimension-permission check, answered entirely by `ExcelDimension` from the given map.
     */
    public boolean hasDimPerm(Map<String, Object> param) {
        return new ExcelDimension().hasDimPerm(param);
    }

    public Object getModelList(Map<String, Object> param) {
        return new ExcelDimension().getModelList(param);
    }

    public Object getBizScopeList(Map<String, Object> param) {
        return new ExcelDimension().getBizScopeList(param);
    }

    public Object getBizModelList(Map<String, Object> param) {
        return new ExcelDimension().getBizModelList(param);
    }

    public Object getBizModelDimensionList(Map<String, Object> param) {
        return new ExcelDimension().getBizModelDimensionList(param);
    }

    public Object getDynamicObject(Map<String, Object> param) {
        return new ExcelDimension().getDynamicObject(param);
    }

    public List<ExcelDimMemberEntity> getMemberByModelId(Map<String, Object> param) {
        return new ExcelDimension().getMemberByModelId(param);
    }

    /**
     * Unlike most lookups here, this one takes the model id directly rather than a parameter map.
     */
    public Map<String, List<String>> getScenePeriodMap(Long modelid) {
        return new ExcelDimension().getScenePeriodMap(modelid);
    }

    public List<ExcelDimensionEntity> getDimensionByModelId(Map<String, Object> param) {
        return new ExcelDimension().getDimensionByModelId(param);
    }

    public List<ExcelDimPropertyEntity> getPropertyByModelId(Map<String, Object> param) {
        return new ExcelDimension().getPropertyByModelId(param);
    }

    /**
     * Returns null when the user service yields no record for the current user (see
     * `ExcelSystem.getUserInfo`).
     */
    public ExcelUserInfoEntity getUserInfo(long modelId) {
        return new ExcelSystem().getUserInfo(modelId);
    }

    /**
     * The result starts as licensed and is narrowed only on newer license versions; see
     * `ExcelSystem.checkLicense`.
     */
    public LicenseCheckResult checkLicense() {
        return new ExcelSystem().checkLicense();
    }

    /**
     * Returns the fixed server/client version pair held in `ExcelSystem`, not a value read at
     * runtime.
     */
    public Map<String, String> getEpmServerVersion() {
        return new ExcelSystem().getEpmServerVersion();
    }
    
    /**
     * `ExcelSystem` returns null here for every input, so callers must handle a null package.
     */
    public DynamicObject getEpmClientPackageInfoByVersion(Map<String, Object> param) {
        return new ExcelSystem().getEpmClientPackageInfoByVersion(param);
    }

    public String getVersion() {
        return new ExcelSystem().getVersion();
    }

    public Map<String, Integer> getEPMPermMap(Map<String, Object> param) {
        return new ExcelSystem().getEPMPermMap(param);
    }

    public List<ExcelDynamicMemberEntity> getDynamicOrStaticMembers(Map<String, Object> param) {
        return new ExcelDimension().getDynamicOrStaticMembers(param);
    }

    public List<ExcelDimensionViewEntity> getCslSchemeByModelId(Map<String, Object> param) {
        return new ExcelDimension().getCslSchemeByModelId(param);
    }

    public List<ExcelEnumValueEntity> getEnumValueByModelId(Map<String, Object> param) {
        return new ExcelDimension().getEnumValueByModelId(param);
    }

    /**
     * Formula read and write (`getV`/`setV`) both go through a new `ExcelFormula`, so nothing is
     * shared between the two calls.
     */
    public Map<String, Object> getV(Map<String, Object> param) {
        return new ExcelFormula().getV(param);
    }

    public Map<String, Object> setV(Map<String, Object> params) {
        return new ExcelFormula().setV(params);
    }

    public List<ExcelPermissionEntity> getUserPermissionMember(Map<String, Object> param) {
        return new ExcelDimension().getUserPermissionMember(param);
    }

    /**
     * Open-report operations from here on share one pattern: parse the JSON text into
     * `ExcelOpenReportParams`, then call the matching method on a new `ExcelOpenReportHelper`.
     * Malformed JSON throws a fastjson exception before the helper is reached.
     */
    public LinkedHashMap<String, Object> excelFirstRefreshData(String param) {
        ExcelOpenReportParams excelOpenReportParams =  JSONObject.parseObject(param, ExcelOpenReportParams.class);
        return new ExcelOpenReportHelper().excelFirstRefreshData(excelOpenReportParams);
    }

    public LinkedHashMap<String, Object> excelVirtualModelCallBack(String param) {
        ExcelOpenReportParams excelOpenReportParams =  JSONObject.parseObject(param, ExcelOpenReportParams.class);
        return new ExcelOpenReportHelper().excelVirtualModelCallBack(excelOpenReportParams);
    }

    /**
     * Same parse-then-call pattern; the returned ordered map is the response payload sent back to
     * the workbook.
     */
    public LinkedHashMap<String, Object> excelRefresh(String param) {
        ExcelOpenReportParams excelOpenReportParams =  JSONObject.parseObject(param, ExcelOpenReportParams.class);
        return new ExcelOpenReportHelper().excelRefresh(excelOpenReportParams);
    }

    public LinkedHashMap<String, Object> getCellDimInfo(String param) {
        ExcelOpenReportParams excelOpenReportParams =  JSONObject.parseObject(param, ExcelOpenReportParams.class);
        return new ExcelOpenReportHelper().getCellDimInfo(excelOpenReportParams);
    }

    public LinkedHashMap<String, Object> getFloadCellF7Filter(String param) {
        ExcelOpenReportParams excelOpenReportParams =  JSONObject.parseObject(param, ExcelOpenReportParams.class);
        return new ExcelOpenReportHelper().getFloadCellF7Filter(excelOpenReportParams);
    }

    public LinkedHashMap<String, Object> insertFloatRows(String param) {
        ExcelOpenReportParams excelOpenReportParams =  JSONObject.parseObject(param, ExcelOpenReportParams.class);
        return new ExcelOpenReportHelper().insertFloatRows(excelOpenReportParams);
    }

    /**
     * F7 value assignment follows the same parse-then-call pattern as the other report operations.
     */
    public LinkedHashMap<String, Object> setF7Value(String param) {
        ExcelOpenReportParams excelOpenReportParams =  JSONObject.parseObject(param, ExcelOpenReportParams.class);
        return new ExcelOpenReportHelper().setF7Value(excelOpenReportParams);
    }

    /**
     * Cell edits arrive as JSON and are handed to the helper as parsed parameters, like the other
     * report operations.
     */
    public LinkedHashMap<String, Object> cellValueUpdate(String param) {
        ExcelOpenReportParams excelOpenReportParams =  JSONObject.parseObject(param, ExcelOpenReportParams.class);
        return new ExcelOpenReportHelper().cellValueUpdate(excelOpenReportParams);
    }

    public LinkedHashMap<String, Object> itemClick(String param) {
        ExcelOpenReportParams excelOpenReportParams =  JSONObject.parseObject(param, ExcelOpenReportParams.class);
        return new ExcelOpenReportHelper().itemClick(excelOpenReportParams);
    }

    /**
     * The only open-report operation that returns a plain boolean instead of a payload map.
     */
    public boolean isModified(String param) {
        ExcelOpenReportParams excelOpenReportParams =  JSONObject.parseObject(param, ExcelOpenReportParams.class);
        return new ExcelOpenReportHelper().isModified(excelOpenReportParams);
    }

    /**
     * Handles the answer to a confirm dialog. The numeric OK/Cancel codes in `ExcelApiCommon` are
     * the values such a callback compares against.
     */
    public LinkedHashMap<String, Object> confirmCallBack(String param) {
        ExcelOpenReportParams excelOpenReportParams =  JSONObject.parseObject(param, ExcelOpenReportParams.class);
        return new ExcelOpenReportHelper().confirmCallBack(excelOpenReportParams);
    }

    /**
     * Report catalog and scheme lookups delegate to `ExcelReportHelper` with the map unchanged.
     */
    public List<TemplateCatalog> getExcelReportList(Map<String, Object> param) {
        return new ExcelReportHelper().getExcelReportList(param);
    }

    public List<ExcelRptSchemeEntity> getRptScheme(Map<String, Object> param) {
        return new ExcelReportHelper().getRptScheme(param);
    }

    public Set<Long> getEntityIdsByRptScheme(Map<String, Object> param) {
        return new ExcelReportHelper().getEntityIdsByRptScheme(param);
    }

    public List<ExcelViewSolution> getSolutionList(Map<String,Object> param){
        return new ExcelReportQueryHelper().getSolutionList(param);
    }

    /**
     * Returns only the first solution's dimension members; any later solutions are ignored. For
     * example, if three solutions come back, only the members of the first are returned.
     */
    public List<AdHocSolutionDimMember> getAttentionSolutionList(Map<String,Object> param) {
        List<AdHocSolution> adHocSolutions = ExcelReportQuerySchema.getSolutionList(param);
        // An empty result gives null rather than an empty list, so callers must null-check. A null
        // list from the schema call would throw here.
        if (adHocSolutions.size() == 0) {
            return null;
        }

        return adHocSolutions.get(0).getDimMembers();
    }

    /**
     * Solution members, save and delete are static calls on `ExcelReportQuerySchema`, with no
     * helper instance.
     */
    public List<AdHocSolutionDimMember> getSolutionDimMembers(Map<String, Object> param) {
        return ExcelReportQuerySchema.getSolutionDimMembers(param);
    }

    /**
     * Save and delete report their outcome through `ExcelApiOutput` rather than by throwing.
     */
    public ExcelApiOutput saveSolution(Map<String, Object> param) {
        return ExcelReportQuerySchema.saveSolution(param);
    }

    public ExcelApiOutput deleteSolution(Map<String, Object> param) {
        return ExcelReportQuerySchema.deleteSolution(param);
    }

    public List<String> getReportQueryF7Scope(Map<String, Object> param) {
        return new ExcelReportQuery().getReportQueryF7Scope(param);
    }

    /**
     * Dimension ids for a data set are resolved by `ExcelReportQuery` from the map.
     */
    public List<Long> getDimenstionsByDataSet(Map<String, Object> param) {
        return new ExcelReportQuery().getDimenstionsByDataSet(param);
    }

    /**
     * OLAP value queries and dimension sequencing both delegate to a new `ExcelQueryOlap`.
     */
    public Map<String, Object> queryOlapValue(Map<String, Object> param) {
        return new ExcelQueryOlap().queryOlapValue(param);
    }

    public List<String> getDimSeq(Map<String, Object> param) {
        return new ExcelQueryOlap().getDimSeq(param);
    }

    /**
     * The F7 lookup for the spread follows the same JSON parse-then-call pattern as the other
     * report operations.
     */
    public LinkedHashMap<String, Object> spreadF7LookUpData(String param) {
        ExcelOpenReportParams excelOpenReportParams =  JSONObject.parseObject(param, ExcelOpenReportParams.class);
        return new ExcelOpenReportHelper().spreadF7LookUpData(excelOpenReportParams);
    }
}

/*
 * Resolves one dimension-group cell value from OLAP data that is already loaded per dataset.
 * During selection it records, under its dataset id, the function and parameter dimensions it
 * needs. During execution it fills those dimension slots of its reusable members key from the
 * context's page and function members, reruns the key hash, and looks the key up in the dataset's
 * map. Missing values become zero or an empty string, depending on the metric data type.
 * Decimal-convertible values become formatted NUMBER results, and any other value is returned as a
 * member result. The members key is changed in place, so each execute overwrites the slots that
 * the previous call wrote.
 */
package kd.epm.eb.business.analyzeReport.execute;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.business.analyzeReport.context.DimGroupExecContext;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupDataFormat;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;

public class DimGroupExecutor implements IDimGroupExecutor{
    private static final Log log=LogFactory.getLog(DimGroupExecutor.class);
    /**
     * Key whose keys array holds one member per dimension slot. The index maps below point into
     * this array, and each execute rewrites the mapped slots.
     */
    private MembersKey membersKey;
    private Long datasetId;
    private String suitObject;
    /**
     * Each map goes from a dimension key to a slot index in membersKey.getKeys(). Function dims
     * are filled from function drill members, and param dims from page dimension members.
     */
    private Map<String, Integer> functionDimIndex, paramDimIndex;
    private MetricDataTypeEnum metricDataType;
    private DimGroupDataFormat dimGroupDataFormat;

    @Override
    public void select(DatasetSelContext selContext) {
        // Records the function dims under this executor's dataset id in the selection context. A
        // set created on first use is shared by every executor of the same dataset, so repeated
        // dims merge.
        if(functionDimIndex != null && !functionDimIndex.isEmpty()){
            Set<String> functionDims = selContext.getRefFunctionDimOnDataset().computeIfAbsent(datasetId, m -> new HashSet<>(16));
            functionDims.addAll(functionDimIndex.keySet());
        }
        // Same registration for parameter dims, into the separate param-dim map.
        if(paramDimIndex != null && !paramDimIndex.isEmpty()){
            Set<String> functionDims = selContext.getRefParamDimOnDataset().computeIfAbsent(datasetId, m -> new HashSet<>(16));
            functionDims.addAll(paramDimIndex.keySet());
        }
    }

    protected Object getData(DimGroupExecContext context){
        Object result = null;
        // No map for the dataset, or no key, gives null, which execute turns into the default
        // value.
        Map<MembersKey, Object> olapData = context.getOlapData().get(datasetId);
        if (olapData != null && membersKey != null) {
            // The keys array was changed in place, so initHashCode is rerun before the key is used
            // for the map lookup.
            if (updateMemberKey(context)) {
                membersKey.initHashCode();
            }
            result = olapData.get(membersKey);
        }
        return result;
    }

    @Override
    public DimGroupResult execute(DimGroupExecContext context) {
        Object data = getData(context);
        DimGroupResult dimGroupResult;
        if (data == null) {
            dimGroupResult = getDefaultData();
        } else {
            // A value that converts to a decimal becomes a numeric result carrying the metric's
            // unit flag and format. For example, a stored 12.5 yields a NUMBER result of 12.5.
            BigDecimal bigDecimal = ConvertUtils.toDecimal(data);
            if (bigDecimal == null) {
                // 维度成员
                dimGroupResult = new DimGroupResult(data);
            } else {

                dimGroupResult = new DimGroupResult(bigDecimal, this.isHasUnit(), DimGroupTypeEnum.NUMBER, this.getDimGroupDataFormat());
            }
        }
        CommonServiceHelper.handleLogBySign(log, "groupResult_MemberKey", () -> String.valueOf(membersKey), "DimGroupExecutor","executeGroupResult");
        CommonServiceHelper.handleLogBySign(log, "groupResult", dimGroupResult::toString, "DimGroupExecutor", "executeGroupResult");
        return dimGroupResult;
    }

    /**
     * 获取默认结果
     */
    private DimGroupResult getDefaultData() {
        // 对于无指定数据类型的，都当成数值类型处理
        MetricDataTypeEnum metricDataType = this.getMetricDataType();
        // A type whose index is in AnalyseReportUtil.dataTypes gets a zero NUMBER result with unit
        // flag and format. Every other non-null type gets an empty-string result.
        if(metricDataType == null || AnalyseReportUtil.dataTypes.contains(metricDataType.getIndex())){
            // 对于数值型的缺数的处理策略为显示0
            return new DimGroupResult(BigDecimal.ZERO, this.isHasUnit(), DimGroupTypeEnum.NUMBER, this.getDimGroupDataFormat());
        }else{
            // 对于成员型或文本型的缺数值，显示为空
            return new DimGroupResult("");
        }
    }

    /**
     * Only a CURRENCY metric type carries a unit; a null type gives false.
     */
    private Boolean isHasUnit(){
        return MetricDataTypeEnum.CURRENCY == this.getMetricDataType();
    }

    /**
     * 根据上下文信息更新membersKey
     */
    protected boolean updateMemberKey(DimGroupExecContext context) {
        // Returns true when any mapped slot was written, which tells getData to rerun the key
        // hash.
        boolean updated=false;
        // Parameter slots are written first, so if a slot index also appears in functionDimIndex,
        // the function member overwrites it. A null page-member map, or a dim absent from it,
        // writes null into the slot.
        if (paramDimIndex != null && !paramDimIndex.isEmpty()) {
            Map<String, String> pageDimMembers = context.getPageDimMembers();
            for (Map.Entry<String, Integer> entry : paramDimIndex.entrySet()) {
                membersKey.getKeys()[entry.getValue()] =
                        pageDimMembers == null ? null : pageDimMembers.get(entry.getKey());
            }
            updated=true;
        }
        // 函数下钻维度
        if (functionDimIndex != null && !functionDimIndex.isEmpty()) {
            // A null map or a missing function member likewise leaves the slot null.
            Map<String, String> functionDimMembs = context.getFunctionDimMembs();
            for (Map.Entry<String, Integer> entry : functionDimIndex.entrySet()) {
                membersKey.getKeys()[entry.getValue()] =
                        functionDimMembs == null ? null : functionDimMembs.get(entry.getKey());
            }
            updated=true;
        }
        // 自定义下钻维度,暂无自定义维度下钻
        return updated;
    }

    public Map<String, Integer> getFunctionDimIndex() {
        return functionDimIndex;
    }

    public void setFunctionDimIndex(Map<String, Integer> functionDimIndex) {
        this.functionDimIndex = functionDimIndex;
    }

    public Map<String, Integer> getParamDimIndex() {
        return paramDimIndex;
    }

    public void setParamDimIndex(Map<String, Integer> paramDimIndex) {
        this.paramDimIndex = paramDimIndex;
    }

    public MembersKey getMembersKey() {
        return membersKey;
    }

    public void setMembersKey(MembersKey membersKey) {
        this.membersKey = membersKey;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public String getSuitObject() {
        return suitObject;
    }

    public void setSuitObject(String suitObject) {
        this.suitObject = suitObject;
    }

    public MetricDataTypeEnum getMetricDataType() {
        return metricDataType;
    }

    public void setMetricDataType(MetricDataTypeEnum metricDataType) {
        this.metricDataType = metricDataType;
    }

    public DimGroupDataFormat getDimGroupDataFormat() {
        return dimGroupDataFormat;
    }

    public void setDimGroupDataFormat(DimGroupDataFormat dimGroupDataFormat) {
        this.dimGroupDataFormat = dimGroupDataFormat;
    }

}

/*
 * Gives each step page of an analysis-report function dialog shared access to the function being
 * edited and to query filters. When new data is created it calls the subclass's loadStepData. The
 * Function is fetched lazily from the AnalyseReportFunctionPlugin of the parent view and kept in a
 * field, so every accessor reads the same object. Step data is looked up by the key each subclass
 * supplies. The filter helpers restrict queries by model, business model and the dimensions named
 * in the member-filter step.
 */
package kd.epm.eb.formplugin.analysereport.function;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.pojo.functions.Function;
import kd.epm.eb.common.analysereport.pojo.functions.steps.FunctionStepData;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberFilter;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberRange;
import kd.epm.eb.common.analysereport.pojo.functions.steps.StepCheckResult;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.common.utils.CommonServiceHelper;

public abstract class AbstractStepPlugin extends AbstractFormPlugin implements CommonMethod, BeforeF7SelectListener, EbMembPerm {
    /**
     * Filled on the first getFunctionObj call and reused afterwards, so the parent page is
     * searched only once per plugin instance.
     */
    private Function functionData;


    @Override
    public void afterCreateNewData(EventObject e) {
        loadStepData();
    }

    public abstract void loadStepData();


    protected abstract String getStepKey();


    public abstract StepCheckResult checkAndSelectStepData(boolean needCheckData);

    /**
     * The cast is unchecked, so the caller picks T; if the stored step data has another type, the
     * ClassCastException appears where the result is assigned.
     */
    protected <T extends FunctionStepData> T getStepDataFromCache() {
        String stepKey = getStepKey();
        Function functionObj = getFunctionObj();
        return (T) functionObj.getStepData(stepKey);
    }


    protected Function getFunctionObj() {
        if (functionData == null) {
            AnalyseReportFunctionPlugin functionPagePlugin = getFunctionPagePlugin();
            functionData = functionPagePlugin.getOrCacheFunctionData(null);
        }
        return functionData;
    }

    private AnalyseReportFunctionPlugin getFunctionPagePlugin() {
        // The parent view must host an AnalyseReportFunctionPlugin; if none is found a
        // KDBizException stops the step page.
        AnalyseReportFunctionPlugin functionPagePlugin = (AnalyseReportFunctionPlugin) CommonServiceHelper.getFormPlugin(getView().getParentView(), AnalyseReportFunctionPlugin.class);
        if (functionPagePlugin == null) {
            throw new KDBizException("function page error");
        }
        return functionPagePlugin;
    }

    public Long getModelId() {
        Function functionObj = getFunctionObj();
        return functionObj.getModelId();
    }

    protected Long getBizModelId() {
        Function functionObj = getFunctionObj();
        return functionObj.getBusModelId();
    }

    /**
     * The value of a field; for a base data field with a property given, that property of the
     * referenced data (null when the field is empty).
     */
    protected Object getValue(String key, String property) {
        Object value = getModel().getValue(key);
        if (property != null && value instanceof kd.bos.dataentity.entity.DynamicObject) {
            return ((kd.bos.dataentity.entity.DynamicObject) value).get(property);
        }
        return value;
    }


    /**
     * Empty by default, so subclasses override it only for the fields they need to filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

    protected void addBaseFilter(List<QFilter> qFilters){
        QFilter qModel = new QFilter("model", "=", getModelId());
        QFilter qBizModel = new QFilter("bizmodel", "=", getBizModelId());
        qFilters.add(qModel);
        qFilters.add(qBizModel);
    }

    /**
     * Appends the model and business model filters first, then one filter on the comma-joined
     * function dimension numbers.
     */
    protected void addDimGroupFilter(List<QFilter> qFilters,int funcDimType) {
        addBaseFilter(qFilters);
        // 1->仅函数，3->函数及非函数，其他->仅非函数
        boolean needFuncDimFilter = funcDimType ==1 || funcDimType ==3;
        Set<String> refFunctionDimNums = getRefFunctionDimNums();
        StringBuilder sb = new StringBuilder();
        // For types 1 and 3, keeps the business model's dimensions whose number occurs in the
        // member ranges, in the model's own order. For example, ranges on B and A with model order
        // A, B, C give "A,B".
        if (refFunctionDimNums != null && needFuncDimFilter) {
            IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
            Long bizModelId = getBizModelId();
            List<Dimension> dimensionList = iModelCacheHelper.getDimensionListByBusModel(bizModelId);
            dimensionList.forEach(dimension -> {
                if (refFunctionDimNums.contains(dimension.getNumber())) {
                    sb.append(dimension.getNumber()).append(',');
                }
            });
            if (sb.length()>0){
                // Drops the trailing comma left by the loop.
                sb.deleteCharAt(sb.length()-1);
            }
        }

        // If no numbers were collected, for example for type 2, the value is empty, so only rows
        // with no referenced function dimensions match.
        QFilter qFilter = new QFilter("reffunctiondimnums", "=", sb.toString());
        // Type 3 also accepts rows with an empty value. When the list is already empty, the first
        // condition covers that case.
        if (funcDimType==3 && sb.length()>0){
            qFilter.or("reffunctiondimnums","=","");
        }
        qFilters.add(qFilter);
    }

    protected void addDimGroupFilter(List<QFilter> qFilters,boolean needFuncDimFilter) {
        // true maps to 1 (function dimensions only) and false maps to 2 (non-function only).
        addDimGroupFilter(qFilters,needFuncDimFilter?1:2);
    }

    protected Set<String> getRefFunctionDimNums() {
        // Returns null when the function has no member-filter step. The caller then skips the
        // dimension lookup.
        MemberFilter stepData = (MemberFilter) getFunctionObj().getStepData(FunctionStepEnum.MEMBERFILTER);
        if (stepData != null) {
            // Collecting into a set merges ranges that share a dimension number.
            return stepData.getMemberRanges().stream().map(MemberRange::getDimNum).collect(Collectors.toSet());
        }
        return null;
    }
}

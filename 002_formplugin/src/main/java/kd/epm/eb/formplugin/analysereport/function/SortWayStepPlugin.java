/*
 * Runs the sort-way step of an analysis report function, moving a SortWay object between the
 * cached step data and the form fields sortway, sortaccording and the filter-condition entry.
 * loadStepData fills the fields from the cache, and checkAndSelectStepData reads them back into a
 * new SortWay while it collects validation errors. Changing sortway shows or hides the sort basis
 * and the condition area, and clears whatever it hides. The F7 hooks limit both the sort basis
 * lookup and the condition operand lookups to dimension-group data.
 */
package kd.epm.eb.formplugin.analysereport.function;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.constants.SortWayEnum;
import kd.epm.eb.common.analysereport.pojo.functions.ConditionCheckResult;
import kd.epm.eb.common.analysereport.pojo.functions.steps.SortWay;
import kd.epm.eb.common.analysereport.pojo.functions.steps.StepCheckResult;

public class SortWayStepPlugin extends AbstractStepPlugin implements ConditionPluginHandler {


    @Override
    public void loadStepData() {
        // A null result means nothing is saved for this step yet, so the fields keep their
        // defaults.
        SortWay sortWay = (SortWay) getStepDataFromCache();
        if (sortWay != null){
            // 排序方式
            final String sortWayVal = sortWay.getSortWay();
            this.getModel().setValue("sortway", sortWayVal);

            // 排序依据
            Long sortAccord = sortWay.getSortAccord();
            if (notEmpty(sortAccord)) {
                // The sort basis is stored only as an id, so the full eb_dimcombinationentity
                // record is loaded to fill the reference field.
                this.getModel().setValue("sortaccording", BusinessDataServiceHelper.loadSingleFromCache(sortAccord, "eb_dimcombinationentity"));
            }

            // 过滤条件
            loadConditionData(sortWay.getSortCondition());

            // 根据排序方式，显示隐藏控件
            dealSortWayChange(sortWayVal);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        if ("sortway".equals(fieldName)) {
            final String newValue = (String) e.getChangeSet()[0].getNewValue();
            dealSortWayChange(newValue);
        }
    }

    /**
     * 根据排序方式，显示隐藏控件
     */
    private void dealSortWayChange(String sortWayVal) {
        // This also runs after loading, so a saved way that hides a field clears that field's
        // freshly loaded value again.
        final SortWayEnum sortWayByVal = SortWayEnum.getSortWayByVal(sortWayVal);

        // For example, GROUPUP leaves showSortAccord true and sets showCondition false, so the
        // condition rows are deleted and advconap is hidden while sortaccording stays visible.
        boolean showSortAccord = true, showCondition = true;
        switch (sortWayByVal) {
            case NULL:
                showSortAccord = false;
                showCondition =  false;
                break;
            case GROUPDOWN:
            case GROUPUP:
                showCondition = false;
                break;
            case CONDITIONUP:
            case CONDITIONDOWN:
            default:
                break;
        }

        if(!showCondition){
            // Hidden condition rows are removed so that checkAndSelectStepData does not save stale
            // conditions for a way that does not use them.
            this.getModel().deleteEntryData("filterconditionentity");
        }
        this.getView().setVisible( showCondition, "advconap");

        if (!showSortAccord) {
            // Clearing the hidden basis keeps the NULL way's saved data free of a basis value; the
            // required-field check skips NULL anyway.
            this.getModel().setValue("sortaccording", null);
        }
        this.getView().setVisible( showSortAccord, "sortaccording");
    }

    @Override
    protected String getStepKey() {
        return FunctionStepEnum.SORTWAY.name();
    }

    @Override
    public StepCheckResult checkAndSelectStepData(boolean check) {
        final StepCheckResult checkResult = new StepCheckResult();
        SortWay sortWay = new SortWay();

        sortWay.setSortWay((String) this.getValue("sortway", null));
        SortWayEnum sortWayByVal = SortWayEnum.getSortWayByVal(sortWay.getSortWay());
        sortWay.setSortAccord((Long) this.getValue("sortaccording", "id"));
        // Every sort way except NULL needs a sort basis.
        if(SortWayEnum.NULL != sortWayByVal
                && isEmpty(sortWay.getSortAccord())){
            checkResult.addErrorInfo(ResManager.loadKDString("排序依据字段未填","SortWayStepPlugin_1",
                    "epm-eb-formplugin", new Object[0]));
        }

        // 过滤条件
        ConditionCheckResult conditionCheckResult = checkAndSelectCondition(check);
        // Errors from the condition entry are collected whatever the sort way is.
        checkResult.addErrorInfo(conditionCheckResult.getErrorInfo());

        // 校验过滤条件
        if(SortWayEnum.CONDITIONDOWN == sortWayByVal
                || SortWayEnum.CONDITIONUP == sortWayByVal){
            // The conditional ascending and descending ways need at least one condition row.
            if (conditionCheckResult.getCondition().getConditionList().isEmpty()) {
                checkResult.addErrorInfo(ResManager.loadKDString("条件判断升降序分录不能为空","SortWayStepPlugin_2",
                        "epm-eb-formplugin", new Object[0]));
            }
        }

        // 条件正确时再实际选择过滤条件
        if(!(conditionCheckResult.hasError() && check)){
            // Step data is withheld only when check is true and the conditions had errors; an
            // error about a missing sort basis alone does not stop the data from being set.
            sortWay.setSortCondition(conditionCheckResult.getCondition());
            checkResult.setStepData(sortWay);
        }
        return checkResult;
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addF7SelectListener(this,"sortaccording");
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("sortaccording".equals(name)) {
            // 固定维度分组
            List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
            // The sort basis lookup passes true and adds a metric-type filter, while the condition
            // operand lookups below pass false and get no metric filter.
            addDimGroupFilter(customQFilters, true);
            customQFilters.add(AnalyseReportUtil.getInstance().getMetricTypeQFilter());
        }
    }

    @Override
    public void addLeftValQFilters(List<QFilter> qFilters) {
        addDimGroupFilter(qFilters ,false);
    }

    @Override
    public void addRightValQFilters(List<QFilter> qFilters) {
        addDimGroupFilter(qFilters, false);
    }
}

/*
 * Lets users edit a grid of filter conditions. Each row holds optional brackets, a left
 * dimension-combination value, a compare sign, a right side that is either another combination or
 * a fixed number, and a connector. Changing the right value type clears and locks the unused
 * right-side field. The F7 lookups for both values are filtered by whatever filters the view's
 * ConditionPluginHandler plugins add, plus a metric-type filter. checkAndSelectValue turns the
 * rows into a JudgeCondition and records any errors in a ConditionCheckResult, fillData2Page
 * writes a saved JudgeCondition back into rows, and ConditionPluginHandler's default methods reach
 * both by finding this plugin on the view.
 */
package kd.epm.eb.formplugin.analysereport.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.common.analysereport.constants.ConditionCompareType;
import kd.epm.eb.common.analysereport.pojo.condition.Condition;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.analysereport.pojo.functions.ConditionCheckResult;
import kd.epm.eb.common.utils.CommonMethod;

public class ConditionPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, CommonMethod {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Routes F7 opening on both value lookups to beforeF7Select so their pick lists get
        // filtered.
        this.addF7SelectListener(this,"leftvalue","rightvalue");

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change in the set is read; its row index tells which entry row's
        // right-side fields to toggle.
        ChangeData changeData = e.getChangeSet()[0];
        if ("rightvaluetype".equals(name)){
            dealValueTypeChange(changeData);
        }

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        if ("filterconditionentity".equals(entryName)){
            //只能填一个值
            int rowIndex = this.getModel().getEntryRowCount(entryName) - 1;
            this.getView().setEnable(Boolean.FALSE, rowIndex, "rightvalue" );
            this.getModel().setValue("rightnumvalue",null, rowIndex);
        }
    }


    private void dealValueTypeChange(ChangeData changeData) {
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        // A FIXDATA type clears and locks rightvalue and unlocks rightnumvalue; any other type
        // does the reverse. Clearing matters because checkAndSelectValue reads rightvalue.id and
        // rightnumvalue whatever the type.
        boolean isFixVal = ConditionCompareType.FIXDATA.getValue().equals(newValue);
        this.getModel().setValue(isFixVal?"rightvalue":"rightnumvalue",null, rowIndex);

        this.getView().setEnable(Boolean.FALSE, rowIndex, isFixVal?"rightvalue":"rightnumvalue" );
        this.getView().setEnable(Boolean.TRUE, rowIndex, isFixVal?"rightnumvalue":"rightvalue" );

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        List<QFilter> qFilters = null;
        // Any other property leaves qFilters null, so the show parameter is left untouched.
        if("leftvalue".equals(name)) {
            qFilters = getDimMembGroupFilters(true);
        } else if ("rightvalue".equals(name)) {
            qFilters = getDimMembGroupFilters(false);
        }
        if (qFilters != null) {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // Replaces the list's filter parameter with the collected filters.
            showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        }

    }

    private  List<QFilter> getDimMembGroupFilters(boolean isLeft) {

        List<QFilter> qFilters = new ArrayList<>(16);
        //获取所有的插件
        FormViewPluginProxy curproxy = this.getView().getService(FormViewPluginProxy.class);
        // Every plugin on the view that implements the handler adds its filters to the same list;
        // if none does, only the metric-type filter applies.
        for (IFormPlugin plugin : curproxy.getPlugIns()) {
            if (plugin instanceof ConditionPluginHandler) {
                ConditionPluginHandler conditionPlugin = (ConditionPluginHandler)plugin;
                if (isLeft) {
                    conditionPlugin.addLeftValQFilters(qFilters);
                } else {
                    conditionPlugin.addRightValQFilters(qFilters);
                }
            }
        }
        //指标明细
        qFilters.add(AnalyseReportUtil.getInstance().getMetricTypeQFilter());

        return qFilters;

    }

    /**
     * 校验条件数据并放在 ConditionCheckResult 中
     */
    public void checkAndSelectValue(ConditionCheckResult checkResult, boolean check) {
        JudgeCondition judgeCondition = new JudgeCondition();
        DynamicObjectCollection conditionRows = this.getModel().getEntryEntity("filterconditionentity");

        // Counted from 1 so that error messages name rows as the user sees them.
        int rowCount = 0;
        for (DynamicObject row : conditionRows) {
            rowCount++;
            Condition condition = new Condition();
            // Bracket columns act as flags: any non-empty text counts as a bracket.
            condition.setHasLeftBracket(this.notEmpty(row.getString("leftbracket")));
            condition.setHasRightBracket(this.notEmpty(row.getString("rightbracket")));
            condition.setLeftVal(row.getLong("leftvalue.id"));
            condition.setRightVal(row.getLong("rightvalue.id"));
            condition.setCompareSign(row.getString("comparesign"));
            condition.setRightValueType(row.getString("rightvaluetype"));
            condition.setRightNumVal((BigDecimal)row.get("rightnumvalue"));
            condition.setConnectSign(row.getString("connectsign"));

            // Errors are collected rather than thrown, so every row is checked and still added to
            // the condition.
            if (isEmpty(condition.getLeftVal())) {
                checkResult.addErrorInfo(ResManager.loadResFormat("’过滤条件‘分录第%1行’维度组合值‘未填", "ConditionPlugin_1", "epm-eb-formplugin", new Object[]{rowCount}));
            }
            // The right side is checked by type: DIMGROUP needs rightvalue, FIXDATA needs
            // rightnumvalue, and other types are not checked.
            if (ConditionCompareType.DIMGROUP.getValue().equals(condition.getRightValueType())) {
                if (isEmpty(condition.getRightVal()))
                    checkResult.addErrorInfo(ResManager.loadResFormat("’过滤条件‘分录第%1行’组合值‘未填","ConditionPlugin_2", "epm-eb-formplugin", new Object[]{rowCount}));
            } else if (ConditionCompareType.FIXDATA.getValue().equals(condition.getRightValueType())) {
                if (isEmpty(row.get("rightnumvalue")))
                    checkResult.addErrorInfo(ResManager.loadResFormat("’过滤条件‘分录第%1行’固定值‘未填", "ConditionPlugin_3","epm-eb-formplugin",  new Object[]{rowCount}));
            }
            judgeCondition.addCondition(condition);
        }

        //判断括号对是否正确
        int leftBracketCount = 0;
        // Running depth in row order, +1 for "(" and -1 for ")". The loop stops once the depth
        // goes negative, so a ")" before its "(" is reported even if later rows rebalance. For
        // example, rows ")" then "(" reach -1 and give an error, while "(", blank, ")" end at 0
        // and pass.
        for (Condition condition : judgeCondition.getConditionList()) {
            if (condition.isHasLeftBracket())
                leftBracketCount ++;
            if (condition.isHasRightBracket())
                leftBracketCount --;
            if (leftBracketCount < 0)
                break;
        }
        if (leftBracketCount != 0) {
            checkResult.addErrorInfo(ResManager.loadKDString("’过滤条件‘分录的括号数不匹配", "ConditionPlugin_4", "epm-eb-formplugin"));
        }

        // The condition is set even when errors were recorded, so callers must read the result's
        // errors.
        checkResult.setCondition(judgeCondition);
    }


    /**
     * 把条件应用在页面上
     */
    public void fillData2Page(JudgeCondition conditionData) {
        Container container =(Container) this.getControl("advconap");
        // A null or empty condition collapses the advanced panel and adds no rows.
        if (conditionData == null || conditionData.getConditionList().isEmpty()) {
            container.setCollapse(true);
            return;
        }
        //准备行
        this.getModel().batchCreateNewEntryRow("filterconditionentity", conditionData.getConditionList().size());
        // Rows are filled from index 0 of the entry, in the condition list's order.
        DynamicObjectCollection conditionRows = getModel().getEntryEntity("filterconditionentity");

        int rowIndex = 0;
        for (Condition condition : conditionData.getConditionList()) {
            DynamicObject row = conditionRows.get(rowIndex);

            // Flags are written back as "(" or ")" or an empty string, which checkAndSelectValue
            // reads back as the same flags.
            row.set("leftbracket", condition.isHasLeftBracket() ? "(":"");
            row.set("rightbracket", condition.isHasRightBracket()?")":"");
            row.set("comparesign", condition.getCompareSign());
            // Locks the same field that dealValueTypeChange would lock for this type. A non-fixed
            // type also clears the number.
            if (ConditionCompareType.FIXDATA.getValue().equals(condition.getRightValueType())) {
                row.set("rightnumvalue", condition.getRightNumVal());
                this.getView().setEnable(Boolean.FALSE, rowIndex, "rightvalue");
            } else {
                row.set("rightnumvalue",null);
                this.getView().setEnable(Boolean.FALSE, rowIndex, "rightnumvalue");
            }

            row.set("rightvaluetype", condition.getRightValueType());
            row.set("connectsign", condition.getConnectSign());
            // Ids are loaded as eb_dimcombinationentity objects from the cache; an empty id leaves
            // the lookup unset.
            if (notEmpty(condition.getLeftVal())) {
                row.set("leftvalue", BusinessDataServiceHelper.loadSingleFromCache(condition.getLeftVal(), "eb_dimcombinationentity"));
            }
            if (notEmpty(condition.getRightVal())) {
                row.set("rightvalue", BusinessDataServiceHelper.loadSingleFromCache(condition.getRightVal(), "eb_dimcombinationentity"));
            }
            rowIndex++;
        }
        container.setCollapse(false);
    }


}

/*
 * Builds the executor for one stored function definition. For ORDER functions it also adds to
 * VarParams the condition and dimension-group ids that the steps reference. parserAndSelParam
 * fills a Function from the entity's type, number, step data and model. selectParams walks the
 * member-filter, sort and show-layout steps, and getExecutor picks the executor by function type.
 */
package kd.epm.eb.business.analyzeReport.factory;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.analyzeReport.execute.DefaultFunctionExecutor;
import kd.epm.eb.business.analyzeReport.execute.IFunctionExecutor;
import kd.epm.eb.business.analyzeReport.execute.OrderFunctionExecutor;
import kd.epm.eb.common.analysereport.constants.FieldTypeEnum;
import kd.epm.eb.common.analysereport.constants.FunctionEnum;
import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.pojo.VarParams;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.analysereport.pojo.functions.Function;
import kd.epm.eb.common.analysereport.pojo.functions.OrderFunction;
import kd.epm.eb.common.analysereport.pojo.functions.steps.FieldLayout;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberFilter;
import kd.epm.eb.common.analysereport.pojo.functions.steps.ShowLayout;
import kd.epm.eb.common.analysereport.pojo.functions.steps.SortWay;
import kd.epm.eb.common.utils.IDUtils;

public class FunctionExecutorFactory {

    /**
     * Step data is stored as the raw string from allstepdata_tag. Ids are collected only for ORDER
     * functions with a non-null varParams.
     */
    public static IFunctionExecutor parserAndSelParam(DynamicObject obj, VarParams varParams) {
        String functionType = obj.getString("type");
        FunctionEnum functionEnum = FunctionEnum.getFunctionEnumByFullName(functionType);
        Function function = Function.getInstance(functionEnum);
        function.setNumber(obj.getString("number"));
        String stepDatas = obj.getString("allstepdata_tag");

        function.setStepData(stepDatas);
        function.setModelId(obj.getLong("model.id"));

        if (functionEnum == FunctionEnum.ORDER && varParams != null) {
            selectParams(varParams, function);
        }

        return getExecutor(function);

    }

    public static void selectParams(VarParams varParams, Function functionData) {

        // Each step is optional; an absent step adds nothing.
        MemberFilter filter = functionData.getStepData(FunctionStepEnum.MEMBERFILTER);
        if (filter != null) {
            selectParamsOnCondition(filter.getFilterCondition(), varParams);
        }

        SortWay sortWay = functionData.getStepData(FunctionStepEnum.SORTWAY);
        if (sortWay != null) {
            selectParamsOnCondition(sortWay.getSortCondition(), varParams);
            // The sort-by id is added only when it is non-empty.
            if (IDUtils.isNotEmptyLong(sortWay.getSortAccord())) {
                varParams.getDimMemberGroupIds().add(sortWay.getSortAccord());
            }
        }

        ShowLayout showLayout = functionData.getStepData(FunctionStepEnum.SHOWSETTING);
        if (showLayout != null) {
            List<FieldLayout> fieldLayoutList = showLayout.getFieldLayoutList();
            fieldLayoutList.forEach(fieldLayout -> {
                String fieldType = fieldLayout.getFieldType();
                // Condition-type show fields go to conditionIds and dimension-group fields go to
                // dimMemberGroupIds, each converted from the show-field string to a long. Other
                // field types are ignored.
                if (FieldTypeEnum.CONDITION.getValue().equals(fieldType)) {
                    varParams.getConditionIds().add(IDUtils.toLong(fieldLayout.getShowField()));
                } else if (FieldTypeEnum.DIMGROUP.getValue().equals(fieldType)) {
                    varParams.getDimMemberGroupIds().add(IDUtils.toLong(fieldLayout.getShowField()));
                }

            });
        }

    }

    /**
     * Each row's left value is always added, and its right value only when it is non-empty. A null
     * condition adds nothing.
     */
    private static void selectParamsOnCondition(JudgeCondition filterCondition, VarParams varParams) {
        Set<Long> dimMemberGroupIds = varParams.getDimMemberGroupIds();
        if (filterCondition != null) {
            filterCondition.getConditionList().forEach(condition -> {
                dimMemberGroupIds.add(condition.getLeftVal());
                if (IDUtils.isNotEmptyLong(condition.getRightVal())) {
                    dimMemberGroupIds.add(condition.getRightVal());
                }
            });
        }

    }

    /**
     * For ORDER, the data is cast to OrderFunction, so Function.getInstance must yield that type.
     * Every other function type gets a DefaultFunctionExecutor.
     */
    public static IFunctionExecutor getExecutor(Function functionData) {
        FunctionEnum functionType = functionData.getFunctionType();
        if (functionType == FunctionEnum.ORDER) {
            return new OrderFunctionExecutor((OrderFunction) functionData);
        }
        return new DefaultFunctionExecutor();
    }

}

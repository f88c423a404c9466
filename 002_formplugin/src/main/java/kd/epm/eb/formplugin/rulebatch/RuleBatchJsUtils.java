/*
 * Builds a blank batch-type rule row for a rule batch plan and a chosen dimension. The row gets a
 * newly generated global id, starts disabled and editable, and takes its model, business model and
 * dataset context from the plan. The model cache for the plan's model supplies the Account and
 * Metric range entries, the preset Metric member and the selectable dimensions. The execute range
 * choices depend on whether that member aggregates.
 */
package kd.epm.eb.formplugin.rulebatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.OptionPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojoTypeEnum;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;

public class RuleBatchJsUtils {
    private static final Log log = LogFactory.getLog(RuleBatchJsUtils.class);


    public static RuleManageRowPojo getEmptyRuleManageRowPojo(RuleBatchPlanPojo ruleBatchPlanPojo, String currentDimNumberString) {
        RuleManageRowPojo ruleManageRowPojo = new RuleManageRowPojo();
        // The id comes from GlobalIdUtil as a long and is stored as a string.
        ruleManageRowPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
        ruleManageRowPojo.setEnableBoolean(false);
        ruleManageRowPojo.setReadOnlyBoolean(false);
        ruleManageRowPojo.setTypeString(RuleManageRowPojoTypeEnum.BATCH.name());

        ruleManageRowPojo.setRuleRangePojoList(new ArrayList<>(16));

        ruleManageRowPojo.setModelIdLongString(ObjUtils.getString(ruleBatchPlanPojo.getModelIdLong()));
        ruleManageRowPojo.setBusinessModelIdLongString(ObjUtils.getString(ruleBatchPlanPojo.getBusinessModelIdLong()));
        DynamicObject businessModelDynamicObject= BusinessModelServiceHelper.getInstance().getBusinessModel(ruleBatchPlanPojo.getBusinessModelIdLong());
        // When the business model lookup finds nothing, the name stays unset; the id string above
        // is still filled in.
        if (businessModelDynamicObject != null) {
            ruleManageRowPojo.setBusinessModelNameString(businessModelDynamicObject.getString("name"));
        }
        ruleManageRowPojo.setDimensionNumberString(currentDimNumberString);
        ruleManageRowPojo.setSelectDimensionNumberString(ruleManageRowPojo.getDimensionNumberString());

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        // The range list is replaced here with one sized for at most two entries: Account unless
        // the current dimension is Account, then Metric unless it is Metric. For example, a
        // current dimension of Entity yields Account then Metric, while Account yields only
        // Metric.
        ruleManageRowPojo.setRuleRangePojoList(new ArrayList<>(2));
        if (!SysDimensionEnum.Account.getNumber().equals(currentDimNumberString)) {
            Dimension accountDimension = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
            RuleRangePojo ruleRangePojo = new RuleRangePojo();
            ruleRangePojo.setIdString(accountDimension.getId().toString());
            ruleRangePojo.setNameString(accountDimension.getName());
            ruleRangePojo.setNumberString(accountDimension.getNumber());
            ruleManageRowPojo.getRuleRangePojoList().add(ruleRangePojo);
        }
        if (!SysDimensionEnum.Metric.getNumber().equals(currentDimNumberString)) {
            Dimension metricDimension = modelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber());
            RuleRangePojo ruleRangePojo = new RuleRangePojo();
            ruleRangePojo.setIdString(metricDimension.getId().toString());
            ruleRangePojo.setNameString(metricDimension.getName());
            ruleRangePojo.setNumberString(metricDimension.getNumber());
            ruleManageRowPojo.getRuleRangePojoList().add(ruleRangePojo);

            // The Metric entry is preset with the member from
            // RuleJsUtils.getMetricMonkeyRuleRangMemberPojo when one is found; if that member
            // reports aggregation, the aggregation execute range choices are set.
            RuleRangMemberPojo monkeyRuleRangMemberPojo = RuleJsUtils.getMetricMonkeyRuleRangMemberPojo(modelCacheHelper, ruleBatchPlanPojo.getBusinessModelIdLong());
            if (monkeyRuleRangMemberPojo != null) {
                ruleRangePojo.setRuleRangMemberPojoList(Collections.singletonList(monkeyRuleRangMemberPojo));
                if (Boolean.TRUE.equals(monkeyRuleRangMemberPojo.getHasAggBoolean())) {
                    ruleManageRowPojo.setExecuterangePojoList(RuleJsUtils.getAggExecuterangePojoList());
                }
            }
        }

        // Default choices apply when none were set above: the current dimension is Metric, no
        // member was found, or the member has no aggregation.
        if (CollectionUtils.isEmpty(ruleManageRowPojo.getExecuterangePojoList())) {
            ruleManageRowPojo.setExecuterangePojoList(RuleUtils.getExecuterangePojoList());
        }
        // The default execute range string is computed from the row once its choice list is
        // settled.
        ruleManageRowPojo.setExecuterangeString(RuleUtils.defaultExecuterangeString(ruleManageRowPojo));

        ruleManageRowPojo.setFormulaPojoList(new ArrayList<>(16));

        // Options cover every dimension of the plan's dataset except BudgetPeriod, in the order
        // the cache returns them, with the name as label and the number as value.
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(ruleBatchPlanPojo.getDatasetIdLong());
        List<OptionPojo> dimensionOptionPojoList = dimensionList.stream().filter(item -> !SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getNumber())).map(item -> {
            OptionPojo optionPojo = new OptionPojo();
            optionPojo.setLabelString(item.getName());
            optionPojo.setValueString(item.getNumber());
            return optionPojo;
        }).collect(Collectors.toList());
        ruleManageRowPojo.setDimensionOptionPojoList(dimensionOptionPojoList);

        return ruleManageRowPojo;
    }

}

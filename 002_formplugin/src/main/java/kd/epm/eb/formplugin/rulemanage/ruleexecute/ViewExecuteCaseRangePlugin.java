/*
 * Shows, for one execution case range, which members it selects in each dimension of its business
 * model. The range row is loaded by the pkid custom parameter, and its scope JSON is parsed into
 * conditions keyed by dimension number. One entry row is created for each dimension the model
 * cache lists for the business model. Dimensions that have a condition get a members text built by
 * ExecuteRuleUtils.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.util.ExecuteRuleUtils;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;

public class ViewExecuteCaseRangePlugin extends AbstractListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Object pkid = getFormCustomParam("pkid");
        DynamicObject executecaserange = BusinessDataServiceHelper.loadSingle(pkid, "eb_executecaserange", "model,businessmodel,scope");
        long model = executecaserange.getLong("model.id");
        long businessmodel = executecaserange.getLong("businessmodel.id");
        String scope = executecaserange.getString("scope");
        List<FormulaCondition> conditions = RuleManageJsonUtil.getConditions2(scope);
        // Collectors.toMap throws IllegalStateException if the scope holds two conditions with the
        // same dimension number.
        Map<String, List<MemberCondition>> dim2ConditionMapping = conditions.stream().collect(Collectors.toMap(FormulaCondition::getDimensionNumber, FormulaCondition::getMemberList));
        // 获取模型信息
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model);
        List<Dimension> dimensionList = modelCache.getDimensionListByBusModel(businessmodel);
        // All rows are created first, so the running index matches the order of dimensionList when
        // each row is filled.
        getModel().batchCreateNewEntryRow("dimensionentity", dimensionList.size());
        int index = 0;
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            DynamicObject dimensionentity = getModel().getEntryRowEntity("dimensionentity", index);
            dimensionentity.set("dimname", dimension.getName());
            dimensionentity.set("dimnumber", dimension.getNumber());
            List<MemberCondition> memberConditions = dim2ConditionMapping.get(dimNumber);
            // Dimensions with no condition in the scope keep an empty members cell.
            if (memberConditions != null) {
                dimensionentity.set("members", ExecuteRuleUtils.buildMemberConditionString(memberConditions));
            }
            index++;
        }
        // The rows were changed through their entity objects, so the entry grid is refreshed to
        // show the new values.
        this.getView().updateView("dimensionentity");
    }
}

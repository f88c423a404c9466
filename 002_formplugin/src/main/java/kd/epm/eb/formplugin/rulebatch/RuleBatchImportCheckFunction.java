/*
 * Acts as an import check for rule batch plans. It parses the plan from the import's check
 * parameter JSON and asks RuleBatchUtils which rows must be newly created. It appends those rows
 * to the plan so the maximum-cell check counts them too, then returns the flag that RuleBatchUtils
 * put on the left of the pair.
 */
package kd.epm.eb.formplugin.rulebatch;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.epm.eb.common.pojo.ImportCheckPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.utils.base.JsonUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RuleBatchImportCheckFunction implements Function<ImportCheckPojo, Boolean> {

    @Override
    public Boolean apply(ImportCheckPojo checkPojo ) {
        //excel导入检查
        RuleBatchPlanPojo ruleBatchPlanPojo  = JsonUtils.readValue(checkPojo.getImportPojo().getCheckParamString(), RuleBatchPlanPojo.class);
        Pair<Boolean, List<RuleBatchPlanRowPojo>> pRight = RuleBatchUtils.getNeedCreateNewRuleBatchPlanRowPojoListPair(checkPojo.getFormView(), checkPojo.getImportPojo(), ruleBatchPlanPojo);

        // The plan is a local object parsed above, so the appended rows serve the cell-count check
        // on that object.
        addAllRuleBatchPlanRowPojoList(ruleBatchPlanPojo, pRight.getRight());

        return pRight.getLeft();
    }

    public static void addAllRuleBatchPlanRowPojoList(RuleBatchPlanPojo ruleBatchPlanPojo, List<RuleBatchPlanRowPojo> needCreateNewRuleBatchPlanRowPojoListPairRight) {
        // Null or empty input leaves the plan untouched and skips the cell-count check altogether.
        if (CollectionUtils.isNotEmpty(needCreateNewRuleBatchPlanRowPojoListPairRight)) {
            List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
            // A plan without a row list gets a new one set on it, so the added rows stay on the
            // plan that is checked.
            if (ruleBatchPlanRowPojoList == null) {
                ruleBatchPlanRowPojoList = new ArrayList<>(16);
                ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(ruleBatchPlanRowPojoList);
            }
            ruleBatchPlanRowPojoList.addAll(needCreateNewRuleBatchPlanRowPojoListPairRight);

            //最大单元格数量检查
            RuleBatchUtils.checkRuleBatchMaxCellAmountLong(ruleBatchPlanPojo);
        }
    }

}

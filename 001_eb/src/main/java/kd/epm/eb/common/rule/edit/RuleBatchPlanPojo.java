/*
 * Holds a rule batch plan: its rows as RuleBatchPlanRowPojo entries, plus the model, business
 * model and dataset ids that the plan belongs to.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;

public class RuleBatchPlanPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList;
    /**
     * The ids are boxed Long values that start as null, so unboxing one without a null check
     * throws a NullPointerException.
     */
    private Long modelIdLong;
    private Long businessModelIdLong;
    private Long datasetIdLong;

    public List<RuleBatchPlanRowPojo> getRuleBatchPlanRowPojoList() {
        return ruleBatchPlanRowPojoList;
    }

    public void setRuleBatchPlanRowPojoList(List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList) {
        this.ruleBatchPlanRowPojoList = ruleBatchPlanRowPojoList;
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public Long getDatasetIdLong() {
        return datasetIdLong;
    }
}

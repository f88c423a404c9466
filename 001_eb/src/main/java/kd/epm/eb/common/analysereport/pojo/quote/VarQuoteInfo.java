/*
 * Builds up the dimension group ids and condition ids that a function's step data references,
 * along with a model id. The ids are added by each step's selectQuote.
 */
package kd.epm.eb.common.analysereport.pojo.quote;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 变量引用的维度组和条件的 id。
 */
public class VarQuoteInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    /**
     * Insertion-ordered sets, so an id added by several steps is kept once, in first-seen order.
     */
    private final Set<Long> refDimGroupIds = new LinkedHashSet<>(16);
    private final Set<Long> refConditionIds = new LinkedHashSet<>(16);

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Set<Long> getRefDimGroupIds() {
        return refDimGroupIds;
    }

    public Set<Long> getRefConditionIds() {
        return refConditionIds;
    }

    /**
     * Takes a primitive, so a caller passing a Long must make sure it is not null; SortWay checks
     * this before calling.
     */
    public void addDimGroupId(long dimGroupId) {
        refDimGroupIds.add(dimGroupId);
    }

    public void addConditionId(long conditionId) {
        refConditionIds.add(conditionId);
    }
}

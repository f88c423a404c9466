/*
 * Holds the model id that scopes the rule batch list page; its setter returns this for chaining.
 */
package kd.epm.eb.formplugin.rulebatch;

public class RuleBatchListPageContextPojo {
    private Long modelIdLong;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public RuleBatchListPageContextPojo setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
        return this;
    }
}

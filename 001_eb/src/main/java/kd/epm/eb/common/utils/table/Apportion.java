package kd.epm.eb.common.utils.table;

/**
 * The apportion scheme rule table of a model: each model keeps its scheme rules in a table of its
 * own, named by the prefix and the model id.
 */
public class Apportion {

    /**
     * With model id 123 the table is t_eb_apportionrule_123.
     */
    public static final String TABLE_PREFIX = "t_eb_apportionrule_";

    private final Long modelId;

    public Apportion(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getTablePrefix() {
        return TABLE_PREFIX;
    }
}

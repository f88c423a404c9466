package kd.epm.eb.common.eventbus.event;

import java.io.Serializable;

/**
 * Members of a dimension of the model changed (saved, moved or deleted), so what is cached by
 * member for the model (rules, examine groups) is to be built again.
 */
public class MemberChangeEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;

    public MemberChangeEvent(Long modelId) {
        // Not checked; a null model id reaches the subscribers as is.
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }
}

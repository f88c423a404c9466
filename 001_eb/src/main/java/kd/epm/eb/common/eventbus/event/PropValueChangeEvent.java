package kd.epm.eb.common.eventbus.event;

import java.io.Serializable;

/**
 * Values of a custom property of the model changed (saved or deleted), so what is cached by
 * property value for the model (rules, examine groups) is to be built again.
 */
public class PropValueChangeEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;

    public PropValueChangeEvent(Long modelId) {
        // A null model id is passed on unchecked.
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }
}

/*
 * Carries one member change to its listeners: the model, the dimension, the ids of the changed
 * members, the acting user and a trace id. Every field is final and set once by the constructor,
 * and it has only getters.
 */
package kd.epm.eb.common.eventbus.event;

import java.io.Serializable;
import java.util.Set;

/**
 * Members of a dimension changed (saved, moved or deleted), so their budget factors are to be
 * checked again.
 */
public class FactoryChangeEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;
    private final Long dimensionId;
    /**
     * This is the set that was passed in, not a copy, and a null argument stays null here.
     */
    private final Set<Long> memberIds;
    private final Long userId;
    private final String traceId;

    public FactoryChangeEvent(Long modelId, Long dimensionId, Set<Long> memberIds, Long userId, String traceId) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.memberIds = memberIds;
        this.userId = userId;
        this.traceId = traceId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Set<Long> getMemberIds() {
        return memberIds;
    }

    public Long getUserId() {
        return userId;
    }

    public String getTraceId() {
        return traceId;
    }
}

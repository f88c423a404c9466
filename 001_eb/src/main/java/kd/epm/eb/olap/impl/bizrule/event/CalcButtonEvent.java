package kd.epm.eb.olap.impl.bizrule.event;

import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;

/**
 * A report's calculate button: the cells whose rules are to be run, in a model and business model.
 */
public class CalcButtonEvent {

    private final Long modelId;
    private final Long bizModelId;
    /**
     * Kept as passed; not copied.
     */
    private final List<BGCell> cells;

    public CalcButtonEvent(Long modelId, Long bizModelId, List<BGCell> cells) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.cells = cells;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public List<BGCell> getCells() {
        return cells;
    }
}

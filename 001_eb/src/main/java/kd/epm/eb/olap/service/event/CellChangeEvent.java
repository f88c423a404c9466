/*
 * Holds, unchanged after construction, the cells just saved to the cube together with the rule
 * template info, model and business model ids and the saving scene, so the rules depending on
 * those cells can be run. Every field is final and set only by the constructor.
 */
package kd.epm.eb.olap.service.event;

import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;

/**
 * Cells saved to the cube, whose dependent rules are to be run.
 */
public class CellChangeEvent {

    private final RuleTemplateInfo ruleTemplateInfo;
    private final Long modelId;
    private final Long bizModelId;
    /**
     * The list is kept as passed, not copied, so later changes by the caller show through
     * getChangedCells.
     */
    private final List<BGCell> changedCells;
    /** the scene that saved the cells, a RuleExecuteTypeEnum type */
    private final String exeType;

    public CellChangeEvent(RuleTemplateInfo ruleTemplateInfo, Long modelId, Long bizModelId, List<BGCell> changedCells, String exeType) {
        this.ruleTemplateInfo = ruleTemplateInfo;
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.changedCells = changedCells;
        this.exeType = exeType;
    }

    public RuleTemplateInfo getRuleTemplateInfo() {
        return ruleTemplateInfo;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public List<BGCell> getChangedCells() {
        return changedCells;
    }

    public String getExeType() {
        return exeType;
    }
}

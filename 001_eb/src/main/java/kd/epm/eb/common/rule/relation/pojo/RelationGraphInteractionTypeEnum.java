package kd.epm.eb.common.rule.relation.pojo;

public enum RelationGraphInteractionTypeEnum {
    CLICK_CELL,
    DATA_TRACKING_JUMP_TO_REPORT_NUMBER,
    NODE_JUMP_TO_BIZ_RULE,
    RULE_SELECT_DIMENSION_COMBINATION;
}
